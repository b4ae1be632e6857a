/*
 * Static Android helpers that open system screens, stores, links, mail and other apps through
 * intents, or change app state through system services; most of them catch exceptions and only
 * print the stack trace. checkNotificationsEnabled tests whether notifications are allowed and, if
 * not, shows a toast and passes the activity to openNotificationSettings, which picks its intent
 * by SDK level. openMarketPage delegates to openMarketPageInPackage with no store package. No
 * fields exist, so the methods share no state and need no call order.
 */
package app.util;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.widget.Toast;

import com.w.screen_f.R;

public class AppUtils {

    // 检查通知权限
    public static void checkNotificationsEnabled(Activity act) {
        try {
            NotificationManager notificationManager = (NotificationManager) (act.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE));
            // Starts as enabled so that below Android 7.0, where the check is skipped, no prompt
            // is shown.
            boolean isEnabled = true;

            // 判断该应用是否已经获得通知权限（仅 Android 7.0 及以上检查）
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                isEnabled = notificationManager.areNotificationsEnabled();
            }

            if (!isEnabled) {
                // 如果通知权限被禁止，提醒用户开启通知权限
                Toast.makeText(act.getApplicationContext(), act.getString(R.string.please_open_notification), Toast.LENGTH_LONG).show();
                // openNotificationSettings does not catch a failed launch, so that exception lands
                // in the catch below and is only logged.
                AppUtils.openNotificationSettings(act);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void copyToClipboard(Context context, String text) {
        try {
            ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("Label", text);
            clipboard.setPrimaryClip(clip);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void disableComponent(Context context, Class<?> c) {
        try {
            ComponentName componentName = new ComponentName(context, c);
            PackageManager pm = context.getPackageManager();
            // DONT_KILL_APP keeps the process running while the state changes; the disabled state
            // stays until enableComponent or another setting call reverses it.
            pm.setComponentEnabledSetting(componentName,
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void enableComponent(Context context, Class<?> c) {
        try {
            ComponentName componentName = new ComponentName(context, c);
            PackageManager pm = context.getPackageManager();
            pm.setComponentEnabledSetting(componentName,
                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void openMarketPage(Activity act, String appPackage) {
        openMarketPageInPackage(act, appPackage, null);
    }

    public static void openMarketPageInPackage(Activity act, String appPackage, String marketPackage) {
        Uri myUri = Uri.parse("market://details?id=" + appPackage);
        Intent downloadIntent = new Intent(Intent.ACTION_VIEW, myUri);
        // A null or empty marketPackage lets any app that handles market links answer. A named
        // store limits the intent to that app, and if it is absent the ActivityNotFoundException
        // is caught and logged.
        if (!TextUtils.isEmpty(marketPackage)) {
            downloadIntent.setPackage(marketPackage);
        }
        try {
            act.startActivity(downloadIntent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    public static void openNotificationSettings(Activity act) {
        //默认跳转到应用详情界面
        String action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS;

        Intent localIntent = new Intent();
        try {
            // 8.0 and later pass the package in the platform extra. 5.0 to 7.1 use the
            // "app_package" and "app_uid" extras. Older versions open the app details page for
            // this package.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                //android 8.0引导
                localIntent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
                localIntent.putExtra("android.provider.extra.APP_PACKAGE", act.getPackageName());
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                //android 5.0-7.1
                localIntent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
                localIntent.putExtra("app_package", act.getPackageName());
                localIntent.putExtra("app_uid", act.getApplicationInfo().uid);
            } else {
                // 其他
                localIntent.setAction(action);
                localIntent.setData(Uri.fromParts("package", act.getPackageName(), null));
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Repeats the pre-5.0 setup, so an exception while building the intent still leaves a
            // details-page intent.
            localIntent.setAction(action);
            localIntent.setData(Uri.fromParts("package", act.getPackageName(), null));
        }

        // setFlags replaces any earlier flags. The launch on the next line is outside the try, so
        // a failure reaches the caller.
        localIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        act.startActivity(localIntent);
    }

    public static void openUrl(Activity act, String url) {
        try {
            // An unhandled scheme makes startActivity throw ActivityNotFoundException, which is
            // caught here.
            Uri uri = Uri.parse(url);
            Intent it = new Intent(Intent.ACTION_VIEW, uri);
            act.startActivity(it);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void sendFeedbackEmail(Activity act, String infoString) {
        try {
            Intent data = new Intent(Intent.ACTION_SENDTO);
            // ACTION_SENDTO with the mailto resource as data aims the intent at mail apps.
            data.setData(Uri.parse(act.getString(R.string.mailto)));
            data.putExtra(Intent.EXTRA_SUBJECT,
                    "【" + act.getString(R.string.app_name) + "】" + act.getString(R.string.faq));
            // A null infoString makes concat throw, so control goes to the catch and shows the
            // install-email toast.
            data.putExtra(Intent.EXTRA_TEXT, act.getString(R.string.hallo) + "\n(如果异常，请说明是否开了全屏无障碍，" +
                    "全屏无障碍服务部分机器可能被系统突然回收，导致失效（需要重启恢复），此情况下建议不要开启全屏无障碍。)\n\n\n\n\n\n\n"
                    + "Mobile:" + Build.BRAND + ";" + Build.MODEL + "; " + "\nAndroid:" + Build.VERSION.SDK_INT
                    + "; " + "\nExtra:".concat(infoString));
            act.startActivity(Intent.createChooser(data, act.getString(R.string.app_name)));
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception in the block, not only a missing mail app, shows this toast.
            Toast.makeText(act, R.string.please_install_email, Toast.LENGTH_SHORT).show();
        }
    }

    public static boolean launchApp(Activity act, String packageName) {
        try {
            // getLaunchIntentForPackage returns null for a package that is missing or has no
            // launcher entry. Starting that intent fails, and the catch returns false.
            act.startActivity(act.getPackageManager().getLaunchIntentForPackage(packageName));
            return true;
        } catch (Exception e) {
            return false;
        }
    }


}
