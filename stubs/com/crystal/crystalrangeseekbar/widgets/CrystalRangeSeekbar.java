// Stand-in for the crystalrangeseekbar library (not served here): a two-thumb range bar view,
// written for this project from its callers (spark.android.ui.Field and FieldPanel).
package com.crystal.crystalrangeseekbar.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.crystal.crystalrangeseekbar.interfaces.OnRangeSeekbarChangeListener;

/**
 * Range bar with a left (minimum) and a right (maximum) thumb. The fluent setters take effect with
 * {@link #apply()}, which (like setting the listener) reports the current values at once.
 */
public class CrystalRangeSeekbar extends ThumbBar {
    private double startMin = Double.NaN, startMax = Double.NaN;  // wanted values; NaN = the ends
    private double selMin = 0, selMax = 100;                      // current values, on the grid
    private OnRangeSeekbarChangeListener listener;

    public CrystalRangeSeekbar(Context context) {
        super(context);
    }

    public CrystalRangeSeekbar setMinValue(float min) {
        minValue = min;
        return this;
    }

    public CrystalRangeSeekbar setMaxValue(float max) {
        maxValue = max;
        return this;
    }

    public CrystalRangeSeekbar setSteps(float steps) {
        this.steps = steps;
        return this;
    }

    public CrystalRangeSeekbar setMinStartValue(float value) {
        startMin = dec(value);
        return this;
    }

    public CrystalRangeSeekbar setMaxStartValue(float value) {
        startMax = dec(value);
        return this;
    }

    /** 1 = Double values, 2 = Integer values. */
    public CrystalRangeSeekbar setDataType(int type) {
        dataType = type;
        return this;
    }

    public CrystalRangeSeekbar setBarColor(int color) {
        barColor = color;
        return this;
    }

    public CrystalRangeSeekbar setBarHighlightColor(int color) {
        highlightColor = color;
        return this;
    }

    public CrystalRangeSeekbar setCornerRadius(float radius) {
        cornerRadius = radius;
        return this;
    }

    public CrystalRangeSeekbar setLeftThumbBitmap(Bitmap bitmap) {
        thumbs[0] = bitmap;
        requestLayout();
        return this;
    }

    public CrystalRangeSeekbar setLeftThumbHighlightBitmap(Bitmap bitmap) {
        pressedThumbs[0] = bitmap;
        return this;
    }

    public CrystalRangeSeekbar setRightThumbBitmap(Bitmap bitmap) {
        thumbs[1] = bitmap;
        requestLayout();
        return this;
    }

    public CrystalRangeSeekbar setRightThumbHighlightBitmap(Bitmap bitmap) {
        pressedThumbs[1] = bitmap;
        return this;
    }

    /** The left thumb's value, always a Double (an Integer-typed bar gives a whole number). */
    public Double getSelectedMinValue() {
        return number(selMin).doubleValue();
    }

    /** The right thumb's value, always a Double (an Integer-typed bar gives a whole number). */
    public Double getSelectedMaxValue() {
        return number(selMax).doubleValue();
    }

    /** Puts the thumbs at their start values (clamped, on steps), redraws and reports the values. */
    public void apply() {
        selMax = snap(startMax, high());
        selMin = Math.min(snap(startMin, low()), selMax);
        invalidate();
        report();
    }

    public void setOnRangeSeekbarChangeListener(OnRangeSeekbarChangeListener listener) {
        this.listener = listener;
        report();
    }

    private void report() {
        if (listener != null) listener.valueChanged(number(selMin), number(selMax));
    }

    @Override
    void moveThumb(int thumb, double v) {
        v = snap(v, low());
        if (thumb == 0) {
            v = Math.min(v, selMax);
            startMin = v;
            if (v == selMin) return;
            selMin = v;
        } else {
            v = Math.max(v, selMin);
            startMax = v;
            if (v == selMax) return;
            selMax = v;
        }
        invalidate();
        report();
    }

    @Override
    int nearestThumb(float x) {
        float dMin = Math.abs(x - xOf(selMin)), dMax = Math.abs(x - xOf(selMax));
        if (dMin != dMax) return dMin < dMax ? 0 : 1;
        // thumbs on top of each other: go the way the finger is, the left one when at the top end
        return x < xOf(selMin) || selMax >= high() ? 0 : 1;
    }

    @Override
    void drawBar(Canvas canvas) {
        float x1 = xOf(selMin), x2 = xOf(selMax);
        drawTrack(canvas, x1, x2);
        drawThumb(canvas, 0, x1);
        drawThumb(canvas, 1, x2);
    }
}
