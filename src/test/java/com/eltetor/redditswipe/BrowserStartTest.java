/*
 * Robolectric test that starts RedditBrowserActivity and reads its left drawer back as labels.
 * drawerRows asks the drawer's adapter for every row view, so rows off screen count too. It labels
 * a row by its spinner's selection when the spinner is visible, else by its text. The test checks
 * the action bar, then compares only the first eight labels with a fixed list.
 */
package com.eltetor.redditswipe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Arrays;
import java.util.ArrayList;
import java.util.List;

public class BrowserStartTest extends SiteTestBase {

    /** The drawer's rows as a person sees them: each title, or "(hot)" for the order spinner's row. */
    static List<String> drawerRows(RedditBrowserActivity activity) {
        ListView drawer = (ListView) activity.findViewById(R.id.left_drawer);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            // With a null convertView each row is asked for afresh, so it need not be on screen.
            View row = drawer.getAdapter().getView(i, null, drawer);
            Spinner spinner = (Spinner) row.findViewById(R.id.subredditFilter);
            rows.add(spinner.getVisibility() == View.VISIBLE ? "(" + spinner.getSelectedItem() + ")"
                    : ((TextView) row.findViewById(R.id.listItemText)).getText().toString());
        }
        return rows;
    }

    @Test
    public void drawerListsItsFixedEntriesInOrder() {
        RedditBrowserActivity activity = Robolectric.buildActivity(RedditBrowserActivity.class).setup().get();
        assertNotNull(activity.getSupportActionBar());
        assertEquals(Arrays.asList("login", "subreddits", "messages", "post", "account", "settings", "(hot)",
                "front page"), drawerRows(activity).subList(0, 8));
    }
}
