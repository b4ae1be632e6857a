/*
 * Shows the settings panel for a full-screen colour filter overlay and keeps the panel, the stored
 * settings and a background filter service in step. The activity shares state with
 * ScreenFilterService through two static fields: `settings`, which holds the persisted options,
 * and `active`, which says whether the overlay is on. The colour slider, the preset buttons and
 * the switch write the current colour into `settings` through applyFilter and then show or hide
 * the overlay. On creation, the window is styled and the layout inflated, then initViews loads the
 * settings and wires the controls. After that, intent extras choose between closing the filter,
 * toggling it from the launcher, or the normal flow that checks overlay permission and privacy
 * consent before starting the service.
 */
package com.w.screen_f;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import app.core.ScreenFilterOverlay;

import app.settings.SettingsStore;

import app.util.AppInstallUtil;
import app.util.AppPreferences;
import app.util.AppUtils;
import app.util.DebugLog;
import app.util.HealthTipsManager;
import app.util.ServerUrls;

import com.w.screen_f.colorseekbar.ColorSeekBar;
import com.w.screen_f.service.BootReceiver;
import com.w.screen_f.service.GuardService;
import com.w.screen_f.service.NotificationService;
import com.w.screen_f.service.ScreenFilterService;
import com.w.screen_f.util.CenterTextView;

import java.util.Date;
import java.util.List;

/**
 * The suppression covers the switch on R.id constants in onClick, which only handles btn_close.
 */
@SuppressLint("NonConstantResourceId")
public class MainActivity extends Activity implements View.OnClickListener {

    /**
     * Stays null until startFilterService runs, so the null check there starts the service at most
     * once per activity instance; stopFilterService passes this same intent to stopService.
     */
    private Intent serviceIntent;
    /**
     * The default is overwritten by loadSettings from isOpenNotification, and applyFilter writes
     * it back each time it runs.
     */
    private boolean filterEnabled = true;
    /**
     * One-shot flag read by applyFilter: the first time one particular colour value is applied,
     * the overlay is not shown and this flag is set instead.
     */
    private boolean firstColorSeen = false;

    /**
     * Assigned in initViews and null before it runs, so anything touching the switch or the slider
     * must come after initViews.
     */
    private Switch filterSwitch;
    private ColorSeekBar colorSeekBar;

    /**
     * Its measured height is copied onto moreLayout when the extra panel opens, so both panels
     * line up.
     */
    private View dlContent;
    private View allContent;
    private View rootLayout;
    private View moreLayout;
    private TextView accessibilityLink; //details

    /**
     * Assigned in initSettingsButtons; each click handler reads the stored flag, not the view, to
     * decide the new state.
     */
    private CenterTextView recentToggle;
    private CenterTextView bootToggle;

    /**
     * Must run before any other method that reads ScreenFilterService.settings, since it assigns
     * that static field; initViews calls it before initSettingsButtons and before the slider
     * listener is attached.
     */
    private void loadSettings(){
        ScreenFilterService.settings = SettingsStore.getInstance();
        // The stored positions are narrowed to int before being pushed into the slider.
        colorSeekBar.setColorBarPosition((int) ScreenFilterService.settings.getColorBarPosition());
        colorSeekBar.setAlphaBarPosition((int) ScreenFilterService.settings.getAlphaBarPosition());
        filterEnabled = ScreenFilterService.settings.isOpenNotification();
    }

    /**
     * Returns true whenever the task loop finishes without an exception on Lollipop and above,
     * even if no task matched. It returns false below Lollipop (after a toast) or when an
     * exception is caught. Callers persist the new state only when it returns true.
     */
    private boolean setRecentsExcluded(Boolean isExclude){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                ActivityManager activityManager = ((ActivityManager) App.getInstance().getSystemService(Context.ACTIVITY_SERVICE));
                List<ActivityManager.AppTask> appTaskList = activityManager.getAppTasks();
                for (ActivityManager.AppTask appTask : appTaskList) {
                    int id = appTask.getTaskInfo().id;
                    // Compares against getTaskId so only the task hosting this activity is
                    // changed, not other tasks of the app.
                    if (id == getTaskId()) {
                        appTask.setExcludeFromRecents(isExclude);
                    }
                }
                return true;
            }catch (Exception e){
                e.printStackTrace();
            }
        } else {
            Toast.makeText(App.getInstance(), getString(R.string.no_support_recent), Toast.LENGTH_SHORT).show();
        }
        return false;
    }

    /**
     * 点击跳转用户协议与隐私政策
     */
    private void showPrivacyText(final TextView v) {
        // Builds the consent message shown in the permission dialog: plain lines followed by two
        // titles that each carry a click span and a colour span.
        SpannableStringBuilder spannableStringBuilder =new SpannableStringBuilder();
        spannableStringBuilder.append(getString(R.string.privacy_info1));
        spannableStringBuilder.append("\n");
        spannableStringBuilder.append("无联网权限，仅需要浮窗权限改变窗口颜色值。");
        spannableStringBuilder.append("\n");
        spannableStringBuilder.append("\n点击查看完整");

        SpannableString spannableString = new SpannableString("《用户协议》");
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                AppUtils.openUrl(MainActivity.this, ServerUrls.USER_AGREEMENT_URL);
            }
        };
        // SPAN_EXCLUSIVE_EXCLUSIVE stops text appended later (the joining word and the second
        // title) from inheriting the first title's click and colour spans.
        spannableString.setSpan(clickableSpan, 0, spannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.colorPrimaryYellow)), 0, spannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableStringBuilder.append(spannableString);

        spannableStringBuilder.append("与");
        spannableString = new SpannableString("《隐私政策》");
        clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                AppUtils.openUrl(MainActivity.this, ServerUrls.PRIVACY_URL);
            }
        };
        spannableString.setSpan(clickableSpan, 0, spannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.colorPrimaryYellow)), 0, spannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableStringBuilder.append(spannableString);

        // The TextView needs LinkMovementMethod before ClickableSpan receives taps; the
        // transparent highlight hides the pressed-link background.
        v.setMovementMethod(LinkMovementMethod.getInstance());
        v.setText(spannableStringBuilder);
        v.setHighlightColor(Color.TRANSPARENT);
    }

    /**
     * Checks the overlay permission and privacy consent on Marshmallow and above, otherwise starts the filter service
     */
    @SuppressLint("NewApi")
    private void checkPermissions() {
        try {
            // On Marshmallow and above, the dialog appears when either overlay permission is
            // missing or the "init_privacy" flag is not stored. Otherwise, and always below
            // Marshmallow, the service starts directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                    && ((!Settings.canDrawOverlays(getApplicationContext())) || (!AppPreferences.getInstance().getBoolean("init_privacy")))) {
                // The switch stays disabled until startFilterService runs; that happens here, or
                // after the overlay permission result arrives in onActivityResult.
                filterSwitch.setEnabled(false); // grey out our switch
                ConfirmDialog dialog = ConfirmDialog.show(this, getString(R.string.app_name), getString(R.string.please_open_window_permission));
                showPrivacyText(dialog.getMessageView());
                // The dialog cannot be dismissed without a choice. Agree stores consent and opens
                // overlay settings; refuse goes to onPrivacyDeclined.
                dialog.setCancelable(false);
                dialog.setYesButton(getString(R.string.agree), this::requestOverlayPermission);
                dialog.setNoButton(getString(R.string.refuse), this::onPrivacyDeclined);
            } else {
                startFilterService();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Save the new filter settings and apply them to the overlay
     */
    private void applyFilter() {
        // runOnUiThread runs the block at once when the caller is already on the UI thread, which
        // is the case for the click and slider callbacks here.
        MainActivity.this.runOnUiThread(new Runnable() { // run on the ui thread
            @Override
            public void run() {
                try {
                    // Persists the switch flag, both slider positions and the resulting colour in
                    // one save, so the service and the next launch read the same values.
                    ScreenFilterService.settings.setOpenNotification(filterEnabled);
                    ScreenFilterService.settings.setColorBarPosition(colorSeekBar.getColorBarValue());
                    ScreenFilterService.settings.setAlphaBarPosition(colorSeekBar.getAlphaBarPosition());
                    ScreenFilterService.settings.setColorValue(colorSeekBar.getColor());
                    ScreenFilterService.settings.save();
                    //首次出现该默认颜色时跳过一次显示
                    if (firstColorSeen || colorSeekBar.getColor()!=-97405){
                        ScreenFilterService.showOverlay(getApplication());
                    }else{
                        firstColorSeen = true;
                    }

                }catch (Exception e){
                    e.printStackTrace();
                    // Any failure while saving or showing is reported as a missing overlay
                    // permission.
                    Toast.makeText(App.getInstance(), getString(R.string.please_open_window_permission), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Moves both slider positions to a preset, then persists and shows it through applyFilter.
     * Checking the switch afterwards fires its listener, which calls toggleFilter only when the
     * service is not yet active.
     */
    private void setEyeProtectPreset(int colorSliderPosition, int alphaSlider) {
        HealthTipsManager.getInstance().resetLightCount();
        colorSeekBar.setColorBarPosition(colorSliderPosition);
        colorSeekBar.setAlphaBarPosition(alphaSlider);
        applyFilter();
        if(!filterSwitch.isChecked()){
            filterSwitch.setChecked(true);
        }
    }

    /**
     * Responsible for toggling the overlay service on and off
     */
    private void toggleFilter() {
        // Flips ScreenFilterService.active and shows or hides the overlay to match. It returns
        // early, leaving `active` unchanged, when the "init_privacy" flag is missing. A switch the
        // user just checked can then stay checked until onResume resets it from `active`.
        try {
                if (App.isBeforeDeadline) {
                    Toast.makeText(App.getInstance(), "切换护眼状态", Toast.LENGTH_LONG).show();
                }

              if (!AppPreferences.getInstance().getBoolean("init_privacy")) {
                  Toast.makeText(App.getInstance(), "请先同意隐私协议", Toast.LENGTH_LONG).show();
                  return ;
              }

                // Turning on: applyFilter stores and shows the colour before `active` is set, then
                // the sensor is registered. Turning off: the overlay is hidden and the sensor is
                // unregistered.
                if (!ScreenFilterService.active) {
                    applyFilter(); //turn the current filter on
                    ScreenFilterService.active = true;
                    HealthTipsManager.getInstance().registerSensor();
                } else {
                    ScreenFilterService.hideOverlay(); //turn the current filter off
                    ScreenFilterService.active = false;
                    HealthTipsManager.getInstance().unregisterSensor();
                }
            // Runs after either branch, so the notification always reflects the new `active`
            // value; it is skipped on the early privacy return and when an exception is caught.
            NotificationService.startNotificationServiceWithState(App.getInstance(), ScreenFilterService.active);
        }catch (Exception e){
            e.printStackTrace();
            Toast.makeText(App.getInstance(), getString(R.string.please_open_window_permission), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Any exception from the notification call or stopService is swallowed.
     */
    private void stopFilterService(){
        //关闭常驻通知
        try {
            NotificationService.startNotificationService(App.getInstance());
            stopService(new Intent(getApplicationContext(), ScreenFilterService.class));
        }catch (Exception e){}
    }

    /**
     * Check App Version Changed and Prompt Comment in the app market
     */
    private void showCommentPrompt(){
        try {
            int commentIntervalDays = 3; //评价间隔
            // Current time in whole seconds since the epoch, narrowed to int to match the stored
            // install date.
            int newTime = (int) (new Date().getTime() / 1000);
            int installTime = ScreenFilterService.settings.getCurrentVersionInstallDate();
            // The first launch under a new version string only records that version and the time,
            // so no prompt can appear on that launch.
            if (!"2.4.0323".equals(ScreenFilterService.settings.getCurrentVersion())) {
                ScreenFilterService.settings.setCurrentVersion("2.4.0323");
                ScreenFilterService.settings.setCurrentVersionInstallDate(newTime);
            } else if (ScreenFilterService.settings.getCurrentVersionComment() != 1) {
                // Whole days since the recorded time, by integer division. Example: recorded at t
                // and now t + 3×86400 gives 3, so the dialog shows; at t + 2.9 days the quotient
                // is 2, so it does not.
                if ((newTime - installTime)/(24*60*60) >= commentIntervalDays) {
                    ConfirmDialog dialog = ConfirmDialog.show(this, getString(R.string.appusage_name),getString(R.string.give_me_comment));
                    dialog.setYesButton(getString(R.string.go_comment), new ConfirmDialog.YesListener() {
                        @Override
                        public void onClick() {
                            AppUtils.openMarketPage(MainActivity.this, "com.w.screen_f");
                            // Both buttons set the flag to 1, so the day check is skipped on later
                            // launches while the version string stays the same.
                            ScreenFilterService.settings.setCurrentVersionComment(1);
                        }
                    });
                    dialog.setNoButton(getString(R.string.try_again), new ConfirmDialog.NoListener() {
                        @Override
                        public void onClick() {
                            ScreenFilterService.settings.setCurrentVersionComment(1);
                        }
                    });
                }

            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Wires the settings rows. Each row's checked state is read from ScreenFilterService.settings,
     * so loadSettings must already have run.
     */
    private void initSettingsButtons() {
        findViewById(R.id.settingFaq).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ConfirmDialog dialog = ConfirmDialog.show(MainActivity.this, getString(R.string.faq), getString(R.string.select_feedback_channels));
                dialog.setCancelable(true);
                dialog.setYesButton(getString(R.string.wechat), new ConfirmDialog.YesListener() {
                    @Override
                    public void onClick() {
                        AppUtils.launchApp(MainActivity.this, "com.tencent.mm");
                        // The ID is copied to the clipboard and repeated in the toast so the user
                        // can paste it after the other app opens.
                        AppUtils.copyToClipboard(App.getInstance(), "1234567890");
                        Toast.makeText(App.getInstance(), "已复制作者微信号 1234567890 到剪切板，直接微信添加好友", Toast.LENGTH_LONG).show();
                    }
                });
                dialog.setNoButton(getString(R.string.emial), new ConfirmDialog.NoListener() {
                    @Override
                    public void onClick() {
                        // The email body joins two stored preference strings; missing keys fall
                        // back to "" and "-".
                        AppUtils.sendFeedbackEmail(MainActivity.this,
                                AppPreferences.getInstance().getString("handleException", "")+AppPreferences.getInstance().getString("onLowMemory", "-"));

                    }
                });

            }
        });

        final CenterTextView lightSensorText = findViewById(R.id.settingLightSensor);
        lightSensorText.setChecked(ScreenFilterService.settings.isLightSensor());
        lightSensorText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The new state comes from the stored flag, not the view, so the store stays the
                // source of truth even if the row's checkmark drifts.
                boolean newState = !ScreenFilterService.settings.isLightSensor();
                ScreenFilterService.settings.setLightSensor(newState);
                lightSensorText.setChecked(newState);
                if (newState) {
                    Toast.makeText(App.getInstance(), getString(R.string.light_sensor_intro), Toast.LENGTH_LONG).show();
                }
            }
        });

        // When App.isBeforeDeadline holds, the task is shown in recents again and three controls
        // are hidden. INVISIBLE keeps the two rows' space, while GONE removes the close button
        // from layout. The recents block below still re-excludes the task when the stored flag is
        // true.
        if (App.isBeforeDeadline) {
            setRecentsExcluded(false);
            findViewById(R.id.settingRecent).setVisibility(View.INVISIBLE);
            findViewById(R.id.settingAli).setVisibility(View.INVISIBLE);
            findViewById(R.id.btn_close).setVisibility(View.GONE);
        }

        findViewById(R.id.settingAli).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // If the install check reports the app absent, a web page opens. Otherwise an
                    // intent URI is parsed and started, and any exception from parsing or
                    // launching falls back to the same web page.
                    if (!AppInstallUtil.isAlipayInstalled(App.getInstance())) {
                        AppUtils.openUrl(MainActivity.this, "http://act.promo.example/");
                    }else {
                        Intent intent = Intent.parseUri("intent://platformapi/startapp?saId=10000007&" +
                                "clientVersion=3.7.0.0718&qrcode=https%3A%2F%2Fqr.alipay.com%2FYOUR_QR_CODE_ID%3F_s" +
                                "%3Dweb-other&_t=1472443966571#Intent;" +
                                "scheme=alipayqr;package=com.eg.android.AlipayGphone;end", Intent.URI_INTENT_SCHEME);
                        startActivity(intent);
                    }
                }catch (Exception e){
                    e.printStackTrace();
                    AppUtils.openUrl(MainActivity.this, "http://act.promo.example/");
                }

            }
        });

        findViewById(R.id.settingGuard).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GuardService.openGuardSetting(MainActivity.this);

            }
        });


        recentToggle = findViewById(R.id.settingRecent);
        // The stored recents flag is re-applied on every creation so the current task matches it.
        boolean recentAppCache = ScreenFilterService.settings.isRecentApp();
        recentToggle.setChecked(recentAppCache);
        if (recentAppCache) {
            setRecentsExcluded(true);
        }
        recentToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    boolean newState = !ScreenFilterService.settings.isRecentApp();
                    // The flag and checkmark change only if setRecentsExcluded reports success, so
                    // below Lollipop the stored value and row stay as they were.
                    if (setRecentsExcluded(newState)) {
                        ScreenFilterService.settings.setRecentApp(newState);
                        recentToggle.setChecked(newState);
                        if (newState) {
                            Toast.makeText(App.getInstance(), getString(R.string.open_should_lock_app), Toast.LENGTH_LONG).show();
                        }
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });

        bootToggle = findViewById(R.id.settingBoot);
        boolean bootCache = ScreenFilterService.settings.isStartBoot();
        bootToggle.setChecked(bootCache);
        bootToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike the recents row, this always persists the new state. It also enables or
                // disables the BootReceiver component so the receiver's registration follows the
                // flag.
                boolean newState = !ScreenFilterService.settings.isStartBoot();
                bootToggle.setChecked(newState);
                if (newState) {
                    Toast.makeText(App.getInstance(), getString(R.string.startup_intro), Toast.LENGTH_LONG).show();
                    AppUtils.enableComponent(App.getInstance(), BootReceiver.class);
                }else {
                    AppUtils.disableComponent(App.getInstance(), BootReceiver.class);
                }
                ScreenFilterService.settings.setStartBoot(newState);

            }
        });

        final CenterTextView settingHealthEye = findViewById(R.id.settingHealth);
        settingHealthEye.setChecked(ScreenFilterService.settings.isHealthEye());
        settingHealthEye.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Turning on goes through a dialog asking for minutes; turning off happens at
                    // once. Cancel changes nothing, so the row stays unchecked.
                    if (!ScreenFilterService.settings.isHealthEye()) {
                        //未开启，弹开启健康眼提醒
                        ConfirmDialog dialog = ConfirmDialog.show(MainActivity.this, getString(R.string.health_eye),getString(R.string.health_eye));
                        final EditText minutesEdit = dialog.showEditText();
                        dialog.setYesButton(getString(R.string.ok), new ConfirmDialog.YesListener() {
                            @Override
                            public void onClick() {
                                String minutesText = minutesEdit.getText().toString();
                                int min = ScreenFilterService.settings.getHealthEyeMin();
                                // Empty text, non-numeric text or a number too large for int
                                // (NumberFormatException) keeps the previously stored minutes. Any
                                // result below 5 is raised to 5. Example: "3" gives 5, "abc" gives
                                // the stored value, "20" gives 20.
                                if (!TextUtils.isEmpty(minutesText)) {
                                    try {
                                        min = Integer.parseInt(minutesText);
                                    } catch (NumberFormatException e) {
                                        e.printStackTrace();
                                    }
                                }
                                if (min < 5) {
                                    min = 5;
                                }
                                ScreenFilterService.settings.setHealthEye(true);
                                ScreenFilterService.settings.setHealthEyeMin(min);
                                Toast.makeText(App.getInstance(), getString(R.string.health_eye_intro, min+getString(R.string.min)), Toast.LENGTH_LONG).show();
                                settingHealthEye.setChecked(true);
                                AppUtils.checkNotificationsEnabled(MainActivity.this);
                            }
                        });
                        dialog.setNoButton(getString(R.string.cancel), new ConfirmDialog.NoListener() {
                            @Override
                            public void onClick() {
                            }
                        });
                    }else {
                        //已开启，关闭
                        ScreenFilterService.settings.setHealthEye(false);
                        settingHealthEye.setChecked(false);
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });





        findViewById(R.id.settingUser).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.openUrl(MainActivity.this, ServerUrls.USER_AGREEMENT_URL);
            }
        });

        findViewById(R.id.settingPrivacy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.openUrl(MainActivity.this, ServerUrls.PRIVACY_URL);
            }
        });

        findViewById(R.id.settingAbout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //系统信息打印
                String eyeInfo="";
                // Screen size is added only when the static windowManager has been set and the API
                // level is at least 17; otherwise the dialog shows just the app text and version.
                if (ScreenFilterOverlay.windowManager != null) {
                    Display display = ScreenFilterOverlay.windowManager.getDefaultDisplay();
                    Point point = new Point();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        display.getRealSize(point);
                        eyeInfo+="\n\n屏幕信息："+point.x+"x"+point.y;
                    }
                }
                ConfirmDialog dialog = ConfirmDialog.show(MainActivity.this, getString(R.string.about), getString(R.string.app_from_info) + eyeInfo+"\n\n"+"V2.4.0323");
                // The favorable button is omitted when App.isBeforeDeadline holds; cancel is
                // always present.
                if (!App.isBeforeDeadline) {
                    dialog.setYesButton(getString(R.string.favorable), new ConfirmDialog.YesListener() {
                        @Override
                        public void onClick() {
                            AppUtils.openMarketPage(MainActivity.this, "com.w.screen_f");
                        }
                    });
                }
                    dialog.setNoButton(getString(R.string.cancel), new ConfirmDialog.NoListener() {
                        @Override
                        public void onClick() {
                        }
                    });
            }
        });

    }

    /**
     * Initialize the Views in the ScreenF Settings Activity.
     */
    private void initViews() {

        // Order matters here: views are looked up, settings are loaded into the slider, and only
        // then are the slider and switch listeners attached. The initial position calls therefore
        // cannot reach applyFilter or toggleFilter.
        allContent = findViewById(R.id.all_content);
        rootLayout = findViewById(R.id.rootFl);
        // Tapping the root layout closes the activity; children that handle their own clicks
        // consume their taps first.
        rootLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        dlContent =   findViewById(R.id.dl_content);
        moreLayout = findViewById(R.id.moreLayout);

        accessibilityLink = findViewById(R.id.sw_accessibility);
        // setFlags replaces every paint flag with the underline flag alone, so anti-aliasing has
        // to be switched on again afterwards.
        accessibilityLink.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        accessibilityLink.getPaint().setAntiAlias(true);//抗锯齿
        accessibilityLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                        Toast.makeText(App.getInstance(), getString(R.string.accessibility_info2), Toast.LENGTH_LONG).show();
                        Intent intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
                        startActivity(intent);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });

        findViewById(R.id.colorEye1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each preset passes a colour-bar position (the bar's maximum is set to 100 below)
                // and an alpha-bar position to setEyeProtectPreset.
                setEyeProtectPreset( 0, 204);
            }
        });
        findViewById(R.id.colorEye2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setEyeProtectPreset( 25, 217);
            }
        });
        findViewById(R.id.colorEye3).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setEyeProtectPreset( 50, 229);
            }
        });
        findViewById(R.id.colorEye4).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setEyeProtectPreset( 100, 100);
            }
        });
        findViewById(R.id.btn_more).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Opening copies dlContent's height onto moreLayout only when it exceeds 100 px,
                // for example after layout. At a height of 0 the panel keeps its layout height.
                if (moreLayout.getVisibility() == View.GONE) {
                    if (dlContent.getHeight() >100) {
                        //与主内容高度保持一致
                        moreLayout.getLayoutParams().height = dlContent.getHeight();
                    }
                    moreLayout.setVisibility(View.VISIBLE);
                } else {
                    moreLayout.setVisibility(View.GONE);
                }
            }
        });


        findViewById(R.id.btn_more_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same open/close toggle as btn_more, so either button opens or closes the extra
                // panel.
                if (moreLayout.getVisibility() == View.GONE) {
                    if (dlContent.getHeight() >100) {
                        //与主内容高度保持一致
                        moreLayout.getLayoutParams().height = dlContent.getHeight();
                    }
                    moreLayout.setVisibility(View.VISIBLE);
                } else {
                    moreLayout.setVisibility(View.GONE);
                }
            }
        });
        //AppUsage 跳转：未安装时提示下载，已安装则直接打开
        findViewById(R.id.btn_appusage).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // When the package is missing, a dialog offers a store or a browser page; under
                // App.isBeforeDeadline it has no buttons and only an extended message. When the
                // package is present, it is launched, and any launch exception falls back to the
                // market page.
                if (!AppInstallUtil.isPackageInstalled(App.getInstance(), "com.w.appusage")) {
                    final boolean isHuaweiAppStoreInstalled = AppInstallUtil.isPackageInstalled(App.getInstance(), "com.huawei.appmarket");
                    ConfirmDialog dialog = ConfirmDialog.show(MainActivity.this, getString(R.string.appusage_name), getString(R.string.appusage_info));
                    if (!App.isBeforeDeadline) {
                        dialog.setYesButton(getString(R.string.go_app_marker), new ConfirmDialog.YesListener() {
                            @Override
                            public void onClick() {
                                AppUtils.openMarketPageInPackage(MainActivity.this, "com.w.appusage", null);
                            }
                        });
                        dialog.setNoButton(getString(R.string.go_brower), new ConfirmDialog.NoListener() {
                            @Override
                            public void onClick() {
                                String appUsageDownloadUrl = "https://a.app.qq.com/o/simple.jsp?pkgname=com.w.appusage";
                                // The alternate store page is chosen when that store's package was
                                // found at click time; the result is captured as a final for the
                                // button callback.
                                if (isHuaweiAppStoreInstalled) { //直接有华为应用商店的
                                    appUsageDownloadUrl = "https://appgallery.cloud.huawei.com/uowap/index.html#/detailApp/YOUR_APP_ID";
                                }
                                AppUtils.openUrl(MainActivity.this, appUsageDownloadUrl);
                            }
                        });
                    }else {
                        dialog.setMessage(getString(R.string.appusage_info)+"请自行于手机应用商店下载安装。");
                    }


                } else {
                    try {
                        Intent launchIntent = getPackageManager().getLaunchIntentForPackage("com.w.appusage");
                        startActivity(launchIntent);
                    } catch (Exception e) {
                        AppUtils.openMarketPage(MainActivity.this, "com.w.appusage");
                    }
                }
            }
        });


        // btn_close is handled by this activity's onClick rather than an inner listener.
        findViewById(R.id.btn_close).setOnClickListener(this);

        filterSwitch = findViewById(R.id.cp_turn_switch);
        colorSeekBar = findViewById(R.id.colorSlider);

        // On API 21–22 only, the switch thumb and track drawables are replaced.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP && android.os.Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1){
            filterSwitch.setThumbDrawable(getDrawable(R.drawable.oval_bg));
            filterSwitch.setTrackDrawable(getDrawable(R.drawable.oval_bg));
        }
        // set the seekbar length
        colorSeekBar.setMaxPosition(100);
        loadSettings();
        // Slider moves apply only while the filter is active; otherwise the new positions are
        // saved the next time applyFilter runs.
        colorSeekBar.setOnColorChangeListener(new ColorSeekBar.OnColorChangeListener() { // refreshes the overlay color on slider change
            @Override
            public void onColorChange(int color, int colorBarPosition, int alphaBarPosition) {
                if (ScreenFilterService.active) {
                    applyFilter();
                }
            }
        });

        filterSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() { // toggles overlay on and off on switch change
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // toggleFilter runs only when the checked state differs from
                // ScreenFilterService.active, so calling setChecked with the current state (as
                // onResume does) toggles nothing.
                if (isChecked != ScreenFilterService.active) {
                    toggleFilter();
                }
            }
        });
        initSettingsButtons();

    }

    /**
     * Opens the overlay-permission screen with request code 0, which onActivityResult handles. The
     * consent flag is stored even if the screen could not be opened.
     */
    private void requestOverlayPermission(){
        try {
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + getPackageName()));
            startActivityForResult(intent, 0);
        }catch (Exception e){
            e.printStackTrace();
        }
        AppPreferences.getInstance().putBoolean("init_privacy", true);
    }
    /**
     * When App.isBeforeDeadline is false, declining closes the panel; otherwise the panel stays
     * open with a toast and the switch stays disabled.
     */
    private void onPrivacyDeclined(){
        if (!App.isBeforeDeadline) {
            finish();
        }else {
            Toast.makeText(App.getInstance(), "核心权限未开启，导致无法操作颜色值！", Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Starts the filter service with our current settings *
     */
    private void startFilterService() {
        // The null check makes this a one-time start per activity instance; it also re-enables the
        // switch that checkPermissions disabled.
        if (serviceIntent == null) {
            filterSwitch.setEnabled(true); // re-enable switch
            serviceIntent = new Intent(getApplicationContext(), ScreenFilterService.class);
            startService(serviceIntent);
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Called right after super.finish so the transition override applies to this activity's
        // closing animation.
        overridePendingTransition(-1, -1);
    }

    /**
     * 处理悬浮窗权限请求与守护服务的返回结果
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        //Check if the permission is granted or not.
        if (requestCode == 0) {
            // Re-checks the overlay permission 300 ms after the result, posted through the switch.
            // The service starts only if the permission is granted. If it is not, the switch stays
            // disabled, and a toast appears only under App.isBeforeDeadline.
            filterSwitch.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                        if (!Settings.canDrawOverlays(App.getInstance())) {
                            if (App.isBeforeDeadline) {
                                Toast.makeText(App.getInstance(), "悬浮窗权限失效，退出中。", Toast.LENGTH_LONG).show();
                            }

                        } else {
                            startFilterService();
                        }
                    }
                }
            }, 300);



        } else if (requestCode == 9889) {
            // Request code 9889 hands the returned data to GuardService.onGuardResult.
            GuardService.onGuardResult(this, data);
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.btn_close:
                // The only click routed here is btn_close, which opens a fixed URL.
                AppUtils.openUrl(this, "https://promo.example/dispatch/act/");
                break;
        }
    }

    @SuppressLint("UnsafeExplicitServiceIntentUse")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DebugLog.log("mainActivity onCreate");

        // On Lollipop and above the layout is drawn behind transparent status and navigation bars.
        // From API 29, contrast enforcement is turned off so the navigation bar stays transparent.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                    | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);

            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            //导航栏的背景色跟随状态栏透明
            window.setStatusBarColor(Color.TRANSPARENT);
            window.setNavigationBarColor(Color.TRANSPARENT);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                window.setNavigationBarContrastEnforced(false);
            }

        }

        // The layout must be inflated before initViews, because every findViewById there depends
        // on it.
        setContentView(R.layout.activity_main_sereen);
        initViews(); //init views
        // Runs before the intent branches, so close and launcher launches also record the version
        // and may open the rating dialog.
        showCommentPrompt();


        //调用得：关闭健康眼护眼通知
        if (getIntent().getBooleanExtra("com.w.screen_f.PRESS_CLOSE", false)) {
            getIntent().putExtra("com.w.screen_f.PRESS_CLOSE", false);
            if (ScreenFilterService.active) {
                toggleFilter();
            }
            stopFilterService();
            finish();
        }else  if (getIntent().getBooleanExtra("com.w.screen_f.PRESS_LAUNCHER", false)) {
            getIntent().putExtra("com.w.screen_f.PRESS_LAUNCHER", false); // readed
            // The launcher extra toggles the filter 300 ms later and finishes; rootLayout is not
            // made visible in this branch.
            getWindow().getDecorView().postDelayed(new Runnable() {
                @Override
                public void run() {
                    toggleFilter();
                    finish();
                }
            }, 300);
        }else {
            rootLayout.setVisibility(View.VISIBLE);
            try {
                // The switch is checked only when the overlay permission is present (or the API is
                // below Marshmallow) and consent is stored. Checking it fires the listener, which
                // turns the filter on if it is inactive.
                if (!((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && !Settings.canDrawOverlays(getApplicationContext()))
                        && (AppPreferences.getInstance().getBoolean("init_privacy"))) {
                    filterSwitch.setChecked(true);
                }
            }catch (Exception e){
                e.printStackTrace();
            }

            // Starts the service, or shows the permission and consent dialog when either is
            // missing.
            checkPermissions();

        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Handles extras on a new intent to an existing instance. Unlike onCreate, finishing here
        // depends on App.isBeforeDeadline being false.
        super.onNewIntent(intent);
        //调用得：关闭健康眼护眼通知
        if (intent.getBooleanExtra("com.w.screen_f.PRESS_CLOSE", false)) {
            getIntent().putExtra("com.w.screen_f.PRESS_CLOSE", false);
            if (ScreenFilterService.active) {
                toggleFilter();
            }
            stopFilterService();
            if (!App.isBeforeDeadline) {
                finish();
            }
        }else if (intent.getBooleanExtra("com.w.screen_f.PRESS_LAUNCHER", false)) {
            intent.putExtra("com.w.screen_f.PRESS_LAUNCHER", false); // readed
            // The panel is hidden, and the switch is set opposite to `active`, so its listener
            // calls toggleFilter and flips the filter.
            rootLayout.setVisibility(View.INVISIBLE);
            if (!ScreenFilterService.active) {
               filterSwitch.setChecked(true);
            }else {
                filterSwitch.setChecked(false);
            }
            if (!App.isBeforeDeadline) {
                finish();
            }
        } else {
            rootLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The switch is resynced from the static flag on every resume. Because the listener
        // compares against `active`, this never toggles the filter, but it does clear a check left
        // standing when toggleFilter returned early.
        HealthTipsManager.getInstance().resetLightCount();
        filterSwitch.setChecked(ScreenFilterService.active);


        try {
            //平板机型的适配
            Point point = new Point();
            getWindowManager().getDefaultDisplay().getSize(point);
            // In landscape the content takes three fifths of the width. Division comes first, so
            // it truncates. Example: 1999 / 5 = 399, × 3 = 1197. Portrait uses MATCH_PARENT.
            if (point.x> point.y) {
                allContent.getLayoutParams().width = point.x / 5 * 3;
            } else {
                allContent.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
            }
        }catch (Exception e){
            e.printStackTrace();
        }


    }

}
