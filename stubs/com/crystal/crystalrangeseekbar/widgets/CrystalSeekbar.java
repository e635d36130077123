// Stand-in for the crystalrangeseekbar library (not served here): a one-thumb seek bar view,
// written for this project from its callers (spark.android.ui.Field and FieldPanel).
package com.crystal.crystalrangeseekbar.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.crystal.crystalrangeseekbar.interfaces.OnSeekbarChangeListener;

/**
 * Seek bar with one thumb. The fluent setters take effect with {@link #apply()}, which (like setting
 * the listener) reports the current value at once.
 */
public class CrystalSeekbar extends ThumbBar {
    private double start = Double.NaN;   // wanted value; NaN = the minimum
    private double value = 0;            // current value, on the grid
    private OnSeekbarChangeListener listener;

    public CrystalSeekbar(Context context) {
        super(context);
    }

    public CrystalSeekbar setMinValue(float min) {
        minValue = min;
        return this;
    }

    public CrystalSeekbar setMaxValue(float max) {
        maxValue = max;
        return this;
    }

    public CrystalSeekbar setSteps(float steps) {
        this.steps = steps;
        return this;
    }

    public CrystalSeekbar setMinStartValue(float value) {
        start = dec(value);
        return this;
    }

    /** 1 = Double values, 2 = Integer values. */
    public CrystalSeekbar setDataType(int type) {
        dataType = type;
        return this;
    }

    public CrystalSeekbar setBarColor(int color) {
        barColor = color;
        return this;
    }

    public CrystalSeekbar setBarHighlightColor(int color) {
        highlightColor = color;
        return this;
    }

    public CrystalSeekbar setCornerRadius(float radius) {
        cornerRadius = radius;
        return this;
    }

    public CrystalSeekbar setLeftThumbBitmap(Bitmap bitmap) {
        thumbs[0] = bitmap;
        requestLayout();
        return this;
    }

    public CrystalSeekbar setLeftThumbHighlightBitmap(Bitmap bitmap) {
        pressedThumbs[0] = bitmap;
        return this;
    }

    /** Puts the thumb at the start value (clamped, on a step), redraws and reports the value. */
    public void apply() {
        value = snap(start, low());
        invalidate();
        report();
    }

    public void setOnSeekbarChangeListener(OnSeekbarChangeListener listener) {
        this.listener = listener;
        report();
    }

    private void report() {
        if (listener != null) listener.valueChanged(number(value));
    }

    @Override
    void moveThumb(int thumb, double v) {
        v = snap(v, low());
        start = v;
        if (v != value) {
            value = v;
            invalidate();
            report();
        }
    }

    @Override
    int nearestThumb(float x) {
        return 0;
    }

    @Override
    void drawBar(Canvas canvas) {
        float x = xOf(value);
        drawTrack(canvas, barLeft(), x);
        drawThumb(canvas, 0, x);
    }
}
