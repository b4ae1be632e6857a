package util;

import android.accessibilityservice.AccessibilityService;
import android.content.Context;

/**
 * Tells which overlay window type a context may take.
 */
public class PermissionHelper {

    /**
     * Only an accessibility service's own window may take TYPE_ACCESSIBILITY_OVERLAY; the overlay
     * is built from the service only once it is connected (ScreenFilterService.onServiceConnected).
     */
    public static boolean hasPriorityWindow(Context context) {
        return context instanceof AccessibilityService;
    }
}
