/*
 * A foreground service that keeps the app running during video work and shows one ongoing
 * notification for it. start creates the video channel and starts the service, whose
 * onStartCommand shows the text with no bar. update replaces that notification, through the shared
 * ID, with new text and a progress bar, and stop ends the service. start must come before update,
 * since only start creates the channel.
 */
package app.syleria.saymylife;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

/** 前台保活服务：压缩、上传视频时让 app 不被杀，通知栏显示在做什么和进度。 */
public class KeepAliveService extends Service {

    /**
     * Shared by startForeground and update, so each update replaces the foreground notification
     * instead of adding another.
     */
    private static final int ID = 1;

    /** 以前台服务启动，通知显示 text。 */
    static void start(Context ctx, String text) {
        // 通知渠道在开始时建一次，之后的 update 都用它；重复建没有影响
        ctx.getSystemService(NotificationManager.class).createNotificationChannel(
            new NotificationChannel("video", "视频处理", NotificationManager.IMPORTANCE_LOW));
        ctx.startForegroundService(new Intent(ctx, KeepAliveService.class).putExtra("text", text));
    }

    /** 同一条通知换成新文字和进度条（0-100）。 */
    static void update(Context ctx, String text, int progress) {
        ctx.getSystemService(NotificationManager.class).notify(ID, notification(ctx, text, progress));
    }

    /** 停服务，通知随之消失。 */
    static void stop(Context ctx) {
        ctx.stopService(new Intent(ctx, KeepAliveService.class));
    }

    private static Notification notification(Context ctx, String text, int progress) {
        Notification.Builder b = new Notification.Builder(ctx, "video")
            .setSmallIcon(android.R.drawable.stat_sys_upload).setContentText(text).setOngoing(true);
        // A negative progress shows no bar; onStartCommand passes -1 for that.
        if (progress >= 0) b.setProgress(100, progress, false);
        return b.build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(ID, notification(this, intent.getStringExtra("text"), -1));
        // The service is not restarted after the system kills it, so onStartCommand never gets a
        // null intent from a restart.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
