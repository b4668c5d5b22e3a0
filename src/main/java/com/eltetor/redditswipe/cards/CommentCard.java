/*
 * Builds the card for one comment and wires up its actions. The constructor prepares what does not
 * change between binds: the rendered body, the age text and the name colour. It also creates the
 * expand panel, whose menu callbacks vote, copy, share, reply, open the author's profile or open
 * the post. Votes run in AsyncTasks that call DataFetcher off the main thread and report the
 * outcome by toast. setupInnerViewElements fills the header views on each bind. The end of the
 * expand animation is passed on to the CommentCardListener so it can react to opened and closed
 * cards.
 */
package com.eltetor.redditswipe.cards;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.eltetor.redditswipe.DataFetcher;
import com.eltetor.redditswipe.R;
import com.eltetor.redditswipe.RedditOneActivity;
import com.eltetor.redditswipe.fragments.CommentReplyFragment;
import com.eltetor.redditswipe.model.Comment;
import com.eltetor.redditswipe.utils.NotLoggedInException;
import com.eltetor.redditswipe.utils.TextFormatter;
import com.eltetor.redditswipe.views.LinkMovementHelper;
import com.eltetor.redditswipe.views.TextViewFixTouchConsume;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.ViewToClickToExpand;
import it.gmariotti.cardslib.library.view.CardView;

import org.ocpsoft.prettytime.PrettyTime;

/**
 * Card for one comment. Its header shows the body, name, score, gold label and age; expanding it
 * reveals a CommentCardExpand wired to the menu callbacks below.
 */
public class CommentCard extends BaseCommentCard {

    Comment comment;
    private Context context;

    private int usernameColor;
    private int highlightColor;

    private String timeAgo;
    CommentCardListener listener;
    private CharSequence bodyText;
    private TextView titleView;
    private TextView usernameView;
    private TextView scoreView;
    private TextView goldView;
    private TextView timeView;

    /**
     * Example: for "abc \n", i starts at 5, steps past the newline and the space, stops on 'c' at
     * index 2, and the method returns "abc". All-whitespace input ends at i = -1 and returns an
     * empty sequence, and null returns "".
     */
    public static CharSequence trimTrailingWhitespace(CharSequence source) {
        if(source == null) return "";

        int i = source.length();

        // loop back to the first non-whitespace character
        while(--i >= 0 && Character.isWhitespace(source.charAt(i))) {
        }

        return source.subSequence(0, i+1);
    }

    /**
     * Parsed twice. The first pass turns escaped markup such as "&lt;b&gt;hi&lt;/b&gt;" into
     * "<b>hi</b>", and the second renders it. The trim removes the newlines the renderer leaves
     * after block tags.
     */
    public static CharSequence htmlToText(String html) {
        String firstPass = Html.fromHtml(html).toString();
        return trimTrailingWhitespace(Html.fromHtml(firstPass));
    }

    public CommentCard(final Context context, final Comment comment, int depth, final CommentCardListener listener, final boolean showViewPost) {
        super(context, depth, false);
        this.listener = listener;
        // Fires after the animation finishes, so isExpanded already reflects the new state. The
        // listener is called without a null check, so a non-null one must be passed.
        setOnExpandAnimatorEndListener(new OnExpandAnimatorEndListener() {
            @Override
            public void onExpandAnimatorEnd(Card card) {
                if(isExpanded()) {
                    listener.onExpand(CommentCard.this);
                } else listener.onCollapse(CommentCard.this);
            }
        });
        final CommentMenuCallbacks callbacks = new CommentMenuCallbacks() {
            @Override
            public void onOpenPost() {
                // Opens the post in RedditOneActivity, identified by the comment's parent name.
                Intent subActivityIntent = new Intent(context, RedditOneActivity.class);
                subActivityIntent.putExtra("POST_ID", comment.getParentName());
                context.startActivity(subActivityIntent);
            }

            @Override
            public void onUpvote() {
                new AsyncTask<Void, Void, Boolean>() {
                    // Lets onPostExecute tell a login failure from a failed vote, since both
                    // return false.
                    private boolean loginRequired = false;
                    @Override
                    protected Boolean doInBackground(Void... params) {
                        boolean upvoted = false;
                        try {
                            DataFetcher fetcher = DataFetcher.getInstance();
                            // Runs on a background thread. The comment id is passed through
                            // prefixId with the COMMENT type before voting.
                            upvoted = fetcher.vote(true, fetcher.prefixId(DataFetcher.ThingType.COMMENT, comment.getId()));
                        } catch(NotLoggedInException e) {
                            loginRequired = true;
                        }
                        return upvoted;
                    }

                    @Override
                    protected void onPostExecute(Boolean result) {
                        super.onPostExecute(result);
                        // Runs on the main thread, where toasts may be shown.
                        if(result) {
                            Toast.makeText(getContext(), "upvoted", Toast.LENGTH_SHORT).show();
                        } else {
                            if(loginRequired) {
                                Toast.makeText(getContext(), "login to upvote", Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(getContext(), "error upvoting", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                }.execute();
            }

            @Override
            public void onDownvote() {
                // Same flow as onUpvote, with the vote direction set to false.
                new AsyncTask<Void, Void, Boolean>() {
                    private boolean loginRequired = false;

                    @Override
                    protected Boolean doInBackground(Void... params) {
                        boolean downvoted = false;
                        try {
                            DataFetcher fetcher = DataFetcher.getInstance();
                            downvoted = fetcher.vote(false, fetcher.prefixId(DataFetcher.ThingType.COMMENT, comment.getId()));
                        } catch(NotLoggedInException e) {
                            loginRequired = true;
                        }
                        return downvoted;
                    }

                    @Override
                    protected void onPostExecute(Boolean result) {
                        super.onPostExecute(result);
                        if(result) {
                            Toast.makeText(getContext(), "downvoted", Toast.LENGTH_SHORT).show();
                        } else {
                            if(loginRequired) {
                                Toast.makeText(getContext(), "login to downvote", Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(getContext(), "error downvoting", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                }.execute();
            }

            @Override
            public void onUser() {
                DataFetcher fetcher = DataFetcher.getInstance();
                // Built from comment.getAuthor(), the same value the name row shows.
                String profileUrl = fetcher.getProfileUrl(comment.getAuthor());
                Intent i = new Intent(Intent.ACTION_VIEW);
                // Any app that handles this URL may open it.
                i.setData(Uri.parse(profileUrl));
                getContext().startActivity(i);
            }

            @Override
            public void onCopy() {
                ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                // Copies the raw body, not the rendered text the card shows.
                ClipData clip = ClipData.newPlainText("Comment", comment.getBody());
                clipboard.setPrimaryClip(clip);
                Toast.makeText(getContext(), "copied to clipboard", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onShare() {
                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                // Shares the raw body as plain text.
                shareIntent.putExtra(Intent.EXTRA_TEXT, comment.getBody());
                shareIntent.setType("text/plain");
                getContext().startActivity(shareIntent);
            }

            @Override
            public void onReply() {
                // A reply needs an activity to host the dialog, and the cast below also assumes it
                // is a FragmentActivity.
                if(!(getContext() instanceof Activity)) Toast.makeText(getContext(), "Unable to reply, something has gone horribly wrong. Please restart the app.", Toast.LENGTH_SHORT).show();
                else {
                    Activity activity = (Activity) getContext();
                    FragmentManager fm = ((FragmentActivity) activity).getSupportFragmentManager();
                    FragmentTransaction ft = fm.beginTransaction();
                    DialogFragment prev = (DialogFragment) fm.findFragmentByTag("commentReply");
                    // Removes any reply dialog already showing so that only one is open. The back
                    // stack entry lets Back close the new one.
                    if (prev != null) ft.remove(prev);
                    ft.addToBackStack(null);
                    DialogFragment dialog = CommentReplyFragment.newInstanceForComment(comment);
                    dialog.show(ft, "commentReply");
                }
            }
        };
        // Added before the fields below are set. The callbacks use the constructor's comment
        // parameter, not the field.
        CommentCardExpand cardExpand = new CommentCardExpand(context, callbacks, showViewPost);
        addCardExpand(cardExpand);
        this.comment = comment;
        this.context = context;

        PrettyTime prettyTime = new PrettyTime();
        // Computed once, so the age shown does not advance while the card lives.
        timeAgo = prettyTime.format(comment.getCreated());

        Resources resources = context.getResources();

        // compact is still false here because the super call passed false. At construction only
        // isLiked decides: liked authors are blue and others gray.
        if(comment.isLiked() || compact) usernameColor = resources.getColor(android.R.color.holo_blue_dark);
        else usernameColor = resources.getColor(android.R.color.darker_gray);
        highlightColor = resources.getColor(android.R.color.holo_blue_dark);

        // Converted once; every bind reuses the result. The body is the site's markdown, so it is
        // rendered as the other site texts are, with its links clickable.
        bodyText = TextFormatter.getInstance().formatText(comment.getBody());

    }

    public Comment getComment() {
        return comment;
    }

    @Override
    public void setupInnerViewElements(ViewGroup parent, View view) {
        //Always use this super method
        super.setupInnerViewElements(parent, view);

        // The base class hid this section, and a comment card shows it.
        view.findViewById(R.id.commentContent).setVisibility(View.VISIBLE);

        // Tapping anywhere on the card toggles the expand panel.
        ViewToClickToExpand viewToClickToExpand =
                ViewToClickToExpand.builder().setupView((CardView) getCardView());
        setViewToClickToExpand(viewToClickToExpand);

        // Losing focus collapses the card, so an open menu closes when focus moves elsewhere.
        view.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if(!hasFocus) {
                    //collapse this
                    setExpanded(false);
                }
            }
        });

        // Header views are looked up in parent. The layout must use TextViewFixTouchConsume for
        // the title, or this cast fails.
        titleView = (TextView) parent.findViewById(R.id.titleTextView);
        ((TextViewFixTouchConsume)titleView).setTextViewHTML(bodyText);
        // The shared movement method makes links in the body tappable.
        titleView.setMovementMethod(LinkMovementHelper.getInstance());

        usernameView = (TextView) parent.findViewById(R.id.usernameTextView);
        usernameView.setText(comment.getAuthor());
        usernameView.setTextColor(usernameColor);

        scoreView = (TextView) parent.findViewById(R.id.scoreUp);
        // Example: 12 ups shows "12" in orange and -3 shows "-3" in blue. Zero counts as
        // non-negative and is orange.
        scoreView.setText("" + comment.getUps());
        int color = context.getResources().getColor(android.R.color.holo_orange_light);
        if(comment.getUps() < 0) {
            color = context.getResources().getColor(android.R.color.holo_blue_light);
        }
        scoreView.setTextColor(color);

        goldView = (TextView) parent.findViewById(R.id.commentGold);
        // The label shows only when the comment is saved and the card is not compact.
        if(!comment.isSaved() || compact) {
            goldView.setVisibility(View.GONE);
        } else {
            goldView.setVisibility(View.VISIBLE);
        }

        timeView = (TextView) parent.findViewById(R.id.time);
        timeView.setText(timeAgo);

    }

    @Override
    public void setCollapsed(boolean collapsed) {
        // The new name colour is used the next time setupInnerViewElements runs.
        super.setCollapsed(collapsed);
        usernameColor = highlightColor;
    }

}
