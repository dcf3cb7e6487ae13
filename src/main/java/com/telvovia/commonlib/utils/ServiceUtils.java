package com.telvovia.commonlib.utils;

import android.app.Notification;
import android.app.Service;
import android.content.pm.ServiceInfo;
import android.os.Build;

public final class ServiceUtils {
    private ServiceUtils() {
    }

    /**
     * Puts the service in the foreground with the notification; from API 29 with the foreground
     * service types its manifest entry declares.
     */
    public static void enableForegroundMode(Service service, int id, Notification notification) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            service.startForeground(id, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MANIFEST);
        } else {
            service.startForeground(id, notification);
        }
    }

    /**
     * Takes the service out of the foreground, removing its notification or leaving it detached.
     */
    public static void disableForegroundMode(Service service, boolean removeNotification) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            service.stopForeground(removeNotification ? Service.STOP_FOREGROUND_REMOVE : Service.STOP_FOREGROUND_DETACH);
        } else {
            service.stopForeground(removeNotification);
        }
    }
}
