package app.core;

import android.view.WindowManager;

/**
 * Helper for Android "notch" / display cutout support.
 * WindowManager.LayoutParams.layoutInDisplayCutoutMode exists from API 28;
 * callers check the API level before calling.
 */
public final class DisplayCutoutHelper {

    /**
     * Sets the display cutout layout mode on {@code wm}.
     *
     * @param wm   the window layout params to modify
     * @param mode one of WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_*
     */
    public static void setCutoutMode(WindowManager.LayoutParams wm, int mode) {
        // This field exists only from API 28 on. Calling it on an older device fails when the
        // field is accessed.
        wm.layoutInDisplayCutoutMode = mode;
    }
}
