/*
 * Checks the first-launch hints: a one-time hint page that the browser activity starts when it is
 * first set up, and a showcase over the drawer that appears after the first horizontal swipe. The
 * single-post activity must show neither. The hint page is detected through the next started
 * intent. The drawer hint is detected by counting visible ShowcaseViews, walking the window's view
 * tree with showcases.
 */
package com.eltetor.redditswipe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.github.amlcurran.showcaseview.ShowcaseView;

import fr.castorflex.android.verticalviewpager.VerticalViewPager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class FirstLaunchHintsTest extends SiteTestBase {

    /**
     * Returning false keeps the hints on for these tests, since both tests look for them.
     */
    @Override
    protected boolean skipHints() {
        return false;
    }

    /** How many ShowcaseViews (the drawer hint) show under the view. */
    static int showcases(View view) {
        // Only a ShowcaseView that is shown counts, so a hidden or dismissed one left in the tree
        // adds nothing. The recursion visits every descendant, so one visible showcase two levels
        // down still gives 1.
        int count = view instanceof ShowcaseView && view.isShown() ? 1 : 0;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                count += showcases(((ViewGroup) view).getChildAt(i));
            }
        }
        return count;
    }

    @Test
    public void showsTheHintPageOnceAndTheDrawerHintOnTheFirstSwipe() {
        ActivityController<RedditBrowserActivity> controller = Robolectric.buildActivity(RedditBrowserActivity.class).setup();
        RedditBrowserActivity activity = controller.get();
        // Reading the intent takes it off the started-activity queue, so the null check after the
        // resume sees only starts made since.
        Intent hint = shadowOf(activity).getNextStartedActivity();
        assertEquals(ShowPageActivity.class.getName(), hint.getComponent().getClassName());
        ShowPageActivity page = Robolectric.buildActivity(ShowPageActivity.class, hint).setup().get();
        assertEquals("swipe up to load the web page for this post",
                ((TextView) page.findViewById(R.id.show_page_activity_text_view)).getText().toString());
        page.findViewById(R.id.show_page_activity_ok_button).performClick();
        assertTrue(page.isFinishing());
        // Pausing and resuming runs the lifecycle again; the null that follows shows the hint page
        // is started only once.
        controller.pause().resume();
        assertNull(shadowOf(activity).getNextStartedActivity());

        waitForTitleCard(activity);
        ViewPager pager = (ViewPager) activity.findViewById(R.id.main_horizontal_pager);
        View decor = activity.getWindow().getDecorView();
        // No showcase is visible before any swipe.
        assertEquals(0, showcases(decor));
        pager.setCurrentItem(1);
        // The drawer hint appears after the move to page 1 but not at once, so the count is polled
        // rather than asserted.
        waitFor("the drawer hint", () -> showcases(decor) == 1);
        pager.setCurrentItem(2);
        pager.setCurrentItem(0);
        // Draining the main looper lets anything the later swipes post run first, and the count
        // must still be exactly one.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, showcases(decor));
    }

    @Test
    public void showsNoHintInsideTheOnePostScreen() throws Exception {
        String id = firstLink("/hot.json").getString("id");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RedditOneActivity.class)
                .putExtra("POST_ID", id);
        RedditOneActivity activity = Robolectric.buildActivity(RedditOneActivity.class, intent).setup().get();
        waitForTitleCard(activity);
        VerticalViewPager vertical = (VerticalViewPager) activity.findViewById(R.id.vertical_pager);
        vertical.setCurrentItem(1);
        vertical.setCurrentItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        // After two moves down the one-post pager, neither a hint page nor a showcase has
        // appeared.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(0, showcases(activity.getWindow().getDecorView()));
    }
}
