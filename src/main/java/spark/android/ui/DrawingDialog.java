/*
 * A modal drawing pad that lets the user draw finger strokes on a white panel and stores the
 * result in a Field as an SVG string of polylines. onCreate calls initUI and then places the
 * button panel and the gesture overlay side by side or stacked, depending on orientation. onStart
 * forces the screen orientation and immersive mode, and onStop resets them. Completed gestures
 * append to gestureStrokes, which the panel's onDraw paints. Done saves convertToSVG output,
 * Cancel restores the value the field had on opening, and Clear empties the list. A non-empty
 * starting value is parsed back into strokes by getGestureStrokesFromSVG.
 */
package spark.android.ui;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.pm.ActivityInfo;
import android.gesture.Gesture;
import android.gesture.GestureOverlayView;
import android.gesture.GesturePoint;
import android.gesture.GestureStroke;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.widget.Space;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.StringTokenizer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import spark.common.core.Utilities;

public class DrawingDialog extends Dialog implements Serializable {

	private static final long serialVersionUID = 1L;

	// Portrait mode flag
	boolean isPortraitMode = Controller.getInstance().isPortraitMode;
	// Landscape mode flag
	boolean isLandscapeMode = Controller.getInstance().isLandscapeMode;
    // Calculate padding
    int pad = DisplayUtilities.getPixelsFromDips(12);
    /**
     * Padding applied on every side of each action button.
     */
    int padButton = DisplayUtilities.getPixelsFromDips(12);

	/**
	 * Create a modal drawing dialog with portrait or landscape orientation
	 */
	public DrawingDialog(Field field, String hint) {
		// The Controller singleton doubles as the dialog's context.
		super(Controller.getInstance());
		this.field = field;
		this.hint = hint;
		// Captured at construction so Cancel can restore it and initUI can redraw it; the cast
		// expects the field to hold a String or null.
		this.originalValue = (String) field.getValue();
	}

	/**
	 * Create the Dialog user interface
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Create user interface
		initUI();

		// Build layout
		LinearLayout panel = new LinearLayout(Controller.getInstance());
		// Landscape stacks the gesture area above the buttons; any other mode puts the buttons to
		// the left. The two mode flags are read independently, so the layout follows
		// isLandscapeMode alone.
		panel.setOrientation(!isLandscapeMode ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
		if (isLandscapeMode) {
			panel.addView(gestureView, AbstractList.fill_wrap1);
			panel.addView(buttonPanel, AbstractList.fill_wrap);
		} else {
			panel.addView(buttonPanel, AbstractList.wrap_fill);
			panel.addView(gestureView, AbstractList.wrap_fill1);
		}
		panel.setGravity(Gravity.CENTER);

		// Show dialog
		this.setCancelable(false);
		// The dialog cannot be cancelled by touching outside it; the back key is handled
		// explicitly in dispatchKeyEvent.
		this.setCanceledOnTouchOutside(false);
		this.setContentView(panel);
	}
	/**
	 * Show drawing dialog
	 */
	protected void onStart() {
		super.onStart();
		// Switch to required screen orientation and enable immersive mode
		Controller.getInstance().setScreenOrientation(isPortraitMode ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		Controller.getInstance().allowImmersive(this);
		// onStop calls toggleImmersive once more.
		Controller.getInstance().toggleImmersive(getWindow());
	}
	/**
	 * Hide drawing dialog
	 */
	protected void onStop() {
		super.onStop();
		// Reset screen orientation and disable immersive mode
		Controller.getInstance().resetScreenOrientation();
		Controller.getInstance().toggleImmersive(getWindow());
	}

	/**
	 * User interface components
	 */
	transient Field field;
	/**
	 * Also decides in initUI whether earlier strokes are restored.
	 */
	String originalValue;
	String hint;
	LinearLayout buttonPanel;
	/**
	 * Shared by the gesture listener (adds), the panel's onDraw (paints), Clear (empties) and
	 * convertToSVG (exports).
	 */
	ArrayList<GestureStroke> gestureStrokes;
	GestureOverlayView gestureView;
	AppCompatTextView drawingPanel;
	transient Runnable clearRunnable;
	transient Runnable doneRunnable;
	transient Runnable cancelRunnable;

	/**
	 * Create user interface
	 */
	@SuppressLint("RtlHardcoded")
	@SuppressWarnings("deprecation")
	void initUI() {
		// Define runnables
		clearRunnable = new Runnable() {
			public void run() {
				// Restoring the hint makes the panel show the prompt again, because onDraw only
				// renders it when no strokes remain.
				gestureStrokes.clear();
				drawingPanel.setHint(hint);
			}
		};
		doneRunnable = new Runnable() {
			public void run() {
				// convertToSVG returns null when nothing was drawn, so Done then clears the field
				// value.
				field.setValue(convertToSVG());
				dismiss();
			}
		};
		cancelRunnable = new Runnable() {
			public void run() {
				field.setValue(originalValue);
				dismiss();
			}
		};

		// Create user interface elements
		drawingPanel = new AppCompatTextView(Controller.getInstance()) {
			protected void onDraw(Canvas canvas) {
				// The hint text is drawn only on an empty pad. In portrait it is turned 90 degrees
				// about the panel center; save/restore keeps that rotation from affecting the
				// strokes drawn after it.
				if (gestureStrokes.isEmpty() && DrawingDialog.this.drawingPanel.getHint() != null) {
					canvas.save();
					if (isPortraitMode) canvas.rotate(90, this.getWidth() / 2, this.getHeight() / 2);
					super.onDraw(canvas);
					canvas.restore();
				}
				// Strokes are painted in unrotated view coordinates with the shared Field paint.
				for (GestureStroke stroke : gestureStrokes)
					canvas.drawPath(stroke.getPath(), Field.drawingPaint);
			}
		};
		drawingPanel.setWillNotDraw(false);
		drawingPanel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
		drawingPanel.setTextColor(Color.GRAY);
		drawingPanel.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
		drawingPanel.setGravity(Gravity.CENTER);
		drawingPanel.setBackgroundColor(Color.WHITE);
		drawingPanel.setHint(hint);

		// Icons ending in H are used unless in portrait mode, which uses the V variants.
		AppCompatImageView cancel = createButton(!isPortraitMode ? "editorCancelH" : "editorCancelV", cancelRunnable);
		AppCompatImageView done = createButton(!isPortraitMode ? "editorDoneH" : "editorDoneV", doneRunnable);
		AppCompatImageView clear = createButton(!isPortraitMode ? "editorClearH" : "editorClearV", clearRunnable);

		// Button panel
		buttonPanel = new LinearLayout(Controller.getInstance());
		buttonPanel.setOrientation(isPortraitMode ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
		buttonPanel.setGravity(Gravity.CENTER);
		buttonPanel.addView(done, AbstractList.wrap_wrap);
		// A pad-by-pad space separates adjacent buttons in either panel orientation.
		buttonPanel.addView(new Space(Controller.getInstance()), new LinearLayout.LayoutParams(pad, pad));
		buttonPanel.addView(clear, AbstractList.wrap_wrap);
		buttonPanel.addView(new Space(Controller.getInstance()), new LinearLayout.LayoutParams(pad, pad));
		buttonPanel.addView(cancel, AbstractList.wrap_wrap);
		buttonPanel.setBackgroundColor(Color.LTGRAY);
		buttonPanel.setPadding(0,0,0,0);

		// Gesture data
		gestureStrokes = new ArrayList<>();

		// Gesture listeners
		gestureView = new GestureOverlayView(Controller.getInstance());
		gestureView.addOnGesturePerformedListener(new GestureOverlayView.OnGesturePerformedListener() {
			public void onGesturePerformed(GestureOverlayView overlay, Gesture gesture) {
				// A single gesture can hold several strokes because the stroke type is multiple;
				// all of them are appended, and the panel is invalidated so they are repainted.
				gestureStrokes.addAll(gesture.getStrokes());
				drawingPanel.invalidate();
			}
		});
		gestureView.addOnGesturingListener(new GestureOverlayView.OnGesturingListener() {
			@Override
			public void onGesturingStarted(GestureOverlayView overlay) {
				// The hint is removed as soon as the user starts drawing.
				if (drawingPanel.getHint() != null) drawingPanel.setHint(null);
			}
			@Override
			public void onGesturingEnded(GestureOverlayView overlay) {
			}
		});

		// Gesture configuration options
		gestureView.setEventsInterceptionEnabled(false);
		gestureView.setGestureStrokeType(GestureOverlayView.GESTURE_STROKE_TYPE_MULTIPLE);
		gestureView.setGestureColor(Color.BLACK);
		gestureView.setGestureStrokeWidth(Field.drawingStrokeWidth);
		gestureView.setGestureVisible(true);
		// Fading is turned off so the overlay keeps finished strokes visible instead of erasing
		// them.
		gestureView.setFadeEnabled(false);
		gestureView.setFadeOffset(0);
		gestureView.setUncertainGestureColor(Color.RED);
		// Zero thresholds accept every stroke, however short, straight or square, so each one
		// reaches onGesturePerformed.
		gestureView.setGestureStrokeAngleThreshold(0);
		gestureView.setGestureStrokeLengthThreshold(0);
		gestureView.setGestureStrokeSquarenessTreshold(0);

		// Add drawing panel to gesture view
		gestureView.addView(drawingPanel);

		// Restore prior version, if any
		if (originalValue != null && originalValue.length() > 0) {
			// Replaces the empty list with the parsed strokes and hides the hint, so earlier work
			// shows on opening.
			gestureStrokes = getGestureStrokesFromSVG(originalValue, isPortraitMode);
			drawingPanel.setHint(null);
		}
	}

	/**
	 * Handle keypress event to dismiss dialog
	 */
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Only the first key-down of the back key dismisses; repeats and key-ups pass straight
		// through to super.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0 && event.getAction() == KeyEvent.ACTION_DOWN) {
			// Hide dialog
			dismiss();
			// Reset immersive mode and screen orientation
			Controller.getInstance().toggleImmersive(getWindow());
			Controller.getInstance().resetScreenOrientation();
		}
		return super.dispatchKeyEvent(event);
	}

	/**
	 * Create a button
	 */
	final AppCompatImageView createButton(String icon, final Runnable action) {
		AppCompatImageView button = Controller.getInstance().displayUtilities.createActionButton(icon, null, true);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each button simply runs its Runnable on click.
				action.run();
			}
		});
		button.setVisibility(View.VISIBLE);
		button.setPadding(padButton, padButton, padButton, padButton);
		return button;
	}

	/**
	 * Convert SVG to list of strokes
	 */
	static ArrayList<GestureStroke> getGestureStrokesFromSVG(String svg, boolean rotate) {
		// Null or empty input yields an empty list. A parse failure is reported, and whatever
		// strokes were built before it are still returned.
		ArrayList<GestureStroke> gestureStrokes = new ArrayList<>();
		if (svg == null || svg.isEmpty())
			return gestureStrokes;
		// The matrix is set up only when rotate is true but applied only when the controller is in
		// portrait mode, so both conditions govern whether points move.
		boolean isPortraitMode = Controller.getInstance().isPortraitMode;
		try {
			Document svgDoc = Utilities.getDocument(svg);
			NodeList polylines = svgDoc.getElementsByTagName("polyline");
			if (polylines != null) {
				NodeList svgs = svgDoc.getElementsByTagName("svg");
				// For each svg element, every polyline in the document becomes one stroke; a
				// single-svg document gives one stroke per polyline.
				for (int s=0; s < svgs.getLength(); s++) {
					Node svgElement = svgs.item(s);
					String widthpx = ((Element) svgElement).getAttribute("width");
					widthpx = widthpx.substring(0, widthpx.length() - 2);
					String heightpx = ((Element) svgElement).getAttribute("height");
					// The last two characters, the px suffix that convertToSVG writes, are dropped
					// before parsing, e.g. "800.0px" becomes 800.0.
					float height = Float.valueOf(heightpx.substring(0, heightpx.length() - 2));
					Matrix matrix = new Matrix();
					if (rotate) {
						// The 90-degree rotation followed by the shift maps (x, y) to (height − y,
						// x), e.g. with height 800 the point (10, 20) becomes (780, 10).
						matrix.setRotate(90);
						matrix.postTranslate(height, 0);
					}
					for (int e=0; e < polylines.getLength(); e++) {
						Node polyline = polylines.item(e);
						String points = ((Element) polyline).getAttribute("points");
						ArrayList<GesturePoint> gesturePoints = new ArrayList<>();
						// Points are space-separated x,y pairs. Each comma token pair is read two
						// at a time, so a lone coordinate throws and is caught below.
						StringTokenizer pointsTokens = new StringTokenizer(points, " ");
						while (pointsTokens.hasMoreTokens()) {
							String point = pointsTokens.nextToken();
							StringTokenizer pointTokens = new StringTokenizer(point, ",");
							while (pointTokens.hasMoreTokens()) {
								float[] pointArray = {Float.valueOf(pointTokens.nextToken()), Float.valueOf(pointTokens.nextToken())};
								if (isPortraitMode) matrix.mapPoints(pointArray);
								// Timestamps are not stored in the SVG, so every point gets 0.
								GesturePoint gesturePoint = new GesturePoint(pointArray[0], pointArray[1], 0);
								gesturePoints.add(gesturePoint);
							}
						}
						gestureStrokes.add(new GestureStroke(gesturePoints));
					}
				}
			}
		} catch (Exception e) {
			Controller.getInstance().reportException(e);
		}
		return gestureStrokes;
	}

	/**
	 * Convert list of strokes to SVG
	 */
	final String convertToSVG() {
		// An empty pad yields null rather than an empty SVG document.
		if (gestureStrokes.isEmpty())
			return null;

		boolean isPortraitMode = Controller.getInstance().isPortraitMode;

		Matrix matrix = new Matrix();
		matrix.setScale(1.0f, 1.0f);
		if (isPortraitMode) {
			// setRotate replaces the scale set above. Rotating 270 and then shifting by the
			// overlay width W maps (x, y) to (y, W − x), which undoes the import rotation when W
			// equals the stored height; with W = 600, (10, 20) becomes (20, 590).
			matrix.setRotate(270);
			matrix.postTranslate(0, gestureView.getWidth());
		}

		// In portrait the width and height are swapped to match the rotated coordinates, and these
		// are the values the importer reads back.
		float width = !isPortraitMode ? gestureView.getWidth() : gestureView.getHeight();
		float height = !isPortraitMode ? gestureView.getHeight() : gestureView.getWidth();

		StringBuilder sb = new StringBuilder();
		sb.append("<?xml version='1.0' encoding='utf-8' ?>");
		sb.append("<svg version='1.1' xmlns='http://www.w3.org/2000/svg' width='" + width + "px' height='" + height + "px' " + ">");
		for (GestureStroke stroke : gestureStrokes) {
			StringBuilder path = new StringBuilder();
			float[] points = stroke.points;
			if (isPortraitMode)
				matrix.mapPoints(points);
			for (int i = 0; i < points.length; i += 2) {
				// Coordinates are truncated to whole pixels, e.g. 12.7 becomes 12.
				int x = (int) points[i];
				int y = (int) points[i + 1];
				path.append(x).append(",").append(y).append(" ");
			}
			// Each stroke becomes one polyline using the same width the overlay draws with.
			sb.append("<polyline fill='none' stroke='#000000' stroke-linecap='round' stroke-linejoin='round' stroke-width='" + Field.drawingStrokeWidth + "' points='" + path.toString() + "' />");
		}
		sb.append("</svg>");

		return sb.toString();
	}
}
