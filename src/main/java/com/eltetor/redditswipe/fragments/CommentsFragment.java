/*
 * Shows a post's comment tree as a flat, indented list of cards and loads hidden replies on
 * demand. loadComments either fetches the tree through CommentsLoadTask or, when the held comment
 * already has two or more replies, builds cards off the UI thread and passes them to showCards.
 * buildCommentList walks the tree depth-first: each comment's card comes before its descendants,
 * followed by a "more" card whose click fetches the rest and splices the new cards into the
 * adapter in its place. onExpand and onCollapse track selectedCard so that expanding one comment
 * clicks the one expanded before it.
 */
package com.eltetor.redditswipe.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.eltetor.redditswipe.DataFetcher;
import com.eltetor.redditswipe.R;
import com.eltetor.redditswipe.cards.BaseCommentCard;
import com.eltetor.redditswipe.cards.CommentCard;
import com.eltetor.redditswipe.cards.CommentCardListener;
import com.eltetor.redditswipe.cards.MoreCommentsCard;
import com.eltetor.redditswipe.model.Comment;
import com.eltetor.redditswipe.model.PostMetadata;
import com.eltetor.redditswipe.utils.AppUtils;
import com.eltetor.redditswipe.utils.ClassNames;
import com.eltetor.redditswipe.utils.Logger;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardArrayAdapter;
import it.gmariotti.cardslib.library.view.CardListView;
import it.gmariotti.cardslib.library.view.CardView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Page that shows a post's comment tree as a flat list of cards. Loading starts from
 * onPageVisible, or from the first onPageSelected once the list view exists.
 */
public class CommentsFragment extends VerticalScreenSlidePageFragment implements CommentCardListener {

    static final String logTag = ClassNames.simpleNameOf(CommentsFragment.class);
    CardListView commentList = null;
    View rootView = null;
    PostMetadata metadata;
    Comment comment;
    TextView loadingText;

    private BaseCommentCard selectedCard;

    private boolean selectedOnce = false;
    private boolean pendingSelect = false;

    private Context activity;

    CardArrayAdapter adapter;

    /**
     * Needs rootView and commentList from onCreateView, so it runs only after the view exists. It
     * hides the list and the empty message and shows the progress bar until cards arrive.
     */
    private void loadComments() {
        Logger.logInfo(logTag, "Building comments");
        View progressBar = rootView.findViewById(R.id.comment_page_progress_bar);
        loadingText = (TextView) rootView.findViewById(R.id.loadingCommentsTextView);
        progressBar.setVisibility(View.VISIBLE);
        commentList.setVisibility(View.INVISIBLE);
        rootView.findViewById(R.id.noCommentsTextView).setVisibility(View.INVISIBLE);

        // Zero or one reply counts as "not loaded yet" and triggers a fetch: one reply fetches,
        // two reuse the held tree.
        if (comment.getReplies().size() == 0 ||
                comment.getReplies().size() == 1) {
            Logger.logInfo(logTag, "Getting new comments");
            // The fetch runs in CommentsLoadTask, which is handed this fragment and the post
            // metadata.
            new CommentsLoadTask(this).execute(new PostMetadata[]{metadata});

            try {
                // A font failure is only logged, and loading carries on.
                loadingText.setTypeface(AppUtils.getTypeface(getActivity()));
            } catch (Exception e) {
                Logger.logError(logTag, "Error setting font on comments page");
            }
        } else {
            Logger.logInfo(logTag, "Already have comments...");
            AsyncTask<Comment, Void, List> task = new AsyncTask<Comment, Void, List>() {

                @Override
                protected List doInBackground(Comment... params) {
                    // Card building runs on a background thread, with activity as the cards'
                    // context.
                    return buildCards(params[0]);
                }

                @Override
                protected void onPostExecute(List cards) {
                    super.onPostExecute(cards);
                    // Runs on the UI thread. If the view was destroyed meanwhile, rootView is null
                    // and showCards returns without doing anything.
                    showCards(rootView, cards);
                }
            };
            task.execute(comment);
        }
    }

    List<Card> buildCards(Comment rootComment) {
        List<Card> cards;
        // A root with a body becomes the first card at level 1. Otherwise its replies become the
        // top-level cards.
        if (rootComment.getBody() != null) {
            cards = buildCommentList(Collections.singletonList(rootComment), 0);
        } else {
            cards = buildCommentList(rootComment.getReplies(), 0);
        }

        // The first card is collapsed only for a self post with non-blank self text. For example,
        // self text of "  " trims to empty and leaves it expanded.
        if (cards.size() > 0 && cards.get(0) instanceof  BaseCommentCard) {
            if (metadata.isSelfPost() && metadata.getSelfText() != null && !metadata.getSelfText().trim().equals("")) {
                ((BaseCommentCard)cards.get(0)).setCollapsed(true);
            }
        }
        return cards;
    }

    /**
     * Returns silently when the view, the cards or the context is missing, for example when a load
     * finishes after onDestroyView. Each call replaces the adapter, which the "more" handlers in
     * buildCommentList then edit.
     */
    void showCards(final View view, final List<Card> cards) {
        if (view == null || cards == null || activity == null) {
            return;
        }

        // The empty-comments message is shown only for an empty list, after the list itself is
        // made visible.
        view.findViewById(R.id.comment_page_progress_bar).setVisibility(View.INVISIBLE);
        adapter = new CardArrayAdapter(activity, cards);

        commentList.setVisibility(View.VISIBLE);
        commentList.setAdapter(adapter);
        if (cards.size() == 0) {
            view.findViewById(R.id.noCommentsTextView).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.comment_page, container, false);
        Logger.logInfo(logTag, "Creating comments");
        commentList = (CardListView)rootView.findViewById(R.id.commentsList);
        // Both listeners return false, so the touch is not consumed. They only let the parent
        // intercept touches again.
        rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                commentList.getParent().requestDisallowInterceptTouchEvent(false);
                return false;
            }
        });

        commentList.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                view.getParent().requestDisallowInterceptTouchEvent(false);
                return false;
            }
        });

        // Replays a selection that came before the view existed, now that commentList is set.
        if (pendingSelect) {
            onPageSelected();
        }

        return rootView;
    }

    /**
     * Pre-order, depth-first flattening. level is incremented before use, so a call with 0 gives
     * level 1. For example, replies A (child A1) and B give [A@1, A1@2, B@1].
     */
    public List buildCommentList(List<Comment> commentList, int level) {
        List list = new ArrayList();
        level++;
        for (final Comment comment : commentList) {
            CommentCard card = new CommentCard(activity, comment, level, this, false);
            list.add(card);
            if (comment.getReplies().size() > 0) {
                list.addAll(buildCommentList(comment.getReplies(), level));
            }

            if (comment.getMoreComments() != null) {
                // The "more" card goes after the comment's whole subtree at level + 1, the depth
                // of that comment's children. A comment at level 2 gets a more card at depth 3.
                final int childDepth = level;
                final MoreCommentsCard moreCard = new MoreCommentsCard(activity, childDepth + 1);
                list.add(moreCard);
                moreCard.setOnClickListener(new Card.OnCardClickListener() {
                    @Override
                    public void onClick(final Card card, View view) {
                        moreCard.loadMore();
                        AsyncTask<Void, Void, List> loadMoreTask = new AsyncTask<Void, Void, List>() {

                            @Override
                            protected List doInBackground(Void... params) {
                               // Runs off the UI thread. The comment's pending "more" marker is
                               // cleared after the fetch. The results are built at childDepth,
                               // which the recursion bumps by one, so they land at the more card's
                               // depth.
                               List moreComments = DataFetcher.getInstance().fetchMoreComments(metadata.getAuthor(), comment, comment.getMoreComments(), metadata.getId());
                                comment.clearMoreComments();
                                return buildCommentList(moreComments, childDepth);
                            }


                            @Override
                            protected void onPostExecute(List cards) {
                                super.onPostExecute(cards);
                                // Put the loaded cards where the "more" card was, then drop it
                                int position = adapter.getPosition(card);
                                for (Object o : cards) {
                                    Card c = (Card)o;
                                    // Inserting at increasing positions keeps the fetched order.
                                    // For example, with the more card at 5 and three new cards,
                                    // they take 5, 6 and 7, the more card shifts to 8, and it is
                                    // then removed.
                                    adapter.insert(c, position++);
                                }
                                adapter.remove(card);
                            }
                        };
                        loadMoreTask.execute();
                    }
                });
            }
        }
        return list;
    }

    @Override
    public void onPageVisible() {
        // Loads on every call, whether or not onPageSelected has already loaded.
        loadComments();
    }

    /**
     * Keeps the activity as the context for cards and the adapter. showCards refuses to run while
     * this is null.
     */
    @Override
    public void onAttach(Activity activity) {
        this.activity = activity;
        super.onAttach(activity);
    }

    @Override
    public void onInflate(Activity activity, AttributeSet attrs, Bundle savedInstanceState) {
        super.onInflate(activity, attrs, savedInstanceState);

    }

    /**
     * A saved state takes precedence over the arguments. Both use the Messages names as keys.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = null;
        if (savedInstanceState != null) {
            args = savedInstanceState;
        } else {
            args = getArguments();
        }

        metadata = args.getParcelable(Messages.POST_METADATA.name());
        comment = args.getParcelable(Messages.COMMENT.name());
    }

    @Override
    public void onExpand(final CommentCard card) {
        // Collapse the previously expanded comment by clicking it
        if (selectedCard != null && selectedCard.isExpanded() && selectedCard != card) {
            final CardView view = (CardView) selectedCard.getCardView();
            if (view != null) {
                // The click is posted, so it runs later on the UI thread instead of inside the
                // current expand callback. A failure there is only logged.
                view.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            view.performClick();
                        } catch (Exception e) {
                            e.printStackTrace();
                            Logger.logError(logTag, "Error programatically clicking on expanded comment");
                        }
                    }
                });
            }
        }
        // The newly expanded card becomes the one the next onExpand will collapse.
        selectedCard = card;
    }

    @Override
    public void onPageSelected() {
        Logger.logInfo(logTag, "Selected comments");
        // The flag is set before the view check, so the first call either loads or defers through
        // pendingSelect. Later calls do nothing until onDestroyView resets it.
        if (!selectedOnce) {
            selectedOnce = true;
            if (commentList == null) {
                Logger.logInfo(logTag, "view is null");
                pendingSelect = true;
            } else {
                Logger.logInfo(logTag, "view is not null");
                loadComments();
            }
        }
    }

    @Override
    public void onCollapse(CommentCard card) {
        // Clears the tracking only when the tracked card itself collapses. Collapsing any other
        // card leaves it alone.
        if (selectedCard != null && selectedCard == card) {
            selectedCard = null;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Its constant names serve as Bundle keys, written in onSaveInstanceState and read in
     * onCreate.
     */
    public static enum Messages {
        POST_METADATA, COMMENT
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(Messages.POST_METADATA.name(), metadata);
        outState.putParcelable(Messages.COMMENT.name(), comment);
    }

    /**
     * Resetting both flags lets a recreated view load again on its next selection. A null
     * commentList makes an early onPageSelected defer until then.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        loadingText = null;
        commentList = null;
        selectedOnce = false;
        pendingSelect = false;
        rootView = null;
    }
}
