package com.eltetor.redditswipe.services;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import com.eltetor.redditswipe.AlarmSetterReceiver;
import com.eltetor.redditswipe.DataFetcher;
import com.eltetor.redditswipe.R;
import com.eltetor.redditswipe.RedditActivity;
import com.eltetor.redditswipe.RedditBrowserActivity;
import com.eltetor.redditswipe.utils.CredentialsStore;
import com.eltetor.redditswipe.utils.ClassNames;
import com.eltetor.redditswipe.utils.Logger;
import com.eltetor.redditswipe.utils.NotLoggedInException;
import com.eltetor.redditswipe.utils.PreferenceUtils;

public class MessagesService extends IntentService {
    private static final String TAG = ClassNames.simpleNameOf(MessagesService.class);

    public MessagesService() {

        super("MessagesService");
    }

    @Override
    public ComponentName startService(Intent service) {
        return super.startService(service);
    }

    private void checkMessages() {
        if (!DataFetcher.getInstance().isLoggedIn() && CredentialsStore.hasCredentials(this)) {
            DataFetcher.getInstance().login(this,
                                            CredentialsStore.getStoredUsername(this),
                                            CredentialsStore.getStoredPassword(this),
                                            false);
        }

        Logger.logInfo(TAG, "Checking for messages.");
        try {
            if (DataFetcher.getInstance().hasUnreadMail()) {
                Logger.logInfo(TAG, "User has messages.");
                final NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this).setSmallIcon(R.drawable.ic_app_icon).setContentTitle("New Message").setContentText("Open to see your messages");

                Intent resultIntent = new Intent(this, RedditBrowserActivity.class);
                resultIntent.putExtra(RedditActivity.MESSAGES.LAST_SUBREDDIT.name(), "messages");

                final TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
                stackBuilder.addParentStack(RedditBrowserActivity.class);
                stackBuilder.addNextIntent(resultIntent);
                mBuilder.setContentIntent(stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT));

                final NotificationManager mNotifyMgr =
                        (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                mNotifyMgr.notify(0, mBuilder.build());
            }
        } catch (NotLoggedInException e) {
            Logger.logError(TAG, "Unable to get messages since user isn't logged in.... :(");
        }
    }

    public static void startAlarm(Context context) {
        AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        int checkFrequency = PreferenceUtils.getCheckMessagesFrequency(context);

        if (checkFrequency != -1) {
            mgr.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                                    0,
                                    checkFrequency,
                                    createCheckIntent(context));
            enableAlarmReceiver(context);
        } else {
            // "never": no alarm, and none left from an earlier setting
            stopAlarm(context);
        }
    }

    public static void stopAlarm(Context context) {
        AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarm != null) {
            alarm.cancel(createCheckIntent(context));
        }

        disableAlarmReceiver(context);
    }

    private static PendingIntent createCheckIntent(Context context) {
        final Intent intent = new Intent(context, MessagesService.class);
        intent.putExtra("CHECK_MESSAGES_MESSAGE", true);

        return PendingIntent.getService(context, 0, intent, 0);
    }

    private static void enableAlarmReceiver(Context context) {
        ComponentName receiver = new ComponentName(context, AlarmSetterReceiver.class);
        PackageManager pm = context.getPackageManager();

        pm.setComponentEnabledSetting(receiver,
                                      PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                                      PackageManager.DONT_KILL_APP);
    }

    private static void disableAlarmReceiver(Context context) {
        ComponentName receiver = new ComponentName(context, AlarmSetterReceiver.class);
        PackageManager pm = context.getPackageManager();

        pm.setComponentEnabledSetting(receiver,
                                      PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                                      PackageManager.DONT_KILL_APP);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent.getBooleanExtra("CHECK_MESSAGES_MESSAGE", false)) {
            checkMessages();
        }

        if (intent.getBooleanExtra("CANCEL_NOTIFICATION_MESSAGE", false)) {
            final NotificationManager mNotifyMgr =
                    (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            mNotifyMgr.cancel(0);
        }
    }
}
