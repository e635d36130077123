/*
 * A LinearLayout that strokes solid lines in one color and width along any chosen subset of its
 * four edges. The constructor builds the stroke paint and insets the children by the border width
 * on every side, including sides with no line; onDraw then draws each enabled edge.
 */
package spark.android.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.widget.LinearLayout;

public class BorderedLayout extends LinearLayout {
	Paint linePaint = null;
	int width;
	boolean left;
	boolean top;
	boolean right;
	boolean bottom;

	public BorderedLayout(Context context, int color, int width, boolean left, boolean top, boolean right, boolean bottom) {
		super(context);
		this.width = width;
		this.left = left;
		this.top = top;
		this.right = right;
		this.bottom = bottom;

		linePaint = new Paint();
		linePaint.setAntiAlias(false);
		linePaint.setDither(false);
		linePaint.setColor(color);
		linePaint.setStyle(Paint.Style.STROKE);
		linePaint.setStrokeWidth(width);

		this.setPadding(width, width, width, width);
		// ViewGroups skip onDraw by default, so without this call the border would never be
		// painted.
		this.setWillNotDraw(false);
	}
	/**
	 * Convenience form: a one-pixel border on all four sides.
	 */
	public BorderedLayout(Context context, int color) {
		this(context, color, 1, true, true, true, true);
	}
	public BorderedLayout(Context context, int color, int width) {
		this(context, color, width, true, true, true, true);
	}

	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// The far edges are pulled in by the stroke width, e.g. a 100 px wide view with width 4
		// puts the right line at x = 96.
		int w = this.getWidth() - this.width;
		int h = this.getHeight() - this.width;

		if (this.left) canvas.drawLine(0, 0, 0, h, linePaint);
		if (this.right) canvas.drawLine(w, h, w, 0, linePaint);
		if (this.top) canvas.drawLine(w, 0, 0, 0, linePaint);
		if (this.bottom) canvas.drawLine(0, h, w, h, linePaint);
	}
}
