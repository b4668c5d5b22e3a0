/*
 * Per-test fixture and shared helpers for tests that run the app against a local site server.
 * Before each test it starts a fresh server, hands its address to the app through the "reddit.url"
 * system property and resets DataFetcher's session, sort and listeners. It also drops the cached
 * instances of SubredditStore, SeenPostsTracker and AnalyticsTracker. waitFor is how tests
 * synchronise with work on background threads. get and firstLink query the server directly so
 * tests can compare its state with what the app shows. getField and setField reach private fields
 * by reflection.
 */
package com.eltetor.redditswipe;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.eltetor.redditswipe.analytics.AnalyticsTracker;
import com.eltetor.redditswipe.utils.FirstTimeLaunchUtils;
import com.eltetor.redditswipe.utils.SeenPostsTracker;
import com.eltetor.redditswipe.utils.SubredditStore;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;
import java.util.List;
import java.util.function.BooleanSupplier;

import siteserver.SiteServer;

/**
 * Starts the replacement site server on a free port for each test, points DataFetcher at it, and
 * clears the app's process-wide singletons that Robolectric keeps between tests.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SiteTestBase {
    /**
     * A new server for each test, stopped after it, so data written by one test never reaches the
     * next.
     */
    protected SiteServer server;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the OS pick a free port. The base URL is published before anything fetches,
        // so the app never contacts another host.
        server = SiteServer.start(0);
        System.setProperty("reddit.url", server.getBaseUrl());
        DataFetcher fetcher = DataFetcher.getInstance();
        // DataFetcher is a singleton that outlives tests; clearing cookie and modhash logs it out,
        // and lastSort returns to "hot".
        setField(fetcher, "cookie", null);
        setField(fetcher, "modhash", null);
        setField(fetcher, "lastSort", "hot");
        ((List<?>) getField(fetcher, "listeners")).clear();
        for (Class<?> singleton : new Class<?>[] {SubredditStore.class, SeenPostsTracker.class, AnalyticsTracker.class}) {
            // A null target sets the static "instance" field, so the next getInstance call builds
            // the singleton again from scratch.
            setField(null, singleton.getDeclaredField("instance"), null);
        }
        // Marks every first-launch screen as already seen, so hint overlays never cover the views
        // that tests click.
        if (skipHints()) {
            for (FirstTimeLaunchUtils.FirstLaunchScreen screen : FirstTimeLaunchUtils.FirstLaunchScreen.values()) {
                PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                        .putBoolean(screen.name(), true).commit();
            }
        }
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** False in tests of the first-launch hints themselves. */
    protected boolean skipHints() {
        return true;
    }

    /** Idles the main looper until the condition holds; AsyncTasks run on real threads. */
    public static void waitFor(String what, BooleanSupplier condition) {
        // The deadline is 15 seconds. Each round idles the main looper, tests the condition, then
        // sleeps 20 ms so background threads can progress. fail throws, which ends the loop.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Idles the main looper until the activity shows a title card with its title filled in. */
    public static void waitForTitleCard(Activity activity) {
        waitFor("a filled title card", () -> {
            View title = activity.findViewById(R.id.titleTextView);
            // isShown also requires every ancestor to be visible; empty text means the post's data
            // is not bound yet.
            return title != null && title.isShown() && ((TextView) title).getText().length() > 0;
        });
    }

    /** The server's JSON answer to a GET, as a logged-out reader (or with a session cookie) sees it. */
    protected Object get(String path, String cookie) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(server.getBaseUrl() + path).openConnection();
        if (cookie != null) {
            // The session travels as the reddit_session cookie, the same cookie value that
            // DataFetcher keeps.
            connection.setRequestProperty("Cookie", "reddit_session=" + cookie);
        }
        try (InputStream in = connection.getInputStream(); Scanner scanner = new Scanner(in, "UTF-8")) {
            // The "\\A" delimiter makes the whole body one token. nextValue returns a JSONObject
            // or JSONArray according to the body; an empty body makes next throw.
            return new JSONTokener(scanner.useDelimiter("\\A").next()).nextValue();
        }
    }

    /** The data of the first link in a listing, such as "/hot.json". */
    protected JSONObject firstLink(String listingPath) throws Exception {
        return ((JSONObject) get(listingPath, null)).getJSONObject("data").getJSONArray("children")
                .getJSONObject(0).getJSONObject("data");
    }

    static Object getField(Object target, String name) throws Exception {
        // getDeclaredField searches only the runtime class, not its superclasses, so the field
        // must be declared by the object's own class.
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    static void setField(Object target, String name, Object value) throws Exception {
        setField(target, target.getClass().getDeclaredField(name), value);
    }

    /**
     * With a null target this sets a static field.
     */
    private static void setField(Object target, Field field, Object value) throws Exception {
        field.setAccessible(true);
        field.set(target, value);
    }
}
