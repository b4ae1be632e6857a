/*
 * Robolectric tests of MainActivity's panel: start-up with permission and consent, the consent
 * dialog and its links, switching the filter off, slider drags, the four presets, the launcher and
 * close extras, the more panel, the rating prompt, and closing by outside tap or back. Results are
 * read from the overlay window, SettingsStore, ScreenFilterService's static active flag and the
 * intents and services the app started, in that recorded order.
 */
package com.w.screen_f;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Switch;
import android.widget.TextView;

import app.settings.SettingsStore;
import app.util.AppPreferences;
import app.util.ServerUrls;

import com.w.screen_f.colorseekbar.ColorSeekBar;
import com.w.screen_f.service.ScreenFilterService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

public class PanelTest extends AppTestBase {

    @Test
    public void startFromManifestShowsPanelAndTurnsFilterOn() {
        grantOverlayAndConsent();
        addLightSensor();
        MainActivity activity = launch();

        assertTrue(activity.getApplication() instanceof App);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rootFl).getVisibility());
        assertTrue(((Switch) activity.findViewById(R.id.cp_turn_switch)).isChecked());
        assertTrue(ScreenFilterService.active);
        assertEquals(SettingsStore.getInstance().getColorValue(), overlayColor());
        // The type is the application overlay here, because the accessibility type belongs only to
        // an accessibility service's own window.
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, overlayType());
        // The light-sensor setting defaults to on, so start-up registers exactly one sensor
        // listener.
        assertEquals(1, shadowOf((SensorManager) app().getSystemService(Context.SENSOR_SERVICE)).getListeners().size());
        // Services come out in start order: first the notification update carrying isRunning, then
        // ScreenFilterService.
        Intent notification = nextStartedService();
        assertEquals("com.w.screen_f.PRESS_UPDATE", notification.getAction());
        assertTrue(notification.getBooleanExtra("isRunning", false));
        assertEquals(ScreenFilterService.class.getName(), nextStartedService().getComponent().getClassName());
    }

    @Test
    public void consentDialogLinksRefuseClosesAgreeAsksOverlayPermission() {
        // Without stored consent the dialog appears at launch; refusing finishes the activity.
        MainActivity refused = launch();
        clickDialog(R.id.no);
        assertTrue(refused.isFinishing());

        MainActivity activity = launch();
        Switch filterSwitch = activity.findViewById(R.id.cp_turn_switch);
        // The switch stays disabled until consent is given and the overlay permission result
        // arrives.
        assertFalse(filterSwitch.isEnabled());
        TextView message = latestDialog().getMessageView();
        Spanned text = (Spanned) message.getText();
        assertTrue(text.toString().startsWith(activity.getString(R.string.privacy_info1)));
        // The spans are in text order: the user agreement first, the privacy page second.
        ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
        links[0].onClick(message);
        assertEquals(ServerUrls.USER_AGREEMENT_URL, nextStartedActivity().getDataString());
        links[1].onClick(message);
        assertEquals(ServerUrls.PRIVACY_URL, nextStartedActivity().getDataString());

        clickDialog(R.id.yes);
        assertTrue(AppPreferences.getInstance().getBoolean("init_privacy"));
        // Agreeing stores consent first and then asks for the overlay permission with request code
        // 0.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, request.intent.getAction());
        assertEquals(0, request.requestCode);
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
        // idle(300) lets delayed work after the permission result run before the service start is
        // checked.
        idle(300);
        assertEquals(ScreenFilterService.class.getName(), nextStartedService().getComponent().getClassName());
        assertTrue(filterSwitch.isEnabled());
    }

    @Test
    public void switchOffFadesOverlayOutAndWithoutConsentOnlyWarns() {
        grantOverlayAndConsent();
        Switch filterSwitch = launch().findViewById(R.id.cp_turn_switch);
        // Cleared so the next service read is the one that switching off starts.
        shadowOf(app()).clearStartedServices();
        filterSwitch.performClick();
        // One second covers the fade-out, after which the overlay window is removed.
        idle(1000);
        assertNull(overlay());
        assertFalse(ScreenFilterService.active);
        assertFalse(nextStartedService().getBooleanExtra("isRunning", true));

        // With consent withdrawn, checking the switch only shows a toast and the filter stays off.
        AppPreferences.getInstance().putBoolean("init_privacy", false);
        filterSwitch.setChecked(true);
        assertEquals("请先同意隐私协议", ShadowToast.getTextOfLatestToast());
        assertFalse(ScreenFilterService.active);
        assertNull(overlay());
    }

    @Test
    public void sliderDragRecoloursOverlayAndStoresBothPositions() {
        grantOverlayAndConsent();
        ColorSeekBar slider = launch().findViewById(R.id.colorSlider);
        int before = overlayColor();
        // A quarter of the height lies in the colour row and three quarters in the alpha row of
        // the two-row view. x at a quarter of the width keeps the colour position under 50, and x
        // at half the width puts alpha near 128.
        drag(slider, slider.getWidth() / 4f, slider.getHeight() / 4f);
        drag(slider, slider.getWidth() / 2f, slider.getHeight() * 3 / 4f);

        SettingsStore stored = SettingsStore.getInstance();
        assertTrue(slider.getColorBarValue() < 50);
        assertTrue(slider.getAlphaBarPosition() > 100 && slider.getAlphaBarPosition() < 150);
        assertEquals(slider.getColorBarValue(), stored.getColorBarPosition(), 0);
        assertEquals(slider.getAlphaBarPosition(), stored.getAlphaBarPosition(), 0);
        assertEquals(slider.getColor(), stored.getColorValue());
        assertEquals(slider.getColor(), overlayColor());
        assertTrue(before != overlayColor());
    }

    private static void drag(View view, float x, float y) {
        // DOWN picks the row and sets the position; UP at the same point sets it again, so no MOVE
        // is needed.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void presetsSetSliderSaveShowAndSwitchOn() {
        grantOverlayAndConsent();
        MainActivity activity = launch();
        Switch filterSwitch = activity.findViewById(R.id.cp_turn_switch);
        // Each entry holds the preset button id, the expected colour position and the expected
        // alpha.
        int[][] presets = {{R.id.colorEye1, 0, 204}, {R.id.colorEye2, 25, 217}, {R.id.colorEye3, 50, 229}, {R.id.colorEye4, 100, 100}};
        for (int[] preset : presets) {
            // Switching off and waiting out the fade first shows that each preset also turns the
            // filter back on.
            filterSwitch.setChecked(false);
            idle(1000);
            activity.findViewById(preset[0]).performClick();
            SettingsStore stored = SettingsStore.getInstance();
            assertEquals(preset[1], stored.getColorBarPosition(), 0);
            assertEquals(preset[2], stored.getAlphaBarPosition(), 0);
            assertEquals(preset[2], Color.alpha(overlayColor()));
            assertEquals(stored.getColorValue(), overlayColor());
            assertTrue(filterSwitch.isChecked());
            assertTrue(ScreenFilterService.active);
        }
    }

    @Test
    public void notificationExtrasToggleOrCloseFilterAndClosePanel() {
        grantOverlayAndConsent();
        // Consent and permission are granted, so the filter is on before the first launcher extra
        // arrives.
        ActivityController<MainActivity> running = Robolectric.buildActivity(MainActivity.class).setup();
        // On a running activity, the launcher extra toggles the filter off, hides the panel and
        // finishes; the second one toggles it back on.
        running.newIntent(new Intent(app(), MainActivity.class).putExtra("com.w.screen_f.PRESS_LAUNCHER", true));
        idle(1000);
        assertEquals(View.INVISIBLE, running.get().findViewById(R.id.rootFl).getVisibility());
        assertFalse(ScreenFilterService.active);
        assertNull(overlay());
        assertTrue(running.get().isFinishing());

        running.newIntent(new Intent(app(), MainActivity.class).putExtra("com.w.screen_f.PRESS_LAUNCHER", true));
        idle(1000);
        assertTrue(ScreenFilterService.active);

        shadowOf(app()).clearStartedServices();
        // The close extra turns the filter off and starts two services in order, an update and
        // then a close.
        MainActivity closing = launch(new Intent(app(), MainActivity.class).putExtra("com.w.screen_f.PRESS_CLOSE", true));
        idle(1000);
        assertFalse(ScreenFilterService.active);
        assertNull(overlay());
        assertEquals("com.w.screen_f.PRESS_UPDATE", nextStartedService().getAction());
        assertEquals("com.w.screen_f.PRESS_CLOSE", nextStartedService().getAction());
        assertTrue(closing.isFinishing());
    }

    @Test
    public void morePanelOpensAtMainPanelHeightAndCloses() {
        MainActivity activity = launch();
        View more = activity.findViewById(R.id.moreLayout);
        activity.findViewById(R.id.btn_more).performClick();
        assertEquals(View.VISIBLE, more.getVisibility());
        // The more panel takes the laid-out height of dl_content.
        assertEquals(activity.findViewById(R.id.dl_content).getHeight(), more.getLayoutParams().height);
        activity.findViewById(R.id.btn_more_close).performClick();
        assertEquals(View.GONE, more.getVisibility());
    }

    @Test
    public void ratingPromptFromThirdDayOfVersionUntilEitherButton() {
        grantOverlayAndConsent();
        launch();
        // No prompt on the first launch of this version.
        assertNull(ShadowDialog.getLatestDialog());
        SettingsStore settings = SettingsStore.getInstance();
        assertEquals("2.4.0323", settings.getCurrentVersion());
        // The install date is kept in seconds: moving it two days back still gives no prompt, and
        // a third day does.
        settings.setCurrentVersionInstallDate(settings.getCurrentVersionInstallDate() - 2 * 86400);
        launch();
        assertNull(ShadowDialog.getLatestDialog());

        settings.setCurrentVersionInstallDate(settings.getCurrentVersionInstallDate() - 86400);
        MainActivity activity = launch();
        assertEquals(activity.getString(R.string.give_me_comment), dialogText(R.id.message));
        clickDialog(R.id.no);
        // After "no", later launches show no new dialog; the latest dialog is still the answered
        // one.
        ConfirmDialog answered = latestDialog();
        launch();
        assertSame(answered, latestDialog());

        // Resetting the comment flag to 0 brings the prompt back; "yes" opens the store page and
        // stores 1.
        settings.setCurrentVersionComment(0);
        launch();
        clickDialog(R.id.yes);
        assertEquals("market://details?id=com.w.screen_f", nextStartedActivity().getDataString());
        assertEquals(1, settings.getCurrentVersionComment());
    }

    @Test
    @Config(qualifiers = "land")
    public void tapOutsideOrBackClosesAndLandscapeContentIsThreeFifths() {
        MainActivity activity = launch();
        Point size = new Point();
        activity.getWindowManager().getDefaultDisplay().getSize(size);
        // Content width is display width divided by 5 in integers, then times 3; 1920 gives 384 *
        // 3 = 1152.
        assertEquals(size.x / 5 * 3, activity.findViewById(R.id.all_content).getLayoutParams().width);
        // rootFl lies around the content, so clicking it acts as a tap outside the panel.
        activity.findViewById(R.id.rootFl).performClick();
        assertTrue(activity.isFinishing());

        MainActivity second = launch();
        second.onBackPressed();
        assertTrue(second.isFinishing());
    }
}
