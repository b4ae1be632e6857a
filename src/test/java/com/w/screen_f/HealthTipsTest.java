/*
 * Tests the periodic eye-rest reminder and the light-sensor reaction. HealthTipsManager schedules
 * an alarm a full interval ahead (20 minutes by default); when it fires it shows a toast and
 * notification 8889 and schedules the next. Screen-off cancels the alarm and notification, and
 * screen-on reschedules, resuming the remaining wait after a short off period or restarting it
 * after a long one. The last test feeds lux readings to the sensor and reads the overlay's
 * background colour.
 */
package com.w.screen_f;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.SystemClock;

import app.settings.SettingsStore;
import app.util.HealthTipsManager;

import com.w.screen_f.service.NotificationService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

public class HealthTipsTest extends AppTestBase {

    private static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
    }

    private static void broadcast(String action) {
        app().sendBroadcast(new Intent(action));
        // Receivers run on the main looper, so it is idled after sending for their work to happen
        // before the assertions.
        idle(0);
    }

    private static long nextAlarmIn() {
        // Time until the next alarm, measured against the shadowed elapsed-realtime clock.
        return alarms().peekNextScheduledAlarm().triggerAtTime - SystemClock.elapsedRealtime();
    }

    @Test
    public void alarmShowsTipAndSchedulesNextScreenOffCancelsScreenOnReschedules() {
        HealthTipsManager.getInstance();
        broadcast(Intent.ACTION_SCREEN_ON);
        assertNull(alarms().peekNextScheduledAlarm()); // tips never started
        SettingsStore.getInstance().setHealthEye(true);
        // Creating NotificationService with the health flag on starts the tips at the default 20
        // minutes.
        Robolectric.buildService(NotificationService.class).create();
        assertEquals(20 * 60000L, nextAlarmIn());

        // fireAlarm sends the alarm's pending intent, and idle(0) lets the resulting work run.
        alarms().fireAlarm(alarms().peekNextScheduledAlarm());
        idle(0);
        assertEquals(app().getString(R.string.health_tips_msg), ShadowToast.getTextOfLatestToast());
        NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(notifications).getNotification(8889));
        // Each firing schedules the next tip a full interval later.
        assertEquals(20 * 60000L, nextAlarmIn());

        broadcast(Intent.ACTION_SCREEN_OFF);
        assertNull(alarms().peekNextScheduledAlarm());
        assertNull(shadowOf(notifications).getNotification(8889));
        broadcast(Intent.ACTION_SCREEN_ON);
        assertNotNull(alarms().peekNextScheduledAlarm());
    }

    @Test
    @Config(instrumentedPackages = "app.util") // so that its System.currentTimeMillis follows the test clock
    public void screenOnAddsShortTimeOffToRestOfWaitAndRestartsAfterLongTimeOff() {
        // startTips schedules the 20-minute alarm from the test clock's current time.
        HealthTipsManager.getInstance().startTips();
        idle(10 * 60000);
        broadcast(Intent.ACTION_SCREEN_OFF);
        idle(40000);
        broadcast(Intent.ACTION_SCREEN_ON);
        // 10 minutes pass, then the screen is off for 40 s. The remaining wait is 1200 - 600 - 40
        // = 560 s, and the 40 s off are added back, giving 600 s: the 10 minutes that were left
        // when the screen went off.
        assertEquals((20 * 60000L - 10 * 60000 - 40000) + 40000, nextAlarmIn());

        broadcast(Intent.ACTION_SCREEN_OFF);
        idle(61000);
        broadcast(Intent.ACTION_SCREEN_ON);
        // An off period of 61 s restarts the full 20 minutes, so the cut-off lies between 40 s and
        // 61 s.
        assertEquals(20 * 60000L, nextAlarmIn());
    }

    private static void sendLux(Sensor sensor, float lux) {
        SensorManager sensors = (SensorManager) app().getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(sensor).setValues(new float[]{lux}).build());
        // 2.5 s of idle lets any delayed reaction to the reading apply before the assertions.
        idle(2500);
    }

    @Test
    public void brightLightDropsLightFilterAlphaTo20OnceAndLeavesOtherFilters() {
        grantOverlayAndConsent();
        Sensor light = addLightSensor();
        MainActivity activity = launch();
        // colorEye4 is the preset that PanelTest expects to store colour position 100 and alpha
        // 100.
        activity.findViewById(R.id.colorEye4).performClick();
        int lightFilter = SettingsStore.getInstance().getColorValue();
        sendLux(light, 1500);
        // 1500 lux brings this preset's overlay to alpha 20 while keeping its RGB.
        assertEquals(Color.argb(20, Color.red(lightFilter), Color.green(lightFilter), Color.blue(lightFilter)), overlayColor());

        // With the background repainted blue by hand, a brighter reading leaves it blue, so the
        // drop to 20 happens once and isn't reapplied on every reading.
        overlay().setBackgroundColor(Color.BLUE);
        sendLux(light, 2500);
        assertEquals(Color.BLUE, overlayColor());

        // colorEye1 stores colour position 0 with alpha 204; bright light leaves that overlay at
        // its stored colour.
        activity.findViewById(R.id.colorEye1).performClick();
        sendLux(light, 3500);
        assertEquals(SettingsStore.getInstance().getColorValue(), overlayColor());
        assertEquals(204, Color.alpha(overlayColor()));
    }
}
