/*
 * A foreground service with a quiet notification that keeps the app's process alive while the
 * accessibility service works, so the overlay button, auto mode and mileage keep running.
 */
package com.allavik.tesla;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import unnamed.CarVoiceMessages;

public class KeepAliveService extends Service {
    static final String CH = "keep_alive";

    public static void start(Context context) {
        context.startForegroundService(new Intent(context, KeepAliveService.class));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        boolean zh = CarVoiceMessages.isChinese();
        NotificationManager nm = getSystemService(NotificationManager.class);
        if (nm != null) nm.createNotificationChannel(new NotificationChannel(CH, zh ? "后台运行" : "Running", NotificationManager.IMPORTANCE_MIN));
        startForeground(5, new Notification.Builder(this, CH)
                .setContentTitle(zh ? "悬浮按钮运行中" : "Overlay button is running")
                .setSmallIcon(R.mipmap.ic_launcher).setOngoing(true).build());
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
