/*
 * Checks whether a package is installed by asking the package manager for its info, with
 * NameNotFoundException meaning absent; the second method applies the same check to one fixed
 * package name.
 */
package app.util;

import android.content.Context;
import android.content.pm.PackageManager;

public class AppInstallUtil {

    public static boolean isPackageInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    // The package that the Alipay intent in MainActivity names.
    public static boolean isAlipayInstalled(Context context) {
        return isPackageInstalled(context, "com.eg.android.AlipayGphone");
    }
}
