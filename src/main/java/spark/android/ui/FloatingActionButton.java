/*
 * Draws a round floating button with a drop shadow and a centered icon, which scales in and out on
 * show and hide and slides off and back as an attached list scrolls. The constructor hooks a
 * RecyclerView (directly or inside a SwipeRefreshLayout) or a ListView so that vertical scrolls
 * call moveButton. The fluent setters store size, margins, gravity, color, icon and action, and
 * show() turns them into layout params the first time it displays the button. The hidden,
 * animating and buttonPosition fields are shared by show, hide and moveButton, and they decide
 * which of those calls has any effect.
 */
package spark.android.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.TimeInterpolator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.ListView;

final public class FloatingActionButton extends FrameLayout {
    /**
     * Sizes in dips for setSize; getSize and getAdjustedSize convert them to pixels.
     */
    public static final int MINI = 40;
    public static final int NORMAL = 56;
    /**
     * Margins and gravity are copied into layout params only on the first display in show(), so
     * changing them later has no effect on placement.
     */
    int bottomMargin;
    private Paint buttonLine;

    private Paint buttonPaint;

    /**
     * Starts true so the first show() goes ahead; moveButton also flips it, so sliding the button
     * away counts as hidden.
     */
    private boolean hidden = true;
    int leftMargin;
    int topMargin;
    int rightMargin;
    private Runnable action;
    int gravity;
    private transient final AnimatorSet animSetHide = new AnimatorSet();
    private transient final AnimatorSet animSetShow = new AnimatorSet();

    private boolean attached;

    private int dim;

    private final TimeInterpolator interpolator = new OvershootInterpolator();

    /**
     * Vertical scroll steps at or below 8 dips are ignored, and SLIDE_PAD adds 12 dips beyond
     * twice the button size when sliding it off.
     */
    private final int SLIDE_THRESHOLD = DisplayUtilities.getPixelsFromDips(8);
    private final int SLIDE_PAD = DisplayUtilities.getPixelsFromDips(12);

    public FloatingActionButton(Context context, ViewGroup view) {
        super(context);

        if (view != null) {
            // For a RecyclerView a positive dy (content moving toward the end) hides the button
            // and a negative one brings it back.
            if (view instanceof RecyclerView) {
                this.view = view;
                ((RecyclerView)this.view).addOnScrollListener(new OnSlidingScrollListener() {
                    @Override
                    public void onSlideUp() {
                        moveButton(false);
                    }

                    @Override
                    public void onSlideDown() {
                        moveButton(true);
                    }
                });
            }

            if (view instanceof SwipeRefreshLayout) {
            	// The first RecyclerView child is used; the refresh indicator is also a child, so
            	// the children are searched for it.
            	for (int i = 0; i < view.getChildCount(); i++) {
            		if (view.getChildAt(i) instanceof RecyclerView) {
            			this.view = (RecyclerView) view.getChildAt(i);
            			break;
            		}
            	}
                // The check skips the listener when no RecyclerView child was found and view is
                // still null.
                if (this.view instanceof RecyclerView) ((RecyclerView)this.view).addOnScrollListener(new OnSlidingScrollListener() {
                    @Override
                    public void onSlideUp() {
                        moveButton(false);
                    }

                    @Override
                    public void onSlideDown() {
                        moveButton(true);
                    }
                });
            }

            if (view instanceof ListView) {
                this.view = view;
                // This replaces any touch listener the ListView already had; the slide callbacks
                // return false so onScroll reports the gesture as not consumed.
                this.view.setOnTouchListener(new OnSlidingTouchListener(Controller.getInstance()) {
                    @Override
                    public boolean onSlideUp() {
                        moveButton(false);
                        return false;
                    }

                    @Override
                    public boolean onSlideDown() {
                        moveButton(true);
                        return false;
                    }
                });
            }
        }

        // These must be set before init(), which hands them to setShadowLayer; computed afterwards
        // they would still be zero there.
        SHADOW = DisplayUtilities.getPixelsFromDips((float) 6);
        SHADOW_X = DisplayUtilities.getPixelsFromDips((float) 0.5);
        SHADOW_Y = DisplayUtilities.getPixelsFromDips( 2);

        init();
    }

    final boolean isHidden() {
        return hidden;
    }

    final boolean isAttached() {
        return attached;
    }

    final boolean isAnimating() {
        return animating;
    }

    final boolean wasShown() {
        return shown;
    }

    final void setAnimating(boolean animating) {
        this.animating = animating;
    }

    final void setHidden(boolean hidden) {
        this.hidden  = hidden;
    }

    public final FloatingActionButton setColor(final int color) {
        buttonPaint.setColor(color);
        return this;
    }

    public final FloatingActionButton setBitmap(final Bitmap bitmap) {
        return setDrawable(Controller.getInstance().displayUtilities.getDrawable(bitmap));
    }

    /**
     * A null drawable or bitmap is ignored. Both children are removed first because adding a view
     * that already has a parent throws, and the overlay is re-added after the icon with
     * MATCH_PARENT (-1) so it sits on top and receives the touches.
     */
    public final FloatingActionButton setDrawable(final BitmapDrawable drawable) {
        if (drawable != null && drawable.getBitmap() != null) {
            final int w = drawable.getBitmap().getWidth(), h = drawable.getBitmap().getHeight();
            final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(w, h);
            params.gravity = Gravity.CENTER;

            removeView(buttonIcon);
            removeView(buttonOverlay);
            buttonIcon.setImageDrawable(drawable);
            addView(buttonIcon, params);
            addView(buttonOverlay, -1, -1);
        }

        return this;
    }
    
    public final AppCompatImageView getButtonIcon() {
    	return buttonIcon;
    }

    /**
     * The value is in dips; onMeasure picks it up on the next layout, but layout params already
     * set by show() keep their old size.
     */
    public final FloatingActionButton setSize(final int size) {
        dim = size;
        return this;
    }

    public final FloatingActionButton setMargins(final int left, final int top, final int right, final int bottom) {
        leftMargin = left;
        topMargin = top;
        rightMargin = right;
        bottomMargin = bottom;
        return this;
    }

    public final FloatingActionButton setGravity(final int gravity) {
        this.gravity = gravity;
        return this;
    }

    public final FloatingActionButton setAction(final Runnable theAction) {
        action = theAction;
        return this;
    }

    /**
     * Works only while hidden, and posts to the UI thread after 1000 ms. At that point it does
     * nothing if the activity is finishing or no action is set, so setAction must come first or
     * the button stays gone. It records getTop() as the resting position that moveButton slides
     * back to.
     */
    public final void show() {
        if (hidden) {
        	Controller.getInstance().runOnUiThreadDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!Controller.getInstance().isFinishing() && action != null) {
                        if (!shown) {
                            final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(getAdjustedSize(), getAdjustedSize());
                            params.leftMargin = leftMargin;
                            params.topMargin = topMargin;
                            params.rightMargin = rightMargin;
                            params.bottomMargin = bottomMargin;
                            params.gravity = gravity;
                            setLayoutParams(params);
                        }

                        setVisibility(FloatingActionButton.VISIBLE);
                        animSetShow.start();
                        hidden = false;
                        shown = true;
                        buttonPosition = getTop();
                    }
                }
            }, 1000L);
        }
    }
    
    public final void hide() {
        if (!hidden) {
        	// The scale-down starts and the view is marked GONE in the same UI-thread step.
        	Controller.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    animSetHide.start();
                    hidden = true;
                    setVisibility(FloatingActionButton.GONE);
                }
            });
        }
    }

    transient ViewGroup view;
    private boolean shown;
    int buttonPosition;

    /**
     * The first two clauses together require hidden == up: it slides up only when hidden and down
     * only when visible. Example: up=false with hidden=false gives (true)&&(true). It also does
     * nothing mid-animation, without a visible view, when going up while top already equals
     * buttonPosition, or when going down while top is below the active list's canvas height.
     */
    public final void moveButton(final boolean up) {
        if ((!hidden || up) && (hidden || !up) && !animating && view != null && view.isShown() &&
            (!up || getTop() != buttonPosition) &&
            (up || getTop() <= Controller.getInstance().getActiveList().canvas.getHeight())) {
            hidden = !up;
            animating = true;

            // Alpha is reset because the same view may have been faded or scaled by other
            // animations.
            setAlpha(1f);
            // Example at density 2 with NORMAL and buttonPosition 1000: adjusted size is
            // 112+24=136 px and SLIDE_PAD is 24 px, so sliding down targets 1000+272+24=1296, over
            // 500 ms with overshoot.
            animate().setInterpolator(interpolator)
                    .translationY(up?buttonPosition:(buttonPosition + getAdjustedSize() * 2 + SLIDE_PAD))
                    .setDuration(500)
                    .setListener(animationListener).start();
        }
    }

    private boolean animating;

    /**
     * Clearing animating on end and on cancel is what lets moveButton run again; otherwise its
     * !animating check would block every later slide.
     */
    private final AnimatorListenerAdapter animationListener = new AnimatorListenerAdapter() {
        @Override
        public void onAnimationStart(final Animator animation) {
            animating = true;
        }

        @Override
        public void onAnimationEnd(final Animator animation) {
            animating = false;
        }

        @Override
        public void onAnimationCancel(final Animator animation) {
            animating = false;
        }

        @Override
        public void onAnimationRepeat(final Animator animation) {
            animating = true;
        }
    };

    class OnSlidingScrollListener extends RecyclerView.OnScrollListener {

        @Override
        public void onScrollStateChanged(final RecyclerView listView, final int scrollState) {
        }

        @Override
        public void onScrolled(final RecyclerView view, final int distanceX, final int distanceY) {
            // Example with a threshold of 16 px: dx=3 and dy=-20 pass this check and call
            // onSlideDown, while dy=-10 or dx=30 return here.
            if (Math.abs(distanceX) > Math.abs(distanceY) || Math.abs(distanceY) <= SLIDE_THRESHOLD) {
                return;
            }

            if (distanceY < 0) {
                onSlideDown();
            } else {
                onSlideUp();
            }
        }

        public void onSlideUp() {
        }

        public void onSlideDown() {
        }
    }

    class OnSlidingTouchListener implements OnTouchListener {
        private final GestureDetector gestureDetector;

       public OnSlidingTouchListener(final Context ctx) {
           super();

           gestureDetector = new GestureDetector(ctx, new GestureListener());
       }

       @Override
       public boolean onTouch(final View v, final MotionEvent event) {
           return gestureDetector.onTouchEvent(event);
       }

        private final class GestureListener extends GestureDetector.SimpleOnGestureListener {
            @Override
            public boolean onScroll(final MotionEvent e1, final MotionEvent e2, final float distanceX, final float distanceY) {
                boolean result = false;
                try {
                    // GestureDetector passes distanceY as the previous minus the current position,
                    // so a finger moving up gives a positive value and calls onSlideUp. Exceptions
                    // are reported instead of being thrown into the touch dispatch.
                    if (e1 != null && e2 != null && (Math.abs(distanceX) <= Math.abs(distanceY) && Math.abs(distanceY) > SLIDE_THRESHOLD)) {
                        result = distanceY < 0 ? onSlideDown() : onSlideUp();
                    }

                } catch (final Exception e) {
                    Controller.getInstance().reportException(e);
                }

                return result;
            }
        }

        public boolean onSlideUp() {
            return false;
        }

        public boolean onSlideDown() {
            return false;
        }
    }

    /**
     * Marks the button attached only when the constructor found a supported view.
     */
    public final FloatingActionButton attachToView() {
        if (this.view != null) {
            attached = true;
        }

        return this;
    }

    /**
     * Listeners already registered keep calling moveButton, which then returns early because view
     * is null.
     */
    public final void removeFromView() {
        attached = false;
        view = null;
    }

    private void init() {
        buttonIcon = new AppCompatImageView(Controller.getInstance());
        buttonIcon.setScaleType(AppCompatImageView.ScaleType.CENTER);
        buttonIcon.setAdjustViewBounds(true);

        buttonPaint = new Paint();
        buttonPaint.setStyle(Paint.Style.FILL);
        buttonPaint.setAntiAlias(true);
        buttonPaint.setDither(true);
        buttonPaint.setShadowLayer(SHADOW, SHADOW_X, SHADOW_Y, Color.argb(128, 0, 0, 0));

        buttonLine = new Paint();
        buttonLine.setStyle(Paint.Style.STROKE);
        buttonLine.setAntiAlias(true);
        buttonLine.setDither(true);
        buttonLine.setStrokeWidth(1);
        buttonLine.setColor(Color.argb(64, 0, 0, 0));

        buttonOverlay = new View(Controller.getInstance());
        buttonOverlay.setClickable(true);
        // The overlay, not the button itself, receives the clicks and draws the ripple.
        buttonOverlay.setOnTouchListener(new DisplayUtilities.TouchRippleListener(buttonOverlay, -1, true));
        buttonOverlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clicks are ignored while the left drawer is open or the activity is finishing.
                if (FloatingActionButton.this.action != null && !Controller.getInstance().isFinishing() && !Controller.getInstance().rootPanel.isDrawerOpen(Gravity.LEFT)) {
                    action.run();
                }
            }
        });

        ObjectAnimator scaleHideX = ObjectAnimator.ofFloat(this, "scaleX", 1f, 0f);
        ObjectAnimator scaleHideY = ObjectAnimator.ofFloat(this, "scaleY", 1f, 0f);
        animSetHide.playTogether(scaleHideX, scaleHideY);
        animSetHide.setInterpolator(new AccelerateInterpolator());
        animSetHide.setDuration(100);

        ObjectAnimator scaleShowX = ObjectAnimator.ofFloat(this, "scaleX", 0f, 1f);
        ObjectAnimator scaleShowY = ObjectAnimator.ofFloat(this, "scaleY", 0f, 1f);
        animSetShow.playTogether(scaleShowX, scaleShowY);
        animSetShow.setInterpolator(new OvershootInterpolator());
        animSetShow.setDuration(200);

        // The defaults are a 56-dip button in the bottom-right corner with no margins, hidden
        // until show().
        setSize(NORMAL);
        setMargins(0, 0, 0, 0);
        setGravity(Gravity.BOTTOM | Gravity.RIGHT);
        setWillNotDraw(false);
        setClickable(true);
        setVisibility(View.GONE);
        setColor(Controller.getInstance().displayUtilities.appColorAccent);

        // Shadow layers on drawn shapes need a software layer on many Android versions; without it
        // the circle would be drawn with no shadow.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    private float SHADOW ;
    private float SHADOW_X;
    private float SHADOW_Y;

    private View buttonOverlay;
    private AppCompatImageView buttonIcon;

    public final int getSize() {
        return DisplayUtilities.getPixelsFromDips(dim);
    }

    /**
     * Adds the shadow on both sides: 56 dips at density 2 with a 12 px shadow gives 112+24=136 px.
     */
    public final int getAdjustedSize() {
        return DisplayUtilities.getPixelsFromDips(dim) + (int)(SHADOW * 2);
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);

        final int w = canvas.getWidth(), h = canvas.getHeight(), cx = w / 2, cy = h / 2;

        // Insetting by SHADOW keeps the blur inside the view. Example: w=136 and SHADOW=12 give
        // radius 56. The fill is drawn first and then a thin translucent outline over it.
        final float radius = w / 2 - SHADOW;
        canvas.drawCircle(cx, cy,radius, buttonPaint);
        canvas.drawCircle(cx, cy,radius, buttonLine);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The parent's measure specs are overridden so the view is always a square of the adjusted
        // size.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        final int dimS = getAdjustedSize();
        setMeasuredDimension(dimS, dimS);
    }
}
