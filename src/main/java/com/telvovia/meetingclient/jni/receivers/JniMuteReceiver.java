package com.telvovia.meetingclient.jni.receivers;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.telvovia.commonlib.application.Application;
import com.telvovia.meetingclient.jni.JniMuteController;

/**
 * Notification action that toggles the client's own mute (or asks / revokes the question).
 */
public class JniMuteReceiver extends BroadcastReceiver {
    private static final int REQUEST_CODE = 0x4d55;

    /**
     * An immutable broadcast to this receiver; the same one is updated on every call.
     */
    public static PendingIntent getPendingIntent() {
        final Context context = Application.getInstance();
        final Intent intent = new Intent(context, JniMuteReceiver.class);
        return PendingIntent.getBroadcast(context, REQUEST_CODE, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        JniMuteController.getInstance().toggleState();
    }
}
