/*
 * Turns setter calls and touches into two positions, the colour position clamped to 0..maxPosition
 * and the alpha position to 0..255, and routes every change through onPositionChanged, which
 * redraws and sends getColor() to the listener. getColor interpolates linearly between
 * neighbouring entries of COLORS and uses the alpha position as alpha. onTouchEvent picks a row on
 * ACTION_DOWN and keeps it for the rest of the gesture, mapping x across the track that runs
 * between the two thumb radii. onDraw paints both gradient tracks and thumbs from that same state,
 * so a position change needs no other call to show.
 */
package com.w.screen_f.colorseekbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Two sliders in one view: the colour bar on top picks a filter tint between 0 and the max
 * position, the alpha bar below it picks the tint's alpha between 0 and 255. Every move, by code
 * or by drag, is reported to the listener.
 */
public class ColorSeekBar extends View {
    // Filter tints from dark (position 0) to light (the max position).
    private static final int[] COLORS = {0xFF000000, 0xFF3E2723, 0xFF8D3A00, 0xFFE65100, 0xFFFFA000, 0xFFFFE082};

    public interface OnColorChangeListener {
        void onColorChange(int color, int colorBarPosition, int alphaBarPosition);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float thumbRadius;
    private final float rowHeight;
    /**
     * Upper bound for colorBarPosition, applied when a position is set; getColor and onDraw both
     * divide by it.
     */
    private int maxPosition = 100;
    private int colorBarPosition;
    private int alphaBarPosition = 255;
    /**
     * Set only on ACTION_DOWN, so a drag that wanders into the other row keeps moving the bar it
     * started on.
     */
    private boolean draggingColorBar;
    private OnColorChangeListener onColorChangeListener;

    public ColorSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        thumbRadius = 10 * density;
        // Each row is one thumb diameter plus 12dp of spacing; onMeasure asks for two rows and
        // onTouchEvent splits them at rowHeight. At density 2, thumbRadius is 20 px and rowHeight
        // 64 px.
        rowHeight = 2 * thumbRadius + 12 * density;
    }

    public void setOnColorChangeListener(OnColorChangeListener listener) {
        onColorChangeListener = listener;
    }

    public void setMaxPosition(int maxPosition) {
        this.maxPosition = maxPosition;
        invalidate();
    }

    public void setColorBarPosition(int position) {
        // Clamping here pins drags past either end of the track to 0 or maxPosition before the
        // listener hears of them.
        colorBarPosition = Math.max(0, Math.min(position, maxPosition));
        onPositionChanged();
    }

    public void setAlphaBarPosition(int position) {
        alphaBarPosition = Math.max(0, Math.min(position, 255));
        onPositionChanged();
    }

    public int getColorBarValue() {
        return colorBarPosition;
    }

    public int getAlphaBarPosition() {
        return alphaBarPosition;
    }

    /**
     * The tint at the colour bar's position, blended between its two neighbours in COLORS, with the
     * alpha bar's position as alpha.
     */
    public int getColor() {
        // Example with maxPosition 100 and six colours: position 25 gives scaled 0.25 * 5 = 1.25,
        // so index 1 and fraction 0.25, a quarter of the way from COLORS[1] to COLORS[2].
        float scaled = (float) colorBarPosition / maxPosition * (COLORS.length - 1);
        // At the top position scaled is exactly 5.0; capping index at 4 keeps index + 1 in range
        // and gives fraction 1.0, so the last colour comes out unblended.
        int index = Math.min((int) scaled, COLORS.length - 2);
        float fraction = scaled - index;
        int from = COLORS[index];
        int to = COLORS[index + 1];
        return Color.argb(alphaBarPosition,
                Math.round(Color.red(from) + (Color.red(to) - Color.red(from)) * fraction),
                Math.round(Color.green(from) + (Color.green(to) - Color.green(from)) * fraction),
                Math.round(Color.blue(from) + (Color.blue(to) - Color.blue(from)) * fraction));
    }

    private void onPositionChanged() {
        invalidate();
        if (onColorChangeListener != null) {
            onColorChangeListener.onColorChange(getColor(), colorBarPosition, alphaBarPosition);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Width follows the parent's spec; height asks for two rows, and resolveSize lets an exact
        // or smaller parent limit win.
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(Math.round(2 * rowHeight), heightMeasureSpec));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // A touch above rowHeight drives the colour bar, anything at or below it the alpha
            // bar.
            draggingColorBar = event.getY() < rowHeight;
            if (getParent() != null) {
                // Stops ancestors from intercepting the rest of this gesture once it has started
                // on the slider.
                getParent().requestDisallowInterceptTouchEvent(true);
            }
        }
        // fraction is 0 at the left thumb centre and 1 at the right; touches beyond the track give
        // values outside 0..1 that the setters clamp. Width 400 px with thumbRadius 20 and x 200
        // gives 0.5, so colour position 50 or alpha Math.round(127.5) = 128.
        float fraction = (event.getX() - thumbRadius) / (getWidth() - 2 * thumbRadius);
        if (draggingColorBar) {
            setColorBarPosition(Math.round(fraction * maxPosition));
        } else {
            setAlphaBarPosition(Math.round(fraction * 255));
        }
        // Consuming every event keeps the MOVE and UP events of the gesture coming to this view.
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float left = thumbRadius;
        float right = getWidth() - thumbRadius;
        int color = getColor();
        // The colour track shows the full COLORS gradient; its thumb shows the current tint forced
        // opaque so it stays visible at any alpha.
        drawBar(canvas, rowHeight / 2, new LinearGradient(left, 0, right, 0, COLORS, null, Shader.TileMode.CLAMP),
                left + (right - left) * colorBarPosition / maxPosition, color | 0xFF000000);
        // The alpha track fades the current tint from fully transparent to opaque, and its thumb
        // shows the tint with its real alpha.
        drawBar(canvas, rowHeight * 1.5f, new LinearGradient(left, 0, right, 0, color & 0x00FFFFFF, color | 0xFF000000, Shader.TileMode.CLAMP),
                left + (right - left) * alphaBarPosition / 255, color);
    }

    private void drawBar(Canvas canvas, float centerY, Shader shader, float thumbX, int thumbColor) {
        paint.setShader(shader);
        canvas.drawRect(thumbRadius, centerY - thumbRadius / 3, getWidth() - thumbRadius, centerY + thumbRadius / 3, paint);
        // paint is shared by both bars and both thumbs, so the shader must be cleared before the
        // solid thumb colours take effect.
        paint.setShader(null);
        paint.setColor(Color.WHITE);
        canvas.drawCircle(thumbX, centerY, thumbRadius, paint);
        paint.setColor(thumbColor);
        canvas.drawCircle(thumbX, centerY, thumbRadius * 0.7f, paint);
    }
}
