// Stand-in for the crystalrangeseekbar library (not served here): the part shared by the stand-ins
// CrystalSeekbar and CrystalRangeSeekbar (range, steps, data type, drawing, touch), written for this
// project from its callers. Not a class of the library.
package com.crystal.crystalrangeseekbar.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import java.math.BigDecimal;

/** A horizontal bar with one or two thumbs; values are kept as doubles on the grid min + k * steps. */
abstract class ThumbBar extends View {
    float minValue = 0f, maxValue = 100f, steps = 0f;
    int dataType = 1;                    // 1 = Double values, 2 = Integer values
    int barColor = Color.GRAY, highlightColor = Color.DKGRAY;
    float cornerRadius = 0f;
    final Bitmap[] thumbs = new Bitmap[2], pressedThumbs = new Bitmap[2];
    int pressedThumb = -1;               // thumb being dragged, -1 when none

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private final float dp;

    ThumbBar(Context context) {
        super(context);
        dp = context.getResources().getDisplayMetrics().density;
    }

    /** Called when the thumb {@code thumb} (0 left, 1 right) is dragged to {@code value}. */
    abstract void moveThumb(int thumb, double value);

    /** The thumb nearest to x. */
    abstract int nearestThumb(float x);

    /** Draws the bar, its highlighted part and the thumbs. */
    abstract void drawBar(Canvas canvas);

    /** A float as the decimal it was written as (0.1f gives 0.1, not 0.10000000149). */
    static double dec(float f) {
        return Double.parseDouble(Float.toString(f));
    }

    double low() {
        return Math.min(dec(minValue), dec(maxValue));
    }

    double high() {
        return Math.max(dec(minValue), dec(maxValue));
    }

    /** v (NaN meaning {@code fallback}) clamped into the range and put on the nearest step (steps 0: none). */
    double snap(double v, double fallback) {
        if (Double.isNaN(v)) v = fallback;
        double lo = low(), hi = high(), step = dec(steps);
        if (step <= 0 && dataType == 2) step = 1;   // Integer values move in whole numbers
        v = Math.max(lo, Math.min(hi, v));
        if (step > 0) {
            long k = Math.round((v - lo) / step);
            BigDecimal s = BigDecimal.valueOf(step), l = BigDecimal.valueOf(lo);
            double snapped = l.add(s.multiply(BigDecimal.valueOf(k))).doubleValue();
            if (snapped > hi) snapped = l.add(s.multiply(BigDecimal.valueOf(k - 1))).doubleValue();
            v = snapped;
        }
        return v;
    }

    /** The value as handed to listeners: Integer for data type 2, else Double. */
    Number number(double v) {
        return dataType == 2 ? (Number) Integer.valueOf((int) Math.round(v)) : (Number) Double.valueOf(v);
    }

    // --- geometry -----------------------------------------------------------------------------

    private float thumbWidth(int i) {
        return thumbs[i] != null ? thumbs[i].getWidth() : 20 * dp;
    }

    private float thumbHeight(int i) {
        return thumbs[i] != null ? thumbs[i].getHeight() : 20 * dp;
    }

    private float inset() {
        return Math.max(thumbWidth(0), thumbWidth(1)) / 2f;
    }

    float barLeft() {
        return getPaddingLeft() + inset();
    }

    float barRight() {
        return Math.max(barLeft(), getWidth() - getPaddingRight() - inset());
    }

    float centerY() {
        return getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
    }

    float xOf(double v) {
        double lo = low(), hi = high();
        if (hi <= lo) return barLeft();
        return (float) (barLeft() + (v - lo) / (hi - lo) * (barRight() - barLeft()));
    }

    double valueAt(float x) {
        float w = barRight() - barLeft();
        if (w <= 0) return low();
        return low() + (x - barLeft()) / w * (high() - low());
    }

    // --- drawing ------------------------------------------------------------------------------

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        int h = (int) Math.ceil(Math.max(thumbHeight(0), thumbHeight(1))) + getPaddingTop() + getPaddingBottom();
        int w = (int) (200 * dp) + getPaddingLeft() + getPaddingRight();
        setMeasuredDimension(resolveSize(w, widthSpec), resolveSize(h, heightSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        drawBar(canvas);
    }

    /** The whole bar in the bar colour, from x1 to x2 in the highlight colour. */
    void drawTrack(Canvas canvas, float x1, float x2) {
        float cy = centerY(), half = 2.5f * dp;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(barColor);
        rect.set(barLeft(), cy - half, barRight(), cy + half);
        canvas.drawRoundRect(rect, cornerRadius, cornerRadius, paint);
        paint.setColor(highlightColor);
        rect.set(Math.min(x1, x2), cy - half, Math.max(x1, x2), cy + half);
        canvas.drawRoundRect(rect, cornerRadius, cornerRadius, paint);
    }

    /** Thumb i centred at x: its bitmap (the pressed one while dragged), or a plain circle. */
    void drawThumb(Canvas canvas, int i, float x) {
        float cy = centerY();
        Bitmap b = pressedThumb == i && pressedThumbs[i] != null ? pressedThumbs[i] : thumbs[i];
        if (b != null) {
            canvas.drawBitmap(b, x - b.getWidth() / 2f, cy - b.getHeight() / 2f, null);
        } else {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(highlightColor);
            canvas.drawCircle(x, cy, (pressedThumb == i ? 10 : 8) * dp, paint);
        }
    }

    // --- touch --------------------------------------------------------------------------------

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) return false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                pressedThumb = nearestThumb(event.getX());
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                moveThumb(pressedThumb, valueAt(event.getX()));
                invalidate();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (pressedThumb >= 0) moveThumb(pressedThumb, valueAt(event.getX()));
                return true;
            case MotionEvent.ACTION_UP:
                if (pressedThumb >= 0) performClick();
                // fall through
            case MotionEvent.ACTION_CANCEL:
                pressedThumb = -1;
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(false);
                invalidate();
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }
}
