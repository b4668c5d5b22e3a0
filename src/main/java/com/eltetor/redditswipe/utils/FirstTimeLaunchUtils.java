package com.eltetor.redditswipe.utils;

import android.app.Activity;
import android.content.Intent;

import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.PointTarget;
import com.eltetor.redditswipe.R;
import com.eltetor.redditswipe.ShowPageActivity;

public class FirstTimeLaunchUtils {
    private static FirstTimeLaunchUtils instance;

    private FirstTimeLaunchUtils() {

    }

    public static FirstTimeLaunchUtils getInstance() {
        if (instance == null) {
            instance = new FirstTimeLaunchUtils();
        }

        return instance;
    }

    public void showFirstLaunchHint(Activity activity, FirstLaunchScreen screen) {
        if (!PreferenceUtils.getAndSetFlag(activity, screen.name())) {
            final Intent intent = new Intent(activity, ShowPageActivity.class);

            switch (screen) {
                case MORE_CONTENT:
                    intent.putExtra("SHOW_PAGE_MESSAGE", "swipe up to load the web page for this post");
                    break;
                case MORE_POST:
                    intent.putExtra("SHOW_PAGE_MESSAGE", "swipe left to see the next post");
                    break;
                case COMMENTS:
                    intent.putExtra("SHOW_PAGE_MESSAGE", "scroll all the way down the page and swipe up to see comments");
                    break;
                case SUBREDDITS:
                    intent.putExtra("SHOW_PAGE_MESSAGE", "reorder by long press an dragging a subreddit, the drawer will update with your changes");
                    break;
                case DRAWER:
                    final PointTarget target = new PointTarget(0, 0);

                    new ShowcaseView.Builder(activity, true).setStyle(R.style.CustomShowcaseTheme).setTarget(target).setContentText("use the nav drawer to choose " +
                                                                                       "subreddits and do other things in the app").hideOnTouchOutside().build();
                    return;
                default:
                    return;
            }
            if (intent != null) {
                activity.startActivity(intent);
            }
        }
    }

    public enum FirstLaunchScreen {
        MORE_CONTENT, MORE_POST, COMMENTS, DRAWER, SUBREDDITS
    }
}
