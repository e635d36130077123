package spark.android.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.LayoutTransition;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.gesture.Gesture;
import android.gesture.GestureOverlayView;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.Space;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewAnimator;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Constructor;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.TreeSet;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import spark.android.handlers.ContentHandlerForm;
import spark.client.core.Attribute;
import spark.client.core.Content;
import spark.client.core.Entity;
import spark.client.core.EntityListModel;
import spark.client.core.EntitySchema;
import spark.common.core.Utilities;

/**
 * The constructor sets isNodeList and isEntityList with instanceof checks against NodeList and
 * EntityList, and several methods cast this to one of them, so a subclass is expected to extend
 * one of those two types.
 */
public abstract class AbstractList implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Delays in milliseconds for posted work. The execute button of an action dialog waits
     * delayUnbind after closing an open keyboard and delayTransition otherwise, while the cancel
     * button and the Enter-key fast execute wait delayKeyboard after closing the keyboard.
     */
    public static final int delayClickLocked = 600;
    public static final int delayKeyboard = 300;
    public static final int delayTransition = 500;
    public static final int delayTransitionLong = 700;
    public static final int delayUnbind = 800;

    /**
     * backgroundDarkColor replaces white behind the list when the entity schema asks for a card
     * layout, so white cards stand out against it.
     */
    static final int backgroundColor = Color.WHITE;
    static final int backgroundDarkColor = Color.parseColor("#e4e4e4");
    static final int dimBackground = Color.argb(150, 111, 111, 111);
    /**
     * Shared layout parameter objects named width_height with the weight as suffix, so wrap_fill
     * is WRAP_CONTENT wide, MATCH_PARENT high with weight 0, and fill_fill2 is MATCH_PARENT both
     * ways with weight 2. Each one is handed to many addView calls across all lists, so changing a
     * field on one of them in place would change every view that uses it.
     */
    static final LinearLayout.LayoutParams wrap_fill = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, 0);
    static final LinearLayout.LayoutParams wrap_fill1 = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, 1);
    static final LinearLayout.LayoutParams fill_wrap = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0);
    static final LinearLayout.LayoutParams fill_wrap1 = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
    static final LinearLayout.LayoutParams fill_wrap2 = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 2);
    static final LinearLayout.LayoutParams fill_wrap3 = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 3);
    static final LinearLayout.LayoutParams fill_fill = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 0);
    static final LinearLayout.LayoutParams fill_fill1 = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1);
    static final LinearLayout.LayoutParams fill_fill2 = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 2);
    static final LinearLayout.LayoutParams fill_fill3 = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 3);
    static final LinearLayout.LayoutParams wrap_wrap = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0);
    static final LinearLayout.LayoutParams wrap_wrap1 = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
    static final LinearLayout.LayoutParams wrap_wrap2 = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 2);
    static final LinearLayout.LayoutParams wrap_wrap3 = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 3);

    /**
     * Random identifier made once per instance; it is one of the few fields not marked transient,
     * so it is kept when the list is serialized while the view state is not.
     */
    String uuID = UUID.randomUUID().toString();

    static final int bufferSize = 32768;
    transient String errorMsg = "";

    /**
     * Vertical layout that stacks the coordinator panel, the footer and the bottom bar; in
     * split-screen mode it also draws a one-pixel edge line on the side where initList reserved
     * one pixel of padding.
     */
    transient LinearLayout canvas;
    transient String headerContent;
    transient String footerContent;
    transient LinearLayout footer;
    transient FrameLayout header;
    transient WebView headerWeb;
    transient WebView footerWeb;
    /**
     * Filled by the HeaderLabel constructor, which inserts each new label at index 0, so the list
     * holds labels in reverse order of creation and must already exist before any HeaderLabel is
     * built.
     */
    transient ArrayList<HeaderLabel> headerLabels;
    transient LinearLayout scrollerPanel;
    transient ListBox listBox;
    /**
     * Only assigned when swipeRefresh is on, as a SwipeRefreshLayout wrapping listBox; otherwise
     * it stays null and listBox goes straight into scrollerPanel.
     */
    transient ViewGroup listLayout;
    transient LinearLayout listHeaderBar;
    transient AppBarLayout listHeaderBarPanel;
    /**
     * Created lazily by buildPlugin when the first widget plugin is built, so every lifecycle
     * method below treats null as having no widgets.
     */
    transient ArrayList<WidgetInterface> widgets;

    /**
     * Outermost view of this list, a FrameLayout holding canvas with the floating action button on
     * top; it is what the Controller's canvas shows in single-panel mode and what a node list's
     * dualPanelSwitcher shows on the right in split-screen mode.
     */
    transient FrameLayout rootPanel;
    transient FloatingActionButton floatingActionButton;

    int count = 0;
    /**
     * First completely visible row, refreshed by the ListBox scroll listener except while an
     * entity list is navigating.
     */
    transient int scrollPosition;
    transient Entity selectedEntity;
    transient Entity parentEntity;
    transient AppCompatTextView emptyText;
    transient String parentTitle;
    transient String listTitle;
    /**
     * Built only for a node list in split-screen mode inside showList; its first child is the
     * "select an item" placeholder, and addToDualPanel swaps entity list panels into it.
     */
    transient ViewAnimator dualPanelSwitcher;
    /**
     * Rebuilt by every createActionDialogButtons call and cleared when the closing animation of
     * showActionDialog ends, so one list holds at most one set of action dialog buttons at a time.
     */
    transient RelativeLayout actionDialogButtonPanel;
    transient AppCompatButton actionCancelButton;
    transient AppCompatButton actionExecuteButton;
    transient ActionDialog taskDialog;
    transient ActionDialog viewDialog;
    transient Dialog taskListPopup;
    transient AlertDialog collapsePopup;
    transient AlertDialog filterPopup;
    transient AlertDialog deleteDialog;

    transient boolean deleting = false;

    transient boolean inserting = false;
    /**
     * Sets of distinct entity colors and images seen in the rows; the icon header's click handler
     * compares their sizes to decide whether sorting by image or by color can order anything.
     */
    transient TreeSet<String> entityColors;
    transient TreeSet<String> entityImages;
    transient DisplayUtilities.Shadow topBarShadow;

    /**
     * The top bar's extra buttons, captured when an action dialog starts opening so the caller can
     * restore them once it closes.
     */
    transient AppCompatImageView[] parentActionButtons;
    transient AppCompatImageView[] bottomBarButtons;
    /**
     * Synchronized list created with room for 20 buttons in initList and emptied by dealloc.
     */
    transient List<AppCompatImageView> compassButtons;

    /**
     * swipeRefresh is fixed in initList and decides whether listBox is wrapped in a
     * SwipeRefreshLayout; headerLabelGesturing is true while a swipe on a column header is in
     * progress, and the ListBox layout manager refuses vertical scrolling during that time so the
     * swipe is not taken as a list scroll.
     */
    transient boolean swipeRefresh = false;
    transient boolean swipeRefreshing = false;
    transient boolean headerLabelGesturing = false;

    /**
     * When true, showList registers the list and finishes the click unlock but attaches no views;
     * an entity list whose schema is map-only is opened on the map instead.
     */
    transient boolean hidden = false;
    public transient boolean isNodeList = false;
    public transient boolean isEntityList = false;
    transient boolean useCardLayout = false;
    transient boolean isSplitScreen = false;
    transient boolean offlineCache = false;
    transient boolean offlineQueue = false;
    transient boolean showTasksOnList;
    /**
     * Page size for entity rows, taken from the schema for entity lists and forced to 0 for other
     * lists or negative schema values; it sizes the EntityListModel and the "Next {0} records"
     * paging.
     */
    transient int rowLimit = 0;

    transient EntitySchema entitySchema;
    transient EntityListModel items;
    /**
     * Indefinite snackbar offering the next page of rows; it is created only for entity lists, so
     * code reaching it must first check isEntityList.
     */
    transient Snackbar more;

    // Sizes in pixels for the given number of dips
    transient int s1;
    transient int s2;
    transient int s3;
    transient int s4;
    transient int s6;
    transient int s5;
    transient int s8;
    transient int s10;
    transient int s12;
    transient int s16;
    transient int s18;
    transient int s24;
    transient int s65;

    /**
     * blankIcon is loaded in the constructor, the other row icons in initList, before ListBox is
     * built, because the ListBox adapter receives folderIcon and navigateIcon.
     */
    transient Drawable blankIcon;
    transient Drawable navigateIcon;
    transient Drawable folderIcon;
    transient Drawable documentIcon;
    transient Drawable documentEditIcon;
    /**
     * filterInd is a small drawn yellow dot built in the constructor; the two sort indicators are
     * white SVG arrows at alpha 0xde.
     */
    transient Drawable filterInd;
    transient Drawable sortInd_ascending;
    transient Drawable sortInd_descending;
    /**
     * Theme's selectableItemBackground drawable, read once in the constructor.
     */
    transient Drawable selector;

    private static final int actionDialogButtonPanelColor = Color.parseColor("#424242");
    /**
     * HTML separator surrounded by non-breaking space entities, so the spacing survives HTML
     * whitespace collapsing; taskStepArrow below is the plain-text counterpart placed between task
     * step names.
     */
    static final String breadCrumbArrow = String.valueOf("&nbsp;&nbsp;&nbsp;\u276F&nbsp;&nbsp;&nbsp;");
    static final String taskStepArrow = String.valueOf(" \u2192 ");
    transient AppBar bottomBar;

    /**
     * Each of these five lifecycle methods forwards one event to every built widget, passing the
     * active content handler cast to AbstractContentHandler, and does nothing when no widget
     * plugin was ever built.
     */
    public final void connectWidgets() {
        if (widgets != null) {
            for (WidgetInterface widget : widgets) {
                widget.connect((AbstractContentHandler) Content.getInstance().activeContentHandler);
            }
        }
    }

    public final void resumeWidgets() {
        if (widgets != null) {
            for (WidgetInterface widget : widgets) {
                widget.resume((AbstractContentHandler) Content.getInstance().activeContentHandler);
            }
        }
    }

    /**
     * After telling each widget to destroy itself the list is emptied, so later connect, resume,
     * update or pause calls reach no widget until buildPlugin adds new ones.
     */
    public final void destroyWidgets() {
        if (widgets != null) {
            for (WidgetInterface widget : widgets) {
                widget.destroy((AbstractContentHandler) Content.getInstance().activeContentHandler);
            }
            widgets.clear();
        }
    }

    public final void updateWidgets() {
        if (widgets != null) {
            for (WidgetInterface widget : widgets) {
                widget.update((AbstractContentHandler) Content.getInstance().activeContentHandler);
            }
        }
    }

    public final void pauseWidgets() {
        if (widgets != null) {
            for (WidgetInterface widget : widgets) {
                widget.pause((AbstractContentHandler) Content.getInstance().activeContentHandler);
            }
        }
    }

    /**
     * Order matters here: the list kind flags and the schema settings are set first because the
     * EntityListModel needs rowLimit, and initList runs last because it reads the flags, rowLimit,
     * the pixel sizes and the icons set above. A null parentEntity leaves the schema null and
     * every schema-driven setting at its default.
     */
    public AbstractList(Entity parentEntity) {

        this.parentEntity = parentEntity;
        isNodeList = this instanceof NodeList;
        isEntityList = this instanceof EntityList;
        entitySchema = parentEntity != null ? Content.getInstance().getEntitySchema(parentEntity.entityName) : null;
        if (entitySchema != null) {
            offlineCache = isEntityList && entitySchema.offlineCache;
            offlineQueue = isEntityList && entitySchema.offlineQueue;
            useCardLayout = isEntityList && entitySchema.listCardLayout;
            showTasksOnList = entitySchema.showTasksOnList;
            // Only entity lists use the schema's row limit, and a negative value is clamped, so a
            // schema value of -5 becomes 0 and a node list always gets 0.
            rowLimit = isEntityList ? entitySchema.rowLimit : 0;
            rowLimit = rowLimit < 0 ? 0 : rowLimit;
        }

        items = new EntityListModel(rowLimit);

        // Split-screen mode is captured once at construction and later decides where canvas draws
        // its edge line and which padding side it gets.
        isSplitScreen = Controller.getInstance().isSplitScreenMode;

        // Pixel sizes for common dip values, computed once so drawing code does not convert on
        // every frame; for example at a density of 2, s16 holds 32 pixels.
        s1 = DisplayUtilities.getPixelsFromDips(1);
        s2 = DisplayUtilities.getPixelsFromDips(2);
        s3 = DisplayUtilities.getPixelsFromDips(3);
        s4 = DisplayUtilities.getPixelsFromDips(4);
        s6 = DisplayUtilities.getPixelsFromDips(6);
        s5 = DisplayUtilities.getPixelsFromDips(5);
        s8 = DisplayUtilities.getPixelsFromDips(8);
        s10 = DisplayUtilities.getPixelsFromDips(10);
        s12 = DisplayUtilities.getPixelsFromDips(12);
        s16 = DisplayUtilities.getPixelsFromDips(16);
        s18 = DisplayUtilities.getPixelsFromDips(18);
        s24 = DisplayUtilities.getPixelsFromDips(24);
        s65 = DisplayUtilities.getPixelsFromDips(65);

        blankIcon = Controller.getInstance().displayUtilities.getDrawable("blank_icon");

        // Fixed-size drawable of s16 by s16 that draws a yellow filled circle with a darker
        // outline; its paints are made on first draw and reused, and alpha and color filter
        // requests are ignored.
        filterInd = new Drawable() {

            Paint ballPaint = null;
            Paint ballLine = null;
            int s = s16;

            @Override
            public void draw(Canvas canvas) {
                if (ballPaint == null){
                    ballPaint = new Paint();
                    ballPaint.setAntiAlias(true);
                    ballPaint.setDither(true);
                    ballPaint.setStyle(Paint.Style.FILL_AND_STROKE);

                    ballLine = new Paint();
                    ballLine.setAntiAlias(true);
                    ballLine.setDither(true);
                    ballLine.setStyle(Paint.Style.STROKE);
                    ballLine.setStrokeWidth(1);

                    ballPaint.setColor(Color.YELLOW);
                    ballLine.setColor(DisplayUtilities.darker(ballPaint.getColor(), 0.3));
                }

                // The circle is centred with integer division and has radius s5, so at density 2
                // the 32-pixel square gets centre (16, 16) and radius 10.
                canvas.drawCircle(s/2, s/2, s5, ballPaint);
                canvas.drawCircle(s/2, s/2, s5, ballLine);
            }

            @Override
            public void setAlpha(int alpha) {

            }

            @Override
            public void setColorFilter(ColorFilter cf) {

            }

            @Override
            public int getOpacity() {
                return PixelFormat.TRANSLUCENT;
            }

            @Override
            public int getIntrinsicWidth() {
                return s;
            }

            @Override
            public int getIntrinsicHeight() {
                return s;
            }
        };

        sortInd_ascending = Controller.getInstance().displayUtilities.getDrawableFromSVG(
                "list/sortAscending", null, false, 16, 16, "#ffffff", 0xde);
        sortInd_descending = Controller.getInstance().displayUtilities.getDrawableFromSVG(
                "list/sortDescending", null, false, 16, 16, "#ffffff", 0xde);

        // The styled-attribute array is recycled right after the one drawable is read, as
        // TypedArray requires.
        TypedArray typedArray = Controller.getInstance().obtainStyledAttributes(new int[] {
                android.R.attr.selectableItemBackground });
        selector = typedArray.getDrawable(0);
        typedArray.recycle();

        initList();
    }

    /**
     * Assembles the view tree of the list: rootPanel holds canvas and the floating action button;
     * canvas stacks a CoordinatorLayout, the footer and the bottom bar; the CoordinatorLayout
     * holds the collapsing header bar panel and scrollerPanel, which stacks a shadow, the header
     * and either the swipe layout or listBox itself.
     */
    void initList() {

        int dim1 = 24;
        int dim2 = 26;
        navigateIcon = Controller.getInstance().displayUtilities.getDrawableFromSVG(
                "list/chevron", null, false, dim1, dim1, "#bdbdbd", 0xff);
        folderIcon = Controller.getInstance().displayUtilities.getDrawableFromSVG(
                "list/folder", null, false, dim2, dim2, "#bdbdbd", 0xff);
        documentIcon = Controller.getInstance().displayUtilities.getDrawableFromSVG(
                "list/document", null, false, dim2, dim2, "#bdbdbd", 0xff);
        documentEditIcon = Controller.getInstance().displayUtilities.getDrawableFromSVG(
                "list/documentEdit", null, false, dim2, dim2, "#bdbdbd", 0xff);
        // Both sets start empty here and are cleared and dropped by dealloc.
        entityImages = new TreeSet<>();
        entityColors = new TreeSet<>();

        // Built after the row icons above because its adapter is given folderIcon and navigateIcon
        // at construction.
        listBox = new ListBox(Controller.getInstance(), this);
        topBarShadow = Controller.getInstance().displayUtilities.new Shadow(Controller.getInstance(), Controller.getInstance().displayUtilities.shadowRadius, 0);
        // Header bar that consumes every touch it receives, so touches on it never reach the list
        // scrolling underneath.
        listHeaderBar = new LinearLayout(Controller.getInstance()) {
            @Override
            public boolean onTouchEvent(MotionEvent event) {
                return true;
            }
        };
        // Clearing the will-not-draw flag makes the layout run its own drawing, which a plain
        // LinearLayout would otherwise skip.
        listHeaderBar.setWillNotDraw(false);

        // Header and footer start hidden; buildPlugin sets their visibility to match listBox once
        // it has content for them.
        header = new FrameLayout(Controller.getInstance());
        header.setVisibility(View.GONE);
        header.setBackgroundColor(Color.WHITE);
        header.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT));

        footer = new LinearLayout(Controller.getInstance());
        footer.setVisibility(View.GONE);
        footer.setBackgroundColor(Color.WHITE);
        footer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        footer.setOrientation(LinearLayout.VERTICAL);
        footer.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);

        bottomBar = new AppBar(Controller.getInstance());
        bottomBar.setVisibility(View.GONE);

        // Swipe refresh is turned on for an entity list whose entity enables it or when the
        // content handler is a database handler, and for a node list under a form content handler
        // when at most one list is already active. The constructor runs before showList registers
        // this list, so the first node list sees zero active lists and qualifies.
        swipeRefresh = (isEntityList &&
                ((parentEntity != null && Content.getInstance().isSwipeRefresh(parentEntity.entityName))
                || Content.getInstance().isDatabaseHandler()))
                || (isNodeList
                && Content.getInstance().activeContentHandler instanceof ContentHandlerForm
                && Controller.getInstance().getActiveLists().size() <= 1);

        if (swipeRefresh) {
            listLayout = new SwipeRefreshLayout(Controller.getInstance());
            listLayout.setNestedScrollingEnabled(true);
            listLayout.addView(listBox, fill_fill1);
            ((SwipeRefreshLayout)listLayout).setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                // Pulling down reloads rows for an entity list and moves a shown floating button
                // back; for a node list it returns to the home screen after 400 ms.
                @Override
                public void onRefresh() {
                    if (isEntityList) {
                        ((EntityList) AbstractList.this)
                                .refreshList();
                        if (floatingActionButton != null && floatingActionButton.wasShown()) {
                            floatingActionButton.moveButton(true);
                        }
                    }
                    // Go home
                    if (isNodeList) {
                        Controller.getInstance().runOnUiThreadDelayed(new Runnable() {
                            public void run() {
                                Controller.getInstance().showHome();
                            }
                        }, 400);
                    }
                }
            });
        }

        final CollapsingToolbarLayout.LayoutParams p = new CollapsingToolbarLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        final CollapsingToolbarLayout listHeaderLayout = new CollapsingToolbarLayout(Controller.getInstance());
        listHeaderLayout.setTitleEnabled(false);
        listHeaderLayout.setBackgroundColor(Controller.getInstance().displayUtilities.appColor);
        listHeaderLayout.addView(listHeaderBar , p);
        final AppBarLayout.LayoutParams fab = new AppBarLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The header bar scrolls away with the list content and comes back as soon as the user
        // scrolls down again, without waiting for the top of the list.
        fab.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL
                | AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS);
        listHeaderBarPanel = new AppBarLayout(Controller.getInstance());
        listHeaderBarPanel.addView(listHeaderLayout, fab);
        // While the header bar is partly scrolled off (negative offset) the pull distance needed
        // to trigger a refresh is set to 9999 pixels, so a pull in that state practically cannot
        // start one; otherwise 0 is passed.
        listHeaderBarPanel.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                if (listLayout instanceof SwipeRefreshLayout) {
                    ((SwipeRefreshLayout)listLayout).setDistanceToTriggerSync(verticalOffset < 0 ? 9999 : 0);
                }
            }
        });

        // Panel under the header bar that, besides holding the list, draws an empty-home message
        // with an icon when this is the only active list, it is a node list, and the home has no
        // items or needs a valid login.
        scrollerPanel = new LinearLayout(Controller.getInstance()) {

            TextPaint paint;
            String label;
            Bitmap icon;
            float x, y;
            final String noLogin = Controller.getInstance().displayUtilities.getStringResource("Login to see your home items");
            final String noLoginItems = Controller.getInstance().displayUtilities.getStringResource("Your login has no home items");
            final String noItems = Controller.getInstance().displayUtilities.getStringResource("You have no home items");
            final int margin = DisplayUtilities.getPixelsFromDips(24);
            // Icon size is 250 on tablets and 150 otherwise, scaled by 0.75 in landscape and
            // truncated, so a phone in landscape gets 112.
            final int dim = (int) (( (Controller.getInstance().isTablet ? 250 : 150) * ((Controller.getInstance().isLandscapeMode ? .75f : 1.0f)))) ;
            final Bitmap iconLock = Controller.getInstance().displayUtilities.getBitmapFromSVG("home/lock", null, false, dim, dim);
            final Bitmap iconUnlock = Controller.getInstance().displayUtilities.getBitmapFromSVG("home/lock-open", null, false, dim, dim);
            final Bitmap iconBlock = Controller.getInstance().displayUtilities.getBitmapFromSVG("home/block", null, false, dim, dim);
            final ArrayList<String> labelLines = new ArrayList<>();

            @Override
            public void onDraw(Canvas canvas) {
                super.onDraw(canvas);
                if (paint == null) {
                    paint = new TextPaint();
                    paint.setColor(Color.parseColor("#bdbdbd"));
                    paint.setTextSize((Controller.getInstance().isTablet ? 22 : 16) * DisplayUtilities.metrics.scaledDensity);
                    paint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL));
                    paint.setAntiAlias(true);
                    paint.setDither(true);
                    paint.setSubpixelText(true);
                    paint.setLinearText(true);
                }
                float adjust;
                int w = getWidth();
                int h = getHeight();
                int pos;

                // Home
                if (Content.getInstance().activeContent != null
                        && isNodeList
                        && !Controller.getInstance().isFinishing()
                        && Controller.getInstance().getActiveLists().size() == 1) {

                    // The message is drawn when the home has no entities, or when a login is
                    // required but not valid, even if home entities exist.
                    if (Content.getInstance().activeContent.contentHomeEntities.isEmpty()
                            || (Content.getInstance().isLogonRequired()
                            && !Content.getInstance().isLogonValid())) {

                        // Label and icon follow the same choice: login required and valid gives
                        // the "no home items" text with the open lock, login required and not
                        // valid gives the login prompt with the closed lock, and no login required
                        // gives the plain "no home items" text with the block icon.
                        label = (Content.getInstance().isLogonRequired()
                                ? (Content.getInstance().isLogonValid()
                                ? noLoginItems : noLogin) : noItems);
                        icon = (Content.getInstance().isLogonRequired()
                                ? (Content.getInstance().isLogonValid()
                                ? iconUnlock : iconLock) : iconBlock);
                        // The icon is centred horizontally with its bottom edge on the vertical
                        // centre, so the text lines drawn below start just under it.
                        x = (w / 2) - (icon.getWidth() / 2);
                        y = (h / 2) - icon.getHeight();
                        canvas.drawBitmap(icon, x, y, paint);
                        labelLines.clear();
                        // breakText returns how many characters fit in the width minus both
                        // margins; if all fit there is one line, otherwise the break moves back to
                        // the last space. With 20 characters fitting "Your login has no home
                        // items", position 20 falls inside "home", moves back to the space at 17,
                        // and the lines become "Your login has no" and " home items". If no space
                        // is found the first line is empty and the whole label goes on the second.
                        pos = paint.breakText(label, true, w - (margin * 2), null);
                        if (pos == label.length()) {
                            labelLines.add(label);
                        } else {
                            while (pos > 0 && label.charAt(pos) != ' ') pos--;
                            labelLines.add(label.substring(0, pos));
                            labelLines.add(label.substring(pos));
                        }
                        // There are at most two lines; the first baseline sits one text size below
                        // the vertical centre and the second a further text size plus s4 below
                        // that.
                        adjust = 0;
                        for (String line : labelLines) {
                            x = (w / 2) - (paint.measureText(line) / 2);
                            y = (h / 2) + paint.getTextSize() + adjust;
                            canvas.drawText(line, x, y, paint);
                            adjust = paint.getTextSize() + s4;
                        }
                    }

                }
            }
        };
        scrollerPanel.setOrientation(LinearLayout.VERTICAL);
        scrollerPanel.addView(topBarShadow, ViewGroup.LayoutParams.MATCH_PARENT, Controller.getInstance().displayUtilities.shadowRadius);
        scrollerPanel.addView(header, fill_wrap);
        // The swipe layout already contains listBox, so only one of the two is added to avoid
        // giving listBox two parents.
        scrollerPanel.addView(swipeRefresh ? listLayout : listBox, fill_fill1);
        scrollerPanel.setBackgroundColor(useCardLayout ? backgroundDarkColor : Color.WHITE);

        // The scrolling-view behavior on the second parameters places scrollerPanel below the app
        // bar and lets nested scrolls from the list collapse and expand the header bar.
        final CoordinatorLayout.LayoutParams p1 = new CoordinatorLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        final CoordinatorLayout.LayoutParams p2 = new CoordinatorLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        p2.setBehavior(new AppBarLayout.ScrollingViewBehavior());
        CoordinatorLayout coordinatorPanel = new CoordinatorLayout(Controller.getInstance());
        coordinatorPanel.addView(listHeaderBarPanel, p1);
        coordinatorPanel.addView(scrollerPanel, p2);
        // In split-screen mode a one-pixel black line is drawn on the left edge of a node list's
        // canvas and on the right edge of an entity list's canvas, inside the one-pixel padding
        // set further down.
        canvas = new LinearLayout(Controller.getInstance()) {

            Paint line;
            @Override
            public void onDraw(Canvas canvas) {
                super.onDraw(canvas);
                if (line == null) {
                    line = new Paint();
                    line.setAntiAlias(false);
                    line.setDither(false);
                    line.setColor(Color.BLACK);
                    line.setStyle(Paint.Style.STROKE);
                    line.setStrokeWidth(1);
                }
                int w = getWidth();
                int h = getHeight();
                if (isSplitScreen) {
                    if (isNodeList) canvas.drawLine(0, 0, 0, h, line);
                    else canvas.drawLine(w - 1, 0, w - 1, h, line);
                }
            }
        };
        // Needed for the onDraw override above to run at all, since the layout has no other reason
        // to draw.
        canvas.setWillNotDraw(false);
        canvas.setOrientation(LinearLayout.VERTICAL);
        canvas.setBackgroundColor(useCardLayout ? backgroundDarkColor : Color.WHITE);
        canvas.addView(coordinatorPanel, fill_fill1);
        canvas.addView(footer, fill_wrap);
        canvas.addView(bottomBar, fill_wrap);
        // The global layout listener is shared from the Controller and is removed from this canvas
        // in dealloc.
        canvas.getViewTreeObserver().addOnGlobalLayoutListener(Controller.getInstance().canvasLayoutListener);

        if (isSplitScreen) {
            if (isNodeList) {
                canvas.setPadding(1, 0, 0, 0);
            } else {
                canvas.setPadding(0, 0, 1, 0);
            }
        }

        // The floating button is tied to listBox and then sits on top of canvas in rootPanel, so
        // it floats over the rows.
        floatingActionButton = new FloatingActionButton(Controller.getInstance(), listBox);
        floatingActionButton.attachToView();

        rootPanel = new FrameLayout(Controller.getInstance());
        rootPanel.addView(canvas, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        rootPanel.addView(floatingActionButton, FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);

        // The Show action loads the next page on a worker thread, starting after the rows already
        // loaded, then on the UI thread tells the adapter which rows were inserted. With 50 rows
        // shown, c is 50, loading starts at row 51, and if 30 rows arrive the adapter is told that
        // 30 rows were inserted at position 50; c is read before loading so only the new rows are
        // announced.
        if (isEntityList) {
            more = Snackbar.make(canvas, " ", Snackbar.LENGTH_INDEFINITE)
                    .setActionTextColor(Color.YELLOW)
                    .setAction(Controller.getInstance().displayUtilities.getStringResource("Show"),
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Controller.getInstance().runOnWorkerThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            final EntityList entityList = (EntityList) AbstractList.this;
                                            final int c = entityList.getListBox().getAdapter().getItemCount();
                                            entityList.getEntities(entityList.listAttributes, entityList.listSelections, entityList.listSelectionData,
                                                    AbstractList.this.items.count() + 1,
                                                    rowLimit, entityList.listSelectionMatchCase);
                                            Controller.getInstance().runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (entityList != null && entityList.getListBox() != null) {
                                                        entityList.getListBox().getAdapter().notifyItemRangeInserted(c, entityList.getListBox().getAdapter().getItemCount() - c);
                                                        entityList.showStats();
                                                    }
                                                }
                                            });
                                        }
                                    });
                                }
                            });
        }

        compassButtons = Collections.synchronizedList(new ArrayList<AppCompatImageView>(20));

    }

    public final Entity getParentEntity() {
        return parentEntity;
    }

    public final Entity getSelectedEntity() {
        return selectedEntity;
    }

    /**
     * Looks up a title for the task under the key internalName, or internalName::name when a name
     * is given, in the parent entity's schema. Without a title it falls back to the name, or else
     * the part of internalName after its last dot, case-fixed and localized: internalName
     * "a.b.Approve" with no name and no title gives the resource for the fixed-case "Approve".
     */
    final String getTaskDisplayName(String internalName, String name) {
        String newName, key;
        key = internalName + (name != null && !name.isEmpty() ? "::" + name : "");
        newName = (parentEntity != null ? Controller.getInstance().displayUtilities.getStringResource(
                Content.getInstance().getTaskTitle(parentEntity.entityName, key)) : null);
        if (newName == null || newName.isEmpty()) {
            int index = internalName.lastIndexOf('.');
            String shortName = index > -1 ? internalName.substring(index + 1) : internalName;
            newName = Controller.getInstance().displayUtilities.getStringResource(
                    Utilities.fixCase(name != null && !name.isEmpty() ? name : shortName));
        }
        return newName;
    }

    public final AppBarLayout getListHeaderBarPanel() {
        return listHeaderBarPanel;
    }

    public final ListBox getListBox() {
        return listBox;
    }

    public final LinearLayout getListPanel() {
        return scrollerPanel;
    }
    public final FrameLayout getRootPanel() {
        return rootPanel;
    }

    public final AppCompatImageView[] getBottomBarButtons() {
        return bottomBarButtons;
    }

    public final EntityListModel getItems() {
        return items;
    }

    /**
     * Returns a new model that copies the sort settings and filters and then adds the rows: a
     * filtered copy walks positions up to the length of the index array through get(i), an
     * unfiltered copy iterates every row of the model. Null rows and rows without an entity name
     * are skipped in both cases.
     */
    public final EntityListModel getItemsCopy(boolean filtered) {
        EntityListModel ct = new EntityListModel();
        ct.sortByGroup = items.sortByGroup;
        ct.sortByGroupType = items.sortByGroupType;
        ct.sortable = items.sortable;
        ct.getFilters().putAll(items.getFilters());
        if (filtered) {
            Entity entity;
            for (int i = 0; i < items.getIndexes().length; i++) {
                entity = items.get(i);
                if (entity != null && entity.entityName != null) {
                    ct.addEntity(entity);
                }
            }
        } else {
            for (Entity entity : items) {
                if (entity != null && entity.entityName != null) {
                    ct.addEntity(entity);
                }
            }
        }
        return ct;
    }

    public final int getHeaderHeight() {
        return DisplayUtilities.getMeasuredHeight(header);
    }

    public final int getFooterHeight() {
        return DisplayUtilities.getMeasuredHeight(footer);
    }

    public final WebView getHeaderWeb() {
        return headerWeb;
    }

    public final WebView getFooterWeb() {
        return footerWeb;
    }

    public final ArrayList<WidgetInterface> getWidgets() {
        return widgets;
    }

    public final FloatingActionButton getFloatingActionButton() {
        return floatingActionButton;
    }

    void showList() {
        showList(false);
    }

    /**
     * Shows this list unless the activity is finishing or a canvas is missing, in which case it
     * only unlocks clicks; a pending content reset also takes priority and triggers doReset
     * instead. A visible list builds its plugins, picks animations and attaches its views, a
     * hidden list only checks the map-only case, and both are then registered in activeLists with
     * a delayed step that finishes the top bar and unlocks clicks.
     */
    void showList(boolean screenUnlocking) {
        if (!Controller.getInstance().isFinishing()
                && Controller.getInstance().canvas != null
                && canvas != null) {
            if (Content.getInstance().reset) {
                lockClick(false);
                Controller.getInstance().doReset();
            } else {
                if (!hidden) {
                    if (listHeaderBar.getChildCount() == 0)
                        listHeaderBar.addView(new Space(Controller.getInstance()), 1, 0);
                    // The slide-in start offset is reset before the plugins are built because
                    // buildPlugin raises it to 400 when a plugin has content; the delayed step
                    // below waits 500 ms plus this offset, so 500 ms without plugins and 900 ms
                    // with one.
                    Controller.getInstance().slideIn.setStartOffset(0);
                    buildPlugin(headerContent, header);
                    buildPlugin(footerContent, footer);

                    // The first list on an empty canvas fades in; later lists slide in, except
                    // when the screen is being unlocked, where they fade.
                    if (Controller.getInstance().canvas.getChildCount() > 0) {
                        Controller.getInstance().canvas.setInAnimation(screenUnlocking ?
                                Controller.getInstance().fadeIn : Controller.getInstance().slideIn);
                    } else {
                        Controller.getInstance().canvas.setInAnimation(Controller.getInstance().fadeIn);
                    }
                    Controller.getInstance().canvas.setOutAnimation(Controller.getInstance().stay);

                    // The previously active list is looked up before this one is registered; if
                    // its floating button is visible, hidden and attached, it is asked to move.
                    AbstractList lastList = Controller.getInstance().getActiveList();
                    if (lastList != null
                            && lastList.floatingActionButton != null
                            && lastList.floatingActionButton.getVisibility() == View.VISIBLE
                            && lastList.floatingActionButton.isHidden()
                            && lastList.floatingActionButton.isAttached()) {
                        lastList.floatingActionButton.moveButton(false);
                    }

                    // Split screen list
                    if (Controller.getInstance().isSplitScreenMode) {
                        // Node list on the left panel
                        if (isNodeList) {

                            // Divider drawable that draws a gray vertical line s2 thick at its
                            // left edge between the node list and the right panel.
                            Drawable dividerImage = new Drawable() {

                                Paint linePaint;

                                @Override
                                public void draw(Canvas canvas) {
                                    if (linePaint == null) {
                                        linePaint = new Paint();
                                        linePaint.setColor(Color.GRAY);
                                        linePaint.setStyle(Paint.Style.FILL_AND_STROKE);
                                        linePaint.setAntiAlias(false);
                                        linePaint.setDither(false);
                                        linePaint.setStrokeWidth(s2);
                                    }
                                    canvas.drawLine(0, 0, 0, canvas.getHeight(), linePaint);
                                }

                                @Override
                                public void setAlpha(int alpha) {

                                }

                                @Override
                                public void setColorFilter(ColorFilter cf) {

                                }

                                @Override
                                public int getOpacity() {
                                    return PixelFormat.OPAQUE;
                                }
                            };

                            AppCompatImageView divider = new AppCompatImageView(Controller.getInstance());
                            divider.setImageDrawable(dividerImage);
                            divider.setPadding(0, 0, 0 , 0);
                            divider.setClickable(true);
                            divider.setMinimumWidth(s2);

                            // Placeholder for the right panel, shown until an entity list is
                            // opened there; it is clickable so taps on it do not reach views
                            // behind it.
                            emptyText = new AppCompatTextView(Controller.getInstance());
                            emptyText.setText(Controller.getInstance().displayUtilities.getStringResource("Select an item on the left panel"));
                            emptyText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
                            emptyText.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
                            emptyText.setGravity(Gravity.CENTER);
                            emptyText.setClickable(true);
                            emptyText.setBackgroundColor(DisplayUtilities.grayBackground);
                            LinearLayout emptyPanel = new LinearLayout(Controller.getInstance());
                            emptyPanel.setOrientation(LinearLayout.VERTICAL);
                            emptyPanel.addView(Controller.getInstance().displayUtilities.new Shadow(Controller.getInstance(),
                                            Controller.getInstance().displayUtilities.shadowRadius, DisplayUtilities.grayBackground),
                                    new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                            Controller.getInstance().displayUtilities.shadowRadius));
                            emptyPanel.addView(emptyText, fill_fill);

                            dualPanelSwitcher = new ViewAnimator(Controller.getInstance());
                            dualPanelSwitcher.addView(emptyPanel, fill_fill);

                            // The two-panel layout places the node list's rootPanel with weight 2,
                            // the divider, and the right-panel switcher with weight 1, and is
                            // tagged with this list.
                            LinearLayout dualCanvas = new LinearLayout(Controller.getInstance());
                            dualCanvas.setOrientation(LinearLayout.HORIZONTAL);
                            dualCanvas.addView(rootPanel, fill_fill2);
                            dualCanvas.addView(divider, wrap_fill);
                            dualCanvas.addView(dualPanelSwitcher, fill_fill1);
                            dualCanvas.setTag(this);

                            // The dual canvas is added only if it is not already a child, then
                            // shown by index, so calling showList again does not add a second
                            // copy.
                            if (Controller.getInstance().canvas.indexOfChild(dualCanvas) < 0) {
                                Controller.getInstance().canvas.addView(dualCanvas, fill_fill);
                            }
                            Controller.getInstance().canvas.setDisplayedChild(Controller.getInstance().canvas.indexOfChild(dualCanvas));
                        }
                        // Entity list for the right panel
                        else {
                            // An entity list in split-screen mode goes into the right panel of the
                            // node list. If the active list is another entity list it is
                            // deallocated first and the node list is taken as the active list or,
                            // failing that, the previous list; if the active list is the node list
                            // it is used directly. With no active list nothing is attached.
                            AbstractList list = Controller.getInstance().getActiveList();
                            if (list != null) {
                                if (list.isEntityList) {
                                    list.dealloc();
                                    NodeList nodeList = Controller.getInstance().getActiveList().isNodeList ? (NodeList) Controller.getInstance().getActiveList() : (NodeList) Controller.getInstance().getPreviousList();
                                    addToDualPanel(nodeList, (EntityList) this);
                                } else {
                                    addToDualPanel((NodeList) list, (EntityList) this);
                                }
                            }
                        }

                    }
                    // Single panel list
                    else {
                        // Single panel: rootPanel is added once and then made the displayed child
                        // of the Controller's view animator.
                        if (Controller.getInstance().canvas.indexOfChild(rootPanel) < 0) {
                            Controller.getInstance().canvas.addView(rootPanel, fill_fill);
                        }
                        Controller.getInstance().canvas.setDisplayedChild(Controller.getInstance().canvas.indexOfChild(rootPanel));
                    }
                } else {
                    // A hidden entity list whose selected entity's schema is map-only goes
                    // straight to the map; selectedEntity must be set before showList in this
                    // case.
                    if (isEntityList) {
                        EntityList entityList = (EntityList) this;
                        if (Content.getInstance().getEntitySchema(selectedEntity.entityName).showMapOnly)
                            Controller.getInstance().showOnMap(
                                    Content.getInstance().getEntityTitle(selectedEntity, false), entityList, false);
                    }
                }

                // Registered whether or not the list is hidden, and dealloc removes it again.
                Controller.getInstance().activeLists.add(this);
                Controller.getInstance().updateBackButton();

                // Runs once the slide animation has had time to finish: it shows and clears any
                // pending content message and, for a visible list, updates the top bar and tells
                // the content handler the list is shown, and it always unlocks clicks.
                Controller.getInstance().runOnUiThreadDelayed(new Runnable() {
                    public void run() {
                        if (Content.getInstance().message != null
                                && !Content.getInstance().message.isEmpty()) {
                            Controller.getInstance().showInformation(Content.getInstance().message);
                            Content.getInstance().message = "";
                        }
                        if (!hidden) {
                            // The top bar label is left alone when the active list is a node list
                            // whose content requires a login that is not yet valid.
                            if (!(Controller.getInstance().activeLists.size() > 0
                                    && Controller.getInstance().getActiveList().isNodeList
                                    && Content.getInstance().isLogonRequired()
                                    && !Content.getInstance().isLogonValid())) {
                                Controller.getInstance().setTopBarLabel();
                            }
                            if (Content.getInstance().activeContentHandler instanceof AbstractContentHandler)
                                ((AbstractContentHandler) Content.getInstance().activeContentHandler).onShowList(AbstractList.this);
                        }
                        lockClick(false);
                    }
                }, 500L + Controller.getInstance().slideIn.getStartOffset());
            }
        } else {
            lockClick(false);
        }
    }

    /**
     * Puts an entity list's rootPanel into the node list's right-panel switcher: the new panel is
     * added last and faded in, the node list rows are refreshed, and the previously shown right
     * view, at first the placeholder, is removed with still animations so its removal shows no
     * motion. The switcher therefore holds only the newest entity list once the call ends.
     */
    final void addToDualPanel(NodeList nodeList, EntityList entityList) {
        if (nodeList.dualPanelSwitcher != null) {
            View currentRightView = nodeList.dualPanelSwitcher.getCurrentView();
            nodeList.dualPanelSwitcher.setOutAnimation(Controller.getInstance().stay);
            nodeList.dualPanelSwitcher.setInAnimation(Controller.getInstance().dualScreenFadeIn);
            nodeList.dualPanelSwitcher.addView(entityList.rootPanel, fill_fill);
            nodeList.dualPanelSwitcher.setDisplayedChild(nodeList.dualPanelSwitcher.getChildCount() - 1);
            nodeList.listBox.invalidateViews();
            if (currentRightView != null) {
                nodeList.dualPanelSwitcher.setOutAnimation(Controller.getInstance().stay);
                nodeList.dualPanelSwitcher.setInAnimation(Controller.getInstance().stay);
                nodeList.dualPanelSwitcher.removeView(currentRightView);
            }
        }
    }

    final void lockClick(boolean locked) {
        Controller.getInstance().lockClick(locked);
    }

    @SuppressLint({"JavascriptInterface", "SetJavaScriptEnabled"})
    void buildPlugin(String content, ViewGroup pluginLayout) {

        if (pluginLayout != null) {

            pluginLayout.setClickable(true);
            if (content != null && !content.trim().isEmpty()) {
                if(content.toLowerCase().startsWith("widget://")) {
                    try {
                        String widgetName = content.substring(9);
                        @SuppressWarnings({"unchecked", "rawtypes"})
                        Class widgetClass = Class.forName(widgetName);
                        @SuppressWarnings("unchecked")
                        Constructor<WidgetInterface> widgetConstructor = widgetClass.getConstructor();
                        WidgetInterface widgetInstance = widgetConstructor.newInstance();
                        View view = widgetInstance.create((AbstractContentHandler) Content.getInstance().activeContentHandler, this);
                        pluginLayout.addView(view);
                        if (widgets == null)
                            widgets = new ArrayList<>(1);
                        widgets.add(widgetInstance);
                    } catch (Exception ex) {
                        Controller.getInstance().reportException(ex);
                        Controller.getInstance().showWarning(
                                Controller.getInstance().displayUtilities.getStringResource("Error creating widget:")
                                        + "\n\n" + ex);
                    }
                } else {

                    // JavaScript is enabled and caching is off, so each build reloads the content;
                    // zoom is disabled to keep the plugin at a fixed layout.
                    WebView webContent = new WebView(Controller.getInstance());
                    webContent.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                    webContent.setBackgroundColor(Color.WHITE);
                    webContent.setFocusable(true);
                    webContent.setVerticalScrollBarEnabled(true);
                    webContent.setHorizontalScrollBarEnabled(true);
                    webContent.getSettings().setGeolocationEnabled(true);
                    webContent.getSettings().setDefaultTextEncodingName("UTF-8");
                    webContent.getSettings().setJavaScriptEnabled(true);
                    webContent.getSettings().setSupportZoom(false);
                    webContent.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
                    // A plain http page can be altered on the way, so it gets no native bridge
                    if (!content.toLowerCase().startsWith("http://"))
                        webContent.addJavascriptInterface(Content.getInstance().activeContentHandler,
                                "sparkJavascriptInterface");

                    // URL content gets a client that keeps links out of this view; anything else
                    // is treated as inline HTML with no base URL.
                    if (content.toLowerCase().startsWith("http://")
                            || content.toLowerCase().startsWith("https://")
                            || content.toLowerCase().startsWith("file://")) {

                        // Returning true stops the plugin from navigating itself. http and https
                        // links, mailto links and, when the device has a phone, tel links open in
                        // another app as a new task, with a warning when no app can handle them;
                        // file links open in the app's web dialog; anything else falls back to the
                        // default handling.
                        webContent.setWebViewClient(new WebViewClient() {
                            @Override
                            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                                boolean result = true;

                                if (url.toLowerCase().startsWith("http")
                                        || url.startsWith("mailto:")
                                        || (url.startsWith("tel:") && Controller.getInstance().isPhoneAvailable())) {
                                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                                    try {
                                        Controller.getInstance().startActivity(intent);
                                    } catch (ActivityNotFoundException e) {
                                        Controller.getInstance().showWarning(
                                                Controller.getInstance().displayUtilities.getStringResource("No app found to open link."));
                                    }
                                } else if (url.toLowerCase().startsWith("file")) {
                                    Controller.getInstance().showWebDialog(null, url,
                                            null, null, true, false, false);
                                } else {
                                    result = super.shouldOverrideUrlLoading(view, url);
                                }
                                return result;
                            }

                            @Override
                            public void onPageFinished(WebView viewer, String url) {
                                super.onPageFinished(viewer, url);
                            }
                        });

                        final String url = content;
                        // The page is loaded only when the network check returns null; for any
                        // other result the WebView is added but stays blank.
                        if (NetworkHandler.getInstance().isAvailable(url) == null) {
                            webContent.loadUrl(url);
                        }
                    } else {
                        webContent.loadDataWithBaseURL(null, content, "text/html", "UTF-8", null);
                    }

                    pluginLayout.addView(webContent);

                    // When a header web view already exists it is detached and destroyed after the
                    // new one is added, so repeated showList calls keep only one web view in the
                    // header; the footer follows the same rule below.
                    if (pluginLayout == header) {
                        if (headerWeb != null) {
                            header.removeView(headerWeb);
                            headerWeb.setWebViewClient(null);
                            headerWeb.removeAllViews();
                            headerWeb.destroy();
                            headerWeb = null;
                        }
                        headerWeb = webContent;
                    }

                    if (pluginLayout == footer) {
                        if (footerWeb != null) {
                            footer.removeView(footerWeb);
                            footerWeb.setWebViewClient(null);
                            footerWeb.removeAllViews();
                            footerWeb.destroy();
                            footerWeb = null;
                        }
                        footerWeb = webContent;
                    }
                }

                // Header and footer follow listBox visibility here, and ListBox.setVisibility
                // keeps them in step afterwards.
                pluginLayout.setVisibility(listBox.getVisibility());
                pluginLayout.requestFocus();
                // Raises the slide-in start offset to 400 ms, which showList adds to its 500 ms
                // delay before finishing.
                Controller.getInstance().slideIn.setStartOffset(400);
            }
        }
    }

    /**
     * Cancels the collapse and filter popups only while they are showing; a popup that is not
     * showing keeps its reference.
     */
    void disposeDialogs() {
        if (collapsePopup != null && collapsePopup.isShowing()) {
            collapsePopup.cancel();
            collapsePopup = null;
        }
        if (filterPopup != null && filterPopup.isShowing()) {
            filterPopup.cancel();
            filterPopup = null;
        }
    }

    /**
     * Tears down this list's views, web views, widgets, cached bitmaps and references. Popup
     * disposal is posted to the UI thread, and the rest runs in an order with dependencies: the
     * row loop needs listBox's adapter and runs before listBox is dropped, the floating button is
     * removed from rootPanel before rootPanel is dropped, and the list leaves activeLists last.
     */
    void dealloc() {

        Controller.getInstance().runOnUiThread(new Runnable() {
            public void run() {
                disposeDialogs();
            }
        });

        if (headerWeb != null && header != null) {
            header.removeView(headerWeb);
            headerWeb.setWebViewClient(null);
            headerWeb.removeAllViews();
            headerWeb.destroy();
            headerWeb = null;
        }

        if (footerWeb != null && footer != null) {
            footer.removeView(footerWeb);
            footerWeb.setWebViewClient(null);
            footerWeb.removeAllViews();
            footerWeb.destroy();
            footerWeb = null;
        }

        if (header != null) {
            header.removeAllViews();
            header = null;
        }

        if (footer != null) {
            footer.removeAllViews();
            footer = null;
        }

        // The shadow was added to scrollerPanel in initList, so it is expected to still have a
        // parent here.
        if (topBarShadow != null) {
            ((ViewGroup) topBarShadow.getParent()).removeView(topBarShadow);
            topBarShadow.removeAllViews();
            topBarShadow = null;
        }

        if (entityImages != null) {
            entityImages.clear();
            entityImages = null;
        }

        if (entityColors != null) {
            entityColors.clear();
            entityColors = null;
        }

        // Removing the action and detaching the button from its view before dropping the field
        // lets nothing keep reaching the list through it.
        if (floatingActionButton != null) {
            rootPanel.removeView(floatingActionButton);
            floatingActionButton.setAction(null);
            floatingActionButton.removeFromView();
            floatingActionButton = null;
        }

        if (bottomBar != null) {
            bottomBar.dealloc();
            bottomBar = null;
        }

        if (bottomBarButtons != null) {
            for (AppCompatImageView button : bottomBarButtons) {
                if (button != null) {
                    button.setBackground(null);
                }
            }
            bottomBarButtons = null;
        }

        if (compassButtons != null) {
            compassButtons.clear();
            compassButtons = null;
        }

        if (emptyText != null) {
            emptyText = null;
        }
        emptyText = null;
        if (dualPanelSwitcher != null) {
            dualPanelSwitcher.removeAllViews();
            dualPanelSwitcher = null;
        }

        if (widgets != null) {

            for (WidgetInterface widget : widgets) {

                widget.destroy((AbstractContentHandler) Content.getInstance().activeContentHandler);
                if (widget instanceof android.webkit.WebView) {
                    ((android.webkit.WebView) widget).setVisibility(View.INVISIBLE);
                    ((android.webkit.WebView) widget).setWebViewClient(null);
                    ((android.webkit.WebView) widget).removeAllViews();
                    ((android.webkit.WebView) widget).destroy();
                }
            }
            widgets.clear();
            widgets = null;
        }

        if (listLayout != null) {
            listLayout.removeAllViews();
            listLayout = null;
        }

        // For entity lists, each row's photo attributes have their cached bitmaps removed by keys
        // built from the entity name and its ID values. The key grows by one ID at a time and each
        // step is removed, so an entity "Person" with IDs 1 and 2 removes "Person.1" and then
        // "Person.1.2"; each row is then deallocated and all filters and rows are cleared.
        if (items != null) {
            for(Object item : items) {
                if (isEntityList) {
                    Entity entity = (Entity)item;
                    if (entity != null) {
                        AbstractListAdapter adapter = (AbstractListAdapter) listBox.getAdapter();
                        for(Attribute attribute : adapter.listAttributes) {
                            if (attribute.type == Attribute.Type.PHOTO) {
                                StringBuilder imageName = new StringBuilder(entity.entityName);
                                for(String id : Content.getInstance().getIDs(entity.entityName)) {
                                    Object idValue = entity.entityData.get(id);
                                    if (idValue != null) {
                                        imageName.append(".").append(idValue);
                                    }
                                    Controller.getInstance().getBitmapCache().remove(imageName.toString());
                                }
                            }
                        }
                        entity.dealloc();
                    }
                }
            }
            items.getFilters().clear();
            items.getFiltersMatchCase().clear();
            items.clear();
        }

        if (listBox != null) {
            Controller.getInstance().unbindDrawables(listBox);
            AbstractListAdapter listAdapter = (AbstractListAdapter) listBox.getAdapter();
            if (listAdapter != null) {
                listAdapter.dealloc();
            }
            // Every child of the layout manager is cast to a ListItem and its entity reference
            // cleared, so no row view keeps an entity after the list is gone.
            for(int i=0; i < listBox.getLayoutManager().getChildCount(); i++) {
                ((AbstractListAdapter.ListItem)listBox.getLayoutManager().getChildAt(i)).entity = null;
            }
            // Breaks the back-reference from the ListBox, whose scroll and draw code would
            // otherwise keep this list reachable.
            listBox.abstractList = null;
            listBox = null;
        }

        if (listHeaderBar != null) {
            listHeaderBar.removeAllViews();
            listHeaderBar = null;
        }

        if (listHeaderBarPanel != null) {
            listHeaderBarPanel.removeAllViews();
            listHeaderBarPanel = null;
        }

        if (headerLabels != null) {
            headerLabels.clear();
            headerLabels = null;
        }

        // The global layout listener added in initList is removed here so the Controller's
        // listener no longer tracks this canvas.
        if (canvas != null) {
            Controller.getInstance().unbindDrawables(canvas);
            canvas.getViewTreeObserver()
                    .removeOnGlobalLayoutListener(Controller.getInstance().canvasLayoutListener);
            canvas.removeAllViews();
            canvas.setTag(null);
            canvas = null;
        }

        if (rootPanel != null) {
            rootPanel.removeAllViews();
            rootPanel = null;
        }

        more = null;
        parentActionButtons = null;

        blankIcon = null;
        navigateIcon = null;
        folderIcon = null;
        documentIcon = null;
        documentEditIcon = null;

        blankIcon = null;
        documentEditIcon = null;
        documentIcon = null;
        folderIcon = null;
        navigateIcon = null;
        entitySchema = null;

        filterInd = null;
        sortInd_ascending = null;
        sortInd_descending = null;

        Controller.getInstance().activeLists.remove(this);
    }

    /**
     * Tells a header whether its column is the current sort column. It needs a non-empty sortable
     * model that is not sorted by distance, and either an exact column match or, for the combined
     * icon column name, a sort column contained in that name: a sort column of "***entityImage***"
     * counts as sorted for the icon header.
     */
    final boolean isSortedBy(String colName) {
        return items != null
                && !items.isEmpty()
                && !items.sortByDistance
                && items.sortable
                && colName != null
                && items.sortColumn != null
                && (items.sortColumn.equals(colName)
                || (colName.equals("***entityColor******entityImage***")
                && "***entityColor******entityImage***".contains(items.sortColumn)));
    }

    public final void setTitle(String title) {
        listTitle = title;
        Controller.getInstance().setTopBarLabel();
    }

    /**
     * Read by showList, so it must be set before showList to change how the list is shown.
     */
    public final void setHidden(boolean hidden) {
        this.hidden = hidden;
    }


    /**
     * Builds a cache key of the form cache::kind::entity::ids, with the entity name URL-encoded
     * and the IDs printed as a map in ID order. An entity list entry "Order Item" with ID no=5
     * gives "cache::entityList::Order+Item::{no=5}"; if encoding failed the result would be only
     * the "cache::" prefix.
     */
    final String getFileCacheName(final Entity entity) {
        LinkedHashMap<String, Object> keys = new LinkedHashMap<>(entity.entityIDs.size());
        for (String id : entity.entityIDs) {
            keys.put(id, entity.entityData.get(id));
        }
        String app = "cache::";
        try {
            app += (isEntityList ? "entityList" : "nodeList") + "::"
                    + URLEncoder.encode(entity.entityName, "UTF-8") + "::"
                    + keys.toString();
        } catch (UnsupportedEncodingException e) {
            Controller.getInstance().reportException(e);
        }
        return app;
    }

    /**
     * Builds a queue key from the encoded action, the encoded entity name, the ID map and the
     * timestamp in milliseconds appended with no separator, so action "update" at 1000 ms for the
     * entity above gives "queue::update::Order+Item::{no=5}1000". timestamp must not be null.
     */
    final String getFileQueueName(final Entity entity, String action, Date timestamp) {
        LinkedHashMap<String, Object> keys = new LinkedHashMap<>(entity.entityIDs.size());
        for (String id : entity.entityIDs) {
            keys.put(id, entity.entityData.get(id));
        }
        String app = "queue::";
        try {
            app += URLEncoder.encode(action, "UTF-8") + "::"
                    + URLEncoder.encode(entity.entityName, "UTF-8") + "::"
                    + keys.toString() + timestamp.getTime();
        } catch (UnsupportedEncodingException e) {
            Controller.getInstance().reportException(e);
        }
        return app;
    }

    /**
     * Builds the dark button bar of an action dialog with Cancel to the left of the action button,
     * storing both buttons in fields that showActionDialog and setFastExecute use later. The
     * action button runs runnable only when the dialog's fields validate; the cancel button runs
     * undoer.
     */
    public final ViewGroup createActionDialogButtons(final Runnable runnable,
                                                     final Runnable undoer,
                                                     final String actionButtonName,
                                                     final ActionDialog actionDialog,
                                                     final boolean canInterrupt) {

        final int actionDialogButtonPadding = DisplayUtilities.getPixelsFromDips(28);

        actionDialogButtonPanel = new RelativeLayout(Controller.getInstance());
        actionDialogButtonPanel.setClickable(true);
        actionDialogButtonPanel.setBackgroundColor(actionDialogButtonPanelColor);
        actionDialogButtonPanel.setPadding(s12, s8, s12, s8);

        // The text color tracks the enabled state, white when enabled and gray when disabled, so
        // disabling the button during a run is visible.
        actionExecuteButton = new AppCompatButton(Controller.getInstance(), null,
                android.R.attr.buttonStyleSmall) {
            @Override
            public void setEnabled(boolean enable) {
                super.setEnabled(enable);
                actionExecuteButton.setTextColor(enable ? Color.WHITE : Color.GRAY);
            }
        };
        actionExecuteButton.setPadding(actionDialogButtonPadding, 0, actionDialogButtonPadding, 0);

        actionExecuteButton.setText(actionButtonName);
        actionExecuteButton.setEnabled(true);
        actionExecuteButton.setTextColor(Color.WHITE);
        actionExecuteButton.setClickable(true);
        actionExecuteButton.setLongClickable(false);
        actionExecuteButton.setBackgroundColor(Color.TRANSPARENT);
        actionExecuteButton.setAllCaps(true);
        actionExecuteButton.setOnTouchListener(new DisplayUtilities.TouchRippleListener(actionExecuteButton,
                DisplayUtilities.lighter(actionDialogButtonPanelColor, 0.8f), false));

        actionExecuteButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        actionExecuteButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                if (actionExecuteButton != null && actionExecuteButton.isEnabled() && hasValidFields(actionDialog)) {
                    // Disabling the button first makes a second tap fail the isEnabled check until
                    // done re-enables it, so the action cannot be started twice while it is
                    // pending.
                    actionExecuteButton.setEnabled(false);

                    final Runnable done = new Runnable() {
                        public void run() {
                            if (actionExecuteButton != null) actionExecuteButton.setEnabled(true);
                        }
                    };

                    final Runnable execute = new Runnable() {
                        public void run() {
                            if (actionExecuteButton != null) {
                                // A background dialog hands runnable to the worker thread and
                                // passes done in two callback positions, so either callback
                                // re-enables the button; otherwise runnable and then done run on
                                // this thread.
                                if (actionDialog.runInBackground) {
                                    Controller.getInstance().runOnWorkerThread(runnable, done,
                                            done, true, null, true, canInterrupt);
                                } else {
                                    runnable.run();
                                    done.run();
                                }
                            }
                        }
                    };

                    // With the keyboard open it is closed first and the action waits delayUnbind,
                    // 800 ms, instead of delayTransition, 500 ms, giving the layout time to settle
                    // after the keyboard goes away.
                    if (Controller.getInstance().isKeyboardOpen()) {
                        Controller.getInstance().hideKeyboard(v.getWindowToken());
                        actionDialog.postDelayed(execute, delayUnbind);
                    } else {
                        actionDialog.postDelayed(execute, delayTransition);
                    }
                }
            }
        });

        FrameLayout layoutButton1 = new FrameLayout(Controller.getInstance());
        layoutButton1.addView(actionExecuteButton, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // A generated ID is required so the cancel button's relative layout rule can refer to this
        // container.
        layoutButton1.setId(View.generateViewId());

        actionCancelButton = new AppCompatButton(Controller.getInstance(), null,
                android.R.attr.buttonStyleSmall) {
            @Override
            public void setEnabled(boolean enable) {
                super.setEnabled(enable);
                actionCancelButton.setTextColor(enable ? Color.WHITE : Color.GRAY);
            }
        };
        actionCancelButton.setPadding(actionDialogButtonPadding, 0, actionDialogButtonPadding, 0);

        actionCancelButton.setText(Controller.getInstance().displayUtilities.getStringResource("Cancel"));
        actionCancelButton.setEnabled(true);
        actionCancelButton.setTextColor(Color.WHITE);
        actionCancelButton.setClickable(true);
        actionCancelButton.setLongClickable(false);
        actionCancelButton.setBackgroundColor(Color.TRANSPARENT);
        actionCancelButton.setAllCaps(true);
        actionCancelButton.setOnTouchListener(new DisplayUtilities.TouchRippleListener(actionCancelButton,
                DisplayUtilities.lighter(actionDialogButtonPanelColor, 0.8f), false));
        actionCancelButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        actionCancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The cancel button disables itself and is not re-enabled here, so undoer runs
                // once, delayed by delayKeyboard when the keyboard has to close first.
                if (actionCancelButton != null && actionCancelButton.isEnabled()) {
                    actionCancelButton.setEnabled(false);
                    if (Controller.getInstance().isKeyboardOpen()) {
                        Controller.getInstance().hideKeyboard(v.getWindowToken());
                        actionDialog.postDelayed(undoer, delayKeyboard);
                    } else {
                        undoer.run();
                    }
                }
            }
        });

        FrameLayout layoutButton2 = new FrameLayout(Controller.getInstance());
        layoutButton2.addView(actionCancelButton, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        layoutButton2.setId(View.generateViewId());

        final int buttonHeight = DisplayUtilities.getPixelsFromDips(46);
        RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The action button is pinned to the right edge and the cancel button sits left of it,
        // both 46 dips high.
        lp1.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        lp1.height = buttonHeight;

        RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp2.addRule(RelativeLayout.LEFT_OF, layoutButton1.getId());
        lp2.height = buttonHeight;

        actionDialogButtonPanel.addView(layoutButton1, lp1);
        actionDialogButtonPanel.addView(layoutButton2, lp2);

        return actionDialogButtonPanel;
    }

    /**
     * Opens or closes an action dialog on the Controller's canvas. Opening slides it up, or fades
     * it in on a restart, then retitles the top bar, grows the subtitle bar, sends the return
     * button to Cancel and locks the drawer; closing shrinks the subtitle bar, slides the dialog
     * down and removes it, then restores the top bar, floating button and drawer. Nothing happens,
     * not even the click unlock, when the activity is finishing, a view is missing or the dialog
     * is already shown and show is true.
     */
    public final void showActionDialog(final boolean show, final String title,
                                       final ActionDialog actionDialog, final boolean isRestart) {
        if (!Controller.getInstance().isFinishing()
                && Controller.getInstance().canvas != null
                && Controller.getInstance().topBar != null
                && actionDialog != null
                && !(show && actionDialog.isShown())) {

            // Which dialogs and map views are open is read once at call time into final locals, so
            // the animation listeners act on that state rather than on whatever has changed when
            // they run.
            final boolean viewDialogOpen = isEntityList && ((EntityList)this).viewDialog != null;
            final boolean taskDialogOpen = isEntityList && ((EntityList)this).taskDialog != null;
            final boolean insertTaskDialogOpen = taskDialogOpen && ((EntityList)this).insertTask != null;
            final boolean chartDialogOpen = isEntityList && ((EntityList)this).chartDialog != null;
            final boolean settingsDialogOpen = Controller.getInstance().settingsDialog != null;
            final boolean mapAdapterOpen = Controller.getInstance().isMapOpen();
            final boolean mapAdapterShowing = Controller.getInstance().isMapShowing();

            // Recorded globally so other code can reach the open dialog and its list; the closing
            // animation clears both.
            Controller.getInstance().activeActionDialog = actionDialog;
            Controller.getInstance().activeListActionDialog = AbstractList.this;

            if (show) {

                final boolean openTaskDialog = taskDialogOpen;
                final boolean openChartDialog = chartDialogOpen;
                final boolean openSettingsDialog = settingsDialogOpen;

                // On start the current top bar label and buttons are saved, the floating button is
                // faded and hidden, and the subtitle bar is collapsed to 0 height so it can grow
                // once the slide ends.
                final Animation.AnimationListener in = new Animation.AnimationListener() {
                    public void onAnimationStart(Animation anim) {
                        parentTitle = Controller.getInstance().topBar.getLabel();
                        parentActionButtons = Controller.getInstance().topBar.extraButtons;
                        if (floatingActionButton != null && floatingActionButton.wasShown()) {
                            floatingActionButton.animate().alpha(0f).withLayer().start();
                            floatingActionButton.setVisibility(View.GONE);
                        }
                        if (actionDialog.subTitleView != null) {
                            actionDialog.subTitleView.getLayoutParams().height = 0;
                            actionDialog.subTitleView.requestLayout();
                        }
                    }

                    public void onAnimationEnd(Animation anim) {
                        if (!Controller.getInstance().isFinishing() && Controller.getInstance().topBar != null) {
                            // The title is centred for node lists and when a task, chart or
                            // settings dialog was open or the map was showing.
                            boolean centerLabel = isNodeList || openTaskDialog || openChartDialog
                                    || openSettingsDialog || mapAdapterShowing;
                            Controller.getInstance().topBar.setLabel((title != null ? title : parentTitle), centerLabel);
                            Controller.getInstance().topBar.showNavigation(false);
                            Controller.getInstance().topBar.showBack(false);
                            Controller.getInstance().topBar.showActions(false);
                            ValueAnimator anim1 = ValueAnimator.ofInt(0,
                                    Controller.getInstance().displayUtilities.subBarHeight);
                            anim1.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                                @Override
                                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                                    if (actionDialog.subTitleView != null) {
                                        actionDialog.subTitleView.getLayoutParams().height = (Integer) valueAnimator.getAnimatedValue();
                                        actionDialog.subTitleView.requestLayout();
                                    }
                                }
                            });
                            anim1.start();
                            Controller.getInstance().setReturnButton(actionCancelButton);
                            // The listener is cleared at the end because the in animation is a
                            // shared object reused by later canvas changes, which must not run
                            // this code again.
                            Controller.getInstance().canvas.getInAnimation().setAnimationListener(null);
                            Controller.getInstance().rootPanel.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                        }
                    }

                    public void onAnimationRepeat(Animation anim) {
                    }
                };

                Controller.getInstance().canvas.setInAnimation(isRestart ? Controller.getInstance().fadeIn : Controller.getInstance().moveUp);
                Controller.getInstance().canvas.setOutAnimation(Controller.getInstance().stay);
                Controller.getInstance().canvas.getInAnimation().setAnimationListener(in);
                Controller.getInstance().canvas.getOutAnimation().setAnimationListener(null);
                Controller.getInstance().canvas.addView(actionDialog, fill_fill);
                Controller.getInstance().canvas.showNext();

                // Set return key to execute form immediately
                if (actionDialog.getTag() instanceof FieldPanel) {
                    // The dialog tag carries its fields: a single FieldPanel or an ArrayList of
                    // panels, and each gets the Enter-key fast execute.
                    FieldPanel fieldPanel = (FieldPanel) actionDialog.getTag();
                    setFastExecute(fieldPanel);
                }
                if (actionDialog.getTag() instanceof ArrayList) {
                    ArrayList<EntityTaskPanel> fieldPanels = (ArrayList<EntityTaskPanel>)actionDialog.getTag();
                    for(EntityTaskPanel fieldPanel : fieldPanels) {
                        setFastExecute(fieldPanel);
                    }
                }
                // The layout listener added here is removed when the dialog closes.
                if (Controller.getInstance().activeActionDialog != null) {
                    Controller.getInstance().activeActionDialog.getViewTreeObserver()
                            .addOnGlobalLayoutListener(Controller.getInstance().actionDialogLayoutListener);
                }

            } else {

                final boolean openTaskDialog = taskDialogOpen;
                final boolean openViewDialog = viewDialogOpen;
                final boolean openInsertTaskDialog = insertTaskDialogOpen;
                final boolean openChartDialog = chartDialogOpen;

                final Animation.AnimationListener out = new Animation.AnimationListener() {
                    public void onAnimationStart(Animation anim) {
                        Controller.getInstance().topBar.setLabel("", false);
                        String label = "";
                        // Label after closing: with a task dialog open and no map it is the active
                        // list title; with a view dialog or map open it is the saved title for an
                        // insert task or else the selected entity title; otherwise the saved
                        // title, or the active list title when the saved one is empty.
                        if (openTaskDialog && !mapAdapterOpen)
                            label = Controller.getInstance().getActiveList().listTitle;
                        else if (openViewDialog || mapAdapterOpen)
                            label = openInsertTaskDialog ? parentTitle :
                                    Content.getInstance().getEntityTitle(selectedEntity, isEntityList);
                        else
                            label = parentTitle != null && !parentTitle.isEmpty()
                                    ? parentTitle : Controller.getInstance().getActiveList().listTitle;
                        // With a view dialog under a task or chart dialog only the actions come
                        // back; otherwise back returns, with navigation when no map is open, or
                        // with actions only while a map is showing.
                        if (openViewDialog && (openTaskDialog || openChartDialog)) {
                            Controller.getInstance().topBar.showActions(true);
                        } else {
                            if (mapAdapterOpen) {
                                Controller.getInstance().topBar.showBack(true);
                                Controller.getInstance().topBar.showNavigation(false);
                                Controller.getInstance().topBar.showActions(Controller.getInstance().isMapShowing());
                            } else {
                                Controller.getInstance().topBar.showBack(true);
                                Controller.getInstance().topBar.showNavigation(true);
                            }
                        }
                        Controller.getInstance().topBar.setLabel(label, false);
                    }

                    public void onAnimationEnd(Animation anim) {
                        if (!Controller.getInstance().isFinishing() && Controller.getInstance().topBar != null) {
                            if (floatingActionButton != null && floatingActionButton.wasShown()) {
                                floatingActionButton.setAlpha(0f);
                                floatingActionButton.setVisibility(View.VISIBLE);
                                floatingActionButton.animate().alpha(1f).withLayer().start();
                            }
                            Controller.getInstance().restoreReturnButton();
                            Controller.getInstance().resetFocus();
                            Controller.getInstance().canvas.getOutAnimation().setAnimationListener(null);
                            Controller.getInstance().rootPanel.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);

                            // The button fields and the global dialog references are cleared only
                            // here, after the closing slide, so the buttons stay usable until the
                            // dialog is gone.
                            if (actionDialogButtonPanel != null) {
                                actionDialogButtonPanel.removeAllViews();
                                actionDialogButtonPanel = null;
                            }
                            actionExecuteButton = null;
                            actionCancelButton = null;
                            Controller.getInstance().activeListActionDialog = null;
                            Controller.getInstance().activeActionDialog = null;
                        }
                    }

                    public void onAnimationRepeat(Animation anim) {
                    }
                };

                // Closing runs in two stages: the subtitle bar shrinks from its full height to 0,
                // and only when that ends does the canvas slide back with the out listener
                // attached.
                ValueAnimator anim1 = ValueAnimator.ofInt(Controller.getInstance().displayUtilities.subBarHeight, 0);
                anim1.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator valueAnimator) {
                        if (actionDialog.subTitleView != null) {
                            actionDialog.subTitleView.getLayoutParams().height = (Integer) valueAnimator.getAnimatedValue();
                            actionDialog.subTitleView.requestLayout();
                        }
                    }
                });
                anim1.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        if (!Controller.getInstance().isFinishing() && Controller.getInstance().topBar != null) {
                            Controller.getInstance().canvas.setInAnimation(Controller.getInstance().stay);
                            Controller.getInstance().canvas.setOutAnimation(Controller.getInstance().moveBackDown);
                            Controller.getInstance().canvas.getInAnimation().setAnimationListener(null);
                            Controller.getInstance().canvas.getOutAnimation().setAnimationListener(out);
                            // The previous view is shown before the dialog is removed, so the
                            // canvas is never left without a displayed child.
                            Controller.getInstance().canvas.showPrevious();
                            Controller.getInstance().canvas.removeView(actionDialog);
                            if (Controller.getInstance().activeActionDialog != null) {
                                Controller.getInstance().activeActionDialog.getViewTreeObserver()
                                        .removeOnGlobalLayoutListener(Controller.getInstance().actionDialogLayoutListener);
                            }
                        }
                    }
                });
                anim1.start();
            }

            // Clicks are unlocked as soon as the animations are started, not when they finish.
            lockClick(false);
        }
    }

    /**
     * Makes Enter in each single-line text field run the action: every edit text except TEXTAREA
     * fields gets an IME_NULL action labeled like the action button. Pressing it removes the
     * listener from that field, closes the keyboard and after delayKeyboard clicks the action
     * button with its click sound off, so validation still runs through the normal click handler.
     * createActionDialogButtons must have set actionExecuteButton first.
     */
    private void setFastExecute(FieldPanel fieldPanel) {
        for (Field field: fieldPanel.getFieldsMap().values()) {
            if (field.getComponent() instanceof AppCompatEditText && field.fieldType != Attribute.Type.TEXTAREA) {
                final AppCompatEditText textView = (AppCompatEditText) field.getComponent();
                textView.setImeActionLabel(actionExecuteButton.getText(), EditorInfo.IME_NULL);
                textView.setImeOptions(EditorInfo.IME_NULL);
                textView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        boolean result = false;
                        // Fast execute
                        if (actionId == EditorInfo.IME_NULL) {
                            textView.setOnEditorActionListener(null);
                            Controller.getInstance().hideKeyboard(v.getWindowToken());
                            Controller.getInstance().runOnUiThreadDelayed(new Runnable() {
                                public void run() {
                                    if (!Controller.getInstance().isFinishing()
                                            && actionExecuteButton != null) {
                                        actionExecuteButton.setSoundEffectsEnabled(false);
                                        actionExecuteButton.performClick();
                                        // Checked again because the closing animation of
                                        // showActionDialog can clear the field between the click
                                        // and this line.
                                        if (actionExecuteButton != null) {
                                            actionExecuteButton.setSoundEffectsEnabled(true);
                                        }
                                    }
                                }
                            }, delayKeyboard);
                            result = true;
                        }
                        return result;
                    }
                });
            }
        }
    }

    /**
     * Asks for confirmation before deleting the selected row: Yes deletes the entity or node on a
     * worker thread, No does nothing, and the dialog cannot be dismissed without answering. The
     * status bar is tinted red while it shows and set back to the app color on dismiss; an earlier
     * delete dialog still showing is cancelled first.
     */
    final void showDeleteDialog() {
        final DialogInterface.OnClickListener doit = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface v, int i) {
                Controller.getInstance().runOnWorkerThread(new Runnable() {
                    @Override
                    public void run() {
                        if (isEntityList) {
                            ((EntityList) AbstractList.this).deleteSelectedEntity();
                        } else {
                            ((NodeList) AbstractList.this).deleteSelectedNode();
                        }
                    }
                });
            }
        };

        final DialogInterface.OnClickListener donothing = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        };

        String title = Content.getInstance().getEntityTitle(selectedEntity, isEntityList);
        // The entity title may contain HTML, so it is turned into plain text for the dialog title;
        // a null title stays null.
        if (title != null) title = Html.fromHtml(title).toString();
        if (deleteDialog != null && deleteDialog.isShowing()) deleteDialog.cancel();
        deleteDialog = new AlertDialog.Builder(Controller.getInstance()).create();
        deleteDialog.setTitle(title);
        deleteDialog.setMessage(Controller.getInstance().displayUtilities.getStringResource(
                "Delete this? It cannot be undone."));
        deleteDialog.setButton(AlertDialog.BUTTON_POSITIVE,
                Controller.getInstance().displayUtilities.getStringResource("Yes"), doit);
        deleteDialog.setButton(AlertDialog.BUTTON_NEGATIVE,
                Controller.getInstance().displayUtilities.getStringResource("No"), donothing);
        deleteDialog.setCancelable(false);
        deleteDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface view) {
                listBox.getAdapter().notifyDataSetChanged();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    Controller.getInstance().tintManager
                            .setStatusBarTintColor(Controller.getInstance().displayUtilities.appColor);
                }
                deleteDialog = null;
            }
        });

        // If the activity is finishing the dialog is built but not shown, and deleteDialog keeps
        // it because the dismiss listener never runs.
        if (!Controller.getInstance().isFinishing()) {
            listBox.getAdapter().notifyDataSetChanged();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                Controller.getInstance().tintManager.setStatusBarTintColor(Color.parseColor("#EF5350"));
            }
            deleteDialog.show();
        }
    }

    /**
     * Builds a borderless left-aligned button with the icon on its right; the alpha of 222 is set
     * on the given drawable itself, so every other user of that drawable sees it too.
     */
    final AppCompatButton createTaskListButton(String name, Drawable icon) {
        AppCompatButton taskLauncher = null;
        if (icon != null) icon.setAlpha(222);
        taskLauncher = new AppCompatButton(Controller.getInstance(), null,
                android.R.attr.buttonStyleSmall);
        taskLauncher.setText(name);
        taskLauncher.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        taskLauncher.setTextColor(Controller.getInstance().displayUtilities.themeAppTitleColor);
        taskLauncher.setAllCaps(false);
        taskLauncher.setCompoundDrawablePadding(s16);
        taskLauncher.setCompoundDrawablesWithIntrinsicBounds(null, null, icon, null);
        taskLauncher.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        taskLauncher.setBackgroundColor(Color.TRANSPARENT);
        taskLauncher.setClickable(true);
        taskLauncher.setLongClickable(false);
        taskLauncher.setOnTouchListener(new DisplayUtilities.TouchRippleListener(taskLauncher,
                Color.WHITE, false));
        taskLauncher.setPadding(s12, 0, s12, 0);
        return taskLauncher;
    }

    /**
     * Collects the fields of the dialog's tag, one FieldPanel or an ArrayList of them, and
     * validates them together; a null dialog or a dialog without a tag counts as valid.
     */
    final boolean hasValidFields(ViewGroup actionDialog) {
        boolean validFields = true;

        if (actionDialog != null && actionDialog.getTag() != null) {
            ArrayList<Field> fieldList = new ArrayList<>();

            if (actionDialog.getTag() instanceof ArrayList) {
                for (FieldPanel fieldPanel : (ArrayList<FieldPanel>)actionDialog.getTag()) {
                    fieldList.addAll(Arrays.asList(fieldPanel.fields));
                }
            } else {
                fieldList.addAll(Arrays.asList(((FieldPanel) actionDialog.getTag()).fields));
            }

            validFields = hasValidFields(fieldList);
        }
        return validFields;
    }

    /**
     * Clears each field's error, then marks visible, required, editable fields that are empty, and
     * lookup fields whose JSON has no key with a value other than empty or "null" in any case.
     * Labels of all fields left in error, falling back to the case-fixed name, are joined into one
     * message posted to the UI thread; the result is true only with no errors, so an empty list is
     * valid.
     */
    final boolean hasValidFields(List<Field> fields) {

        ArrayList<String> errorFields = new ArrayList<>(1);

        // Mark required fields without a value and collect the labels of all fields in error
        for (Field field : fields) {
            if (field != null) {
                // Clear any previous error
                field.setError(null);
                Object value = field.getValue();

                if (field.fieldVisible
                        && field.fieldRequired
                        && field.fieldEditable) {
                    if (value == null || value.toString().isEmpty()) {

                        field.setError(Controller.getInstance().displayUtilities.getStringResource("required"));

                    } else if (field.fieldType == Attribute.Type.LOOKUP) {

                        // A lookup value of {"id":"null"} fails and {"id":"","code":"A1"} passes;
                        // text that is not a JSON object is reported and counts as having no
                        // value.
                        boolean valueFound = false;
                        try {
                            JSONObject json = new JSONObject(value.toString());
                            Iterator<String> iter = json.keys();
                            while (iter.hasNext()) {
                                String key = iter.next();
                                String keyValue = json.getString(key);
                                if (!(keyValue.isEmpty() || keyValue.equals(JSONObject.NULL) || keyValue.equalsIgnoreCase("null"))) {
                                    valueFound = true;
                                }
                            }
                        } catch (JSONException e) {
                            Controller.getInstance().reportException(e);
                        }
                        if (!valueFound) {
                            field.setError(Controller.getInstance().displayUtilities.getStringResource("required"));
                        }
                    }
                }
                if (field.hasError()) {
                    errorFields.add(field.fieldLabel != null && !field.fieldLabel.isEmpty()
                            ? field.fieldLabel : Utilities.fixCase(field.fieldName));

                }
            }
        }
        if (!errorFields.isEmpty()) {
            // The plural form is picked from the error count and the labels are inserted in list
            // form, so two errors give something like "Fields [Name, Date] must have a valid
            // value."
            final String errorFieldString = Controller.getInstance().displayUtilities.getStringResource(
                    "Field" + (errorFields.size() > 1 ? "s" : "")
                            + " {0} must have a valid value.",
                    new Object[]{errorFields.toString()});
            Controller.getInstance().runOnUiThread(new Runnable() {
                public void run() {
                    Controller.getInstance().showInformation(errorFieldString);
                }
            });
        }
        return errorFields.isEmpty();
    }

    /**
     * True as soon as one non-null field is visible; an empty list or a list of only hidden or
     * null fields gives false.
     */
    final boolean hasVisibleFields(List<Field> fields) {
        for (Field field : fields) {
            if (field != null) {
                if (field.fieldVisible) return true;
            }
        }
        return false;
    }

    /**
     * Full-screen panel that slides over the list: a vertical layout on a gray background with an
     * optional subtitle bar and a shadow, clickable so touches stop here, with animated child
     * changes. runInBackground decides whether its action button runs the action on a worker
     * thread or directly.
     */
    public static class ActionDialog extends LinearLayout {

        boolean runInBackground;
        DisplayUtilities.Shadow shadow;
        FrameLayout subTitlePanel;
        TextPaint subTitlePaint;
        Paint linePaint;
        View subTitleView;

        public ActionDialog(Context context) {
            this(context, null);
        }

        /**
         * Without a subtitle no subtitle bar is built, and the shorter constructors default
         * runInBackground to true.
         */
        public ActionDialog(Context context, String subtitle) {
            this(context, subtitle, true);
        }

        public ActionDialog(Context context, final String subTitle, boolean runInBackground) {
            super(context);
            this.runInBackground = runInBackground;
            setOrientation(LinearLayout.VERTICAL);
            setBackgroundColor(DisplayUtilities.grayBackground);
            setClickable(true);
            setWillNotDraw(false);
            setLayoutTransition(new LayoutTransition());

            shadow = Controller.getInstance().displayUtilities.new Shadow(Controller.getInstance(),
                    Controller.getInstance().displayUtilities.shadowRadius, Color.TRANSPARENT);

            if (subTitle != null && !subTitle.trim().isEmpty()) {

                // Draws the subtitle as one centred line; the paint is created on first draw and
                // kept, while the StaticLayout is rebuilt on every draw only to measure the text
                // width, and the baseline sits half a text height above the bottom edge.
                subTitleView = new View(Controller.getInstance()) {

                    StaticLayout subTitleLayout;
                    float subTitleWidth, subTitleHeight, x, y;

                    @Override
                    public void draw(Canvas c) {
                        super.draw(c);

                        if (subTitlePaint == null) {
                            Typeface light = Typeface.create("sans-serif-light", Typeface.NORMAL);
                            float r = 19 * DisplayUtilities.metrics.scaledDensity;

                            subTitlePaint = new TextPaint();
                            subTitlePaint.setTextSize(r);
                            subTitlePaint.setTypeface(light);
                            subTitlePaint.setAntiAlias(true);
                            subTitlePaint.setSubpixelText(true);
                            subTitlePaint.setDither(true);
                            subTitlePaint.setColor(Controller.getInstance().displayUtilities.themeAppTitleColor);
                            subTitleHeight = Math.abs(subTitlePaint.ascent()) + subTitlePaint.descent();

                        }

                        subTitleLayout = new StaticLayout(subTitle, subTitlePaint,
                                c.getWidth(), Layout.Alignment.ALIGN_CENTER, 0, 0, false);
                        subTitleWidth = StaticLayout.getDesiredWidth(subTitleLayout.getText(), subTitlePaint);
                        x = (c.getWidth() / 2) - (subTitleWidth / 2);
                        y = c.getHeight() - (subTitleHeight / 2);

                        c.drawText(subTitle, x, y, subTitlePaint);

                    }

                };
                subTitleView.setMinimumHeight(Controller.getInstance().displayUtilities.subBarHeight);
                subTitleView.setBackgroundColor(Controller.getInstance().displayUtilities.appColor);

                // Frame around the subtitle that draws a black one-pixel line on both side edges
                // and consumes all touches.
                subTitlePanel = new FrameLayout(Controller.getInstance()) {

                    Paint line;

                    @Override
                    public void onDraw(Canvas canvas) {
                        super.onDraw(canvas);
                        if (line == null) {
                            line = new Paint();
                            line.setAntiAlias(false);
                            line.setDither(false);
                            line.setColor(Color.BLACK);
                            line.setStyle(Paint.Style.STROKE);
                            line.setStrokeWidth(1);
                        }
                        int w = getWidth();
                        int h = getHeight();
                        canvas.drawLine(0, 0, 0, h, line);
                        canvas.drawLine(w - 1, 0, w - 1, h, line);
                    }

                    @Override
                    public boolean onTouchEvent(MotionEvent event) {
                        return true;
                    }
                };
                subTitlePanel.addView(subTitleView,
                        LinearLayout.LayoutParams.MATCH_PARENT, Controller.getInstance().displayUtilities.subBarHeight);
                subTitlePanel.setBackgroundColor(Controller.getInstance().displayUtilities.appColor);
                addView(subTitlePanel, fill_wrap);
            }
            addView(shadow, fill_wrap);
        }

        @Override
        public void draw(Canvas canvas) {
            super.draw(canvas);

            if (linePaint == null) {
                linePaint = new Paint();
                linePaint.setAntiAlias(false);
                linePaint.setDither(false);
                linePaint.setColor(Color.DKGRAY);
                linePaint.setStyle(Paint.Style.STROKE);
                linePaint.setStrokeWidth(1);
            }
            int w = getWidth();
            int h = getHeight();
            canvas.drawLine(0, 0, 0, h, linePaint);
            canvas.drawLine(w - 1, 0, w - 1, h, linePaint);
            // The bottom border is skipped while the keyboard is open; the side borders are always
            // drawn.
            if (!Controller.getInstance().isKeyboardOpen()) {
                canvas.drawLine(0, h, w - 1, h, linePaint);
            }
        }

    }

    /**
     * The RecyclerView of a list: a vertical linear layout manager, an adapter set up for the list
     * kind, a placeholder drawing for empty entity lists, header and footer visibility kept in
     * step with its own, and the trigger that loads more entity rows when the last row comes into
     * view.
     */
    public static class ListBox extends RecyclerView {

        String label;
        boolean hasMore;
        Bitmap icon;
        float x, y;
        TextPaint paint;
        Paint line;
        AbstractList abstractList;
        final int margin = DisplayUtilities.getPixelsFromDips(24);
        final int dim = (int) (( (Controller.getInstance().isTablet ? 250 : 150) * ((Controller.getInstance().isLandscapeMode ? .75f : 1.0f)))) ;
        final String noItems = Controller.getInstance().displayUtilities.getStringResource("empty list");
        final Bitmap iconBlock = Controller.getInstance().displayUtilities.getBitmapFromSVG("home/block", null, false, dim, dim);
        final ArrayList<String> labelLines = new ArrayList<>();

        public ListBox(Context context, final AbstractList abstractList) {
            super(context);

            this.abstractList = abstractList;
            // Vertical scrolling is refused while a column header swipe is in progress. After each
            // scroll an entity list checks for more rows when scrolling down and hides the "more"
            // snackbar when scrolling up.
            LinearLayoutManager layoutManager = new LinearLayoutManager(context) {
                @Override
                public boolean canScrollVertically() {
                    return !abstractList.headerLabelGesturing && super.canScrollVertically();
                }
                @Override
                public int scrollVerticallyBy(int dy, Recycler recycler, State state) {
                    int scrolledBy = super.scrollVerticallyBy(dy, recycler, state);
                    if (abstractList.isEntityList) {
                        EntityList entityList = (EntityList)abstractList;
                        final int overshoot = dy - scrolledBy;
                        if (dy > 0) {
                            entityList.listBox.checkForMore(entityList, entityList.items.count());
                        } else {
                            if (entityList.more.isShownOrQueued()) {
                                entityList.more.dismiss();
                            }
                        }
                    }
                    return scrolledBy;
                }
            };
            layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
            setLayoutManager(layoutManager);

            AbstractListAdapter adapter = null;
            // A node list's adapter gets the folder and navigate icons and no entity name; an
            // entity list's adapter gets only the navigate icon and the parent entity name, or
            // null when there is none.
            if (abstractList.isNodeList) {
                adapter = new AbstractListAdapter(abstractList, abstractList.folderIcon, abstractList.navigateIcon, null);
            } else {
                adapter = new AbstractListAdapter(abstractList, null, abstractList.navigateIcon,
                        abstractList.parentEntity != null && abstractList.parentEntity.entityName != null
                                ? abstractList.parentEntity.entityName : null);
            }
            adapter.setHasStableIds(false);
            setAdapter(adapter);
            setItemAnimator(new DefaultItemAnimator());
            setHasFixedSize(false);
            setHorizontalFadingEdgeEnabled(false);
            setVerticalFadingEdgeEnabled(true);
            setClickable(true);
            setFocusable(true);
            setOverScrollMode(View.OVER_SCROLL_ALWAYS);
            addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView listView, int scrollState) {

                }
                @Override
                public void onScrolled(RecyclerView view, int dx, int dy) {
                    // The saved position is not updated while an entity list is navigating, so
                    // scroll changes during navigation do not overwrite it.
                    if (!(abstractList.isEntityList && ((EntityList) abstractList).navigating))
                        abstractList.scrollPosition = ((LinearLayoutManager) abstractList.listBox.getLayoutManager())
                                .findFirstCompletelyVisibleItemPosition();
                }
            });
        }

        @Override
        public void onDraw(Canvas canvas) {
            // An empty non-node list skips normal drawing and shows the "empty list" text under
            // the block icon, broken into at most two lines the same way as the empty-home
            // message.
            if (abstractList != null && !abstractList.isNodeList && abstractList.items.isEmpty()) {

                if (line == null) {
                    line = new Paint();
                    line.setAntiAlias(false);
                    line.setDither(false);
                    line.setColor(Color.BLACK);
                    line.setStyle(Paint.Style.STROKE);
                    line.setStrokeWidth(1);
                }

                if (paint == null) {
                    paint = new TextPaint();
                    paint.setColor(Color.parseColor("#bdbdbd"));
                    paint.setTextSize((Controller.getInstance().isTablet ? 22 : 16) * DisplayUtilities.metrics.scaledDensity);
                    paint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL));
                    paint.setAntiAlias(true);
                    paint.setDither(true);
                    paint.setSubpixelText(true);
                    paint.setLinearText(true);
                }
                float adjust;
                int w = getWidth();
                int h = getHeight();
                int pos;

                label = noItems;
                icon = iconBlock;
                x = (w / 2) - (icon.getWidth() / 2);
                y = (h / 2) - icon.getHeight();
                canvas.drawBitmap(icon, x, y, paint);
                labelLines.clear();
                pos = paint.breakText(label, true, w - (margin * 2), null);
                if (pos == label.length()) {
                    labelLines.add(label);
                } else {
                    while (pos > 0 && label.charAt(pos) != ' ') pos--;
                    labelLines.add(label.substring(0, pos));
                    labelLines.add(label.substring(pos));
                }
                adjust = 0;
                for (String line : labelLines) {
                    x = (w / 2) - (paint.measureText(line) / 2);
                    y = (h / 2) + paint.getTextSize() + adjust;
                    canvas.drawText(line, x, y, paint);
                    adjust = paint.getTextSize() + abstractList.s4;
                }

            } else {
                super.onDraw(canvas);
            }
        }

        @Override
        public RecyclerView.LayoutParams generateDefaultLayoutParams() {
            return new RecyclerView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        /**
         * Header and footer are shown only while the list is visible and become GONE otherwise, so
         * an INVISIBLE list also removes them from the layout.
         */
        @Override
        public void setVisibility(int visibility) {
            super.setVisibility(visibility);
            if (abstractList.header != null) {
                abstractList.header.setVisibility(visibility == View.VISIBLE ? visibility : View.GONE);
            }
            if (abstractList.footer != null) {
                abstractList.footer.setVisibility(visibility != View.VISIBLE ? View.GONE : visibility);
            }
        }

        public void invalidateViews() {
            getAdapter().notifyItemRangeChanged(0, abstractList.items.count());
        }

        public int getFirstVisiblePosition() {
            return ((LinearLayoutManager)getLayoutManager()).findFirstVisibleItemPosition();
        }

        public int getLastVisiblePosition() {
            return ((LinearLayoutManager)getLayoutManager()).findLastVisibleItemPosition();
        }

        public int positionOf(Entity entity) {
            return abstractList.items.positionOf(entity);
        }

        /**
         * Scrolls so the item sits at the top of the list with no offset, instead of the minimal
         * scroll the default would do.
         */
        @Override
        public void scrollToPosition(int position) {
            ((LinearLayoutManager)getLayoutManager()).scrollToPositionWithOffset(position, 0);
        }

        /**
         * More rows exist when totalRecords exceeds index, the number of rows loaded, and nothing
         * happens until the last row is completely visible. With auto-load the next page is
         * fetched on a pool thread with the progress indicator shown; otherwise the snackbar
         * offers the smaller of the remaining rows and the page size, so 120 total, 100 loaded and
         * a limit of 50 gives "Next 20 records".
         */
        public void checkForMore(final EntityList entityList, int index) {
            hasMore = entityList.totalRecords > index;
            if (hasMore) {
                int pos = ((LinearLayoutManager) entityList.listBox.getLayoutManager()).findLastCompletelyVisibleItemPosition();
                if (pos > -1 && pos == entityList.listBox.getAdapter().getItemCount() - 1) {
                    if (entityList.isAutoLoad) {
                        Controller.getInstance().topBar.setProgressVisible(true);
                        Controller.getInstance().runOnPoolThread(new Runnable() {
                            @Override
                            public void run() {
                                entityList.getEntities(entityList.listAttributes, entityList.listSelections, entityList.listSelectionData,
                                        entityList.items.count() + 1,
                                        entityList.rowLimit, entityList.listSelectionMatchCase);
                                Controller.getInstance().runOnUiThread(new Runnable() {
                                    public void run() {
                                        Controller.getInstance().topBar.setProgressVisible(false);
                                    }
                                });
                            }
                        });
                    } else if (entityList.listBox.hasMore && !entityList.more.isShownOrQueued()) {
                        entityList.more.setText(Controller.getInstance().displayUtilities.getStringResource("Next {0} records",
                                new Object[]{Math.min(entityList.totalRecords - index, entityList.rowLimit)}));
                        entityList.more.show();
                    }
                }
            }
        }

    }

    /**
     * Column header of an entity list. A tap sorts by the column, a long press opens the filter
     * for it, and a swipe from its left half longer than half the text width toggles a red line
     * that hides the column, stored in client preferences by content title, parent entity and
     * column name.
     */
    final class HeaderLabel extends GestureOverlayView {

        /**
         * Combined name of the icon column, which covers both the color and the image sort
         * columns.
         */
        final static String iconName = "***entityColor******entityImage***";
        String colName, preferenceKey;
        boolean isRedlined = false, isBlank = false, isGroupBy = false, isIconHeader = false;
        final AppCompatTextView headerText = new AppCompatTextView(Controller.getInstance()) {

            Paint redPaint = null;
            Rect bounds = new Rect();

            @Override
            protected void onDraw(Canvas canvas) {
                super.onDraw(canvas);
                int h = getHeight();
                int w = getWidth();
                // A two-line header gets a red stroke across each text line at a quarter and three
                // quarters of its height, each as wide as the line bounds; a one-line header gets
                // one stroke across the full width at mid height.
                if (isRedlined) {
                    if(redPaint == null){
                        redPaint = new Paint();
                        redPaint.setAntiAlias(false);
                        redPaint.setDither(false);
                        redPaint.setColor(Color.RED);
                        redPaint.setStrokeWidth(s4);
                        redPaint.setStrokeCap(Paint.Cap.ROUND);
                    }

                    if (this.getLineCount() == 2) {
                        this.getLineBounds(0, bounds);
                        canvas.drawLine(w / 2 - bounds.right / 2, h / 4, w / 2 + bounds.right / 2, h / 4, redPaint);
                        this.getLineBounds(1, bounds);
                        canvas.drawLine(w / 2 - bounds.right / 2, h / 2 + h / 4, w / 2 + bounds.right / 2, h / 2 + h / 4, redPaint);
                    } else {
                        canvas.drawLine(1, h / 2, w, h / 2, redPaint);
                    }
                }
            }
        };

        /**
         * The gesturing flag blocks list scrolling during a swipe. A touch down right of the
         * label's screen midpoint cancels the gesture, so only swipes starting in the left half
         * can redline; icon headers skip this check.
         */
        final OnGestureListener gestureListener = new OnGestureListener() {
            @Override
            public void onGesture(GestureOverlayView overlay, MotionEvent event) {
                headerLabelGesturing = true;
            }

            @Override
            public void onGestureCancelled(GestureOverlayView overlay, MotionEvent event) {
                headerLabelGesturing = false;
            }

            @Override
            public void onGestureEnded(GestureOverlayView overlay, MotionEvent event) {
                headerLabelGesturing = false;
            }

            @Override
            public void onGestureStarted(GestureOverlayView overlay, MotionEvent event) {
                headerLabelGesturing = true;
                if (!isIconHeader && event.getAction() == MotionEvent.ACTION_DOWN) {
                    float x = event.getRawX();
                    int[] coord = {0, 0};
                    overlay.getLocationOnScreen(coord);
                    int midpoint = coord[0] + getWidth() / 2;
                    if (x > midpoint) {
                        overlay.cancelGesture();
                    }
                }
            }
        };

        final OnGesturePerformedListener gesturePerformedListener = new OnGesturePerformedListener() {
            public void onGesturePerformed( GestureOverlayView grid, Gesture gesture) {
                headerLabelGesturing = false;
                // The stroke must be longer than half the text width, so a 200-pixel label needs
                // more than 100 pixels. Only a true value is stored and clearing removes the key,
                // so a missing key means not redlined.
                if (!isIconHeader && gesture.getLength() > headerText.getWidth() * 0.5) {
                    isRedlined = !isRedlined;
                    headerText.invalidate();
                    listBox.invalidateViews();
                    SharedPreferences.Editor prefs = Controller.getInstance().clientPreferences.edit();
                    if (isRedlined)
                        prefs.putBoolean(preferenceKey, true);
                    else
                        prefs.remove(preferenceKey);
                    prefs.apply();
                }
            }
        };

        final OnClickListener clickListener = new OnClickListener() {
            public void onClick(final View v) {
                // Sorting is offered when there are rows, shown or hidden by filters, and the
                // column is not redlined; an unsortable list shows a short toast instead.
                if ((!items.isEmpty() || items.hidden() > 0) && !isRedlined) {
                    if (items.sortable) {
                        EntityList eList = ((EntityList) AbstractList.this);
                        // A different column, or any tap on the icon header, sorts with false as
                        // the second argument; a second tap on the current column sorts it with
                        // true. For a data column the ascending flag is first reset to the default
                        // for its attribute type.
                        if (items.sortColumn != null
                                && (!colName.equals(items.sortColumn)
                                || isIconHeader)) {
                            // The icon header alternates between image and color sorting while
                            // both vary, and stays on whichever one varies. With two images and
                            // one color, sorting by image picks color, color is dropped because it
                            // does not vary, and image is chosen again; with no images or colors
                            // at all no sort happens.
                            if (isIconHeader) {
                                String iconStr = null;
                                if (entityImages.size() > 1){
                                    if (items.sortColumn.equals("***entityImage***")) {
                                        iconStr = "***entityColor***";
                                    } else {
                                        iconStr = "***entityImage***";
                                    }
                                } else if (entityColors.size() > 1){
                                    if (items.sortColumn.equals("***entityColor***")) {
                                        iconStr = "***entityImage***";
                                    } else {
                                        iconStr = "***entityColor***";
                                    }
                                }
                                if (iconStr != null && iconStr.equals("***entityImage***")
                                        && !(entityImages.size() > 1)) iconStr = null;
                                if (iconStr != null && iconStr.equals("***entityColor***")
                                        && !(entityColors.size() > 1)) iconStr = null;
                                if (iconStr == null && entityImages.size() > 0
                                        && !(entityColors.size() > 1)) iconStr = "***entityImage***";
                                if (iconStr == null && entityColors.size() > 0
                                        && !(entityImages.size() > 1)) iconStr = "***entityColor***";
                                if (iconStr != null) eList.sort(iconStr, false);
                            } else {
                                if (parentEntity != null) {
                                    for (Attribute attribute : Content.getInstance().getListAttributes(parentEntity.entityName)) {
                                        if (attribute.name.equals(colName)) {
                                            items.sortAscending = items.sortAscending(attribute.type);
                                            break;
                                        }
                                    }
                                }
                                eList.sort(colName, false);
                            }
                        } else {
                            eList.sort(colName, true);
                        }
                    } else {
                        Toast toast = Toast.makeText(Controller.getInstance(),
                                Controller.getInstance().displayUtilities.getStringResource("List is not sortable"),
                                Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    }
                }
            }
        };

        /**
         * The preference key is contentTitle + ":**redlined**:" + parent entity name + ":" +
         * column name, and the stored redline state is restored from it. The new label adds itself
         * at the front of headerLabels and places its text centred in a panel.
         */
        public HeaderLabel(String colName, String text) {
            super(Controller.getInstance());
            this.colName = colName;
            this.isIconHeader = colName.equals(iconName);

            String parentName = parentEntity != null ? parentEntity.entityName : "";
            preferenceKey = Content.getInstance().activeContent.contentTitle
                    + ":**redlined**:" + parentName + ":" + colName;
            isRedlined = Controller.getInstance().clientPreferences.getBoolean(preferenceKey, false);

            if (isIconHeader) {
                // Icon headers cannot be redlined, so drop any stored redline keys for them
                SharedPreferences.Editor editor =
                        Controller.getInstance().clientPreferences.edit();
                editor.remove(Content.getInstance().activeContent.contentTitle +
                        ":**redlined**:" + parentName + ":" + iconName);
                editor.remove(Content.getInstance().activeContent.contentTitle +
                        ":**redlined**:" + parentName + ":***entityColor***");
                editor.remove(Content.getInstance().activeContent.contentTitle +
                        ":**redlined**:" + parentName + ":***entityImage***");
                editor.apply();
            }

            // The column name is kept as the content description, which onDraw reads to ask
            // isSortedBy.
            headerText.setContentDescription(colName);
            headerText.setText(text);
            headerText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            headerText.setMaxLines(2);
            headerText.setGravity((isIconHeader ? Gravity.LEFT : Gravity.CENTER)
                    | Gravity.BOTTOM);
            headerText.setTextColor(Controller.getInstance().displayUtilities.themeAppTitleColor);
            headerText.setFocusable(false);
            headerText.setFocusableInTouchMode(false);
            headerText.setClickable(false);
            headerText.setLongClickable(false);
            headerText.setPadding(0, s6, 0, s8);
            headerText.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
            headerText.setCompoundDrawablePadding(s4);
            headerText.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);

            RelativeLayout headerPanel = new RelativeLayout(Controller.getInstance());
            RelativeLayout.LayoutParams layoutParams =
                    new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);

            headerPanel.addView(headerText, layoutParams);

            headerLabels.add(0, this);

            addOnGestureListener(gestureListener);
            addOnGesturePerformedListener(gesturePerformedListener);
            setFocusable(false);
            setFocusableInTouchMode(false);
            setClickable(true);
            setLongClickable(true);
            setMinimumHeight(Controller.getInstance().displayUtilities.subBarHeight);
            setOnTouchListener(new DisplayUtilities.TouchRippleListener(this, Color.WHITE, false));
            setOnClickListener(clickListener);
            // The long press assumes this header belongs to an entity list.
            setOnLongClickListener(new OnLongClickListener() {
                public boolean onLongClick(View v) {
                    ((EntityList)AbstractList.this).showFilter(HeaderLabel.this);
                    return true;
                }
            });
            addView(headerPanel, fill_wrap);
        }

        private TextPaint sortPaint = null;
        private final float sortBarH = s6;
        /**
         * A header counts as visible when it is not redlined and is either shown or a blank
         * placeholder.
         */
        boolean isVisible()  {
            return !isRedlined && (getVisibility() == View.VISIBLE || isBlank);
        }

        /**
         * The current sort column gets a filled bar sortBarH tall, s2 above the bottom, spanning
         * the text plus s8 on each side. With a 300-pixel header, 100-pixel text and s8 of 16, pad
         * is 84 and the bar runs from 84 to 215.
         */
        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);

            if (headerText.getContentDescription() != null
                  && isSortedBy(headerText.getContentDescription().toString())) {
                int t = headerText.getWidth();
                int h = getHeight();
                int w = getWidth();
                int pad = ((w - t) / 2) - s8;
                if (sortPaint == null) {
                    sortPaint = new TextPaint();
                    sortPaint.setAntiAlias(true);
                    sortPaint.setSubpixelText(true);
                    sortPaint.setDither(true);
                    sortPaint.setColor(Controller.getInstance().displayUtilities.themeAppTitleColor);
                    sortPaint.setStyle(Paint.Style.FILL);
                    sortPaint.setAlpha(0xde);
                }
                canvas.drawRect(pad, h - sortBarH - s2,
                        w - 1 - pad, h - 1 - s2,
                        sortPaint);
            }
        }

    }

}
