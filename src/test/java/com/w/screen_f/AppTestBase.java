/*
 * Base for the Robolectric tests: before each test it nulls or replaces the static state of the
 * app's singletons, so nothing carries over from the last test's App. Its static helpers then give
 * tests one way to set up preconditions (overlay permission, consent, a light sensor, installed
 * packages), launch MainActivity, run delayed main-looper work, and read results from the overlay
 * window, the latest ConfirmDialog and the started intents. Tests that need the filter shown call
 * grantOverlayAndConsent before launch.
 */
package com.w.screen_f;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManagerImpl;
import android.widget.TextView;

import app.core.ScreenFilterOverlay;
import app.settings.SettingsStore;
import app.util.AppPreferences;
import app.util.HealthTipsManager;
import app.util.ViewFader;

import com.w.screen_f.service.ScreenFilterService;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

import java.lang.reflect.Field;

/**
 * Each test gets a new App from Robolectric; the process-wide singletons of the app's classes are
 * cleared here so that no test sees the previous test's Application, preferences or overlay.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    @Before
    public void clearProcessState() throws Exception {
        // These fields are written by reflection with access checks off; the three after them are
        // assigned directly.
        setStatic(AppPreferences.class, "instance", null);
        setStatic(HealthTipsManager.class, "instance", null);
        setStatic(ScreenFilterOverlay.class, "instance", null);
        setStatic(ScreenFilterService.class, "overlay", null);
        setStatic(ViewFader.class, "animator", null);
        ScreenFilterOverlay.windowManager = null;
        ScreenFilterService.active = false;
        // A new, unsaved store rather than null, so code reading settings through the service
        // still finds one.
        ScreenFilterService.settings = new SettingsStore();
    }

    protected static void setStatic(Class<?> type, String name, Object value) throws Exception {
        // getDeclaredField finds only fields declared on the given class itself, not inherited
        // ones; null works as the target because the field is static.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    protected static App app() {
        return (App) RuntimeEnvironment.getApplication();
    }

    protected static void grantOverlayAndConsent() {
        // Both conditions the panel needs before it shows the filter: the shadowed overlay
        // permission and the stored consent flag under init_privacy.
        ShadowSettings.setCanDrawOverlays(true);
        AppPreferences.getInstance().putBoolean("init_privacy", true);
    }

    protected static MainActivity launch(Intent intent) {
        // setup() runs create, start, post-create, resume and visible, so the returned activity is
        // laid out and its start-up work has run.
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    protected static MainActivity launch() {
        return launch(new Intent(app(), MainActivity.class));
    }

    protected static Sensor addLightSensor() {
        Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_LIGHT);
        shadowOf((SensorManager) app().getSystemService(Context.SENSOR_SERVICE)).addSensor(sensor);
        return sensor;
    }

    protected static void idle(long millis) {
        // Advances the main looper's clock by the given time and runs the tasks that fall due;
        // idle(0) runs only what is already due.
        ShadowLooper.idleMainLooper(millis, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    /** The filter overlay's window, or null when none is attached. */
    protected static View overlay() {
        WindowManagerImpl windowManager = (WindowManagerImpl) app().getSystemService(Context.WINDOW_SERVICE);
        // Other windows may be attached too, so the overlay is picked out by its root id.
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews()) {
            if (view.getId() == R.id.sf_main_linearLayout) return view;
        }
        return null;
    }

    protected static int overlayColor() {
        return ((ColorDrawable) overlay().getBackground()).getColor();
    }

    protected static int overlayType() {
        return ((WindowManager.LayoutParams) overlay().getLayoutParams()).type;
    }

    protected static ConfirmDialog latestDialog() {
        // Fails with ClassCastException if the latest dialog is another type, and with
        // NullPointerException in callers if no dialog was shown.
        return (ConfirmDialog) ShadowDialog.getLatestDialog();
    }

    protected static String dialogText(int id) {
        return ((TextView) latestDialog().findViewById(id)).getText().toString();
    }

    protected static void clickDialog(int buttonId) {
        latestDialog().findViewById(buttonId).performClick();
    }

    protected static Intent nextStartedActivity() {
        // Each call takes one intent off the recorded list, so successive calls return activities
        // in the order they were started.
        return shadowOf(app()).getNextStartedActivity();
    }

    protected static Intent nextStartedService() {
        // Same for services; PanelTest relies on this order when the filter starts or stops
        // several services.
        return shadowOf(app()).getNextStartedService();
    }

    /** Makes the package manager know a package with a launcher activity. */
    protected static void installLaunchable(String packageName) {
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        // The activity name is packageName + ".Main"; what makes the package launchable is the
        // MAIN/LAUNCHER filter.
        installActivity(new ComponentName(packageName, packageName + ".Main"), filter);
    }

    /** Makes the package manager know an activity that answers the filter. */
    protected static void installActivity(ComponentName activity, IntentFilter filter) {
        ShadowPackageManager packageManager = shadowOf(app().getPackageManager());
        // The activity is registered before its filter, which the shadow package manager attaches
        // to that entry.
        packageManager.addActivityIfNotPresent(activity);
        packageManager.addIntentFilterForActivity(activity, filter);
    }
}
