/*
 * Tests MainActivity's settings rows, where each toggle row is a CenterTextView whose checked
 * state follows a SettingsStore flag. It covers the health reminder and its minutes dialog, the
 * light-sensor, recents and boot rows, the battery-exemption request, feedback channels, the
 * agreement, privacy and about pages, the accessibility link, the companion app, settingAli and
 * promo buttons, and where CenterTextView draws its icon. Shadowed system services stand in for
 * the notification, activity, power, clipboard and package managers, and each test reads back the
 * stored flag, the toast or the started intent.
 */
package com.w.screen_f;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;

import app.core.ScreenFilterOverlay;
import app.settings.SettingsStore;
import app.util.AppPreferences;
import app.util.ServerUrls;

import com.w.screen_f.service.BootReceiver;
import com.w.screen_f.util.CenterTextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAppTask;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

public class SettingsRowsTest extends AppTestBase {

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    /**
     * Types into the dialog's edit field and confirms with yes.
     */
    private static void answerHealthDialog(String minutes) {
        ((EditText) latestDialog().findViewById(R.id.messageEdt)).setText(minutes);
        clickDialog(R.id.yes);
    }

    @Test
    public void healthRowAsksMinutesTurnsOnChecksNotificationsAndTurnsOff() {
        MainActivity activity = launch();
        // Notifications are reported off, so turning the reminder on also sends the user to the
        // app's notification settings.
        shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(false);
        CenterTextView row = activity.findViewById(R.id.settingHealth);
        click(activity, R.id.settingHealth);
        assertEquals(View.VISIBLE, latestDialog().findViewById(R.id.messageEdt).getVisibility());
        answerHealthDialog("30");

        SettingsStore settings = SettingsStore.getInstance();
        assertTrue(settings.isHealthEye());
        assertEquals(30, settings.getHealthEyeMin());
        assertTrue(row.isChecked());
        // showedToast searches every toast shown, because the intro toast is followed by the
        // notification warning, which is the latest.
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.health_eye_intro, "30" + activity.getString(R.string.min))));
        assertEquals(activity.getString(R.string.please_open_notification), ShadowToast.getTextOfLatestToast());
        assertEquals("android.settings.APP_NOTIFICATION_SETTINGS", nextStartedActivity().getAction());

        // A second click turns the reminder off at once, without a dialog.
        click(activity, R.id.settingHealth);
        assertFalse(settings.isHealthEye());
        assertFalse(row.isChecked());
    }

    @Test
    public void healthMinutesKeepStoredValueForEmptyOrNonNumberAndRiseToFive() {
        MainActivity activity = launch();
        SettingsStore settings = SettingsStore.getInstance();
        // Empty and non-numeric input keep the stored 45, and 3 is raised to 5. Each loop ends
        // with a click that turns the reminder off, so the next click opens the dialog again.
        settings.setHealthEyeMin(45);
        String[][] cases = {{"", "45"}, {"abc", "45"}, {"3", "5"}};
        for (String[] entered : cases) {
            click(activity, R.id.settingHealth);
            answerHealthDialog(entered[0]);
            assertEquals(Integer.parseInt(entered[1]), settings.getHealthEyeMin());
            click(activity, R.id.settingHealth);
        }
    }

    @Test
    public void lightSensorRowTogglesStoredFlag() {
        MainActivity activity = launch();
        CenterTextView row = activity.findViewById(R.id.settingLightSensor);
        assertTrue(row.isChecked());
        click(activity, R.id.settingLightSensor);
        assertFalse(SettingsStore.getInstance().isLightSensor());
        assertFalse(row.isChecked());
        click(activity, R.id.settingLightSensor);
        assertTrue(SettingsStore.getInstance().isLightSensor());
        assertEquals(activity.getString(R.string.light_sensor_intro), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void recentsRowExcludesTaskAndStoresFlag() {
        MainActivity activity = launch();
        // The shadow activity manager gets one task whose id matches the activity's, so the row
        // can find its own task and exclude it.
        ActivityManager.AppTask task = ShadowAppTask.newInstance();
        ActivityManager.RecentTaskInfo info = new ActivityManager.RecentTaskInfo();
        info.id = activity.getTaskId();
        shadowOf(task).setTaskInfo(info);
        shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setAppTasks(Collections.singletonList(task));

        click(activity, R.id.settingRecent);
        assertTrue(shadowOf(task).isExcludedFromRecents());
        assertTrue(SettingsStore.getInstance().isRecentApp());
        assertTrue(((CenterTextView) activity.findViewById(R.id.settingRecent)).isChecked());
    }

    @Test
    public void bootRowTogglesFlagAndReceiverComponent() {
        MainActivity activity = launch();
        ComponentName receiver = new ComponentName(app(), BootReceiver.class);
        PackageManager packageManager = app().getPackageManager();
        // The boot flag defaults to true, so the first click disables both the flag and the
        // receiver component.
        click(activity, R.id.settingBoot);
        assertFalse(SettingsStore.getInstance().isStartBoot());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, packageManager.getComponentEnabledSetting(receiver));
        click(activity, R.id.settingBoot);
        assertTrue(SettingsStore.getInstance().isStartBoot());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, packageManager.getComponentEnabledSetting(receiver));
        assertTrue(((CenterTextView) activity.findViewById(R.id.settingBoot)).isChecked());
    }

    @Test
    public void guardRowRequestsBatteryExemptionAndResultToastFollowsPowerManager() {
        MainActivity activity = launch();
        PowerManager power = (PowerManager) app().getSystemService(Context.POWER_SERVICE);
        // Both answers come back as RESULT_OK, so the toast follows what PowerManager reports, not
        // the result code.
        boolean[] answers = {true, false};
        for (boolean ignoring : answers) {
            click(activity, R.id.settingGuard);
            ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
            assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, request.intent.getAction());
            assertEquals("package:com.w.screen_f", request.intent.getDataString());
            assertEquals(9889, request.requestCode);
            shadowOf(power).setIgnoringBatteryOptimizations("com.w.screen_f", ignoring);
            shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
            assertEquals(activity.getString(ignoring ? R.string.guard_on : R.string.guard_off), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void faqOffersWechatWithCopiedIdOrEmailWithStoredRecords() {
        MainActivity activity = launch();
        // With the first feedback channel's package made launchable, "yes" opens that package and
        // puts an id on the clipboard.
        installLaunchable("com.tencent.mm");
        click(activity, R.id.settingFaq);
        assertEquals(activity.getString(R.string.select_feedback_channels), dialogText(R.id.message));
        clickDialog(R.id.yes);
        assertEquals("com.tencent.mm", nextStartedActivity().getComponent().getPackageName());
        ClipboardManager clipboard = (ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("1234567890", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertTrue(ShadowToast.getTextOfLatestToast().contains("1234567890"));

        // Stored crash and low-memory records are appended after "Extra:" in the mail body, in
        // that order and with no separator.
        AppPreferences.getInstance().putString("handleException", "trace;");
        AppPreferences.getInstance().putString("onLowMemory", "1700000000000");
        click(activity, R.id.settingFaq);
        clickDialog(R.id.no);
        // The started intent carries the mail intent in EXTRA_INTENT, as a chooser intent does.
        Intent mail = nextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals(activity.getString(R.string.mailto), mail.getDataString());
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).endsWith("Extra:trace;1700000000000"));
    }

    @Test
    public void agreementAndPrivacyRowsOpenTheirPages() {
        MainActivity activity = launch();
        click(activity, R.id.settingUser);
        assertEquals(ServerUrls.USER_AGREEMENT_URL, nextStartedActivity().getDataString());
        click(activity, R.id.settingPrivacy);
        assertEquals(ServerUrls.PRIVACY_URL, nextStartedActivity().getDataString());
    }

    @Test
    public void aboutShowsScreenSizeOnceOverlayShownAndOpensMarket() {
        MainActivity activity = launch();
        click(activity, R.id.settingAbout);
        // Before any overlay is shown, the about text has only the info and the version.
        assertEquals(activity.getString(R.string.app_from_info) + "\n\nV2.4.0323", dialogText(R.id.message));
        clickDialog(R.id.no);

        grantOverlayAndConsent();
        activity = launch();
        Point size = new Point();
        // windowManager is set once the overlay is shown, so the test reads the real display size
        // from it.
        ScreenFilterOverlay.windowManager.getDefaultDisplay().getRealSize(size);
        click(activity, R.id.settingAbout);
        assertTrue(dialogText(R.id.message).contains("屏幕信息：" + size.x + "x" + size.y + "\n\nV2.4.0323"));
        clickDialog(R.id.yes);
        assertEquals("market://details?id=com.w.screen_f", nextStartedActivity().getDataString());
    }

    @Test
    public void accessibilityLinkToastsAndOpensAccessibilitySettings() {
        MainActivity activity = launch();
        click(activity, R.id.sw_accessibility);
        assertEquals(activity.getString(R.string.accessibility_info2), ShadowToast.getTextOfLatestToast());
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, nextStartedActivity().getAction());
    }

    @Test
    public void appUsageLaunchesWhenInstalledElseOffersStoreOrBrowser() {
        MainActivity activity = launch();
        // The companion app isn't installed: "yes" opens its store page and "no" a web download
        // page.
        click(activity, R.id.btn_appusage);
        assertEquals(activity.getString(R.string.appusage_info), dialogText(R.id.message));
        clickDialog(R.id.yes);
        assertEquals("market://details?id=com.w.appusage", nextStartedActivity().getDataString());
        click(activity, R.id.btn_appusage);
        clickDialog(R.id.no);
        assertEquals("https://a.app.qq.com/o/simple.jsp?pkgname=com.w.appusage", nextStartedActivity().getDataString());

        // With this store package made launchable, "no" opens a different web page.
        installLaunchable("com.huawei.appmarket");
        click(activity, R.id.btn_appusage);
        clickDialog(R.id.no);
        assertTrue(nextStartedActivity().getDataString().startsWith("https://appgallery.cloud.huawei.com/"));

        // Once the companion package is launchable, the click launches it.
        installLaunchable("com.w.appusage");
        click(activity, R.id.btn_appusage);
        assertEquals("com.w.appusage", nextStartedActivity().getComponent().getPackageName());
    }

    @Test
    public void alipayRowStartsItsIntentWhenInstalledElseOrOnFailureTheWebPage() {
        MainActivity activity = launch();
        click(activity, R.id.settingAli);
        // The package isn't installed, so the row opens the web page.
        assertEquals("http://act.promo.example/", nextStartedActivity().getDataString());

        PackageInfo alipay = new PackageInfo();
        alipay.packageName = "com.eg.android.AlipayGphone";
        // Once the package manager knows the package, the row sends an intent aimed at that
        // package with scheme alipayqr.
        shadowOf(app().getPackageManager()).installPackage(alipay);
        click(activity, R.id.settingAli);
        Intent started = nextStartedActivity();
        assertEquals("com.eg.android.AlipayGphone", started.getPackage());
        assertEquals("alipayqr", started.getScheme());

        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("http");
        installActivity(new ComponentName("org.example.browser", "org.example.browser.Main"), web);
        // checkActivities(true) makes startActivity fail for intents no known activity resolves;
        // the scheme intent then fails, and the row falls back to the web page, which the added
        // http activity can handle.
        shadowOf(app()).checkActivities(true);
        click(activity, R.id.settingAli);
        assertEquals("http://act.promo.example/", nextStartedActivity().getDataString());
    }

    @Test
    public void promoButtonOpensItsPage() {
        MainActivity activity = launch();
        click(activity, R.id.btn_close);
        assertEquals("https://promo.example/dispatch/act/", nextStartedActivity().getDataString());
    }

    @Test
    public void centredRowMovesItsDrawableBesideTheTextBeforeTheFirstFrame() {
        final Rect drawnAt = new Rect();
        // Records the bounds it is drawn with instead of painting.
        ColorDrawable icon = new ColorDrawable(Color.RED) {
            @Override
            public void draw(Canvas canvas) {
                drawnAt.set(getBounds());
            }
        };
        icon.setBounds(0, 0, 10, 10);
        CenterTextView row = new CenterTextView(app(), null);
        row.setGravity(Gravity.CENTER);
        row.setText("row");
        row.setCompoundDrawables(icon, null, null, null);
        row.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(44, View.MeasureSpec.EXACTLY));
        row.layout(0, 0, 400, 44);
        // This draw is the row's first frame; the icon's left edge has moved from 0 toward the
        // centred text, past 100 px in a 400 px row.
        row.draw(new Canvas(Bitmap.createBitmap(400, 44, Bitmap.Config.ARGB_8888)));
        assertTrue(drawnAt.left > 100);
    }
}
