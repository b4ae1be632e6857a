/*
 * Shows a full-screen overlay window that cannot be touched and tints the display with a chosen
 * background colour. One instance is kept in a static field: getInstance creates it lazily and
 * reuses it, while start always replaces it. show builds window parameters, adds the view and
 * fades it in. hide fades it out and then removes it. removeOverlay also unregisters the
 * configuration receiver. After each configuration change, the parameters are rebuilt and applied
 * again, but only while the overlay is shown.
 */
package app.core;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.hardware.input.InputManager;
import android.os.Build;
import android.provider.Settings;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

import app.util.DebugLog;
import util.PermissionHelper;
import app.util.ViewFader;

import com.w.screen_f.App;
import com.w.screen_f.R;
import com.w.screen_f.service.ScreenFilterService;

public class ScreenFilterOverlay {
  /**
   * Static and public, and reassigned by every constructor, so it always belongs to the context of
   * the most recently built instance.
   */
  public static WindowManager windowManager;
  private static ScreenFilterOverlay instance;
  private final View view;
  private Context context;
  private WindowManager.LayoutParams layoutParams;
  /**
   * Becomes true only after addView succeeds and false only after removeView succeeds. The
   * configuration receiver checks it before calling updateViewLayout, which needs an attached
   * view.
   */
  private boolean shown = false;
  private BroadcastReceiver configReceiver;

  private ScreenFilterOverlay(Context context) {
    this.context = context;
    windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    view = LayoutInflater.from(this.context).inflate(R.layout.screen_filter, null);
    IntentFilter intentFilter = new IntentFilter();
    intentFilter.addAction(Intent.ACTION_CONFIGURATION_CHANGED);
    // A receiver is registered for each instance built; removeOverlay unregisters it.
    context.registerReceiver(configReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        try {
          // 配置变化后稍后刷新布局
          view.postDelayed(this::refreshIfShown, 150);
        } catch (Exception e) {
          e.printStackTrace();
        }
      }

      private void refreshIfShown() {
        try {
          if (isShown()) {
            createLayoutParams();
            windowManager.updateViewLayout(view, layoutParams);
          }
        } catch (Exception e) {
          e.printStackTrace();
        }

      }
    }, intentFilter);
  }

  /**
   * Reads layoutParams, so it must run after that field is assigned. On API 26 and later it uses
   * the accessibility overlay type when PermissionHelper.hasPriorityWindow allows it, and the
   * application overlay type otherwise.
   */
  private void updateType() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      if (PermissionHelper.hasPriorityWindow(context)) {
        layoutParams.type = WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY;
      } else {
        layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
      }
    } else {
      layoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY;
    }
  }

  /**
   * Lazy and unsynchronised. It keeps returning an instance that start may have put in place.
   */
  public static ScreenFilterOverlay getInstance(Application application) {
    if (instance == null) {
      instance = new ScreenFilterOverlay(application);
    }
    return instance;
  }


  /**
   * Always builds a new instance, even when one already exists. The old view and its receiver are
   * not removed here; the caller does that through removeOverlay.
   */
  public static ScreenFilterOverlay start(ScreenFilterService service) {
    instance = new ScreenFilterOverlay(service);
    return instance;
  }

  /**
   * Replaces layoutParams on every call. If a step throws, the catch leaves a partly filled object
   * in place.
   */
  private void createLayoutParams() {
    try {
      layoutParams = new WindowManager.LayoutParams();
      try {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
          InputManager imManager = App.getInstance().getSystemService(InputManager.class);
          // On API 31 and later the alpha is capped at the system's maximum obscuring opacity for
          // touch. A more opaque overlay would block touches to the apps underneath.
          layoutParams.alpha = imManager.getMaximumObscuringOpacityForTouch();
        } else {
          layoutParams.alpha = 0.8f;
        }
      } catch (Exception e) {
        e.printStackTrace();
        layoutParams.alpha = 0.8f;
      }
      layoutParams.format = PixelFormat.TRANSLUCENT;

      layoutParams.gravity = Gravity.TOP | Gravity.START;
      //控件左上角与手机屏幕左上角重叠在一起
      layoutParams.x = -200;
      layoutParams.y = 0;
      updateType();
      // The window takes no focus or touches, so all input goes to the windows beneath it.
      layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
        | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
        | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
        | WindowManager.LayoutParams.FLAG_FULLSCREEN;
      // 让窗口使用刘海/打孔屏设备的全部屏幕区域（API 28+）
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        DisplayCutoutHelper.setCutoutMode(layoutParams,
            WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES);
      }
      layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
        Display display = windowManager.getDefaultDisplay();
        Point point = new Point();
        display.getRealSize(point);//获取屏幕的物理分辨率
        // Makes the window a square large enough for either orientation. For example, 1080x2400
        // gives max(2400, 1680) = 2400, and 2400x1080 gives max(1080, 3000) = 3000.
        int max = Math.max(point.y, point.x + 600);
        layoutParams.height = max;
        layoutParams.width = max;
        DebugLog.log("x:" + point.x + ",y:" + point.y + ",width:" + layoutParams.width + ",height:" + layoutParams.height);
      } else {
        layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * The view is removed only after the fade finishes, so shown stays true until then. If starting
   * the fade throws, the view is removed immediately instead.
   */
  public void hide() {
    try {
      ViewFader.fadeOutThen(view, new ViewFader.FadeCallback() {
        @Override
        public void onFadeEnd() {
          try {
            windowManager.removeView(view);
            shown = false;
          } catch (Exception e) {
            e.printStackTrace();
          }
        }
      });
    } catch (Exception e) {
      e.printStackTrace();
      try {
        windowManager.removeView(view);
        shown = false;
      } catch (Exception e1) {
        e1.printStackTrace();
      }
    }
  }

  /**
   * Unregisters first so that the receiver cannot refresh a view that is being removed. Each step
   * catches its own failure, so the removal still runs if unregistering fails.
   */
  public void removeOverlay() {
    try {
      context.unregisterReceiver(configReceiver);
    } catch (Exception e) {
      e.printStackTrace();
    }
    try {
      windowManager.removeView(view);
      shown = false;
    } catch (Exception e) {
      e.printStackTrace();

      try {
        windowManager.removeView(view);
        shown = false;
      } catch (Exception e1) {
        e1.printStackTrace();
      }
    }
  }

  public boolean isShown() {
    return shown;
  }

  public void show() {
    try {
      // Without overlay permission on API 23 and later it returns quietly and shown stays false.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(context)) {
        return;
      }
      createLayoutParams();
      // addView throws if the view is already attached. The catch then removes the view and adds
      // it again with the parameters built at the line above.
      windowManager.addView(view, layoutParams);
      shown = true;
      view.post(new Runnable() {
        @Override
        public void run() {
          ViewFader.fadeIn(view);
        }
      });
    } catch (Exception e) {
      e.printStackTrace();
      try {
        windowManager.removeView(view);
        shown = false;
        windowManager.addView(view, layoutParams);
        shown = true;
        view.post(new Runnable() {
          @Override
          public void run() {
            try {
              ViewFader.fadeIn(view);
            } catch (Exception e1) {
              e1.printStackTrace();
            }
          }
        });
      } catch (Exception ex) {
        ex.printStackTrace();
      }
    }
  }

  /**
   * Returns false until show or a configuration refresh has built layoutParams. The colour reaches
   * the screen at once through the view background. The brightness and type changes take effect
   * only when the parameters are next passed to addView or updateViewLayout.
   */
  public boolean setColor(int color) {
    if (layoutParams == null) {
      return false;
    }
    //NOTE:亮度说明 0.f为黑屏，-1为自动,0.01f是最暗，1为最亮
    layoutParams.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
    //显示设置的颜色到overlay
    view.findViewById(R.id.sf_main_linearLayout).setBackgroundColor(color);
    updateType();
    return true;
  }
}
