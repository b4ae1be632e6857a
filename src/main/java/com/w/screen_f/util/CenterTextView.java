/*
 * Draws a checkable text view whose compound drawables hug the centred text instead of sitting at
 * the view edges. Before each draw it measures the text. When gravity is exactly centred, it moves
 * each drawable's bounds toward the middle. The normal drawing then runs with those bounds.
 */
package com.w.screen_f.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.CheckedTextView;

public class CenterTextView extends CheckedTextView {
    private final Rect textBounds = new Rect();

    @Override
    protected void onDraw(Canvas canvas) {
        // 判断 Gravity 是否为居中，如果是则进行位置修正
        if (getGravity() == (Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL)) {

            // Only exact CENTER gravity is adjusted; any extra gravity bit skips the change and
            // the drawables keep their usual places.
            Paint textPaint = getPaint();
            String text = getText().toString();
            // 使用 Paint.getTextBounds 获取文本矩形
            textPaint.getTextBounds(text, 0, text.length(), textBounds);

            // The bounds are the ink box of the whole string measured as one run, so multi-line
            // text is treated as a single line.
            int textWidth = textBounds.width();
            int textHeight = textBounds.height();

            Drawable leftDrawable = getCompoundDrawables()[0];
            Drawable topDrawable = getCompoundDrawables()[1];
            Drawable rightDrawable = getCompoundDrawables()[2];
            Drawable bottomDrawable = getCompoundDrawables()[3];

            int rightDrawableWidth = rightDrawable != null ? rightDrawable.getIntrinsicWidth() : 0;
            int leftDrawableWidth = leftDrawable != null ? leftDrawable.getIntrinsicWidth() : 0;

            // 计算 Drawable 的偏移：剩余空间的一半减去 Drawable 与文字之间的间距
            int startDrawableX = (getWidth() - rightDrawableWidth
                    - leftDrawableWidth
                    - getPaddingLeft()
                    - getPaddingRight()
                    - textWidth) / 2 - getCompoundDrawablePadding();


            int topDrawableHeight = topDrawable != null ? topDrawable.getIntrinsicHeight() : 0;
            int bottomDrawableHeight = bottomDrawable != null ? bottomDrawable.getIntrinsicHeight() : 0;
            // The vertical offset uses the same formula with heights; top drawables move down by
            // it and bottom ones move up.
            int startDrawableY = (getHeight() - topDrawableHeight
                    - bottomDrawableHeight
                    - getPaddingTop()
                    - getPaddingBottom()
                    - textHeight) / 2 - getCompoundDrawablePadding();

            // A left bound of startDrawableX shifts the drawable right from its usual slot. With
            // width 300, a 24-px left drawable, no right one, 10-px side paddings, 100-px text and
            // 8-px drawable padding, startDrawableX = (300 − 24 − 10 − 10 − 100) / 2 − 8 = 70.
            if (leftDrawable != null) {
                leftDrawable.setBounds(startDrawableX,
                        0,
                        startDrawableX + leftDrawable.getIntrinsicWidth(),
                        leftDrawable.getIntrinsicHeight());
            }

            // The right drawable moves left by the same amount, mirroring the left one.
            if (rightDrawable != null) {
                rightDrawable.setBounds(-startDrawableX,
                        0,
                        -startDrawableX + rightDrawable.getIntrinsicWidth(),
                        rightDrawable.getIntrinsicHeight());
            }

            if (topDrawable != null) {
                topDrawable.setBounds(0,
                        startDrawableY,
                        topDrawable.getIntrinsicWidth(),
                        startDrawableY + topDrawable.getIntrinsicHeight());
            }

            if (bottomDrawable != null) {
                bottomDrawable.setBounds(0,
                        -startDrawableY,
                        bottomDrawable.getIntrinsicWidth(),
                        -startDrawableY + bottomDrawable.getIntrinsicHeight());
            }
        }
        // Runs after the bounds are set, so this draw already uses them.
        super.onDraw(canvas);
    }

    public CenterTextView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }
}
