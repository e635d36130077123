/*
 * Builds an app bar: a FrameLayout holding a horizontal button row, a thin indeterminate progress
 * strip along its top edge, and a back panel. The row's background is a custom drawable. It fills
 * the bar with the app color, draws an ellipsized HTML label, and can add a small history triangle
 * after the label. The drawable reads the shared labelText, centerLabel and showHistory fields and
 * the measured panel widths each time it draws, so setters only change state and invalidate it.
 * composeBar must run before the visibility and animation methods, because it fills the buttons
 * array and places views in the top or bottom layout. updateVisibility can turn a lone bottom
 * button into the list's floating action button, and the nested PopdownMenu classes build a popup
 * list sized to its widest entry. After dealloc, the instance is left with null fields and cannot
 * be used again.
 */
package spark.android.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.TimeInterpolator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.widget.Space;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.GridLayout;
import android.text.Html;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;

import java.util.ArrayList;

import spark.android.handlers.ContentHandlerLocal;
import spark.client.core.Content;

public class AppBar extends FrameLayout {
	/**
	 * Used to create the per-button wrapper panels in bottom-bar mode; dealloc sets it to null.
	 */
	Activity context;
	ProgressBar progressBar;
	LinearLayout buttonBar, buttonPanel, extraButtonsPanel, backPanel;
	/**
	 * These start as empty arrays so the loops in updateVisibility and showNavigation run safely
	 * before composeBar; dealloc sets both to null, so none of those methods may run afterwards.
	 */
	AppCompatImageView[] buttons = new AppCompatImageView[0];
	AppCompatImageView[] extraButtons = new AppCompatImageView[0];
	/**
	 * Overwritten from the bar's measured size on every draw of labelDrawable.
	 */
	int barWidth, barHeight;
	int padding4, padding6, padding8, padding10, padding12;
	int barSizeNormal, barSizeTablet;
	/**
	 * Both animators drive labelDrawable's "fadeAlpha" property, which ObjectAnimator resolves to
	 * setFadeAlpha by name, so renaming that method stops the label fading.
	 */
	transient ObjectAnimator labelFadeOut, labelFadeIn;
	boolean centerLabel = false;
	boolean showHistory = false;
	boolean hasVisibleButton = false;
	String labelText = "";
	boolean topBar;
	/**
	 * Written only while drawing; labelStart is the label's left x in pixels, and it becomes 0
	 * when the ellipsized text measures zero width.
	 */
	float labelWidth, labelHeight, labelStart;
	/**
	 * Stagger step in milliseconds per button index: in a reveal, button 3 starts 180 ms after
	 * button 0, and each fade lasts ANIMATE_DURATION.
	 */
	static final int ANIMATE_DELAY = 60;
	static final long ANIMATE_DURATION = 200;

	static final transient TimeInterpolator labelInterpolator;

	/**
	 * These params are shared by every view added with them. In the bottom bar, the two weight-2
	 * spacers and the weight-1 button cells split the spare width: with three buttons it divides
	 * 2:1:1:1:2 over 7 parts, which centers the buttons.
	 */
	static final LinearLayout.LayoutParams wrap_wrap = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0);
	static final LinearLayout.LayoutParams wrap_wrap1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
	static final LinearLayout.LayoutParams wrap_wrap2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 2);
	static final LinearLayout.LayoutParams wrap_fill = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT, 0);
	static final LinearLayout.LayoutParams wrap_fill1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT, 1);
	/**
	 * A single static paint shared by all AppBar instances; labelDrawable overwrites its alpha on
	 * every draw.
	 */
	static final TextPaint labelPaint = new TextPaint();
	static {
		// This runs when the class loads, so Controller's instance and DisplayUtilities.metrics
		// must already exist. The 20 sp size is scaled to pixels, e.g. a scaledDensity of 2.0
		// gives 40 px.
		Typeface robotoLight = Typeface.create("sans-serif", Typeface.NORMAL);
		float textSize = 20 * DisplayUtilities.metrics.scaledDensity;
		labelPaint.setTextSize(textSize);
		labelPaint.setTypeface(robotoLight);
		labelPaint.setColor(Controller.getInstance().displayUtilities.themeAppTitleColor);
		labelPaint.setAntiAlias(true);
		labelPaint.setSubpixelText(true);
		labelPaint.setDither(true);

		labelInterpolator = new AccelerateDecelerateInterpolator();
	}
	@SuppressLint("InlinedApi")
	final Drawable labelDrawable = new Drawable() {
		Paint backgroundPaint = null;
		Paint historyPaint = null;
		StaticLayout labelLayout;
		Path historyIndicator = null;
		float x, y;
		int margin = DisplayUtilities.getPixelsFromDips(22);
		int pad = DisplayUtilities.getPixelsFromDips(14);
		int adjustedBarWidth;
		int alpha = 0;
		public int getFadeAlpha() {
			return alpha;
		}
		// Setter found by the fade animators; each step stores the value and redraws.
		public void setFadeAlpha(final int alpha) {
			this.alpha = alpha;
			this.invalidateSelf();
		}

		// The framework alpha and color filter are ignored: only fadeAlpha changes the label and
		// arrow, and the background is always drawn fully opaque, which matches getOpacity.
		public void setAlpha(int alpha) {}
		public void setColorFilter(ColorFilter cf) {}
		public int getOpacity() {return PixelFormat.OPAQUE;}
		public void draw(Canvas canvas) {
			barWidth = AppBar.this.getMeasuredWidth();
			barHeight = AppBar.this.getMeasuredHeight();

			// The paints are built once, on the first draw, so their colors are read from
			// Controller only then.
			if (backgroundPaint == null) {
				backgroundPaint = new Paint();
				backgroundPaint.setColor(Controller.getInstance().displayUtilities.appColor);
				backgroundPaint.setAntiAlias(true);
				backgroundPaint.setDither(true);
				historyPaint = new Paint();
				historyPaint.setAntiAlias(true);
				historyPaint.setDither(true);
				historyPaint.setColor(Controller.getInstance().displayUtilities.themeAppTitleColor);
				historyPaint.setStyle(Paint.Style.FILL_AND_STROKE);
			}
			// Applies the current fade level to the text and the arrow but not to backgroundPaint.
			labelPaint.setAlpha(alpha);
			historyPaint.setAlpha(alpha);

			canvas.drawPaint(backgroundPaint);

			// With an empty label only the background is painted.
			if (!labelText.isEmpty()) {
				// Example at 3 px/dp on a 1080 px bar: centered leaves 1080 - 2*66 = 948 px.
				// Otherwise the code subtracts the visible back panel, then the extra panel if
				// shown or else the button panel, then 14 dp, then 10 dp more when the arrow
				// shows, and 12 dp more when the map is open but not showing and the extra panel
				// is hidden.
				adjustedBarWidth = barWidth;
					if (centerLabel)
						adjustedBarWidth -= (margin * 2);
					else {
						adjustedBarWidth -= backPanelSize();
						adjustedBarWidth -=  extraButtonsPanel.isShown() ? extraButtonsPanel.getMeasuredWidth() : buttonPanel.getMeasuredWidth();
						adjustedBarWidth -= pad;
						if (showHistory)
							adjustedBarWidth -= padding10;
						if (Controller.getInstance().isMapOpen() && !Controller.getInstance().isMapShowing() && extraButtonsPanel.getVisibility() != View.VISIBLE)
							adjustedBarWidth -= padding12;
					}
				// When no width remains, nothing is laid out or drawn, and the earlier labelWidth
				// and labelStart stay as they were.
				if (adjustedBarWidth > 0) {

					// Ellipsize the label's text based on available space & create a StaticLayout for it
					labelLayout = new StaticLayout(
							TextUtils.ellipsize(
									Html.fromHtml(labelText, Controller.getInstance().htmlImageGetter, Controller.getInstance().htmlTagHandler),
									labelPaint, adjustedBarWidth, TextUtils.TruncateAt.END),
							labelPaint,	adjustedBarWidth, Layout.Alignment.ALIGN_NORMAL,
							1.0f, 1.0f, false);
					// labelWidth is the width of the ellipsized text itself, not the layout width.
					// labelHeight counts one ascent per line, which is smaller than the full line
					// height.
					labelWidth = StaticLayout.getDesiredWidth(labelLayout.getText(), labelPaint);
					labelHeight = (labelLayout.getLineCount() * Math.abs(labelPaint.ascent()));

					if (labelWidth > 0) {
						// Determine label X position (based on left of bar)
						x = centerLabel ? (barWidth / 2) - (labelWidth / 2.0f) : backPanel.isShown() ? backPanelSize() : margin;

						// Determine label Y position (based on vertical center of bar)
						y = canvas.getHeight() / 2 - labelHeight / 2.0f;

						labelStart = x;
						canvas.save();
						// Shifting up by half the descent balances the ascent-only height used
						// above.
						canvas.translate(x, y - labelPaint.descent() / 2.0f);
						labelLayout.draw(canvas);
						canvas.restore();

						// Draw the history indicator
						if (showHistory) {
							// A downward triangle 8 dp after the text: top edge from +8 to +20 dp
							// at mid-height, apex at +14 dp, 6 dp lower.
							historyIndicator = new Path();
							historyIndicator.moveTo(x + labelWidth + padding8, y + labelHeight / 2.0f);
							historyIndicator.lineTo(x + labelWidth + padding8 + padding12, y + labelHeight / 2.0f);
							historyIndicator.lineTo(x + labelWidth + padding8 + padding6, y + labelHeight / 2.0f + padding6);
							historyIndicator.close();
							canvas.drawPath(historyIndicator, historyPaint);
						}
					} else {
						labelStart = 0;
					}
				}
			}
		}
		// Acts as the row's minimum height (56 dp, or 64 dp on tablets), because buttonBar wraps
		// its content and uses this drawable as its background.
		public int getIntrinsicHeight() {
			return Controller.getInstance().isTablet ? barSizeTablet : barSizeNormal;
		}
		// Returns 0 unless the back panel exists and is VISIBLE, so a hidden back panel takes no
		// label space.
		private int backPanelSize() {
			return (backPanel != null && backPanel.getVisibility() == View.VISIBLE) ? backPanel.getMeasuredWidth() : 0;
		}
	};
	/**
	 * Shared by every menu row that is checked; its width is added to the popup width when any row
	 * is checked.
	 */
	final Drawable checkMark =  Controller.getInstance().displayUtilities.getOverflowIcon("check");

	public AppBar(Activity context) {
		super(context);
		this.context = context;

		// Pre-calculate pixel values
		padding4 = DisplayUtilities.getPixelsFromDips(4);
		padding6 = DisplayUtilities.getPixelsFromDips(6);
		padding8 = DisplayUtilities.getPixelsFromDips(8);
		padding10 = DisplayUtilities.getPixelsFromDips(10);
		padding12 = DisplayUtilities.getPixelsFromDips(12);
		barSizeNormal = DisplayUtilities.getPixelsFromDips(56);
		barSizeTablet = DisplayUtilities.getPixelsFromDips(64);

		// Choose bar look & feel
		setBackgroundColor(Controller.getInstance().displayUtilities.appColor);
		setFocusable(true);
		setFocusableInTouchMode(true);

		// Make bar initially invisible
		setVisibility(View.GONE);

		// Create bar's progress bar control
		progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
		progressBar.setIndeterminate(true);
		// mutate() gives this bar its own copy of the drawable, so the tint does not reach other
		// progress bars that share the same drawable state.
		progressBar.getIndeterminateDrawable().mutate().setColorFilter(Controller.getInstance().displayUtilities.themeAppTitleColor, android.graphics.PorterDuff.Mode.SRC_ATOP);
		progressBar.setVisibility(View.INVISIBLE);
		progressBar.setAlpha(0.87058823529411764705882352941176f); // == 222

		// Create bar's button bar
		buttonBar = new LinearLayout(context) {
		};
		buttonBar.setWillNotDraw(false);
		buttonBar.setOrientation(LinearLayout.HORIZONTAL);
		buttonBar.setVerticalGravity(Gravity.CENTER_VERTICAL);
		buttonBar.setHapticFeedbackEnabled(true);
		buttonBar.setFocusable(false);
		buttonBar.setClickable(true);
		buttonBar.setBackground(labelDrawable);
		// 1 px of side padding; the top and bottom padding are left as they are.
		buttonBar.setPadding(1, buttonBar.getPaddingTop(), 1, buttonBar.getPaddingBottom());

		buttonPanel = new LinearLayout(context);
		buttonPanel.setOrientation(LinearLayout.HORIZONTAL);
		buttonPanel.setHorizontalGravity(Gravity.RIGHT);
		buttonPanel.setVerticalGravity(Gravity.CENTER_VERTICAL);
		buttonPanel.setHapticFeedbackEnabled(true);
		buttonPanel.setFocusable(false);
		buttonPanel.setClickable(true);
		buttonPanel.setGravity(Gravity.CENTER);

		extraButtonsPanel = new LinearLayout(context);
		extraButtonsPanel.setOrientation(LinearLayout.HORIZONTAL);
		extraButtonsPanel.setHorizontalGravity(Gravity.RIGHT);
		extraButtonsPanel.setVerticalGravity(Gravity.CENTER_VERTICAL);
		extraButtonsPanel.setHapticFeedbackEnabled(true);
		extraButtonsPanel.setFocusable(false);
		extraButtonsPanel.setClickable(true);
		extraButtonsPanel.setGravity(Gravity.CENTER);
		extraButtonsPanel.setVisibility(View.GONE);

		backPanel = new LinearLayout(context);
		backPanel.setOrientation(LinearLayout.HORIZONTAL);
		backPanel.setHorizontalGravity(Gravity.LEFT);
		backPanel.setVerticalGravity(Gravity.CENTER_VERTICAL);
		backPanel.setHapticFeedbackEnabled(true);
		backPanel.setFocusable(false);
		backPanel.setClickable(true);
		backPanel.setGravity(Gravity.CENTER);
		// Taps anywhere on the back panel, including its spacer padding, are forwarded to the
		// controller's back button.
		backPanel.setOnClickListener(new OnClickListener() {public void onClick(View v) {
			Controller.getInstance().backButton.performClick();
		}});

		// Create animations for bar's label
		labelFadeOut = ObjectAnimator.ofInt(labelDrawable, "fadeAlpha", 222, 0);
		labelFadeOut.setDuration(200).setInterpolator(labelInterpolator);
		labelFadeIn = ObjectAnimator.ofInt(labelDrawable, "fadeAlpha", 0, 222);
		labelFadeIn.setDuration(400).setInterpolator(labelInterpolator);

		// Add bar's button bar and progress bar
		addView(buttonBar, new FrameLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		addView(progressBar, new FrameLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, padding8, Gravity.TOP));
		setFocusable(false);
		setClickable(false);
	}

	// Change actionBar label (ignored if empty or null)
	final void setLabel(String label) {
		setLabel(label, false);
	}

	/**
	 * A null or blank label is ignored and the current text stays. A change in centering alone
	 * still counts as a change, and the new centerLabel is stored even when the text is unchanged.
	 */
	final void setLabel(String label, boolean centerLabel) {
		if (label != null)
			label = label.trim();
		else
			label = "";
		if (!label.isEmpty()) {
			boolean labelHasChanged = (labelText.isEmpty() || !labelText.equals(label) || centerLabel != this.centerLabel);
			this.centerLabel = centerLabel;
			// Change the label text and fade it in
			if (labelHasChanged) {
				labelFadeOut.start();
				labelText = label;
				labelFadeIn.start();
				labelDrawable.invalidateSelf();
			}
		}
	}

	final String getLabel() {
		return labelText;
	}
	public final void setProgressVisible(boolean progressAnimating) {
		// Returns early when the bar is already in the requested state, so no redundant visibility
		// change is made.
		if ((progressAnimating && progressBar.getVisibility() == View.VISIBLE) || (!progressAnimating && progressBar.getVisibility() == View.INVISIBLE))
			return;
		progressBar.setVisibility(progressAnimating ? View.VISIBLE : View.INVISIBLE);
	}

	/**
	 * In top mode the row holds buttonPanel (right side) and then extraButtonsPanel, while a
	 * button described exactly "Back" goes into backPanel. In bottom mode each button gets its own
	 * centered cell between two spacers. A null list keeps the previous buttons array.
	 */
	final void composeBar(AppCompatImageView[] buttonList, boolean topBar) {
		AppCompatImageView button;
		this.topBar = topBar;

		// Compose button bar - separate buttons to left and right side of actionBar
		buttonBar.setHorizontalGravity(this.topBar ? Gravity.RIGHT : Gravity.CENTER);
		buttonBar.removeAllViews();
		if (this.topBar) {
			setVisibility(View.VISIBLE);
			buttonBar.addView(buttonPanel, wrap_fill); // smaller width; centered height
		}
		if (buttonList != null) {
			buttons = buttonList;
			if (this.topBar)
				buttonPanel.removeAllViews();
			if (!this.topBar)
				buttonBar.addView(new Space(Controller.getInstance()), wrap_wrap2); // expands horizontally and centers buttons in box
			for (AppCompatImageView buttonIt : buttons) {
				button = buttonIt;
				if (button != null) {
					if (this.topBar) {
						if (button.getContentDescription() != null && button.getContentDescription().toString().equals("Back")) {
							backPanel.removeAllViews();
							backPanel.addView(new Space(Controller.getInstance()), new LinearLayout.LayoutParams(padding8, 0)); // creates padding
							backPanel.addView(button, wrap_wrap);
							backPanel.addView(new Space(Controller.getInstance()), new LinearLayout.LayoutParams(padding8, 0)); // creates padding
							// The panel is removed first so that re-adding it on a later
							// composeBar does not fail with "already has a parent". It sits on the
							// FrameLayout itself, over the left end of the row.
							removeView(backPanel);
							addView(backPanel, wrap_fill);
						} else
							buttonPanel.addView(button, wrap_wrap);
					}
					else {
						// The button is detached from any earlier wrapper before it is wrapped
						// again; its parent must be a LinearLayout, or the cast throws.
						LinearLayout parent = (LinearLayout)button.getParent();
						if (parent != null)
							parent.removeView(button);

						LinearLayout buttonPanel = new LinearLayout(context);
						buttonPanel.setGravity(Gravity.CENTER);
						buttonPanel.addView(button, wrap_wrap);
						// The wrapper copies the button's visibility only at compose time; later
						// changes to the button do not update it.
						buttonPanel.setVisibility(button.getVisibility());

						buttonBar.addView(buttonPanel, wrap_fill1); // larger width; centered height
					}
				}
			}
			if (!this.topBar)
				buttonBar.addView(new Space(Controller.getInstance()), wrap_wrap2); // expands horizontally and centers buttons in box
		}
		if (this.topBar) {
			buttonBar.addView(extraButtonsPanel, wrap_wrap); // smaller width; centered height
		}
	}

	/**
	 * Counts buttons that are both VISIBLE and enabled. With none, the whole bar hides. If the
	 * list has a floating action button, exactly one such button is moved onto it, while two or
	 * more remove that button and fade the bar in.
	 */
	public final void updateVisibility(AbstractList list) {
		if (list == null || list.hidden) return;

		int firstVisibleButton = 0;
		int visibleButtonsCount = 0;
		hasVisibleButton = false;
		for (int i = 0; i < buttons.length; i++) {
			AppCompatImageView button = buttons[i];
			if (button != null && button.getVisibility() == View.VISIBLE && button.isEnabled()) {
				hasVisibleButton = true;
				if (visibleButtonsCount == 0)
					firstVisibleButton = i;
				++visibleButtonsCount;
			}
		}
		if (hasVisibleButton) {
			if (list.floatingActionButton != null) {
				if (visibleButtonsCount == 1) {
					final AppCompatImageView bottomButton = buttons[firstVisibleButton];
					final String icon = bottomButton.getTag().toString();
					// An empty list keeps its current state unless the icon is "add", or local
					// content is active with exactly one open list.
					if (list.items.isEmpty() && !icon.equals("add") && !(Content.getInstance().activeContentHandler instanceof ContentHandlerLocal && Controller.getInstance().getActiveLists().size() == 1)) return;

					// Both icons are rendered from SVG at 24 by 24 in white; the cancel icon is
					// used while a trash or distance action is in progress.
					final BitmapDrawable drawableIcon = Controller.getInstance().displayUtilities.getDrawableFromSVG("action/" + icon, null, false, 24, 24, "#ffffff", 255);
					final BitmapDrawable cancelIcon = Controller.getInstance().displayUtilities.getDrawableFromSVG("action/cancel", null, false, 24, 24, "#ffffff", 255);
					// The button's color depends on its icon tag; any other tag uses the theme
					// accent color.
					switch (icon) {
						case "add": list.floatingActionButton.setColor(Color.parseColor("#FFCA28")); break;
						case "trash": list.floatingActionButton.setColor(Color.parseColor("#EF5350")); break;
						case "distance": list.floatingActionButton.setColor(Color.parseColor("#78909C")); break;
						case "details": list.floatingActionButton.setColor(Color.parseColor(AbstractListAdapter.detailsButtonColor)); break;
						default: list.floatingActionButton.setColor(Controller.getInstance().displayUtilities.appColorAccent); break;
					}
					// Only the "trash" and "distance" icons can flip. The "flipped" tag on the
					// icon view marks that the cancel icon is showing. Each flip squashes one axis
					// to 0.2 while rotating 90 degrees, swaps the drawable when that ends, then
					// restores the scale with another 90 degrees. Any other case just sets the
					// normal icon.
					final Runnable flipIconIfNeeded = new Runnable() {
						public void run() {
							if (list.floatingActionButton == null || (!icon.equals("trash") && !icon.equals("distance"))) return;
							boolean alreadyFlipped = (list.floatingActionButton.getButtonIcon().getTag() != null);
							// Flips back when already flipped, or flips to cancel when the list is
							// deleting (trash) or an entity list is navigating (distance).
							if (alreadyFlipped || (icon.equals("trash") && list.deleting) || (icon.equals("distance") && list.isEntityList && ((EntityList)list).navigating)) {
								boolean isTrashIcon = icon.equals("trash");
								if (alreadyFlipped) {
									list.floatingActionButton.getButtonIcon().animate().scaleX(isTrashIcon ? 0.2f : 1).scaleY(isTrashIcon ? 1 : 0.2f).rotationBy(90).setListener(new AnimatorListenerAdapter() {
										@Override public void onAnimationEnd(Animator animation) {
											if (!Controller.getInstance().isFinishing() && list.floatingActionButton != null) {
												list.floatingActionButton.setDrawable(drawableIcon);
												list.floatingActionButton.getButtonIcon().animate().scaleX(1).scaleY(1).rotationBy(90).setListener(null).start();
												list.floatingActionButton.getButtonIcon().setTag(null);
											}
										}
									}).start();
								} else {
									list.floatingActionButton.getButtonIcon().animate().scaleX(isTrashIcon ? 0.2f : 1).scaleY(isTrashIcon ? 1 : 0.2f).rotationBy(90).setListener(new AnimatorListenerAdapter() {
										@Override public void onAnimationEnd(Animator animation) {
											if (!Controller.getInstance().isFinishing() && list.floatingActionButton != null) {
												list.floatingActionButton.setDrawable(cancelIcon);
												list.floatingActionButton.getButtonIcon().animate().scaleX(1).scaleY(1).rotationBy(90).setListener(null).start();
												list.floatingActionButton.getButtonIcon().setTag("flipped");
											}
										}
									}).start();
								}
							} else
								list.floatingActionButton.setDrawable(drawableIcon);
							list.floatingActionButton.invalidate();
						}
					};
					// Configuring the button runs on the UI thread. Its tap action posts again to
					// the UI thread, clicks the hidden bar button without a click sound, and then
					// updates the flip state.
					Controller.getInstance().runOnUiThread(new Runnable() {
						public void run() {
							if (list.floatingActionButton != null) {
								Runnable action = new Runnable() {
									public void run() {
										Controller.getInstance().runOnUiThread(new Runnable() {
											public void run() {
												bottomButton.setSoundEffectsEnabled(false);
												bottomButton.performClick();
												bottomButton.setSoundEffectsEnabled(true);
												flipIconIfNeeded.run();
											}
										});
									}
								};
								// A 56 dp button placed at the bottom right with 28 dp margins.
								int pad = DisplayUtilities.getPixelsFromDips(28);
								list.floatingActionButton.setSize(56).setDrawable(drawableIcon).setAction(action).setGravity(Gravity.BOTTOM | Gravity.RIGHT).setMargins(0, 0, pad, pad).show();
								flipIconIfNeeded.run();
							}
						}
					});
				}
				else {
					// The button is hidden, its action cleared and its view removed before the bar
					// itself is faded in from alpha 0.
					list.floatingActionButton.hide();
					list.floatingActionButton.setAction(null);
					list.floatingActionButton.removeFromView();
					if (getVisibility() != View.VISIBLE) {
						setAlpha(0f);
						setVisibility(View.VISIBLE);
						animate().alpha(1).withLayer().start();
					}
				}
			}
		} else {
			animate().alpha(0f).withLayer().start();
			setVisibility(View.GONE);
		}
	}

	/**
	 * Replaces the extra buttons first, so the reveal animates the new set.
	 */
	final void showActions(boolean display, AppCompatImageView[] buttonList) {
		setExtraButtons(buttonList);
		showActions(display);
	}
	/**
	 * Each new extra button starts at alpha 0 and appears only when showActions(true) fades it in;
	 * a null list resets the array to empty.
	 */
	final void setExtraButtons(AppCompatImageView[] buttonList) {
		extraButtonsPanel.removeAllViews();
		if (buttonList != null) {
			extraButtons = buttonList;
			for (AppCompatImageView button : extraButtons)
				if (button != null) {
					button.setAlpha(0f);
					extraButtonsPanel.addView(button, wrap_wrap);
				}
		} else
			extraButtons = new AppCompatImageView[0];
	}
	final void showActions(boolean display) {
		if (display) {
			// The panel fades in only if it was not already visible. Each button then fades in
			// with a per-index delay, e.g. index 2 starts 120 ms in and ends at 320 ms.
			if (extraButtonsPanel.getVisibility() != View.VISIBLE) {
				extraButtonsPanel.setAlpha(0f);
				extraButtonsPanel.setVisibility(View.VISIBLE);
				extraButtonsPanel.animate().alpha(1).withLayer().start();
			}
			for (int i = 0; i < extraButtons.length; i++) {
				AppCompatImageView button = extraButtons[i];
				if (button != null) {
					if (button.getVisibility() == View.VISIBLE)
						button.setAlpha(0f);
					button.animate().alpha(1).withLayer().setStartDelay(i * ANIMATE_DELAY).setDuration(ANIMATE_DURATION).start();
				}
			}
		} else {
			// Hiding resets visible buttons to alpha 0, so the next reveal starts from
			// transparent.
			if (extraButtonsPanel.getVisibility() != View.GONE) {
				extraButtonsPanel.animate().alpha(0f).withLayer().start();
				extraButtonsPanel.setVisibility(View.GONE);
			}
			for (AppCompatImageView button : extraButtons)
				if (button != null && button.getVisibility() == View.VISIBLE)
					button.setAlpha(0f);
		}
	}

	/**
	 * Only an INVISIBLE panel is revealed. A new LinearLayout starts VISIBLE, so showBack(true)
	 * takes effect only after showBack(false) has hidden the panel. The controller's back button
	 * is switched together with the panel.
	 */
	final void showBack(boolean display) {
		if (display) {
			if (backPanel.getVisibility() == View.INVISIBLE) {
				backPanel.setAlpha(0f);
				backPanel.setVisibility(View.VISIBLE);
				backPanel.animate().alpha(1).withLayer().start();
				Controller.getInstance().backButton.setEnabled(true);
				Controller.getInstance().backButton.setVisibility(View.VISIBLE);
				showHistory(!Controller.getInstance().isMapOpen());
			}
		} else if (backPanel.getVisibility() == View.VISIBLE) {
			backPanel.animate().alpha(0f).withLayer().start();
			backPanel.setVisibility(View.INVISIBLE);
			Controller.getInstance().backButton.setEnabled(false);
			Controller.getInstance().backButton.setVisibility(View.INVISIBLE);
			showHistory(false);
		}
	}
	final void showHistory(boolean display) {
		// The arrow needs the request, a closed map and more than two active lists, e.g. three
		// lists open with the map closed.
		showHistory = display && !Controller.getInstance().isMapOpen() && Controller.getInstance().getActiveLists().size() > 2;
		labelDrawable.invalidateSelf();
	}

	final void showNavigation(boolean display) {
		// The home button's visibility acts as the state flag, so repeated calls with the same
		// value do nothing.
		if (display) {
			if (Controller.getInstance().homeButton.getVisibility() != View.VISIBLE) {
				Controller.getInstance().homeButton.setEnabled(true);
				Controller.getInstance().homeButton.setVisibility(View.VISIBLE);
				Controller.getInstance().overflowButton.setEnabled(true);
				Controller.getInstance().overflowButton.setVisibility(View.VISIBLE);
				// Only in landscape: settings appear if defined, logon if required, and messages
				// only when logon is required and Spark Dash is supported.
				if (Controller.getInstance().isLandscapeMode) {
					if (Content.getInstance().areSettingsDefined()) {
						Controller.getInstance().settingsButton.setEnabled(true);
						Controller.getInstance().settingsButton.setVisibility(View.VISIBLE);
					}
					if (Content.getInstance().isLogonRequired()) {
						Controller.getInstance().logonButton.setEnabled(true);
						Controller.getInstance().logonButton.setVisibility(View.VISIBLE);
						if (Controller.getInstance().isSparkDashSupported) {
							Controller.getInstance().messageButton.setEnabled(true);
							Controller.getInstance().messageButton.setVisibility(View.VISIBLE);
						}
					}
				}
				Controller.getInstance().updateQueueButton();

				// Every bar button except the back button fades in, staggered by its index in the
				// buttons array.
				for (int i = 0; i < buttons.length; i++) {
					AppCompatImageView button = buttons[i];
					if (button != null && button != Controller.getInstance().backButton) {
						button.setAlpha(0f);
						button.animate().alpha(1).withLayer().setStartDelay(i * ANIMATE_DELAY).setDuration(ANIMATE_DURATION).start();
					}
				}
			}
		} else if (Controller.getInstance().homeButton.getVisibility() == View.VISIBLE) {
			for (AppCompatImageView button : buttons)
				if (button != null && button != Controller.getInstance().backButton) button.setAlpha(0f);
			Controller.getInstance().homeButton.setEnabled(false);
			Controller.getInstance().homeButton.setVisibility(View.GONE);
			Controller.getInstance().overflowButton.setEnabled(false);
			Controller.getInstance().overflowButton.setVisibility(View.GONE);
			// Hiding turns off all three landscape buttons, whatever their earlier state.
			if (Controller.getInstance().isLandscapeMode) {
				Controller.getInstance().settingsButton.setEnabled(false);
				Controller.getInstance().settingsButton.setVisibility(View.GONE);
				Controller.getInstance().logonButton.setEnabled(false);
				Controller.getInstance().logonButton.setVisibility(View.GONE);
				Controller.getInstance().messageButton.setEnabled(false);
				Controller.getInstance().messageButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * The images are cleared before the arrays are set to null and the views removed; afterwards
	 * the fields are null and no other method may be called.
	 */
	final void dealloc() {
		for (AppCompatImageView button : buttons)
			if (button != null) button.setImageDrawable(null);
		buttons = null;
		for (AppCompatImageView button : extraButtons)
			if (button != null) button.setImageDrawable(null);
		extraButtons = null;
		extraButtonsPanel.removeAllViews();
		Controller.getInstance().unbindDrawables(buttonBar);
		buttonBar.setOnTouchListener(null);
		buttonBar.removeAllViews();
		buttonBar = null;
		removeAllViews();
		labelFadeIn = null;
		labelFadeOut = null;
		progressBar = null;
		context = null;
	}



	/**
	 * A popup list whose width fits its widest title plus icon, at least a third of the screen on
	 * phones or a quarter on tablets.
	 */
	final class PopdownMenu extends PopupWindow {
		ListView list;
		int maxWidth = 0;
		int maxTextWidth = 0;

		public PopdownMenu(Context context, LinearLayout buttonBar, final ArrayList<String> titleArray, final ArrayList<Drawable> iconArray) {
			this(context, buttonBar, titleArray, iconArray, null);
		}

		public PopdownMenu(Context context, LinearLayout buttonBar, final ArrayList<String> titleArray, final ArrayList<Drawable> iconArray, final ArrayList<Boolean> checkedArray) {
			super(context);

			// Determine mininum width for menu
			AppCompatTextView viewMeasurer = new AppCompatTextView(context);
			viewMeasurer.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
			boolean checkedFound = false;
			// iconArray and checkedArray, when given, must be at least as long as titleArray. Null
			// titles are skipped when measuring but still get a row.
			for (int i = 0; i < titleArray.size(); ++i) {
				if (titleArray.get(i) == null) continue;
				int iconWidth = (iconArray != null && iconArray.get(i) != null) ? iconArray.get(i).getIntrinsicWidth() : 0;
				int textWidth = (int)viewMeasurer.getPaint().measureText(titleArray.get(i));
				maxTextWidth = Math.max(maxTextWidth, textWidth);
				maxWidth = Math.max(maxWidth, iconWidth + textWidth);
				if (checkedArray != null && checkedArray.get(i))
					checkedFound = true;
			}

			// Force minimum width to 1/3 screen width (or 1/4 for tablets)
			int columns = 4;
			if (!Controller.getInstance().isTablet) columns--;
			// Example on a 1080 px phone at 3 px/dp: a 200 px widest entry plus 120 px padding
			// gives 320, which is raised to 360, then the check mark width is added if any row is
			// checked.
			maxWidth += padding8 * 5;
			maxWidth = Math.max(maxWidth, DisplayUtilities.metrics.widthPixels / columns);
			if (checkedFound)
				maxWidth += checkMark.getIntrinsicWidth();

			BaseAdapter adapter = new BaseAdapter() {
				public int getCount() {return titleArray.size();}
				public Object getItem(int position) {return position;}
				public long getItemId(int position) {return position;}
				// Reuses a recycled PopdownMenuItem when one is offered; every row's text is
				// capped at the widest measured title.
				public View getView(int position, View convertView, ViewGroup parent) {
					PopdownMenuItem item;
					if (convertView != null && convertView instanceof PopdownMenuItem)
						item = (PopdownMenuItem)convertView;
					else
						item = new PopdownMenuItem(context, maxTextWidth);
					item.itemText.setMaxWidth(maxTextWidth);
					item.setItem(titleArray.get(position), iconArray != null ? iconArray.get(position) : null, checkedArray != null && checkedArray.get(position));
					return item;
				}
			};

			// Assign the list to list view
			list = new ListView(context);
			list.setDivider(null);
			list.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
			list.setClickable(true);
			list.setBackgroundColor(Controller.getInstance().displayUtilities.appColor);
			list.setCacheColorHint(Controller.getInstance().displayUtilities.appColor);
			list.setAdapter(adapter);

			// Create the menu view, and set as the dialog contents
			setContentView(list);

			setFocusable(true);
			setTouchable(true);

			// Set dimensions of the popup itself
			setWidth(maxWidth);
			// Also sets the bar's minimum width to the menu width.
			AppBar.this.setMinimumWidth(maxWidth); // make sure actionBar does not shrink below this menu's width
			setHeight(ListView.LayoutParams.WRAP_CONTENT);
			setOnDismissListener(new OnDismissListener() {
				// Clears the controller's reference when the popup closes.
				public void onDismiss() {Controller.getInstance().menuDialog = null;}
			});
		}
	}


	/**
	 * One menu row: a three-column grid of icon, fixed-width text and check mark.
	 */
	final class PopdownMenuItem extends GridLayout {
		AppCompatTextView itemText;
		AppCompatImageView itemIcon, itemCheck;

		public PopdownMenuItem(Context context, int maxTextWidth) {
			super(context);

			itemText = new AppCompatTextView(Controller.getInstance());
			itemText.setTextColor(Controller.getInstance().displayUtilities.themeAppTitleColor);
			itemText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
			itemText.setGravity(Gravity.CENTER_VERTICAL);
			// Setting both the minimum and the maximum to the same width keeps the text column
			// aligned across rows.
			itemText.setMinWidth(maxTextWidth);
			itemText.setMaxWidth(maxTextWidth);
			itemIcon = new AppCompatImageView(Controller.getInstance());
			itemIcon.setScaleType(ImageView.ScaleType.CENTER);
			itemIcon.setAdjustViewBounds(true);
			itemCheck = new AppCompatImageView(Controller.getInstance());
			itemCheck.setScaleType(ImageView.ScaleType.CENTER);
			itemCheck.setAdjustViewBounds(true);
			setClickable(true);
			setFocusable(false);
			setOnTouchListener(new DisplayUtilities.TouchRippleListener(this, -1, false));
			setUseDefaultMargins(true);
			setOrientation(LinearLayout.HORIZONTAL);
			setColumnCount(3); // icon + text + check
			setPadding(padding8, padding12, padding8, padding12);
			addView(itemIcon, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			addView(itemText, maxTextWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
			addView(itemCheck, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		}

		/**
		 * The title is parsed as HTML with the controller's image getter and tag handler; a null
		 * drawable or an unchecked row clears that cell's background.
		 */
		public void setItem(String text, Drawable drawable, boolean checked) {
			itemText.setText(text != null ? Html.fromHtml(text, Controller.getInstance().htmlImageGetter, Controller.getInstance().htmlTagHandler): null);
			itemIcon.setBackgroundDrawable(drawable);
			itemCheck.setBackgroundDrawable(checked ? checkMark : null);
		}
	}
}
