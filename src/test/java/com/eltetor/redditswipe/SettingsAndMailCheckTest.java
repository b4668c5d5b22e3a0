/*
 * Robolectric tests of the settings screen and the background mail check, run against the site
 * server that SiteTestBase starts. The helpers read Robolectric's shadows of AlarmManager,
 * NotificationManager and the package manager each time they are called, so every assertion sees
 * the current state. checkIntent takes the saved intent of the one scheduled alarm, and runService
 * runs MessagesService on that intent the way the system would. The tests expect these rules: an
 * hourly check by default, one alarm that a changed frequency replaces, and no alarm with
 * AlarmSetterReceiver disabled after choosing "never" or logging out.
 */
package com.eltetor.redditswipe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.eltetor.redditswipe.services.MessagesService;
import com.eltetor.redditswipe.utils.CredentialsStore;
import com.eltetor.redditswipe.utils.PreferenceUtils;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SettingsAndMailCheckTest extends SiteTestBase {
    /**
     * The Robolectric application for the current test, used for system services, preferences and
     * the package manager.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    private List<ScheduledAlarm> alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /**
     * Returns one of the PackageManager COMPONENT_ENABLED_STATE constants; it reads DEFAULT until
     * the app first turns the receiver on or off.
     */
    private int receiverState() {
        return app.getPackageManager().getComponentEnabledSetting(new ComponentName(app, AlarmSetterReceiver.class));
    }

    /** Runs MessagesService for the intent as Android would start it, until it stops itself. */
    private void runService(Intent intent) {
        // startCommand(0, 1) delivers the intent with flags 0 and start id 1. The service's work
        // does not end inside this call, so waitFor keeps idling the looper until the service has
        // called stopSelf.
        MessagesService service = Robolectric.buildService(MessagesService.class, intent).create().startCommand(0, 1).get();
        waitFor("the service to finish", () -> shadowOf(service).isStoppedBySelf());
    }

    private Intent checkIntent() {
        // Precondition: exactly one alarm is scheduled. Otherwise the assertion fails, so the
        // intent returned is never ambiguous.
        assertEquals(1, alarms().size());
        // The alarm's PendingIntent keeps the intent the system would deliver to MessagesService
        // when the alarm fires.
        return shadowOf(alarms().get(0).operation).getSavedIntent();
    }

    /** The settings row with that title, as the list shows it. */
    private static View row(PreferenceFragmentCompat settings, String title) {
        // Only rows laid out as children of the RecyclerView are searched, so a row scrolled out
        // of view ends in the AssertionError below.
        RecyclerView list = settings.getListView();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (FrontPageTest.text(list.getChildAt(i), android.R.id.title).equals(title)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no settings row " + title);
    }

    @Test
    public void settingsShowTheDefaultsAndAChangedFrequencyRestartsTheAlarm() {
        RedditBrowserActivity activity = Robolectric.buildActivity(RedditBrowserActivity.class).setup().get();
        // Starting the activity alone schedules the check at the default interval, 3600000 ms,
        // which is one hour.
        assertEquals(3600000, alarms().get(0).getIntervalMs());
        ListView drawer = (ListView) activity.findViewById(R.id.left_drawer);
        // The position is looked up by row title rather than fixed, because the drawer's rows
        // differ between logged-in and logged-out states.
        int position = BrowserStartTest.drawerRows(activity).indexOf("settings");
        drawer.performItemClick(drawer.getAdapter().getView(position, null, drawer), position, position);
        // Waits until the fragment exists and has laid out all five rows: four checkboxes and
        // "check messages".
        waitFor("the settings", () -> activity.getSupportFragmentManager().findFragmentByTag("settings") != null
                && ((PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentByTag("settings"))
                .getListView().getChildCount() == 5);
        PreferenceFragmentCompat settings = (PreferenceFragmentCompat) activity.getSupportFragmentManager()
                .findFragmentByTag("settings");
        assertEquals("settings", activity.getSupportActionBar().getTitle());
        List<String> shown = new ArrayList<>();
        for (String title : Arrays.asList("hide posts already viewed", "hide nsfw posts", "load web pages ahead",
                "load comments ahead")) {
            // Each row is recorded as "title=checked" so all four defaults are compared in one
            // assertion.
            shown.add(title + "=" + ((CheckBox) row(settings, title).findViewById(android.R.id.checkbox)).isChecked());
        }
        assertEquals(Arrays.asList("hide posts already viewed=true", "hide nsfw posts=false",
                "load web pages ahead=true", "load comments ahead=true"), shown);
        assertEquals("1 hour", FrontPageTest.text(row(settings, "check messages"), android.R.id.summary));

        // Clicking the row flips the stored value from its default false to true.
        row(settings, "hide nsfw posts").performClick();
        assertTrue(PreferenceUtils.shouldHideNsfwPosts(app));

        row(settings, "check messages").performClick();
        // Idling lets the choice dialog open before ShadowDialog is asked for it.
        shadowOf(Looper.getMainLooper()).idle();
        ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // The choice at index 1 stores 900000 ms, shown as "15 minutes". The old alarm is
        // replaced, not added to, so the count stays at one.
        choices.performItemClick(choices.getAdapter().getView(1, null, choices), 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(900000, PreferenceUtils.getCheckMessagesFrequency(app));
        assertEquals(900000, alarms().get(0).getIntervalMs());
        assertEquals(1, alarms().size());
        assertEquals("15 minutes", FrontPageTest.text(row(settings, "check messages"), android.R.id.summary));

        row(settings, "check messages").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // The choice at index 0 is "never": the alarm is cancelled and the boot receiver is
        // disabled with it.
        choices.performItemClick(choices.getAdapter().getView(0, null, choices), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, alarms().size());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, receiverState());
    }

    @Test
    public void unreadMailPostsANotificationThatOpensTheMessagesScreenWhichCancelsIt() {
        // With stored credentials, the service logs in on its own. startAlarm schedules the check,
        // and the alarm's own intent is run.
        CredentialsStore.saveCredentials(app, "alice", "alicepass");
        MessagesService.startAlarm(app);
        runService(checkIntent());
        assertTrue(DataFetcher.getInstance().isLoggedIn());
        assertEquals(1, notifications().size());
        Notification notification = notifications().get(0);
        assertEquals("New Message", shadowOf(notification).getContentTitle());

        // contentIntent can hold a stack of intents; the last one starts the activity the user
        // lands on.
        Intent[] opened = shadowOf(notification.contentIntent).getSavedIntents();
        RedditBrowserActivity activity = Robolectric.buildActivity(RedditBrowserActivity.class,
                opened[opened.length - 1]).setup().get();
        assertEquals("messages", activity.getSupportActionBar().getTitle());
        // Drains every service start the activity queued, running only the one carrying the cancel
        // extra. Its run must remove the notification.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            if (started.getBooleanExtra("CANCEL_NOTIFICATION_MESSAGE", false)) {
                runService(started);
            }
        }
        assertEquals(0, notifications().size());
    }

    @Test
    public void noNotificationWithoutUnreadMailOrWithoutALogin() throws Exception {
        // A check intent built by hand, with no alarm behind it and no saved credentials.
        Intent check = new Intent(app, MessagesService.class).putExtra("CHECK_MESSAGES_MESSAGE", true);
        runService(check);
        assertEquals(false, DataFetcher.getInstance().isLoggedIn());

        DataFetcher.getInstance().login(app, "bob", "bobpass", false);
        // The private session cookie lets the test query the server as bob, independently of the
        // app.
        String cookie = (String) getField(DataFetcher.getInstance(), "cookie");
        JSONArray unread = ((org.json.JSONObject) get("/message/unread.json", cookie)).getJSONObject("data")
                .getJSONArray("children");
        // Every unread message is marked read so that has_mail turns false, which the next
        // assertion confirms before the check runs.
        for (int i = 0; i < unread.length(); i++) {
            DataFetcher.getInstance().markMessageRead(unread.getJSONObject(i).getJSONObject("data").getString("name"));
        }
        assertEquals(false, ((org.json.JSONObject) get("/api/me.json", cookie)).getJSONObject("data").getBoolean("has_mail"));
        runService(check);
        assertEquals(0, notifications().size());
    }

    @Test
    public void afterABootTheReceiverSetsTheAlarmAgainUnlessNeverAndIsOffWithTheAlarm() {
        // Before any activity has started, the receiver is at its manifest default.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, receiverState());
        DataFetcher.getInstance().login(app, "alice", "alicepass", false);
        RedditBrowserActivity activity = Robolectric.buildActivity(RedditBrowserActivity.class).setup().get();
        // Starting the activity while logged in enables the receiver along with the alarm.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, receiverState());

        AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Cancelling the alarm stands for its loss on reboot, so only the boot broadcast can bring
        // it back.
        alarmManager.cancel(alarms().get(0).operation);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3600000, alarms().get(0).getIntervalMs());

        alarmManager.cancel(alarms().get(0).operation);
        // The frequency is stored as a string; "-1" means never, so the boot broadcast must not
        // schedule anything.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("check_messages_frequency", "-1").commit();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, alarms().size());

        // A 900000 ms alarm is set again so the logout below has an alarm to cancel.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("check_messages_frequency", "900000").commit();
        MessagesService.startAlarm(app);
        ListView drawer = (ListView) activity.findViewById(R.id.left_drawer);
        // While logged in, drawer row 0 logs out. The assertions show this also cancels the alarm
        // and disables the receiver.
        drawer.performItemClick(drawer.getAdapter().getView(0, null, drawer), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(false, DataFetcher.getInstance().isLoggedIn());
        assertEquals(0, alarms().size());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, receiverState());
    }
}
