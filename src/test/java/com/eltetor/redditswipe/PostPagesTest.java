/*
 * Tests a post's vertical pages in the browser: the web page with its loading bar and video
 * client, the comment tree with its load-more card, the comment actions, and the post menu.
 * postPages finds the current post's fragment through the horizontal pager's adapter, and
 * swipeUpTo moves that fragment's vertical pager and returns the page's view. comments waits for a
 * newly set adapter, so a refreshed list can be told from the old one. rows renders the list as
 * strings of indent, author and text, so a whole tree is compared in one assertion.
 */
package com.eltetor.redditswipe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.eltetor.redditswipe.cards.CommentCard;
import com.eltetor.redditswipe.fragments.PostPagerAdapter;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import fr.castorflex.android.verticalviewpager.VerticalViewPager;
import it.gmariotti.cardslib.library.view.CardView;

/** A post's pages: its web page, its comment tree, and the comment and post actions. */
public class PostPagesTest extends SiteTestBase {

    /** The vertical pager of the post the browser shows. */
    static VerticalViewPager postPages(RedditBrowserActivity activity) {
        ViewPager posts = (ViewPager) activity.findViewById(R.id.main_horizontal_pager);
        // instantiateItem gives the fragment for the current position, whose view must already
        // exist for the lookup below.
        Fragment post = (Fragment) posts.getAdapter().instantiateItem(posts, posts.getCurrentItem());
        return (VerticalViewPager) post.getView().findViewById(R.id.vertical_pager);
    }

    static View swipeUpTo(VerticalViewPager pages, int page) {
        pages.setCurrentItem(page);
        waitFor("page " + page, () -> true);
        return ((Fragment) pages.getAdapter().instantiateItem(pages, page)).getView();
    }

    /** The comments list once a new set of cards is shown in it. */
    static ListView comments(View page, ListAdapter before) {
        ListView list = (ListView) page.findViewById(R.id.commentsList);
        // Passing the old adapter makes the wait end only after a different one is set, which is
        // how a refresh is detected; null accepts the first adapter.
        waitFor("the comment cards", () -> list.getAdapter() != null && list.getAdapter() != before
                && list.getVisibility() == View.VISIBLE);
        return list;
    }

    /** Each card as a person sees it: its indent (in steps of 10 px), then the author and text. */
    static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            // Left padding divided by 10 gives the depth, so 20 px reads as 2; any card that is
            // not a CommentCard is written as load more comments.
            rows.add(row.getPaddingLeft() / 10 + (list.getAdapter().getItem(i) instanceof CommentCard
                    ? " " + FrontPageTest.text(row, R.id.usernameTextView) + ": " + FrontPageTest.text(row, R.id.titleTextView)
                    : " load more comments"));
        }
        return rows;
    }

    static void menu(RedditBrowserActivity activity, int id) {
        // The menu item goes to the fragment in the content container, not to the activity.
        activity.getSupportFragmentManager().findFragmentById(R.id.activity_fragment_container)
                .onOptionsItemSelected(new RoboMenuItem(id));
    }

    @Test
    public void readsALinkPostsWebPageAndCommentsAndActsOnThem() throws Exception {
        RedditBrowserActivity activity = FrontPageTest.startOnFrontPage();
        JSONObject link = firstLink("/hot.json");
        VerticalViewPager pages = postPages(activity);
        // A link post has three vertical pages, with the web page at 1 and the comments at 2.
        assertEquals(3, pages.getAdapter().getCount());

        View content = swipeUpTo(pages, 1);
        WebView web = (WebView) content.findViewById(R.id.webview);
        View progress = content.findViewById(R.id.loadingWebPageProgress);
        assertEquals(link.getString("url"), shadowOf(web).getLastLoadedUrl());
        assertEquals(View.VISIBLE, progress.getVisibility());
        // Reporting 100 percent through the chrome client hides the progress bar.
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
        assertEquals(View.GONE, progress.getVisibility());
        // the same client plays a video that the page shows full screen
        FrameLayout frame = new FrameLayout(activity);
        VideoView video = new VideoView(activity);
        frame.addView(video);
        video.requestFocus();
        // Given a frame whose focused child is a VideoView, the chrome client starts that video.
        shadowOf(web).getWebChromeClient().onShowCustomView(frame, null);
        assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
        menu(activity, R.id.menu_refresh);
        // Refresh reloads the page, so the progress bar shows again.
        assertEquals(View.VISIBLE, progress.getVisibility());

        ListView list = comments(swipeUpTo(pages, 2), null);
        View card = list.getChildAt(0);
        String body = "That cat knows what it wants.";
        assertEquals(Arrays.asList("alice", "50", "9 hours ago", body), Arrays.asList(FrontPageTest.text(card,
                R.id.usernameTextView), FrontPageTest.text(card, R.id.scoreUp), FrontPageTest.text(card, R.id.time),
                FrontPageTest.text(card, R.id.titleTextView)));

        card.performClick();
        // Clicking a card brings up its action views.
        assertTrue(card.findViewById(R.id.copy_comment_view).isShown());
        card.findViewById(R.id.copy_comment_view).performClick();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(body, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("copied to clipboard", ShadowToast.getTextOfLatestToast());
        card.findViewById(R.id.user_comment_view).performClick();
        Intent user = shadowOf(activity).getNextStartedActivity();
        assertEquals(server.getBaseUrl() + "/user/alice", user.getDataString());
        card.findViewById(R.id.share_comment_view).performClick();
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(body, share.getStringExtra(Intent.EXTRA_TEXT));

        menu(activity, R.id.menu_browser);
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(link.getString("url"), browser.getDataString());
        menu(activity, R.id.menu_share);
        share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(link.getString("url")));
        // The tree shown before the refresh must come back unchanged in the new adapter.
        List<String> shown = rows(list);
        menu(activity, R.id.menu_refresh);
        assertEquals(shown, rows(comments(list.getRootView(), list.getAdapter())));
    }

    @Test
    public void indentsAndColoursTheTreeByDepthAndPutsLoadedRepliesInTheMoreCardsPlace() {
        RedditBrowserActivity activity = FrontPageTest.startOnFrontPage();
        ListView list = comments(swipeUpTo(postPages(activity), 2), null);
        List<String> before = Arrays.asList("0 alice: That cat knows what it wants.", "1 carol: Cats always do.",
                "2 alice: Every single one of them.", "1 bob: She sleeps there all day.",
                "1 carol: Mine does the same on my laptop.", "1 load more comments", "0 carol: What is her name?",
                "1 bob: Her name is Miso.");
        // Each row is the depth, the author and the text; for example, "2 alice: ..." is a reply
        // two levels down.
        assertEquals(before, rows(list));
        int[] lines = new int[3];
        for (int row = 0; row < 3; row++) {
            View line = list.getChildAt(row).findViewById(R.id.verticalLine);
            // A hidden line records 0, so rows at depths 0, 1 and 2 give 0, blue and green.
            lines[row] = line.getVisibility() == View.VISIBLE ? ((ColorDrawable) line.getBackground()).getColor() : 0;
        }
        assertEquals(Arrays.toString(new int[] {0, activity.getColor(android.R.color.holo_blue_light),
                activity.getColor(android.R.color.holo_green_light)}), Arrays.toString(lines));

        // Scrolling to position 5 makes the more card a laid-out child that can be clicked.
        list.setSelection(5);
        waitFor("the more card's row", () -> {
            for (int i = 0; i < list.getChildCount(); i++) {
                if (!(((CardView) list.getChildAt(i)).getCard() instanceof CommentCard)) {
                    // The first child that is not a comment card is clicked; the wait repeats
                    // until such a row is laid out.
                    return list.getChildAt(i).performClick();
                }
            }
            return false;
        });
        // Eight rows, minus the more card, plus four loaded replies, gives 11.
        waitFor("the loaded replies", () -> list.getAdapter().getCount() == 11);
        List<String> after = new ArrayList<>(before);
        after.addAll(5, Arrays.asList("1 bob: Is that a radiator under the blanket?", "2 alice: Yes, an old cast iron one.",
                "1 carol: Give her a scratch from me.", "1 bob: Will do!"));
        // The four replies inserted at index 5 push the more card to index 9, and it is dropped
        // there.
        after.remove(9);
        assertEquals(after, rows(list));
        menu(activity, R.id.menu_refresh);
        assertEquals(after, rows(comments(list.getRootView(), list.getAdapter())));
    }

    @Test
    public void selfPostGoesOnToCommentsWithItsTextFirstAndAPostWithoutCommentsSaysSo() throws Exception {
        DataFetcher.getInstance().login(RuntimeEnvironment.getApplication(), "alice", "alicepass", false);
        // A comment with a markdown link and a bare URL in brackets is posted before the browser
        // starts, so the self post's comments include it.
        DataFetcher.getInstance().postComment("t3_aa003", "See [the guide](http://example.com/night) (http://example.com/day).");
        DataFetcher.getInstance().reset(RuntimeEnvironment.getApplication());
        RedditBrowserActivity activity = FrontPageTest.startOnFrontPage();
        ViewPager posts = (ViewPager) activity.findViewById(R.id.main_horizontal_pager);
        PostPagerAdapter adapter = (PostPagerAdapter) posts.getAdapter();
        int selfPost = 0;
        int noComments = 0;
        // The scan runs until getPost returns null, and a post not found leaves its index at 0.
        for (int i = 0; adapter.getPost(i) != null; i++) {
            String id = adapter.getPost(i).getMetadata().getId();
            selfPost = id.equals("aa003") ? i : selfPost;
            noComments = id.equals("aa004") ? i : noComments;
        }
        posts.setCurrentItem(selfPost);
        VerticalViewPager pages = postPages(activity);
        // A self post has only two pages, and its comments are on page 1.
        assertEquals(2, pages.getAdapter().getCount());
        ListView list = comments(swipeUpTo(pages, 1), null);
        // The self text is the first card, at depth 1 like the comments, and the posted link shows
        // as its label.
        assertEquals(Arrays.asList("1 carol: I keep getting blurry pictures after dark. Any tips for a beginner?",
                "1 alice: Use a tripod and a longer exposure.", "1 alice: See the guide (http://example.com/day)."), rows(list));
        // the self text's card is collapsed: compact, with the same padding all round
        assertEquals(17, list.getChildAt(0).getPaddingTop());
        TextView text = (TextView) list.getChildAt(2).findViewById(R.id.titleTextView);
        URLSpan[] links = ((Spanned) text.getText()).getSpans(0, text.length(), URLSpan.class);
        // Both the markdown link and the bare URL become URLSpans, in that order.
        assertEquals("http://example.com/night", links[0].getURL());
        assertEquals("http://example.com/day", links[1].getURL());
        assertTrue(text.getMovementMethod() instanceof LinkMovementMethod);

        posts.setCurrentItem(noComments);
        View page = swipeUpTo(postPages(activity), 2);
        // A post without comments gives an empty list and shows its no-comments text.
        assertEquals(0, comments(page, null).getAdapter().getCount());
        assertTrue(page.findViewById(R.id.noCommentsTextView).isShown());
    }
}
