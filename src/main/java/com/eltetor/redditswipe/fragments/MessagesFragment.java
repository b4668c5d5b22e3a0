/*
 * Merges the user's private messages and comment replies into one card list, newest first.
 * onCreate restores both lists from saved state or arguments, and builds the cards when both are
 * present. Otherwise loadData starts a background task that fetches the messages, marks the unread
 * ones read, fetches the replies and builds the cards. The results are then shown on the main
 * thread, or a login prompt appears when NotLoggedInException was caught. onSaveInstanceState
 * writes the lists back, so a recreated fragment skips the fetch. The cards field is written on
 * the background thread and read on the main thread.
 */
package com.eltetor.redditswipe.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.eltetor.redditswipe.DataFetcher;
import com.eltetor.redditswipe.NewMessageActivity;
import com.eltetor.redditswipe.R;
import com.eltetor.redditswipe.RedditApplication;
import com.eltetor.redditswipe.analytics.AnalyticsTracker;
import com.eltetor.redditswipe.analytics.Event;
import com.eltetor.redditswipe.cards.CommentCard;
import com.eltetor.redditswipe.cards.CommentCardListener;
import com.eltetor.redditswipe.cards.MessageCard;
import com.eltetor.redditswipe.model.Comment;
import com.eltetor.redditswipe.model.Message;
import com.eltetor.redditswipe.services.MessagesService;
import com.eltetor.redditswipe.utils.ClassNames;
import com.eltetor.redditswipe.utils.Logger;
import com.eltetor.redditswipe.utils.NotLoggedInException;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardArrayAdapter;
import it.gmariotti.cardslib.library.view.CardListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Fragment For viewing unread and other messages
 *
 */
public class MessagesFragment extends BaseFragment {


    public static final String TAG = ClassNames.simpleNameOf(MessagesFragment.class);
    private CardListView cardListView;
    /**
     * messages and comments hold Message and Comment parcelables. They are saved and restored
     * under the MessagesFragmentMessages key names.
     */
    ArrayList messages;

    ArrayList comments;

    private Context context;
    /**
     * Stays null until buildCards runs. loadData uses null here to decide whether to fetch.
     */
    private List cards;
    TextView noMessagesView;

    /**
     * Cards that are neither MessageCard nor CommentCard get time 0, so they sort as the oldest.
     */
    private long getCardTime(Card card) {
        long cardTime = 0L;
        if (card instanceof MessageCard) {
            cardTime = ((MessageCard) card).getMessage().getCreated().getTime();
        }
        else if (card instanceof CommentCard) {
            cardTime = ((CommentCard) card).getComment().getCreated().getTime();
        }
        return cardTime;
    }

    /**
     * Does nothing when the view, the card list or the context is null. An empty list shows
     * noMessagesView and sets no adapter.
     */
    private void showCards(View view, List cards) {
        if (view != null && cards != null) {
            if (context != null) {
                view.findViewById(R.id.message_page_progress_bar).setVisibility(View.INVISIBLE);
                if (cards.size() == 0) {
                    noMessagesView.setVisibility(View.VISIBLE);
                } else {
                    CardArrayAdapter cardArrayAdapter = new CardArrayAdapter(context, cards);
                    cardListView.setAdapter(cardArrayAdapter);
                    view.invalidate();
                }
            }
        }
    }

    /**
     * Message cards are added first, then one comment card per reply at depth 0 with a listener
     * that ignores expand and collapse.
     */
    private void buildCards(List messages, List comments) {

        this.cards = new ArrayList();
        List<Message> messageList = messages;
        for (Message message : messageList) {
            this.cards.add(new MessageCard(context, message));
        }
        List<Comment> userComments = comments;

        for (Comment comment : userComments) {

            CommentCardListener onExpandListener = new CommentCardListener() {
                @Override
                public void onExpand(CommentCard card) {
                }

                @Override
                public void onCollapse(CommentCard card) {

                }
            };
            int depth = 0;

            CommentCard commentCard = new CommentCard(context, comment, depth, onExpandListener, true);

            this.cards.add(commentCard);
        }
        // Sort the cards by the creation time.
        List sortedCards = new ArrayList();
        // Insertion sort: each card goes before the first sorted card that is strictly newer,
        // otherwise at the end. For times 5, 3, 5' this gives [5], then [3,5], then [3,5,5']. The
        // reversal below turns that into [5',5,3]. The work grows with the square of the card
        // count.
        for (Card originalCard : (List<Card>) this.cards) {
            int i = 0;
            int insertIndex = -1;
            for (; i < sortedCards.size(); i++) {
                Card sortedCard = (Card) sortedCards.get(i);
                long originalCreatedTime = getCardTime(originalCard);

                long sortedCardTime = getCardTime(sortedCard);
                if (originalCreatedTime < sortedCardTime) {
                    insertIndex = i;
                    break;
                }

            }
            if (insertIndex == -1) {
                sortedCards.add(originalCard);
            } else {
                sortedCards.add(insertIndex, originalCard);
            }
        }
        this.cards = sortedCards; // now replace original cards with sorted cards
        // Reversing the ascending order puts the newest card first.
        Collections.reverse(this.cards);
    }

    /**
     * Copies the cards into a new list, so the adapter receives a list separate from the cards
     * field.
     */
    private void showLoadedCards(View view) {
        List finalCards = new ArrayList();
        for (Card card : (List<Card>) cards) {
            finalCards.add(card);
        }
        showCards(view, finalCards);
    }

    // LIFECYCLE

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.messages_fragment, container, false);
        cardListView = (CardListView) view.findViewById(R.id.messagesList);
        noMessagesView = (TextView) view.findViewById(R.id.noMessagesTextView);
        return view;
    }

    @Override
    public String getTitle() {
        return "messages";
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // onAttach runs before onCreate, so context is already set when onCreate calls buildCards.
        context = activity;

        // cancel the unread messages notification because the messages are now being viewed.
        Intent cancelNotifications = new Intent(activity, MessagesService.class);
        cancelNotifications.putExtra("CANCEL_NOTIFICATION_MESSAGE", true);
        activity.startService(cancelNotifications);

        if (getActivity() != null) {
            Event event = new Event(Event.ANALYTICS_EVENTS.MESSAGES);
            AnalyticsTracker analyticsTracker = AnalyticsTracker.getInstance((RedditApplication) activity.getApplication());
            analyticsTracker.trackEvent(event);
        }
    }

    @Override
    public void onCreate(Bundle args) {
        super.onCreate(args);
        setHasOptionsMenu(true);
        // Saved state wins over the bundle from getArguments(). Either bundle may hold one list, both, or
        // none.
        Bundle startingState = args != null ? args : getArguments();

        if (startingState != null) {
            if (startingState.containsKey(MessagesFragmentMessages.MESSAGES_LIST.name())) {
                this.messages = startingState.getParcelableArrayList(MessagesFragmentMessages.MESSAGES_LIST.name());
            }

            if (startingState.containsKey(MessagesFragmentMessages.COMMENT_LIST.name())) {
                this.comments = startingState.getParcelableArrayList(MessagesFragmentMessages.COMMENT_LIST.name());
            }
        }

        // Cards are built only when both lists were restored. If either list is missing, cards
        // stays null and loadData fetches everything again.
        if (this.messages != null && this.comments != null) {
            buildCards(this.messages, this.comments);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.messages_menu, menu);
    }

    @Override
    protected void loadData(final View view) {
        // If the cards have already been loaded show them, otherwise fetch them in the background.
        if (cards != null) {
            showLoadedCards(view);
        } else {
            new AsyncTask() {

                private boolean loginRequired = false;

                protected ArrayList fetchMessages(String... params) {
                    try {
                        ArrayList messages = (ArrayList) DataFetcher.getInstance().fetchMessages();

                        // The messages are stored before any are marked read, so they can be saved
                        // even if a later login failure aborts the task.
                        MessagesFragment.this.messages = messages;

                        // mark the unread messages as read
                        for (Message message : (List<Message>) messages) {
                            // Each unread message is marked with its own request. A
                            // NotLoggedInException on any of them ends the task with the login
                            // prompt and skips fetching the replies.
                            if (!message.isUnread())
                                continue;

                            try {
                                DataFetcher.getInstance().markMessageRead(message.getId());
                            } catch (NotLoggedInException e) {
                                this.loginRequired = true;
                                return null;
                            }
                        }

                        ArrayList comments = (ArrayList) DataFetcher.getInstance().fetchCommentReplies();
                        MessagesFragment.this.comments = comments;
                        // This runs on the background thread and replaces the cards field that
                        // showLoadedCards later reads on the main thread.
                        buildCards(messages, comments);


                        return messages;
                    } catch (NotLoggedInException e) {
                        this.loginRequired = true;
                        return null;
                    }
                }

                // Runs on the main thread. On a login failure it shows a text instead of the list,
                // and it returns early if getActivity() or getView() is null.
                protected void showResult(ArrayList messages) {
                    super.onPostExecute(messages);
                    if (loginRequired) {
                        FragmentActivity activity = MessagesFragment.this.getActivity();
                        if (activity == null) {
                            return;
                        }
                        View v = MessagesFragment.this.getView();
                        if(v == null) { return; }
                        v.findViewById(R.id.message_page_progress_bar).setVisibility(View.INVISIBLE);
                        noMessagesView.setText("login to see messages");
                        noMessagesView.setVisibility(View.VISIBLE);
                    }
                    else {
                        // The success path draws into the view passed to loadData, not getView().
                        // showCards quietly returns if that view or the context is null.
                        showLoadedCards(view);
                    }
                }

                @Override
                protected Object doInBackground(Object[] objects) {
                    return fetchMessages((String[]) objects);
                }

                @Override
                protected void onPostExecute(Object o) {

                    showResult((ArrayList) o);
                }
            }.execute(new String[0]);
        }
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            switch (item.getItemId()) {
                case R.id.messages_fragment_menu_send:
                    Intent newMessageIntent = new Intent(activity, NewMessageActivity.class);
                    // An empty USERNAME extra is passed to NewMessageActivity.
                    newMessageIntent.putExtra(NewMessageActivity.Messages.USERNAME.name(), "");
                    startActivity(newMessageIntent);
                    return true;
            }
        } else {
            Logger.logError(TAG, "Error selecting item in options menu, activity is null");
        }
        // Items not handled here fall through to super, including every item when getActivity() is null.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Each list is saved only when it is non-null. The containsKey checks in onCreate handle
        // either list being missing.
        if (this.messages != null) {
            outState.putParcelableArrayList(MessagesFragmentMessages.MESSAGES_LIST.name(), this.messages);
        }
        if (this.comments != null) {
            outState.putParcelableArrayList(MessagesFragmentMessages.COMMENT_LIST.name(), this.comments);

        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * The constant names, taken through name(), are used as bundle keys.
     */
    public enum MessagesFragmentMessages {
        MESSAGES_LIST,
        COMMENT_LIST
    }
}
