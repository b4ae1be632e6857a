/*
 * Runs a foreground service that keeps a persistent control notification for the screen filter and
 * starts the health reminder cycle. onCreate posts the notification and calls startTips. An update
 * action re-posts it to match the filter state. A close action stops the service, and onDestroy
 * then cancels reminders and ends the whole process shortly after. The notification's open,
 * settings and close entries are PendingIntents to MainActivity, told apart by extras and request
 * codes. They are built as media-style actions on M and later and as a custom RemoteViews layout
 * below M.
 */
package com.w.screen_f.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.IBinder;
import android.widget.RemoteViews;

import com.w.screen_f.MainActivity;
import com.w.screen_f.R;

import app.util.DebugLog;
import app.util.HealthTipsManager;

public class NotificationService extends Service {
    /**
     * Pre-incremented for every PendingIntent, so the first gets 100 and each later one a new
     * code. Intents to the same activity that differ only in extras would otherwise match and
     * replace one another.
     */
    private int requestCode = 99;
    /**
     * Cached statically after the first builder call.
     */
    private static NotificationManager notificationManager;
    private int notificationId = 88;
    private Context context;
    /**
     * Filter state delivered by the last update action; it picks the icon, title and texts.
     */
    private boolean running;

    private void buildCustomViews(Notification.Builder builder, RemoteViews contentView, boolean isServiceRunning) {
        // Only the content line differs between states: touch_close when running, touch_open
        // otherwise.
        if (isServiceRunning) {
            contentView.setTextViewText(R.id.tv_custom_title, this.context.getString(R.string.app_name_eye));
            contentView.setTextViewText(R.id.tv_custom_content, this.context.getString(R.string.touch_close));
        } else {
            contentView.setTextViewText(R.id.tv_custom_title, this.context.getString(R.string.app_name_eye));
            contentView.setTextViewText(R.id.tv_custom_content, this.context.getString(R.string.touch_open));
        }
        contentView.setImageViewResource(R.id.tv_switch, isServiceRunning ? R.drawable.turn_on : R.drawable.turn_off);
        // The settings button opens MainActivity with no extras.
        contentView.setOnClickPendingIntent(R.id.tv_setting, PendingIntent.getActivity(context, ++requestCode, new Intent(context, MainActivity.class), PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        Intent closeIntent = new Intent(context, MainActivity.class);
        closeIntent.putExtra("com.w.screen_f.PRESS_CLOSE", true);
        // The close button opens MainActivity with the PRESS_CLOSE extra set.
        contentView.setOnClickPendingIntent(R.id.tv_close, PendingIntent.getActivity(context, ++requestCode, closeIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        Intent launcherIntent = new Intent(context, MainActivity.class);
        launcherIntent.putExtra("com.w.screen_f.PRESS_LAUNCHER", true);
        // These flags apply only to the launcher intent.
        launcherIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        // Tapping the body opens MainActivity with the PRESS_LAUNCHER extra.
        builder.setContentIntent(PendingIntent.getActivity(context, ++requestCode, launcherIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE));
    }

    /**
     * Sends the close action, which onStartCommand answers with stopSelf; the service is created
     * first if it was not running. On O and later startForegroundService is used, and the
     * startForeground call in onCreate answers it.
     */
    public static void startNotificationService(Context context) {
        try {
            Intent intent = new Intent(context, NotificationService.class);
            intent.setAction("com.w.screen_f.PRESS_CLOSE");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the update action with the filter state in the isRunning extra, creating the service
     * first if needed.
     */
    public static void startNotificationServiceWithState(Context context, boolean isServiceRunning) {
        try {
            Intent intent = new Intent(context, NotificationService.class);
            intent.setAction("com.w.screen_f.PRESS_UPDATE");
            intent.putExtra("isRunning", isServiceRunning);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * context must already be set, as onCreate does before its first call here.
     */
    protected Notification.Builder createNotificationBuilder() {
        if (notificationManager == null) {
            notificationManager = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
        }
        // IMPORTANCE_MIN keeps the persistent notification silent and low in the shade.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelName = this.context.getString(R.string.app_name_eye);
            NotificationChannel notificationChannel = new NotificationChannel(
                    "com.w.screen_f", channelName, NotificationManager.IMPORTANCE_MIN);
            notificationChannel.enableLights(false);
            notificationChannel.setShowBadge(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ?
                new Notification.Builder(this.context, "com.w.screen_f") :
                new Notification.Builder(this.context).setDefaults(8);
        builder.setSmallIcon(R.drawable.ic_launcher_not3);
        builder.setOngoing(true);
        builder.setNumber(0);
        // From M on, setShowActionsInCompactView(0, 1, 2) refers to the three actions in the order
        // they are added below, so that order must stay switch, settings, close.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Notification.MediaStyle mediaStyle = new Notification.MediaStyle();
            mediaStyle.setShowActionsInCompactView(0, 1, 2);
            builder.setStyle(mediaStyle);
            // Running shows turn_off; stopped shows turn_off2.
            Icon switchIcon = this.running ?
                    Icon.createWithResource(this.context, R.drawable.turn_off) :
                    Icon.createWithResource(this.context, R.drawable.turn_off2);
            builder.setContentTitle(this.running ?
                    this.context.getString(R.string.touch_close) :
                    this.context.getString(R.string.touch_open));
            Intent launcherIntent = new Intent(this.context, MainActivity.class);
            launcherIntent.putExtra("com.w.screen_f.PRESS_LAUNCHER", true);
            launcherIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            PendingIntent launcherPendingIntent = PendingIntent.getActivity(this.context, ++requestCode, launcherIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            // The switch action and the notification body share one PendingIntent to MainActivity
            // carrying PRESS_LAUNCHER.
            builder.addAction(new Notification.Action.Builder(switchIcon, "start", launcherPendingIntent).build());
            builder.setContentIntent(launcherPendingIntent);
            PendingIntent settingPendingIntent = PendingIntent.getActivity(this.context, ++requestCode, new Intent(this.context, MainActivity.class), PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            builder.addAction(new Notification.Action.Builder(
                    Icon.createWithResource(this.context, R.drawable.setting), "setting", settingPendingIntent).build());
            Intent closeIntent = new Intent(this.context, MainActivity.class);
            closeIntent.putExtra("com.w.screen_f.PRESS_CLOSE", true);
            PendingIntent closePendingIntent = PendingIntent.getActivity(this.context, ++requestCode, closeIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            builder.addAction(new Notification.Action.Builder(
                    Icon.createWithResource(this.context, R.drawable.ic_close_black_24dp), "close", closePendingIntent).build());
        } else {
            // Below M, buildCustomViews fills the view_custom layout with the same three targets.
            RemoteViews remoteViews = new RemoteViews(this.context.getPackageName(), R.layout.view_custom);
            buildCustomViews(builder, remoteViews, this.running);
            builder.setContent(remoteViews);
        }
        return builder;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        DebugLog.log("NotificationService onCreate");
        this.context = getApplicationContext();
        // startForeground runs at once, so a start through startForegroundService is answered; the
        // reminder cycle starts together with the service.
        startForeground(this.notificationId, createNotificationBuilder().build());
        HealthTipsManager.getInstance().startTips();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the ongoing notification along with the foreground state.
        stopForeground(true);
        HealthTipsManager.getInstance().cancelTips();
        try {
            // After 800 ms System.exit ends the whole process, not just this service; the post
            // goes through the HealthTipsManager handler.
            HealthTipsManager.getInstance().handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    System.exit(0);
                }
            }, 800L);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            // A null intent is ignored; START_NOT_STICKY below means the system will not recreate
            // the service after killing it.
            if (intent != null) {
                String action = intent.getAction();
                if ("com.w.screen_f.PRESS_CLOSE".equals(action)) {
                    stopSelf();
                } else {
                    // Update stores the new state and re-posts the notification under the same id,
                    // replacing its content.
                    if ("com.w.screen_f.PRESS_UPDATE".equals(action)) {
                        this.running = intent.getBooleanExtra("isRunning", false);
                        startForeground(this.notificationId, createNotificationBuilder().build());
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return START_NOT_STICKY;
    }
}
