/*
 * Drives two features from one singleton: a repeating eye-rest reminder and light-sensor tinting
 * of the screen filter. A receiver registered in the constructor handles three broadcasts. The
 * reminder alarm shows a toast and notification and re-arms itself. Screen on and off register or
 * unregister the light listener while the filter service is active, and resume or pause the
 * reminder. Light readings are debounced through the shared handler into tintRunnable, which
 * pushes a colour to the overlay. The started flag, set by startTips, gates whether screen-on
 * resumes reminders.
 */
package app.util;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.widget.Toast;

import app.core.ScreenFilterOverlay;

import app.settings.SettingsStore;

import com.w.screen_f.App;
import com.w.screen_f.MainActivity;
import com.w.screen_f.R;
import com.w.screen_f.service.ScreenFilterService;

public class HealthTipsManager {


    private static HealthTipsManager instance;
    private SensorManager sensorManager;

    /**
     * Lazily creates the shared instance; construction also registers the broadcast receiver as a
     * side effect.
     */
    public static synchronized HealthTipsManager getInstance() {
        if (instance == null) {
            instance = new HealthTipsManager(App.getInstance());
        }
        return instance;
    }

    private final AlarmManager alarmManager;

    /**
     * Wall-clock time when the current reminder interval began, used on screen-on to work out how
     * much of the interval is left.
     */
    private long lastTipTime;
    /**
     * Set by startTips and never reset in this class; screen-on reschedules reminders only once it
     * is true.
     */
    private boolean started;
    /**
     * Wall-clock time of the most recent screen-off broadcast.
     */
    private long lastScreenOffTime;

    // 提醒间隔，取自设置中的分钟数
    private long intervalMillis() {
        // The 60L makes the product a long, so large minute settings cannot overflow an int; e.g.
        // 20 minutes gives 20 × 60 × 1000 = 1,200,000 ms.
        return ScreenFilterService.settings.getHealthEyeMin() * 60L * 1000L;
    }
    /**
     * Field initializers run in textual order, so the action string must come before the intent,
     * and the intent before the pending intent built from it.
     */
    final String tipAction="com.w.screen.HEALTH_TIPS";
    Intent tipIntent = new Intent(tipAction);

    /**
     * The same PendingIntent object is passed to both set and cancel, so cancelTips removes
     * exactly the alarm that setAlarm armed; the application from App.getInstance() must already
     * exist when this class is constructed.
     */
    PendingIntent tipPendingIntent = PendingIntent.getBroadcast(App.getInstance(),
            0, tipIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    /**
     * Shared by showTipNotification and cancelTips so the screen-off path can dismiss the reminder
     * notification.
     */
    int notificationId=8889;
    private void scheduleNextTip() {
        // Marks the start of a new cycle before arming a full interval.
        lastTipTime = System.currentTimeMillis();
        setAlarm(intervalMillis());
    }

    private void setAlarm(long triggerMillis) {
        // Setting an alarm with the same PendingIntent replaces any earlier one. Elapsed realtime
        // keeps counting while the device sleeps, WAKEUP wakes it when the alarm fires, and the
        // system may deliver this inexact alarm late.
        alarmManager.set(
                AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + triggerMillis,
                tipPendingIntent
        );
    }


    /**
     * 关闭定时提醒
     */
    public void cancelTips() {
        // Stops the pending alarm and removes any visible reminder; exceptions are printed and
        // swallowed so screen-off handling carries on.
        try {
            DebugLog.log("closeAlarmTips");

            alarmManager.cancel(tipPendingIntent);
            NotificationManager notificationManager=(NotificationManager)App.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel( notificationId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 光敏传感器相关
    private int lastTint = 0;
    /**
     * -1 means no reading yet; otherwise it holds lux divided by 100, so a value of 10 or more
     * means about 1000 lux or brighter. lastTint, just above, holds the last colour the overlay
     * accepted.
     */
    private int lightLevel = -1;
    /**
     * Built with the no-argument constructor, so it posts to the Looper of the thread that
     * constructs this manager, and that thread must have one.
     */
    public Handler handler=new Handler();


    private final Runnable tintRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                // Recording the run time lets the light listener tell whether a run happened
                // within the last 2.5 s.
                lastSensorTime = System.currentTimeMillis();
                SettingsStore settings = SettingsStore.getInstance();
                float colorBarPosition = settings.getColorBarPosition();

                float alphaBarPosition = settings.getAlphaBarPosition();
                int color = settings.getColorValue();
                // 环境光照强度较高时，使用低透明度的滤镜颜色
                if (lightLevel >= 10 && alphaBarPosition < 120
                        && colorBarPosition >= 75
                        && colorBarPosition <= 100) {

                    // In bright light, with a low alpha bar and a colour bar between 75 and 100,
                    // the stored RGB is kept but alpha is forced to 20; e.g. stored 0x80FF8800
                    // becomes 0x14FF8800.
                    color = Color.argb(20, Color.red(color), Color.green(color), Color.blue(color));
                    // An unchanged colour is skipped to avoid redundant overlay updates;
                    // resetLightCount clears lastTint to force the next run through.
                    if (lastTint == color) {

                        return;
                    }

                   // lastTint changes only after setColor reports success, so a refused colour is
                   // retried on the next run.
                   if (!ScreenFilterOverlay.getInstance(App.getInstance()).setColor(color)) return;
                    lastTint=color;
                } else {

                    // Otherwise the saved colour is applied unchanged, under the same skip and
                    // retry rules.
                    if (lastTint == color) {
                        return;
                    }
                    if (!ScreenFilterOverlay.getInstance(App.getInstance())
                            .setColor(color)) {
                        return;
                    }
                    lastTint=color;
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Time of the last tintRunnable run; it stays 0 until the first run.
     */
    private long lastSensorTime=0;
    private SensorEventListener lightListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            try {
                if (event.sensor.getType() != Sensor.TYPE_LIGHT) return;

                // Readings are ignored while the light-sensor option is off, which leaves the
                // current tint in place.
                if (!ScreenFilterService.settings.isLightSensor()) return;

                // The cast applies before the division, so this is integer division: 1234.5 lux
                // becomes 1234 / 100 = 12.
                int lux = (int) event.values[0] / 100;
                // Only a change of level, in steps of 100 lux, schedules a tint run.
                if (lightLevel == lux) return;
                lightLevel = lux;


                // If the last run was within 2.5 s, the pending run is dropped, so a burst of
                // readings collapses into one run 2.5 s after the latest reading; when the last
                // run was longer ago, removal is skipped.
                if ((System.currentTimeMillis() - lastSensorTime) <= 2500) {
                    // 因为亮度可能频繁地变化，这里进行定时器延时调用
                    handler.removeCallbacks(tintRunnable);
                }
                // 2.5秒后再执行
                handler.postDelayed(tintRunnable, 2500);


            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }
    };

    /**
     * 开始注册传感器
     */
    synchronized public void registerSensor() {
        try {

            // Clearing lastTint first makes the next tint run re-apply the colour even if it
            // matches the previous one.
            resetLightCount();
            if (sensorManager == null)
                sensorManager = (SensorManager) App.getInstance().getSystemService(Context.SENSOR_SERVICE);
            // On a device without a light sensor no listener is registered, so the tint never
            // reacts to light.
            Sensor lightSensor = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
            if (lightSensor != null) {
                //注册传感器，注册监听器
                sensorManager.registerListener(lightListener, lightSensor, SensorManager.SENSOR_DELAY_NORMAL);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * 停止注册传感器
     */
    synchronized public void unregisterSensor() {
        try {
            // The manager is fetched here too, because unregister may run before any register.
            if (sensorManager == null)
                sensorManager = (SensorManager) App.getInstance().getSystemService(Context.SENSOR_SERVICE);
            sensorManager.unregisterListener(lightListener);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * 重置调光
     */
    public void resetLightCount() {
        lastTint = 0;
    }

    /**
     * 显示健康提醒
     *
     * @param context
     */
    public void showTipNotification(Context context) {
        try {
            // Returns before the toast and the notification while the health-eye setting is off;
            // the alarm is still re-armed by the caller.
            if (!ScreenFilterService.settings.isHealthEye()) return;
            Toast.makeText(context, context.getString(R.string.health_tips_msg), Toast.LENGTH_LONG).show();

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            String channelId = "com.w.screen_f.health";
            Notification.Builder builder;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                CharSequence channelName = context.getString(R.string.health_eye);
                // On O and later the channel carries the importance and vibration; creating the
                // same id again on later reminders does not add a second channel.
                NotificationChannel mChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);
                mChannel.enableLights(false);
                mChannel.setShowBadge(false);
                mChannel.enableVibration(true);
                long[] pattern = {1000, 500, 2000}; // 震动，间隔，震动
                mChannel.setVibrationPattern(pattern);
                notificationManager.createNotificationChannel(mChannel);
                builder = new Notification.Builder(context, channelId);
            } else {
                // Before O, priority and defaults are set on the builder itself.
                builder = new Notification.Builder(context)
                        .setDefaults(32);
                builder.setPriority(Notification.PRIORITY_HIGH);
            }
            builder.setSmallIcon(R.drawable.ic_not_health_tips);
            builder.setOngoing(false);
            long[] vibrator = {800, 500, 800}; // 震动，间隔，震动
            builder.setVibrate(vibrator);
            builder.setContentTitle(context.getString(R.string.health_tips_msg));
            builder.setNumber(0);
            Intent intent = new Intent(context, MainActivity.class);

            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            builder.setContentIntent(pendingIntent);
            // Reusing notificationId replaces any earlier reminder instead of stacking them.
            notificationManager.notify(notificationId, builder.build());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }



    /**
     * 开启定时提醒
     */
    public void startTips() {
        DebugLog.log("startAlarmTips");
        // started is set before scheduling so that screen-on handling, which checks it, resumes
        // the cycle.
        started = true;
        scheduleNextTip();
    }
    public HealthTipsManager(Application application) {
        // The application argument is used only to register the receiver; the alarm service comes
        // from App.getInstance().
        alarmManager = (AlarmManager) App.getInstance().getSystemService(Context.ALARM_SERVICE);


        try {

            IntentFilter intentFilter = new IntentFilter();
            // 屏幕状态的改变
            intentFilter.addAction(Intent.ACTION_SCREEN_ON);
            intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
            // 定时提醒广播
            intentFilter.addAction(tipAction);
            // Registered on the application, so the receiver is not tied to any activity's
            // lifetime.
            application.registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    try {
                        if (tipAction.equals(intent.getAction())) {
                            DebugLog.log(tipAction);
                            // Shows the reminder, then starts a fresh interval from now.
                            showTipNotification(App.getInstance());
                            scheduleNextTip();
                        } else if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {

                            // The light listener is registered only while the accessibility filter
                            // service is active.
                            if ( ScreenFilterService.active) {
                                registerSensor();
                            }
                            // Reminders resume only after startTips has run.
                            if (!started) return;
                            long currentTime = System.currentTimeMillis();


                            // 屏幕关闭超过1分钟则重新开始计时
                            if ((currentTime - lastScreenOffTime) > 60000) {

                                // If the screen was off for more than 60 s, a full new interval
                                // starts.
                                scheduleNextTip();
                                return;
                            }

                            // Otherwise the elapsed part of the interval is subtracted and the off
                            // time is added. With a 30-minute interval (1,800,000 ms), a tip
                            // 600,000 ms ago and 40,000 ms off, the alarm fires in 1,800,000 −
                            // 600,000 + 40,000 = 1,240,000 ms.
                            long pastTime = currentTime - lastTipTime;
                            long intervalTime = intervalMillis();

                            if (pastTime < intervalTime) {
                                setAlarm(intervalTime - pastTime + (currentTime - lastScreenOffTime));
                            } else {

                                // The interval ran out while the screen was off, so a new one
                                // starts and the missed tip is not shown.
                                scheduleNextTip();
                            }
                        } else if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                            if ( ScreenFilterService.active) {
                                unregisterSensor();
                            }
                            // Records the off time and cancels the alarm, so no reminder fires
                            // while the screen is off; screen-on re-arms it.
                            lastScreenOffTime = System.currentTimeMillis();
                            cancelTips();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, intentFilter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
