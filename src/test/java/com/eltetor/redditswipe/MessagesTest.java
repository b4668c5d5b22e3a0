/*
 * Exercises the mail screens against the test server: the inbox list, opening a message, opening
 * the post a reply belongs to, and sending through the new-message screen with its captcha.
 * Expected data is fetched straight from the server with the session cookie held in the
 * DataFetcher singleton. Sends are checked by logging in as the recipient and reading that user's
 * message listing. startNewMessage must run before send, because send reads the captcha iden the
 * screen has loaded. When no answer is given, send also looks up the right answer in the server's
 * captcha table.
 */
package com.eltetor.redditswipe;

import static com.eltetor.redditswipe.FrontPageTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.eltetor.redditswipe.cards.CommentCard;
import com.eltetor.redditswipe.cards.MessageCard;
import com.eltetor.redditswipe.views.CaptchaView;
import com.iangclifton.android.floatlabel.FloatLabel;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.view.CardView;

public class MessagesTest extends SiteTestBase {

    private static String cookie() throws Exception {
        // Read by reflection, so it is the cookie of whichever user DataFetcher logged in last.
        return (String) getField(DataFetcher.getInstance(), "cookie");
    }

    /** The fullnames of a mail listing, such as "/message/inbox.json", in its order. */
    private List<String> names(String listing, String cookie) throws Exception {
        // Each child's data.name is collected in listing order; a listing with no children gives
        // an empty list.
        JSONArray children = ((JSONObject) get(listing, cookie)).getJSONObject("data").getJSONArray("children");
        List<String> names = new ArrayList<>();
        for (int i = 0; i < children.length(); i++) {
            names.add(children.getJSONObject(i).getJSONObject("data").getString("name"));
        }
        return names;
    }

    /** Starts the browser and opens "messages" from its drawer; returns the browser. */
    private static RedditBrowserActivity openMessages() {
        RedditBrowserActivity activity = Robolectric.buildActivity(RedditBrowserActivity.class).setup().get();
        ListView drawer = (ListView) activity.findViewById(R.id.left_drawer);
        // Drawer position 2 is clicked by index, so this depends on the drawer's row order.
        drawer.performItemClick(drawer.getAdapter().getView(2, null, drawer), 2, 2);
        waitFor("the messages page", () -> {
            View progress = activity.findViewById(R.id.message_page_progress_bar);
            // The null check covers the time before the page is inflated; the wait ends once its
            // progress bar exists and is no longer visible.
            return progress != null && progress.getVisibility() != View.VISIBLE;
        });
        return activity;
    }

    /** Starts the new-message screen and waits for the server's captcha image to show. */
    private NewMessageActivity startNewMessage(Intent intent) throws Exception {
        NewMessageActivity activity = Robolectric.buildActivity(NewMessageActivity.class, intent).setup().get();
        CaptchaView captcha = (CaptchaView) activity.findViewById(R.id.newMessageCaptchaView);
        // The captcha view holds the image at child 0 and the answer field at child 1.
        ImageView image = (ImageView) captcha.getChildAt(0);
        waitFor("the captcha image", () -> image.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) image.getDrawable()).getBitmap() != null);
        // Comparing widths with the PNG the server serves for the same iden ties the shown bitmap
        // to that captcha.
        assertEquals(ImageIO.read(new URL(server.getBaseUrl() + "/captcha/" + captcha.getCaptcha().getIden()
                + ".png")).getWidth(), ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
        return activity;
    }

    /** Types into the new-message screen's fields (null keeps a field) and presses send. */
    private String send(NewMessageActivity activity, String to, String subject, String text, String answer)
            throws Exception {
        CaptchaView captcha = (CaptchaView) activity.findViewById(R.id.newMessageCaptchaView);
        if (answer == null) {
            // A null answer is replaced by the right one, looked up by iden in the server's
            // captchas map.
            answer = ((Map<String, String>) getField(server, "captchas")).get(captcha.getCaptcha().getIden());
        }
        int[] ids = {R.id.new_message_username, R.id.new_message_subject, R.id.new_message_message};
        String[] values = {to, subject, text};
        for (int i = 0; i < ids.length; i++) {
            // A null value leaves the field's current text, such as a recipient filled in from the
            // intent.
            if (values[i] != null) {
                ((FloatLabel) activity.findViewById(ids[i])).getEditText().setText(values[i]);
            }
        }
        ((TextView) captcha.getChildAt(1)).setText(answer);
        // Reset so the wait below can only end on the toast this send raises.
        ShadowToast.reset();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.new_message_menu_send));
        waitFor("a toast", () -> ShadowToast.getTextOfLatestToast() != null);
        // The toast text is how success and each kind of refusal are told apart.
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void readsTheInboxOpensAMessageAndAPostAndSendsAMessage() throws Exception {
        DataFetcher.getInstance().login(RuntimeEnvironment.getApplication(), "alice", "alicepass", false);
        List<String> inbox = names("/message/inbox.json", cookie());
        RedditBrowserActivity browser = openMessages();
        ListView list = (ListView) browser.findViewById(R.id.messagesList);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Card card = (Card) list.getAdapter().getItem(i);
            // Every card must be a MessageCard or a CommentCard; any other card would fail the
            // cast.
            shown.add(card instanceof MessageCard ? ((MessageCard) card).getMessage().getId()
                    : ((CommentCard) card).getComment().getId());
        }
        // The list must show the server's inbox in the same order.
        assertEquals(inbox, shown);
        // After the inbox has been shown, this fullname is no longer listed as unread.
        assertFalse(names("/message/unread.json", cookie()).contains("t4_mm001"));

        // The newest card is bob's unread message: author, subject, age and text; a tap opens it whole.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("bob", text(row, R.id.messageUsernameTextView));
        assertEquals("Lunch on Friday?", text(row, R.id.subjectTextView));
        assertEquals("Are you free at noon?", text(row, R.id.messageTextView));
        assertEquals("1 hour ago", text(row, R.id.messagesTimeReceived));
        ((ViewGroup) ((CardView) row).getInternalMainCardLayout()).getChildAt(0).performClick();
        // The tap on the card's main layout started the message screen; its intent is built into a
        // MessageActivity here.
        Intent opened = shadowOf(browser).getNextStartedActivity();
        Activity message = Robolectric.buildActivity(MessageActivity.class, opened).setup().get();
        View screen = message.findViewById(R.id.message_body).getRootView();
        assertEquals("bob Lunch on Friday? Are you free at noon?", text(screen, R.id.message_author) + " "
                + text(screen, R.id.message_subject) + " " + text(screen, R.id.message_body));

        // The next is bob's reply on alice's post aa001, with its score; its open-post button opens that post.
        row = list.getAdapter().getView(1, null, list);
        assertEquals("12", text(row, R.id.scoreUp));
        // Clicking the row first brings up its action views, so the open-post button can then be
        // pressed.
        row.performClick();
        row.findViewById(R.id.open_post_comment_view).performClick();
        opened = shadowOf(browser).getNextStartedActivity();
        assertEquals(RedditOneActivity.class.getName(), opened.getComponent().getClassName());
        final Activity post = Robolectric.buildActivity(RedditOneActivity.class, opened).setup().get();
        // The post is ready once its title card is filled.
        waitForTitleCard(post);
        assertEquals("Sunset over the harbour", ((TextView) post.findViewById(R.id.titleTextView)).getText().toString());

        // The menu's send opens the new-message screen; a right answer delivers the message to bob.
        browser.getSupportFragmentManager().findFragmentByTag("messages")
                .onOptionsItemSelected(new RoboMenuItem(R.id.messages_fragment_menu_send));
        // The send item started the new-message screen; its queued intent is used to build it.
        NewMessageActivity compose = startNewMessage(shadowOf(browser).getNextStartedActivity());
        assertEquals("Message sent", send(compose, "bob", "Tea?", "At four.", null));
        // A successful send finishes the screen.
        assertTrue(compose.isFinishing());
        // Logging in as the recipient replaces the cookie, so the fetch below reads the
        // recipient's mail.
        DataFetcher.getInstance().login(RuntimeEnvironment.getApplication(), "bob", "bobpass", false);
        JSONObject first = ((JSONObject) get("/message/messages.json", cookie())).getJSONObject("data")
                .getJSONArray("children").getJSONObject(0).getJSONObject("data");
        assertEquals("alice Tea? At four.", first.getString("author") + " " + first.getString("subject") + " "
                + first.getString("body"));
    }

    @Test
    public void aWrongAnswerOrAnUnknownUserIsRefusedAndKeepsTheText() throws Exception {
        DataFetcher.getInstance().login(RuntimeEnvironment.getApplication(), "alice", "alicepass", false);
        NewMessageActivity compose = startNewMessage(new Intent(RuntimeEnvironment.getApplication(),
                NewMessageActivity.class).putExtra(NewMessageActivity.Messages.USERNAME.name(), "bob"));
        // A wrong captcha answer is refused; the recipient comes from the intent extra because to
        // is null.
        assertEquals("error sending message", send(compose, null, "Tea?", "At four.", "WRONG"));
        // An unknown recipient is refused even with the right answer, and the null subject and
        // text keep what was typed before.
        assertEquals("error sending message", send(compose, "nobody", null, null, null));
        assertFalse(compose.isFinishing());
        assertEquals("At four.", ((FloatLabel) compose.findViewById(R.id.new_message_message)).getEditText()
                .getText().toString());
        DataFetcher.getInstance().login(RuntimeEnvironment.getApplication(), "bob", "bobpass", false);
        // Only the recipient's earlier messages are listed, so neither refused send was delivered.
        assertEquals(Arrays.asList("t4_mm003", "t4_mm004"), names("/message/messages.json", cookie()));
    }

    @Test
    public void loggedOutTheInboxAndTheAccountPagesMessageAskToLogIn() throws Exception {
        RedditBrowserActivity browser = openMessages();
        // Logged out, the inbox shows this text in place of messages.
        assertEquals("login to see messages", text(browser.findViewById(R.id.messagesList).getRootView(),
                R.id.noMessagesTextView));
        ListView drawer = (ListView) browser.findViewById(R.id.left_drawer);
        // Drawer position 4 opens the fragment that is found below by the tag account.
        drawer.performItemClick(drawer.getAdapter().getView(4, null, drawer), 4, 4);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        browser.getSupportFragmentManager().findFragmentByTag("account")
                .onOptionsItemSelected(new RoboMenuItem(R.id.account_message));
        NewMessageActivity compose = startNewMessage(shadowOf(browser).getNextStartedActivity());
        // Even with the right captcha answer, a send while logged out is refused with its own
        // toast, and the screen stays open.
        assertEquals("login to send messages", send(compose, "bob", "Tea?", "At four.", null));
        assertFalse(compose.isFinishing());
    }
}
