/*
 * Restarts the mail-check alarm when the device finishes booting, by handing the boot broadcast to
 * MessagesService.startAlarm.
 */
package com.eltetor.redditswipe;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.eltetor.redditswipe.services.MessagesService;

/**
 * Starts the mail-check alarm again after the device boots. Declared disabled in the manifest;
 * MessagesService enables it when it starts the alarm and disables it when it stops the alarm.
 */
public class AlarmSetterReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any other action reaching this receiver is ignored.
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            MessagesService.startAlarm(context);
        }
    }
}
