/*
 * Robolectric tests for the filter's services and for boot handling. The first test connects the
 * filter service twice with a saved colour. It checks the overlay's window type and colour, that
 * there is a single configuration receiver, and that rotating to landscape widens the overlay. The
 * second drives the notification service through update and close commands and inspects the
 * intents saved in its actions. The third sends a boot broadcast and follows the started panel
 * activity until the filter is active.
 */
package com.w.screen_f.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.view.WindowManager;

import app.settings.SettingsStore;

import com.w.screen_f.AppTestBase;
import com.w.screen_f.MainActivity;
import com.w.screen_f.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowSettings;

public class ServicesTest extends AppTestBase {

    @Test
    public void connectedServiceShowsAccessibilityOverlayInStoredColourAndRelaysOnConfigChange() {
        ShadowSettings.setCanDrawOverlays(true);
        SettingsStore stored = SettingsStore.getInstance();
        stored.setColorValue(0x80FF8800);
        stored.save();
        // Points the service at the store instance saved just above, so the overlay is expected to
        // use 0x80FF8800.
        ScreenFilterService.settings = SettingsStore.getInstance();
        // The service is connected twice on purpose: the assertion below expects one receiver, so
        // a repeated connection must not register another configuration listener.
        Robolectric.buildService(ScreenFilterService.class).create().get().onServiceConnected();
        Robolectric.buildService(ScreenFilterService.class).create().get().onServiceConnected();

        assertTrue(ScreenFilterService.active);
        assertEquals(1, configReceivers());
        assertEquals(WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY, overlayType());
        assertEquals(0x80FF8800, overlayColor());
        // The width is captured in portrait so the landscape relay can be compared against it.
        int portraitWidth = overlay().getLayoutParams().width;
        RuntimeEnvironment.setQualifiers("+land");
        app().sendBroadcast(new Intent(Intent.ACTION_CONFIGURATION_CHANGED));
        // Lets the broadcast's queued handling run before the overlay's width is read.
        idle(200);
        assertTrue(overlay().getLayoutParams().width > portraitWidth);
        assertEquals(WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY, overlayType());
    }

    /**
     * Counts only the receivers whose intent filter includes the configuration-changed action,
     * whatever else they listen to.
     */
    private static int configReceivers() {
        int count = 0;
        for (ShadowApplication.Wrapper receiver : shadowOf(app()).getRegisteredReceivers()) {
            if (receiver.getIntentFilter().hasAction(Intent.ACTION_CONFIGURATION_CHANGED)) count++;
        }
        return count;
    }

    /**
     * Unwraps the pending intent of the action at the given index to the intent it was built from.
     */
    private static Intent actionIntent(Notification notification, int index) {
        return shadowOf(notification.actions[index].actionIntent).getSavedIntent();
    }

    @Test
    public void notificationActionsFollowFilterStateUpdateRedrawsCloseStops() {
        ServiceController<NotificationService> controller = Robolectric.buildService(NotificationService.class).create();
        NotificationService service = controller.get();
        Notification shown = shadowOf(service).getLastForegroundNotification();
        assertEquals(app().getString(R.string.touch_open), shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("start", shown.actions[0].title);
        assertEquals("setting", shown.actions[1].title);
        assertEquals("close", shown.actions[2].title);
        assertTrue(actionIntent(shown, 0).getBooleanExtra("com.w.screen_f.PRESS_LAUNCHER", false));
        assertEquals(MainActivity.class.getName(), actionIntent(shown, 1).getComponent().getClassName());
        assertTrue(actionIntent(shown, 2).getBooleanExtra("com.w.screen_f.PRESS_CLOSE", false));

        // An update with isRunning set to true should switch the title to the close text without
        // stopping the service.
        controller.withIntent(new Intent(app(), NotificationService.class)
                .setAction("com.w.screen_f.PRESS_UPDATE").putExtra("isRunning", true)).startCommand(0, 1);
        shown = shadowOf(service).getLastForegroundNotification();
        assertEquals(app().getString(R.string.touch_close), shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertFalse(shadowOf(service).isStoppedBySelf());

        // The close action is expected to make the service stop itself.
        controller.withIntent(new Intent(app(), NotificationService.class)
                .setAction("com.w.screen_f.PRESS_CLOSE")).startCommand(0, 2);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void bootBroadcastStartsPanelWithLauncherExtraWhichTurnsFilterOn() {
        // Overlay permission and consent are granted before the boot broadcast so that the panel
        // can go on to turn the filter on.
        grantOverlayAndConsent();
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle(0);
        Intent started = nextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getBooleanExtra("com.w.screen_f.PRESS_LAUNCHER", false));

        // Launching the started intent with its launcher extra should turn the filter on and then
        // finish the activity by itself.
        MainActivity activity = launch(started);
        idle(300);
        assertTrue(ScreenFilterService.active);
        assertNotNull(overlay());
        assertTrue(activity.isFinishing());
    }
}
