/*
 * Full-screen modal dialog with a title, a scrollable message, an optional edit field and yes/no
 * buttons. Text setters can be called before the dialog is shown: they store the text, and
 * onCreate applies the stored values once the views exist. Each button dismisses the dialog first
 * and then calls its listener, if one is set.
 */
package com.w.screen_f;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import app.util.DebugLog;

public class ConfirmDialog extends Dialog {
  private TextView titleView, messageView;
  private Button yesButton, noButton;
  private EditText editText;

  private String titleText;
  private String messageText;
  private String yesText;
  private String noText;

  public interface NoListener {
    void onClick();
  }

  public interface YesListener {
    void onClick();
  }

  private YesListener yesListener;
  private NoListener noListener;

  public ConfirmDialog(Context context, int themeResId) {
    super(context, themeResId);
  }

  /**
   * The title and message are set before show, while the views are still null, so they are stored
   * and applied in onCreate. Returns null if construction throws.
   */
  public static ConfirmDialog show(Activity activity, String titleText, String messageText) {
    ConfirmDialog dialog = null;
    try {
      dialog = new ConfirmDialog(activity, R.style.MyDialog);
      dialog.setTitle(titleText);
      dialog.setMessage(messageText);
      dialog.show();
    } catch (Exception e) {
      DebugLog.log("MyDialog");
      e.printStackTrace();
    }
    return dialog;
  }

  /**
   * Applies only values that were set, so the layout's own texts stay in place otherwise.
   */
  private void applyTexts() {
    if (titleText != null) titleView.setText(titleText);
    if (messageText != null) messageView.setText(messageText);
    if (yesText != null) yesButton.setText(yesText);
    if (noText != null) noButton.setText(noText);
  }

  private void bindListeners() {
    yesButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        dismiss();
        if (yesListener != null) yesListener.onClick();
      }
    });

    noButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        dismiss();
        if (noListener != null) noListener.onClick();
      }
    });
  }

  /**
   * If a lookup throws, the fields after it stay null.
   */
  private void findViews() {
    try {
      yesButton = findViewById(R.id.yes);
      noButton = findViewById(R.id.no);
      titleView = findViewById(R.id.title);
      messageView = findViewById(R.id.message);
      messageView.setMovementMethod(ScrollingMovementMethod.getInstance());
      editText = findViewById(R.id.messageEdt);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Works only after onCreate; before that messageView is null and this throws.
   */
  public EditText showEditText() {
    messageView.setVisibility(View.GONE);
    editText.setVisibility(View.VISIBLE);
    return editText;
  }

  public TextView getMessageView() {
    return messageView;
  }

  public void setMessage(String message) {
    messageText = message;
    if (messageView != null) {
      messageView.setText(message);
    }
  }

  /**
   * The text is stored before setText. Before onCreate, noButton is null and the exception is
   * caught, and applyTexts applies the stored text later. The listener is replaced even when
   * buttonText is null.
   */
  public void setNoButton(String buttonText, NoListener onClickListener) {
    if (buttonText != null) {
      try {
        noText = buttonText;
        noButton.setText(buttonText);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    noListener = onClickListener;
  }

  public void setTitle(String titleText) {
    this.titleText = titleText;
    if (titleView != null) {
      titleView.setText(titleText);
    }
  }

  /**
   * Follows the same pattern as setNoButton: the text is stored first, and the listener is always
   * replaced.
   */
  public void setYesButton(String buttonText, YesListener onClickListener) {
    if (buttonText != null) {
      try {
        yesText = buttonText;
        yesButton.setText(buttonText);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    yesListener = onClickListener;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.layout_dialog);
    // Taps outside do not close the dialog, so a button is the intended way to dismiss it.
    setCanceledOnTouchOutside(false);
    Window window = getWindow();
    if (window != null) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {// 设置透明状态栏和导航栏
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.TRANSPARENT);
        window.setNavigationBarColor(Color.TRANSPARENT);
        //系统导航支持透明，使界面显示在系统栏后面：
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
      }
      final WindowManager.LayoutParams wlp = window.getAttributes();
      wlp.width = WindowManager.LayoutParams.MATCH_PARENT;
      wlp.height = WindowManager.LayoutParams.MATCH_PARENT;
      window.setAttributes(wlp);
    }
    // Views must be found before texts and listeners are applied, or those steps would work on
    // null fields.
    findViews();
    applyTexts();
    bindListeners();
  }
}
