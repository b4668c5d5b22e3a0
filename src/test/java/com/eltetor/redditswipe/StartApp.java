/*
 * Renders the app as a user would first see it: it starts the launcher activity against the local
 * server, waits for the first post's title card, draws the decor view into a bitmap and writes it
 * as a PNG. No assertion is made; the test fails only if the wait times out or the file cannot be
 * written.
 */
package com.eltetor.redditswipe;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The README's start command: the replacement server on 127.0.0.1, then the launcher activity
 * against it, left as target/screenshot.png once the front page's first post shows.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends SiteTestBase {

    @Test
    public void start() throws Exception {
        final RedditBrowserActivity activity = Robolectric.buildActivity(RedditBrowserActivity.class).setup().get();
        waitForTitleCard(activity);
        View screen = activity.getWindow().getDecorView();
        // The bitmap matches the decor view's laid-out size. NATIVE graphics mode makes drawing
        // produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // FileOutputStream throws if the target directory does not exist.
        try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
