// Stand-in for the WheelPicker library (com.aigestudio.wheelpicker, not served here): a scrolling
// wheel of text items, written for this project from its caller (spark.android.ui.WGS84Dialog).
package com.aigestudio.wheelpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows its data list with the selected item in the middle and neighbours above and below; a
 * vertical drag moves the selection (wrapping round when cyclic). The item under the middle row is
 * {@link #getCurrentItemPosition()}.
 */
public class WheelPicker extends View {

    /** Told when an item is selected (kept for implementers; nothing here registers one). */
    public interface OnItemSelectedListener {
        void onItemSelected(WheelPicker picker, Object data, int position);
    }

    private List data = new ArrayList();
    private int selected = 0;
    private int visibleCount = 5;
    private boolean atmospheric, curtain, curved, cyclic, indicator;
    private int indicatorColor = Color.BLACK, indicatorSize;
    private int align = 0;                       // 0 centre, 1 left, 2 right
    private int textColor = Color.GRAY, selectedTextColor = Color.BLACK;
    private float scroll = 0;                    // drag offset of the wheel in px, within half a row
    private float lastY;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint.FontMetrics metrics = new Paint.FontMetrics();

    public WheelPicker(Context context) {
        super(context);
        float dp = context.getResources().getDisplayMetrics().density;
        paint.setTextSize(18 * dp);
        indicatorSize = Math.max(1, (int) dp);
    }

    // --- data and selection -------------------------------------------------------------------

    public void setData(List data) {
        this.data = data == null ? new ArrayList() : data;
        setSelectedItemPosition(selected);
        requestLayout();
    }

    /** The list given to {@link #setData(List)} (the same object). */
    public List getData() {
        return data;
    }

    public int getCurrentItemPosition() {
        return selected;
    }

    /** Selects the item at position, clamped to the list (so -1 selects the first item). */
    public void setSelectedItemPosition(int position) {
        selected = Math.max(0, Math.min(data.size() - 1, position));
        scroll = 0;
        invalidate();
    }

    // --- look ---------------------------------------------------------------------------------

    /** Items fade out towards the top and bottom. */
    public void setAtmospheric(boolean on) {
        atmospheric = on;
        invalidate();
    }

    /** A light band behind the selected row. */
    public void setCurtain(boolean on) {
        curtain = on;
        invalidate();
    }

    /** Items are squeezed towards the top and bottom as on a drum. */
    public void setCurved(boolean on) {
        curved = on;
        invalidate();
    }

    /** The list wraps round from its last item to its first. */
    public void setCyclic(boolean on) {
        cyclic = on;
        invalidate();
    }

    /** Lines above and below the selected row. */
    public void setIndicator(boolean on) {
        indicator = on;
        invalidate();
    }

    public void setIndicatorColor(int color) {
        indicatorColor = color;
        invalidate();
    }

    /** Thickness of the indicator lines in px. */
    public void setIndicatorSize(int size) {
        indicatorSize = size;
        invalidate();
    }

    /** 0 centre, 1 left, 2 right. */
    public void setItemAlign(int align) {
        this.align = align;
        invalidate();
    }

    public void setItemTextColor(int color) {
        textColor = color;
        invalidate();
    }

    public void setSelectedItemTextColor(int color) {
        selectedTextColor = color;
        invalidate();
    }

    /** Text size in px. */
    public void setItemTextSize(int size) {
        paint.setTextSize(size);
        requestLayout();
        invalidate();
    }

    public void setTypeface(Typeface typeface) {
        paint.setTypeface(typeface);
        requestLayout();
        invalidate();
    }

    /** Rows shown; an even count gets one more so the selected row is in the middle. */
    public void setVisibleItemCount(int count) {
        visibleCount = Math.max(1, count | 1);
        requestLayout();
        invalidate();
    }

    // --- measuring and drawing ----------------------------------------------------------------

    private float rowHeight() {
        paint.getFontMetrics(metrics);
        return (metrics.descent - metrics.ascent) * 1.4f;
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        float widest = 0;
        for (Object item : data) widest = Math.max(widest, paint.measureText(String.valueOf(item)));
        int w = (int) Math.ceil(widest) + getPaddingLeft() + getPaddingRight();
        int h = (int) Math.ceil(rowHeight() * visibleCount) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(w, widthSpec), resolveSize(h, heightSpec));
    }

    /** Position i rows away from the selection, or -1 when that is off a non-cyclic list. */
    private int positionAt(int i) {
        int size = data.size(), p = selected + i;
        if (cyclic) return ((p % size) + size) % size;
        return p >= 0 && p < size ? p : -1;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float row = rowHeight();
        float top = getPaddingTop(), bottom = getHeight() - getPaddingBottom();
        float cy = (top + bottom) / 2f, half = (bottom - top) / 2f;
        float left = getPaddingLeft(), right = getWidth() - getPaddingRight();

        if (curtain) {
            paint.setColor(0x22000000 | (indicatorColor & 0xFFFFFF));
            canvas.drawRect(left, cy - row / 2f, right, cy + row / 2f, paint);
        }
        if (indicator) {
            paint.setColor(indicatorColor);
            canvas.drawRect(left, cy - row / 2f - indicatorSize, right, cy - row / 2f, paint);
            canvas.drawRect(left, cy + row / 2f, right, cy + row / 2f + indicatorSize, paint);
        }
        if (data.isEmpty()) return;

        float x;
        if (align == 1) { paint.setTextAlign(Paint.Align.LEFT); x = left; }
        else if (align == 2) { paint.setTextAlign(Paint.Align.RIGHT); x = right; }
        else { paint.setTextAlign(Paint.Align.CENTER); x = (left + right) / 2f; }
        paint.getFontMetrics(metrics);
        float baseline = -(metrics.ascent + metrics.descent) / 2f;   // centres text on y

        canvas.save();
        canvas.clipRect(left, top, right, bottom);
        int reach = visibleCount / 2 + 1;
        for (int i = -reach; i <= reach; i++) {
            int position = positionAt(i);
            if (position < 0) continue;
            float dy = i * row + scroll;                   // distance of the row from the middle
            float far = Math.min(1f, Math.abs(dy) / (half + row / 2f));
            float y = cy + dy, scaleY = 1f;
            if (curved && half > 0) {
                double angle = Math.max(-1, Math.min(1, dy / (half + row / 2f))) * Math.PI / 2;
                y = cy + (float) Math.sin(angle) * half;
                scaleY = (float) Math.cos(angle);
            }
            paint.setColor(Math.abs(dy) < row / 2f ? selectedTextColor : textColor);
            if (atmospheric) paint.setAlpha((int) (255 * (1f - 0.8f * far)));
            canvas.save();
            canvas.translate(0, y);
            canvas.scale(1f, scaleY);
            canvas.drawText(String.valueOf(data.get(position)), x, baseline, paint);
            canvas.restore();
        }
        canvas.restore();
    }

    // --- touch --------------------------------------------------------------------------------

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || data.isEmpty()) return false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastY = event.getY();
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                scrollBy(event.getY() - lastY);
                lastY = event.getY();
                return true;
            case MotionEvent.ACTION_UP:
                performClick();
                // fall through
            case MotionEvent.ACTION_CANCEL:
                scroll = 0;                                // settle on the row in the middle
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

    /** Moves the wheel by dy px: dragging down brings earlier items to the middle. */
    private void scrollBy(float dy) {
        float row = rowHeight();
        int size = data.size();
        scroll += dy;
        while (scroll > row / 2f && (cyclic || selected > 0)) {
            selected = cyclic ? (selected - 1 + size) % size : selected - 1;
            scroll -= row;
        }
        while (scroll < -row / 2f && (cyclic || selected < size - 1)) {
            selected = cyclic ? (selected + 1) % size : selected + 1;
            scroll += row;
        }
        if (!cyclic && ((selected == 0 && scroll > 0) || (selected == size - 1 && scroll < 0))) scroll = 0;
        invalidate();
    }
}
