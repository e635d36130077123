package spark.android.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Picture;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PictureDrawable;
import android.media.ExifInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.graphics.drawable.DrawerArrowDrawable;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.AppCompatImageView;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.LruCache;
import android.util.Property;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.caverock.androidsvg.SVG;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.text.MessageFormat;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import spark.client.core.Content;
import spark.client.core.EntitySchema;
import spark.common.core.Utilities;

/**
 * Android implementation of display utilities
 */
public final class DisplayUtilities {

    /**
     *  Configuration
     */

    static final String blankIcon = "blank_icon";

    static final String emptyIcon = "empty_icon";

    public static final float textSizeMicro = 12;

    public static final float textSizeSmall = 14;

    public static final float textSizeMedium = 17;

    public static final float textSizeLarge = 20;

    static final int grayBackground = Color.parseColor("#e5e5e5");

    static final int colorTranslucent = Color.argb(180, 255, 255, 255);

    static final int actionIconAlpha = 222;


    /**
     *  Context assets
     */

    LruCache<String, Bitmap> bitmapCache;

    Bundle languageCache;


    /**
     *  Common objects
     */

    Activity context;

    protected static DisplayMetrics metrics;

    protected static Resources resources;


    /**
     *  Configuration
     */

    BitmapFactory.Options bmOptions;

    Drawable themeWindowBackground;

    int themePressedHighlightColor;

    int themeLongPressedHighlightColor;

    int themeTextHintColor;

    int appColor, appColorAccent, appColorLight, appColorDark, appColorReverse;

    int themeAppTitleColor;

    int themeAppDrawerBackground;

    int themeAppDrawerTextColor;

    int themeFieldPanelBackground;

    int themeFieldLabelColor;

    int themeFieldDividerColor;

    int themeFieldInstructionColor;

    int themeGroupBarBackground;

    int themeGroupTextColor;

    float themeTextSize;

    int shadowRadius;

    int subBarHeight;

    int itemColorBarWidth;


    /**
     * DisplayUtilities constructor
      */

    public DisplayUtilities(Activity activity, LruCache<String, Bitmap> bitmaps, Bundle translationsCache) {
        metrics = new DisplayMetrics();
        // metrics and resources are static and are replaced on every construction. The static
        // helpers such as getPixelsFromDips read metrics, so they need one instance built first.
        Controller.getInstance().getWindowManager().getDefaultDisplay().getRealMetrics(metrics);

        resources = new Resources(Controller.getInstance().getAssets(), metrics, null);

        context = activity;
        bitmapCache = bitmaps;
        languageCache = translationsCache;
        bmOptions = new BitmapFactory.Options();
        bmOptions.inDither = false;
        bmOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
        bmOptions.inScreenDensity = metrics.densityDpi;
        bmOptions.inTargetDensity = metrics.densityDpi;
        // Bitmaps decoded with bmOptions are scaled by densityDpi/160. Example at 320 dpi: a 100
        // px source decodes at 200 px.
        bmOptions.inDensity = DisplayMetrics.DENSITY_DEFAULT;
        bmOptions.inScaled = true;
        bmOptions.inSampleSize = 1;

        AppCompatEditText edit = new AppCompatEditText(Controller.getInstance());

        PackageManager manager = activity.getPackageManager();
        PackageInfo info;
        try {
            info = manager.getPackageInfo(
                    activity.getPackageName(), PackageManager.GET_META_DATA);
            // Retrieve the current activity's theme values via TypedArray
            TypedArray theme = activity.getTheme().obtainStyledAttributes(
                    info.applicationInfo.theme,
                    new int[]{
                            android.R.attr.windowBackground,
                            android.R.attr.colorActivatedHighlight,
                            android.R.attr.colorPressedHighlight,
                            android.R.attr.colorLongPressedHighlight,
                            android.R.attr.textColorHighlight,
                            android.R.attr.textColorHint});

            // Assign any theme values, or use new background, selected, and pressed states
            themeWindowBackground = theme.getDrawable(0);
            // The indices follow the order of the attribute array above; reordering that array
            // changes which value each index returns.
            themePressedHighlightColor = theme.getColor(2, Color.parseColor("#EEEEEE"));
            themeLongPressedHighlightColor = theme.getColor(3, Color.parseColor("#BDBDBD"));
            themeTextHintColor = theme.getColor(5, Color.LTGRAY);

            // appColor must be set first: the accent, light, dark and reverse colors and the field
            // label and divider defaults are all derived from it.
            appColor = getResourceColor("sparkAppColor", activity, "#0099cc");
            appColorAccent = getResourceColor("sparkAppColorAccent", activity, getColorString(getComplementColor(appColor)));
            appColorLight = lighter(appColor, 0.2);
            appColorDark = darker(appColor, 0.2);
            // Each channel is divided by 1.7 and truncated. Example: a blue of 204 becomes 120.
            appColorReverse = Color.rgb((int)(Color.red(appColor) / 1.7), (int)(Color.green(appColor) / 1.7), (int)(Color.blue(appColor) / 1.7));

            themeAppTitleColor = getResourceColor("sparkAppTitleColor", activity, "#ffffff");
            themeAppDrawerBackground = getResourceColor("sparkAppDrawerBackground", activity, "#f3f3f3");
            themeAppDrawerTextColor = getResourceColor("sparkAppDrawerTextColor", activity, "#000000");
            themeFieldPanelBackground = getResourceColor("sparkFieldPanelBackground", activity, "#FFF6DF");
            themeFieldLabelColor = getResourceColor("sparkFieldLabelColor", activity, getColorString(appColorAccent));
            themeFieldDividerColor = getResourceColor("sparkFieldDividerColor", activity, getColorString(appColorDark));
            themeFieldInstructionColor = getResourceColor("sparkFieldInstructionColor", activity, "#7e7e7e");
            themeGroupBarBackground = getResourceColor("sparkGroupBarBackground", activity, "#d3d3d3");
            themeGroupTextColor = getResourceColor("sparkGroupTextColor", activity, "#545454");

            // A throwaway AppCompatEditText supplies the theme's default text size in pixels.
            themeTextSize = edit.getTextSize();
            shadowRadius = getPixelsFromDips(4);
            subBarHeight = getPixelsFromDips(36);
            itemColorBarWidth = getPixelsFromDips(10);

            theme.recycle();
        } catch (Exception ex) {
            // A failure here leaves every field not yet assigned at 0, which is fully transparent
            // for colors.
            Controller.getInstance().reportException(ex);
        }
    }


    /**
     * Release objects
     */

    final void dealloc() {
        // After this, code that checks bitmapCache or languageCache for null keeps working without
        // caching.
        bitmapCache = null;
        languageCache = null;
        context = null;
        bmOptions = null;
    }


    /**
     *  Get display metrics
     */

    public final DisplayMetrics getMetrics() {
        return metrics;
    }


    /**
     *  Get resources
     */

    public final Resources getResources () {
        return resources;
    }


    /**
     *  Get status bar height
     */

    public int getStatusBarHeight() {
        int height = getPixelsFromDips(36);
        int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
        // An identifier of 0 means the platform has no such dimension, so the 36 dp fallback is
        // kept.
        if (resourceId > 0) {
            height = resources.getDimensionPixelSize(resourceId);
        }
        return height;
    }


    /**
     * Get hex value (String) for an integer-encoded RGB value
     */

    static String getColorString(int color) {

        // Alpha is masked off and six digits are always printed. Example: 0xFF0099CC gives
        // "#0099CC".
        return String.format("#%06X", (0xFFFFFF & color));
    }


    /**
     * Get integer-encoded RGB color value for a hex-encoded string value
     *
     * @param color      hex-encoded color value pattern: "#rrggbb"
     * @return color integer
     */

    static int getColorInt(String color) {

        // Color.parseColor throws IllegalArgumentException for text it cannot parse; only null
        // maps to white.
        return color == null ? Color.WHITE : Color.parseColor(color);
    }


    /**
     * Get color integer RGB value for an app resource color String
     *
     * @param resourceName      name of color resource
     * @param defaultHexColor   optional hex-encoded color value to return
     *                          if resource not found; defaults to white
     * @return integer color
     */

    static int getResourceColor(String resourceName, Context context, String defaultHexColor) {
        int colorId = getResourceIdentifier(resourceName, "color", context);
        // getIdentifier returns 0 when no color of that name exists in the app package.
        int color = colorId > 0
                ? context.getResources().getColor(colorId) : getColorInt(defaultHexColor);

        return color;
    }


    static int getResourceIdentifier(String resourceName, String resourceType, Context context) {
        int id = context.getResources().getIdentifier(resourceName, resourceType,
                context.getPackageName());
        return id;
    }


    /**
     * Get density-independent measurement of a number of display pixels
     *
     * @param px float value number of display pixels
     *
     * @return int value density-independent measurement of pixel count given display
     *         density
     */

    public static int getDipsFromPixels(float px) {
        int dipVal = 0;
        final float scale = metrics.density;
        // Zero and negative input give 0. Example at density 2.0: 100 px gives round(99.5 / 2) =
        // 50.
        if (px > 0) {
            dipVal = Math.round((px - 0.5f) / scale);
        }
        return dipVal;
    }


    /**
     * Get number of display pixels given a DP measurement
     *
     * @param dp float value density-independent page measure for which to obtain display pixels
     * @return int value pixel measurement of argument given display density
     */

    public static int getPixelsFromDips(float dp) {
        int pixels = 0;
        final float scale = metrics.density;
        // Zero and negative input give 0. The extra 0.5 before rounding can add a pixel: 24 dp at
        // density 2.0 gives round(48.5) = 49.
        if (dp > 0) {
            pixels = Math.round((dp * scale) + 0.5f);
        }
        return pixels;
    }


    /**
     * Create a Bitmap image from text, scaled to device display
     *
     * @param text           String
     * @param textSize       float
     * @param textColor      int
     * @param lineWidth      int
     * @return Bitmap with drawn text
     */

    public final Bitmap textAsBitmap(String text, float textSize, int textColor, int lineWidth) {

        Paint paint = new Paint();
        paint.setTextSize(textSize);
        paint.setColor(textColor);
        paint.setStrokeWidth(getDipsFromPixels(lineWidth));
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setSubpixelText(true);

        // Baseline and height are rounded from ascent and descent. Example: ascent -30.2 and
        // descent 7.9 give baseline 30 and height 38.
        float baseline = (int) (-paint.ascent() + 0.5f);
        int width = (int) (paint.measureText(text) + 0.5f);
        int height = (int) (baseline + paint.descent() + 0.5f);

        Bitmap image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(image);
        canvas.drawText(text, 0, baseline, paint);

        Drawable d = new BitmapDrawable(getResources(), image);
        // The second bitmap is 5 px larger in both directions. The text is drawn at its own size,
        // leaving a transparent margin at the right and bottom.
        Bitmap b = Bitmap.createBitmap(width + 5, height + 5, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        d.setBounds(0, 0, width, height);
        d.draw(c);

        BitmapDrawable dr = new BitmapDrawable(getResources(), b);
        dr.setBounds(0, 0, width + 5, height + 5);
        Bitmap bitmap = dr.getBitmap();
        // Returns a mutable ARGB_8888 copy, so callers can draw on it.
        return bitmap.copy(Bitmap.Config.ARGB_8888, true);
    }


    /**
     * Translate specified English text to designated locale
     *
     * @param text           String English-language label or message
     * @return String translated label or message
     */

    public final String translateText(String text) {
        return translateText(text, Content.getInstance().locale);
    }


    /**
     * Translate specified English text to designated locale
     *
     * @param text           String English-language label or message
     * @param loc            Locale indicating language of translation
     * @return String translated label or message
     */

    public final String translateText(String text, Locale loc) {
        // Translation runs only when the API is supported and the translate preference is on.
        // Otherwise the English text is returned unchanged.
        if (Controller.getInstance().isApiSupported &&
                Controller.getInstance().clientPreferences.getBoolean("**preferences**:translate", false)) {
            String lang;
            if (loc != null && loc.getLanguage() != null && !loc.getLanguage().isEmpty()) {
                lang = loc.getLanguage();
            } else {
                lang = "en";
            }
            // A language such as "pt_BR" is cut to "pt" before the request.
            int suffixIndex = lang.indexOf('_');
            if (suffixIndex > 0) {
                lang = lang.substring(0, suffixIndex);
            }
            // English targets, blank text and a missing cache all skip the lookup.
            if (!lang.equals("en") && languageCache != null && !text.trim().isEmpty()) {
                String translation = languageCache.getString(text);
                if (translation == null) {
                    try {
                        String url = "https://www.googleapis.com/language/translate/v2?key=" +
                                Controller.getInstance().apiLicenseKey + "&format=text&source=en&target=" + lang +
                                "&q=" + URLEncoder.encode(text, "UTF-8");
                        String result = NetworkHandler.getInstance().getUrlContent(url, null, null);
                        JSONObject docObj = new JSONObject(result);
                        if (docObj.has("data")) {
                            JSONObject dataObj = docObj.getJSONObject("data");
                            if (dataObj.has("translations")) {
                                JSONArray translations = dataObj.getJSONArray("translations");
                                if (translations.length() > 0 &&
                                        translations.getJSONObject(0).has("translatedText")) {
                                    translation = translations.getJSONObject(0).getString("translatedText");
                                    languageCache.putString(text, translation);
                                    text = translation;
                                    return text;
                                }
                            }
                        }
                        Log.e(Content.getInstance().appTitle, "Google Translate error: no translation found for \"" + text + "\"");
                        // The English text is cached as its own translation, so a text with no
                        // translation is not requested again.
                        languageCache.putString(text, text);
                    } catch (Exception ex) {
                        Controller.getInstance().reportException(ex);
                        String exStr = ex.getMessage();
                        // An exception message that looks like a JSON object is parsed for the
                        // service's error code and message, only for logging.
                        if (exStr != null && exStr.startsWith("{") && exStr.endsWith("}")) {
                            try {
                                JSONObject errorObj = new JSONObject(exStr);
                                if (errorObj.has("error")) {
                                    JSONObject innerErrorObj = errorObj.getJSONObject("error");
                                    if (innerErrorObj.has("code") && innerErrorObj.has("message")) {
                                        int errorCode = innerErrorObj.getInt("code");
                                        String errorMessage = innerErrorObj.getString("message");
                                        Log.e(Content.getInstance().appTitle, "Google Translate error: " +
                                                errorCode + " - " + errorMessage);
                                    }
                                }
                            } catch (JSONException exj) {
                                Controller.getInstance().reportException(exj);
                            }
                        }
                        // Failures are cached too, so each text is requested at most once per
                        // cache.
                        languageCache.putString(text, text);
                    }
                } else {
                    text = translation;
                }
            }
        }
        return text;
    }


    /**
     * Get specified formatted Android string resource
     *
     * @param resourceName      Key value for Android resource
     * @param parameters        Object[] parameter values for inclusion in string
     * @return resource value as String; the key itself if formatting fails
     */

    public final String getStringResource(String resourceName, Object[] parameters) {
        String strValue = "";
        if (resourceName != null && !resourceName.trim().isEmpty()) {
            // On any failure the key itself is returned.
            strValue = resourceName;
            try {
                String parmStr = getStringResource(resourceName);
                // MessageFormat treats single quotes and braces in the resource text as syntax,
                // not literal characters.
                MessageFormat fmt = new MessageFormat(parmStr);
                strValue = fmt.format(parameters);
            } catch (Exception ex) {
                Controller.getInstance().reportException(ex);
            }
        }
        return strValue;
    }


    /**
     * Get specified Android string resource
     *
     * @param resourceName      Key value for Android resource
     * @return resource value as String
     */

    public final String getStringResource(String resourceName){
        String strValue = "";
        String resourceKey = resourceName;
        if (resourceKey != null && !resourceKey.trim().isEmpty()) {
            // "*text*" yields the literal text between the asterisks. Requiring a length over 2
            // keeps "**" from becoming an empty value.
            if (resourceKey.startsWith("*") && resourceKey.endsWith("*") && resourceKey.length() > 2) {
                // Default string value from schema
                strValue = resourceKey.substring(1, resourceKey.length() - 1);
            } else if (resourceKey.startsWith("@string/")) {
                // Resource string value reference
                resourceKey = resourceKey.substring(8);
                // Get value from resource file if found
                Resources res = context.getResources();
                // The named string must exist: an identifier of 0 makes getString throw
                // Resources.NotFoundException.
                int resId = res.getIdentifier(resourceKey, "string", context.getPackageName());
                strValue = res.getString(resId);
            } else {
                strValue = translateText(resourceKey);
            }
        }
        return strValue;
    }


    /**
     * Get specified image resource
     *
     * @param resourceName     Name of image resource
     * @return image bytes, empty if unavailable
     */

    public final byte[] getImageResource(String resourceName) {
        byte[] imageBytes;
        if (resourceName == null || resourceName.trim().isEmpty()) {
            imageBytes = new byte[0];
        } else if (resourceName.startsWith("@drawable/")) {
            // Android resource drawable reference
            String imageName = resourceName.substring(10);
            Resources res = context.getResources();
            int resId = res.getIdentifier(imageName, "drawable", context.getPackageName());
            Drawable dr;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                dr = res.getDrawable(resId, null);
            } else {
                dr = res.getDrawableForDensity(resId, metrics.densityDpi);
            }
            if (dr != null) {
                // The drawable must be bitmap-backed for this cast. JPEG output has no alpha
                // channel, so transparent pixels do not survive.
                Bitmap bitmap = ((BitmapDrawable) dr).getBitmap();
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                imageBytes = stream.toByteArray();
            } else {
                imageBytes = new byte[0];
            }
        } else {
            // Image resource embedded in application client resources
            String imagePath = "spark/client/images/" + resourceName + ".png";
            try {
                imageBytes = Utilities.getBytes(Content.getInstance()
                        .getClass().getClassLoader().getResourceAsStream(imagePath));
            } catch (Exception e) {
                Log.e(Content.getInstance().appTitle, "Cannot get image: " + imagePath
                        + "\n\n" + e.getMessage());
                e.printStackTrace();
                imageBytes = new byte[0];
            }
        }
        return imageBytes;
    }


    /**
     * Get specified SVG image resource
     *
     * @param resourceName     Name of SVG resource for String return value
     * @return svg image as String
    */

    public final String getImageSVG(String resourceName) {

        return getImageSVG(resourceName,false);
    }


    /**
     * Get specified SVG image resource
     *
     * @param resourceName     Name of SVG resource for String return value
     * @param external   boolean indicating whether to get image from external server source
     * @return svg image as String
     */

    public final String getImageSVG(String resourceName, boolean external) {
        String imageSVG;
        if (resourceName == null || resourceName.trim().isEmpty()) {
            // Blank names and read failures both give null, never an empty string.
            imageSVG = null;
        } else if (resourceName.startsWith("@string/")) {
            // Resource string value reference
            String resourceKey = resourceName.substring(8);
            // Get value from resource file if found
            Resources res = context.getResources();
            int resId = res.getIdentifier(resourceKey, "string", context.getPackageName());
            imageSVG = res.getString(resId);
        } else {
            // Image resource embedded in application client resources
            try {
                if (external) {
                    imageSVG = new String(NetworkHandler.getInstance().getUrlImage(resourceName, null, null), "UTF-8");
                } else {
                    String imagePath = "spark/client/svg/" + resourceName + ".svg";
                    imageSVG = Utilities.getString(Content.getInstance().getClass().getClassLoader().getResourceAsStream(imagePath));
                    // Strips the metadata and named-view blocks from bundled SVGs before parsing.
                    imageSVG = removeTag(imageSVG, "metadata");
                    imageSVG = removeTag(imageSVG, "sodipodi:namedview");
                }
            } catch (Exception e) {
                Log.e(Content.getInstance().appTitle, "Cannot get image: " + resourceName + "\n\n" + e.getMessage());
                e.printStackTrace();
                imageSVG = null;
            }
        }

        return imageSVG;
    }


    private String removeTag(String imageSVG, String tagName) {
        if (imageSVG.contains(tagName)) {
            int ix1 = imageSVG.toLowerCase().indexOf("<" + tagName);
            int ix2 = imageSVG.toLowerCase().indexOf("</" + tagName);
            // Cuts from the first "<tag" to the end of the first closing tag. The +3 covers "</"
            // and ">": for "metadata" that is 8 + 3 characters past the closing tag's start. Both
            // tags must be present, and only the first pair is removed.
            imageSVG = imageSVG.substring(0, ix1) + imageSVG.substring(ix2 + tagName.length() + 3);
        }
        return imageSVG;
    }


    /**
     * Return an overflow icon
     *
     * @param resourceName, icon drawable to generate
     * @return Drawable, overflow icon drawable
     */

    final Drawable getOverflowIcon(String resourceName) {
        int k = 24, iconWidth = k, iconHeight = k;
        String cacheName = "action/" + resourceName;
        Drawable icon;
        if (isBitmapSVGCached(cacheName, iconWidth, iconHeight)) {
            icon = getDrawableFromSVG(cacheName, null, iconWidth, iconHeight);
        } else {
            // The cache key holds only name and size. Whichever color is rendered first for a name
            // and size is what later calls get; recoloring happens only on a cache miss.
            String svgData = getImageSVG(cacheName).replace("#808080", "#ffffff");
            icon = getDrawableFromSVG(cacheName, svgData, iconWidth, iconHeight);
            // The alpha set here is set again just below.
            icon.setAlpha(actionIconAlpha);
        }
        icon.setAlpha(actionIconAlpha);
        return icon;
    }


    /**
     * Create toolbar action button for display at top of screen
     *
     */

    final AppCompatImageView createActionButton() {

        return createActionButton(blankIcon, "");
    }


    /**
     * Create toolbar action button for display at top of screen
     *
     * @param iconKey  String name of icon for action
     * @param title    String label/title for action button
     */

    final AppCompatImageView createActionButton(String iconKey, String title) {

        return createActionButton(iconKey, title, false);
    }


    /**
     * Create toolbar action button for display at top of screen
     *
     * @param iconKey  String name of icon for action
     * @param title    String label, message, tooltip, or title for action button function
     * @param useHamburgerMenu  boolean indicating whether to use the dark, unfaded icon variant
     */

    final AppCompatImageView createActionButton(String iconKey, String title, boolean useHamburgerMenu) {
        int p = getPixelsFromDips(10);
        AppCompatImageView btn = new AppCompatImageView(context);
        // Buttons start hidden, so the caller must make them visible.
        btn.setVisibility(View.GONE);
        btn.setAlpha(0.87058824f);
        btn.setFocusable(false);

        btn.setSoundEffectsEnabled(true);
        btn.setHapticFeedbackEnabled(true);
        btn.setBackgroundColor(Color.TRANSPARENT);
        btn.setClickable(true);
        btn.setLongClickable(false);

        // For ripple version
        btn.setOnTouchListener(new TouchRippleListener(btn, Color.WHITE, true));

        btn.setScaleType(ImageView.ScaleType.CENTER);
        btn.setAdjustViewBounds(true);
        btn.setPadding(p, p, p, p);
        btn.setTag("");
        // Blank and empty icons are disabled, so TouchRippleListener ignores their touches.
        if (iconKey.equals(DisplayUtilities.blankIcon) || iconKey.equals(DisplayUtilities.emptyIcon)) {
            btn.setEnabled(false);
        }
        updateActionButton(btn, iconKey, title, useHamburgerMenu);
        // Back and drawer keys get a DrawerArrowDrawable in place of the SVG icon. The tag and
        // description set by updateActionButton stay.
        if (iconKey.equals("back") || iconKey.equals("drawer")) {
            DrawerArrowDrawable drawerArrow = new DrawerArrowDrawable(Controller.getInstance());
            drawerArrow.setColor(Controller.getInstance().displayUtilities.themeAppTitleColor);
            drawerArrow.setAlpha(222);
            btn.setImageDrawable(drawerArrow);
        }
        return btn;
    }


    /**
     * Create toolbar button for display at bottom of screen
     *
     * @param iconKey  String name of icon for action button
     * @param task    Runnable task for action button
     */

    final LinearLayout createToolbarButton(String iconKey, final Runnable task) {
        int k = 24, iconSize = k,
            iconPadH = getPixelsFromDips(10),
            iconPadV = getPixelsFromDips(8);
        AppCompatImageView btn = new AppCompatImageView(Controller.getInstance());
        btn.setVisibility(View.VISIBLE);
        btn.setSoundEffectsEnabled(true);
        btn.setHapticFeedbackEnabled(true);
        btn.setBackgroundColor(Color.TRANSPARENT);

        btn.setImageDrawable(Controller.getInstance().displayUtilities.getDrawableFromSVG("map/" + iconKey, null, iconSize, iconSize));
        btn.setOnTouchListener(touchListener);
        btn.setScaleType(ImageView.ScaleType.CENTER);
        btn.setAdjustViewBounds(true);
        btn.setPadding(iconPadH, iconPadV, iconPadH, iconPadV);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks are ignored while the activity is finishing.
                if (!Controller.getInstance().isFinishing()) {
                    task.run();
                }
            }
        });
        BorderedLayout row = new BorderedLayout(Controller.getInstance(), Color.LTGRAY);
        row.setBackgroundColor(colorTranslucent);
        row.addView(btn, AbstractList.wrap_wrap);
        return row;
    }


    final View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    v.setBackgroundColor(themePressedHighlightColor);
                    break;
                }
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_OUTSIDE: {
                    v.setBackgroundColor(Color.TRANSPARENT);
                    break;
                }
            }
            // Returning false lets the view's own click handling run after the highlight is set.
            return false;
        }
    };


    /**
     * Get app color
     *
     * @return int app color integer RGB value; default #0099CC
     */

    public final int getAppColor() {

        return appColor;
    }


    /**
     * Get app accent color
     *
     * @return int app accent color; defaults to the complement of the app color
     */

    public final int getAppColorAccent() {

        return appColorAccent;
    }


    /**
     * Get app color darker
     *
     * @return int darker version of the app color
     */

    public final int getAppColorDark() {

        return appColorDark;
    }


    /**
     * Get app color lighter
     *
     * @return int lighter version of the app color
     */

    public final int getAppColorLight() {

        return appColorLight;
    }


    final Drawable getActionDrawable(String resourceName, boolean lightTheme) {
        int w = 24, h = 24;
        // The slider icon has its own 14x50 dp size; every other action icon is 24x24 dp.
        if (resourceName.equals("slider")) {
            w = 14;
            h = 50;
        }
        String iconURL = "action/" + resourceName;
        Drawable dr;
        if (!isBitmapSVGCached(iconURL, w, h)) {
            String svg = getImageSVG(iconURL);
            // The gray placeholder color in the action SVGs is replaced: white normally, dark gray
            // for the light theme. The light-theme replacement starts again from the raw SVG, not
            // from the white version.
            String svgData = svg.replace("#808080", "#ffffff");
            if (lightTheme) {
                svgData = svg.replace("#808080", "#4d4d4d");
            }
            dr = getDrawableFromSVG(iconURL, svgData, w, h);
        } else {
            dr = getDrawableFromSVG(iconURL, null, w, h);
        }
        // Only the dark variant is faded; the light-theme variant keeps full opacity.
        if (!lightTheme) {
            dr.setAlpha(actionIconAlpha);
        }
        return dr;
    }


    /**
     * Configure specified action button to specified icon, label/message/tooltip,
     * and function
     *
     * @param btn        AppCompatImageView button to modify
     * @param iconKey    String icon name of action button
     * @param title      String label/message/tooltip/title for action button
     * @param useHamburgerMenu      boolean indicating whether to use the dark, unfaded icon variant
     */

    final void updateActionButton(AppCompatImageView btn, String iconKey, String title, boolean useHamburgerMenu) {
        btn.setImageDrawable(getActionDrawable(iconKey, useHamburgerMenu));
        btn.setContentDescription(title);
        btn.setTag(iconKey);
    }


    /**
     * Fetch and cache entity image bitmap
     *
     * @param imageURL     Remote URL for entity image
     * @param list         AbstractList that uses the image
     */

    final void fetchEntityImage(String imageURL, AbstractList list) {
        EntitySchema entitySchema = null;
        if (imageURL != null && !imageURL.trim().isEmpty() && list != null) {
            imageURL = imageURL.trim();
            if (list.isEntityList && list.parentEntity != null) {
                entitySchema = Content.getInstance().getEntitySchema(list.parentEntity.entityName);
            }
            if (entitySchema != null) {
                // Height 0 means only the width is fixed and the height follows the aspect ratio.
                // The bitmap is fetched only to fill the cache; the result is not used here.
                int imageWidth = list.isEntityList ? entitySchema.imageWidth : 0,
                    imageHeight = 0,
                    imageBorderRadius = list.isEntityList ? entitySchema.imageRounded : 0;
                String imageName = getImageCacheName(imageURL, imageWidth, imageHeight, imageBorderRadius);
                // The key is built with height 0, the same way getBitmap builds it, so this check
                // finds bitmaps that getBitmap cached.
                if (bitmapCache != null && bitmapCache.get(imageName) == null) {
                    if (imageURL.startsWith("@string/") || imageURL.endsWith(".svg")) {
                        boolean external = true;
                        try {
                            getBitmapFromSVG(imageURL, null, external, imageWidth, imageHeight);
                        } catch (Exception ex) {
                            Controller.getInstance().reportException(ex);
                        }
                    } else {
                        // Bitmap image from external source
                        boolean external = true;
                        boolean cacheImage = true;
                        getBitmap(imageURL, external, cacheImage, imageWidth, imageBorderRadius);
                    }
                }
            }
        }
    }


    /**
     * Get image cache name
     *
     * @param imageName     Name of image asset
     * @param imageWidth    Width dimension of image asset
     * @param imageHeight   Height dimension of image asset
     * @param imageRounded  Border radius of image asset
     *
     * @return String cache key
     */

    public final String getImageCacheName(String imageName, int imageWidth, int imageHeight, int imageRounded) {
        String key = imageName;
        if (key != null) {
            if (imageWidth > 0) {
                key += "_" + imageWidth + "x" + imageHeight;
            }
            if (imageRounded > 0) {
                key += "_" + imageRounded + "r";
            }
        }
        return key;
    }


    /**
     * Get cached empty bitmap
     *
     * @param imageWidth    Width dimension of image asset
     *
     * @return Bitmap asset
     */

    final Bitmap getEmptyBitmap(int imageWidth) {

        // Cached without rounding at the given width, so repeated fallbacks share one bitmap.
        return getBitmap(emptyIcon, false, true, imageWidth);
    }


    /**
     * Get specified bitmap image resource
     *
     * @param imageURL    String name of bitmap asset
     *
     * @return Bitmap asset
     */

    final Bitmap getBitmap(String imageURL) {
        boolean external = false;
        return getBitmap(imageURL, external);
    }


    /**
     * Get specified bitmap image resource
     *
     * @param imageURL    String name of bitmap asset
     * @param external    boolean specifying whether image is external asset
     *
     * @return Bitmap asset
     */

    final Bitmap getBitmap(String imageURL, boolean external) {
        boolean cacheImage = false;
        return getBitmap(imageURL, external, cacheImage);
    }


    /**
     * Get specified bitmap image resource
     *
     * @param imageURL    String name of bitmap asset
     * @param external    boolean indicating whether to access image from external server
     * @param cacheImage  boolean indicating whether to cache bitmap image
     *
     * @return Bitmap asset
     */

    final Bitmap getBitmap(String imageURL, boolean external, boolean cacheImage) {
        return getBitmap(imageURL, external, cacheImage, 0);
    }


    /**
     * Get specified bitmap image resource
     *
     * @param imageURL    String name of bitmap asset
     * @param external    boolean indicating whether to access image from external server
     * @param cacheImage  boolean indicating whether to cache bitmap image
     * @param imageWidth  int width for image
     *
     * @return Bitmap asset
     */

    final Bitmap getBitmap(String imageURL, boolean external, boolean cacheImage, int imageWidth) {
        return getBitmap(imageURL, external, cacheImage, imageWidth, 0);
    }


    /**
     * Get specified bitmap image resource
     *
     * @param imageURL    String name of bitmap asset
     * @param external    boolean indicating whether to access image from external server
     * @param cacheImage  boolean indicating whether to cache bitmap image
     * @param imageWidth  int width for image
     * @param imageRounded int border radius for rounded corners
     *
     * @return Bitmap asset
     */

    public final Bitmap getBitmap(String imageURL, boolean external, boolean cacheImage, int imageWidth, int imageRounded) {
        Bitmap bitmap = null;
        if (Controller.getInstance().isFinishing()) {
            return null;
        } else if (imageURL == null || imageURL.trim().isEmpty()) {
            return null;
        } else {
            // Height is always 0 here, so keys match those built by fetchEntityImage and
            // getEmptyBitmap for the same width and rounding.
            String imageName = getImageCacheName(imageURL, imageWidth, 0, imageRounded);
            if (bitmapCache != null) {
                bitmap = bitmapCache.get(imageName);
            }
            if (bitmap == null || bitmap.isRecycled()) {
                InputStream bis = null;
                try {
                    // Create a buffered stream of cached bitmap image resource
                    byte[] imageBytes;
                    if (external) {
                        imageBytes = NetworkHandler.getInstance().getUrlImage(imageURL, null, null);
                    } else {
                        imageBytes = getImageResource(imageURL);
                    }
                    bis = new BufferedInputStream(new FlushedInputStream(new ByteArrayInputStream(imageBytes)),
                            16 * 1024);

                    // Create the bitmap from the stream
                    if (imageWidth > 0) {
                        if (bis.markSupported()) {
                            // The bounds-only decode consumes the stream, so the mark lets the
                            // full decode below start again from the first byte.
                            bis.mark(Integer.MAX_VALUE);
                        }
                        // Set read parameters for bitmap resource
                        BitmapFactory.Options bmOpt = new BitmapFactory.Options();
                        bmOpt.inJustDecodeBounds = true;
                        BitmapFactory.decodeStream(bis, null, bmOpt);

                        // Translate requested width to inSampleSize displayFactor
                        int w = getPixelsFromDips(bmOpt.outWidth),
                            p = getPixelsFromDips(imageWidth),
                            displayFactor = 1;
                        // Doubles the sample size while half the current width still reaches the
                        // target, so the decoded width stays at or above the target. Example at
                        // density 1.0: outWidth 1000 gives w 1001, imageWidth 100 gives p 101; the
                        // factor goes 1, 2, 4, 8 and stops because 1001/8/2 = 62 is below 101. The
                        // decode is then about 125 px wide.
                        while ((w / displayFactor / 2) >= p) {
                            displayFactor *= 2;
                        }
                        // bmOptions is shared by every call, so the sample size is set just before
                        // the full decode and put back to 1 right after it. A later call without a
                        // width is then not subsampled.
                        bmOptions.inSampleSize = displayFactor;

                        // Revert stream and decode resource, obtaining subsampled bitmap
                        if (!bis.markSupported()) {
                            bis.close();
                            bis = new BufferedInputStream(new ByteArrayInputStream(imageBytes), 16 * 1024);
                        } else {
                            bis.reset();
                        }
                    }
                    bitmap = BitmapFactory.decodeStream(bis, null, bmOptions);
                    // Reset right after decoding so the sample size chosen for this image never
                    // carries over to the next call.
                    bmOptions.inSampleSize = 1;
                    if (bitmap == null) {
                        // A null decode of emptyIcon itself returns null instead of falling back,
                        // because the fallback would load emptyIcon again and recurse without end.
                        if (imageURL.equals(emptyIcon)) {
                            // just return
                        } else {
                            Log.e(Content.getInstance().appTitle, "getBitmap failed for '" +
                                    imageURL + "':  Unable to decode image with skia");
                            bitmap = getEmptyBitmap(imageWidth);
                        }
                    }
                } catch (Exception | OutOfMemoryError ex) {
                    ex.printStackTrace();
                    Log.e(Content.getInstance().appTitle, "getBitmap failed for '" + imageURL + "':  " + ex);
                    if (imageURL.equals(emptyIcon)) {
                        bitmap = null;
                    } else {
                        bitmap = getEmptyBitmap(imageWidth);
                    }
                } finally {
                    if (bis != null) {
                        try {
                            bis.close();
                        } catch (IOException ioex) {
                            ioex.printStackTrace();
                        }
                    }
                }
                if (imageWidth > 0 && bitmap != null) {
                    // Change bitmap height accordingly to resize method and value
                    float scale = (float) getPixelsFromDips(imageWidth) / bitmap.getWidth();
                    bitmap = Bitmap.createScaledBitmap(bitmap,
                            (int) (scale * bitmap.getWidth()),
                            (int) (scale * bitmap.getHeight()),
                            true);
                }
                if (imageRounded > 0 && bitmap != null) {
                    Bitmap circleBitmap = Bitmap.createBitmap(bitmap.getWidth(),
                            bitmap.getHeight(), bitmap.getConfig());

                    BitmapShader shader;
                    shader = new BitmapShader (bitmap,
                            Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
                    Paint paint = new Paint();
                    paint.setAntiAlias(true);
                    paint.setShader(shader);

                    Paint paint2 = new Paint();
                    paint2.setStyle(Paint.Style.STROKE);
                    paint2.setStrokeWidth(1.0f);
                    paint2.setAntiAlias(true);
                    paint2.setDither(true);
                    paint2.setColor(Color.LTGRAY);

                    Canvas c = new Canvas(circleBitmap);
                    // A radius of exactly 100 means a full circle of radius width/2. Any other
                    // positive value is a corner radius in pixels for a rounded rectangle. The
                    // second paint adds a 1 px light gray outline.
                    if (imageRounded == 100) {
                        c.drawCircle(bitmap.getWidth() / 2, bitmap.getHeight() / 2, bitmap.getWidth() / 2, paint);
                        c.drawCircle(bitmap.getWidth() / 2, bitmap.getHeight() / 2, bitmap.getWidth() / 2, paint2);
                    } else {
                        c.drawRoundRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()), imageRounded, imageRounded, paint);
                        c.drawRoundRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()), imageRounded, imageRounded, paint2);
                    }
                    bitmap.recycle();
                    bitmap = circleBitmap;
                }
                // The cache key includes width and rounding, for example "photo.png_80x0_100r", so
                // each size and shape of one source is cached separately.
                if (cacheImage && bitmapCache != null && bitmap != null) {
                    bitmapCache.put(imageName, bitmap);
                }
            }
        }
        return bitmap;
    }


    /**
     * Input stream whose skip reads a single byte when the underlying
     * stream skips nothing before EOF.
     *
     */

    static class FlushedInputStream extends FilterInputStream {
        public FlushedInputStream(InputStream inputStream) {
            super(inputStream);
        }

        @Override
        public long skip(long n) throws IOException {
            long totalBytesSkipped = 0L;
            // Loops until n bytes are skipped or EOF. When the inner skip returns 0, reading one
            // byte tells a stalled skip apart from the end of the stream.
            while (totalBytesSkipped < n) {
                long bytesSkipped = in.skip(n - totalBytesSkipped);
                if (bytesSkipped == 0L) {
                    int b = read();
                    if (b < 0) {
                        break;
                    } else {
                        bytesSkipped = 1;
                    }
                }
                totalBytesSkipped += bytesSkipped;
            }
            return totalBytesSkipped;
        }
    }


    final boolean isBitmapSVGCached(String svgName, int imageWidth, int imageHeight) {
        // Rounding is always 0 here, which matches the key getBitmapFromSVG stores under.
        return bitmapCache != null && bitmapCache.get(getImageCacheName(svgName, imageWidth, imageHeight, 0)) != null;
    }


    /**
     * Get specified bitmap from SVG (Scalable Vector Graphic) image resource
     *
     * This implementation alters the canvas density of the target bitmap to match
     * the display density of the default screen display, so that we never scale
     * the bitmap based on its display density to density of the device's screen.
     *
     * @param svgName         String name of SVG image resource-plus-rendering
     * @param svgData         String SVG XML data
     * @param width           int width in dp for bitmap
     * @param height          int height in dp for bitmap
     *
     * @return Bitmap from SVG image resource
     */

    final Bitmap getBitmapFromSVG(String svgName, String svgData, int width, int height) {
        boolean external = false;
        return getBitmapFromSVG(svgName, svgData, external, width, height);
    }


    /**
     * Get specified bitmap from SVG (Scalable Vector Graphic) image resource
     *
     * This implementation alters the canvas density of the target bitmap to match
     * the display density of the default screen display, so that we never scale
     * the bitmap based on its display density to density of the device's screen.
     *
     * @param svgName         String name of SVG image resource-plus-rendering
     * @param svgData         String SVG XML data
     * @param external        boolean indicating whether to get external svg image
     * @param width           int width in dp for bitmap
     * @param imageHeight     int height in dp for bitmap
     *
     * @return Bitmap from SVG image resource
     */

    public final Bitmap getBitmapFromSVG(String svgName, String svgData, boolean external, int width, int imageHeight) {
        Bitmap bitmap = null;
        if (Controller.getInstance().isFinishing()) {
            return null;
        } else if (svgName == null || svgName.isEmpty()) {
            return null;
        } else {
            int w = width;
            int h = imageHeight;
            String imageName = getImageCacheName(svgName, w, h, 0);
            if (bitmapCache != null) {
                bitmap = bitmapCache.get(imageName);
            }
            if (bitmap == null || bitmap.isRecycled()) {
                try {
                    String svgText = svgData;
                    if (TextUtils.isEmpty(svgText)) {
                        svgText = getImageSVG(svgName, external);
                    }
                    if (svgText != null) {
                        // Get SVG image
                        SVG svg = SVG.getFromString(svgText);
                        Picture picture = svg.renderToPicture();

                        // Returns {scaleW, scaleH, widthPx, heightPx}; the last two are cast back
                        // to int for the bitmap size.
                        float [] scalingFactor = getBitmapAndScalingFactor(picture, w, h);
                        final float scaleW = scalingFactor[0];
                        final float scaleH = scalingFactor[1];
                        w = (int) scalingFactor[2];
                        h = (int) scalingFactor[3];
                        final int drawableWidth = w;
                        final int drawableHeight = h;

                        bitmap =  Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888); // resize bitmap here
                        // The drawable overrides draw to apply the precomputed scale itself, and
                        // reports the target pixel size as its intrinsic size.
                        PictureDrawable d = new PictureDrawable(svg.renderToPicture()) {
                            @Override
                            public void draw(Canvas c) {

                                // Scale to bitmap scaling
                                c.setDensity(DisplayMetrics.DENSITY_DEFAULT);
                                c.scale(scaleW, scaleH); // Change SVG drawable scaling factors here
                                getPicture().draw(c);
                            }

                            @Override
                            public int getIntrinsicWidth() {
                                return drawableWidth;
                            }

                            @Override
                            public int getIntrinsicHeight() {
                                return drawableHeight;
                            }
                        };
                        d.setFilterBitmap(true);

                        Canvas canvas = new Canvas(bitmap);
                        d.draw(canvas);
                    } else {
                        Log.e(Content.getInstance().appTitle, "getBitmap for " +
                                svgName + ":  Unable to find svg image");
                        // A width of -1 is not positive, so the fallback is the empty icon at its
                        // natural size.
                        bitmap = getEmptyBitmap(-1);
                    }
                } catch (Exception | OutOfMemoryError ex) {
                    ex.printStackTrace();
                    Log.e(Content.getInstance().appTitle, "getBitmap failed for '" +
                            svgName + "':  " + ex);
                    bitmap = getEmptyBitmap(-1);
                } finally {
                    // Stored in finally, so the empty fallback is cached under this key too, and
                    // the same name and size are not parsed again.
                    if (bitmapCache != null) {
                        bitmapCache.put(imageName, bitmap);
                    }
                }
            }
        }
        return bitmap;
    }


    /**
     * Compute SVG scaling factors and bitmap size in pixels
     *
     * @return float[] {scaleW, scaleH, width, height}
     */

    float[] getBitmapAndScalingFactor(Picture picture, int imageWidth, int imageHeight) {

        float svgWidth = picture.getWidth();
        float svgHeight = picture.getHeight();

        // Precalculate factor to scale svg image here
        float scaleW = (float) getPixelsFromDips(imageWidth) / svgWidth;
        float scaleH = (float) getPixelsFromDips(imageHeight) / svgHeight;

        // When both dimensions are given, the scales are independent and the image can stretch.
        // Example at density 2.0: 24x24 dp gives a 49x49 px bitmap.
        int w = imageWidth > 0 && imageHeight > 0 ? getPixelsFromDips(imageWidth) : -1;
        int h = imageWidth > 0 && imageHeight > 0 ? getPixelsFromDips(imageHeight) : -1;

        // Width only: height follows the SVG's aspect ratio and both axes use the width scale.
        // Example at density 2.0: a 48x48 SVG at width 24 gives scale 49/48 and a 49x49 bitmap.
        if (imageWidth > 0 && imageHeight <= 0) {
            scaleH = scaleW;
            h = getPixelsFromDips(imageWidth / svgWidth * svgHeight);
            w = getPixelsFromDips(imageWidth);
        }
        // Height only: the mirror case, where width follows the aspect ratio.
        if (imageWidth <= 0 && imageHeight > 0) {
            scaleW = scaleH;
            w = getPixelsFromDips(imageHeight / svgHeight * svgWidth);
            h = getPixelsFromDips(imageHeight);
        }
        // With no size, the SVG's own units are treated as dp. Example at density 2.0: a 24x24 SVG
        // gives 49x49 px, with scale about 2.04.
        if (imageWidth <= 0 && imageHeight <= 0) {
            scaleW = (float) getPixelsFromDips(svgWidth) / svgWidth;
            scaleH = (float) getPixelsFromDips(svgHeight) / svgHeight;
            w = getPixelsFromDips(svgWidth);
            h = getPixelsFromDips(svgHeight);
        }
        return new float[] {scaleW, scaleH, w, h};
    }


    /**
     * Wrap a bitmap in a drawable sized to the bitmap
     *
     * @param bitmap     Bitmap to wrap
     *
     * @return Drawable asset
     */

    final BitmapDrawable getDrawable(Bitmap bitmap) {

        // BitmapDrawable normally scales its intrinsic size by density. These overrides report the
        // raw bitmap pixels, because the bitmaps here are already sized in device pixels.
        return new BitmapDrawable(context.getResources(), bitmap) {
            @Override
            public int getIntrinsicWidth() {
                return bitmap != null ? bitmap.getWidth() : 0;
            }
            @Override
            public int getIntrinsicHeight() {
                return bitmap != null ? bitmap.getHeight() : 0;
            }
        };
    }


    /**
     * Get specified drawable image resource, caching source bitmap image
     *
     * @param imageURL     String name of image asset
     *
     * @return Drawable asset
     */

    final Drawable getDrawable(String imageURL) {
        boolean external = false;
        boolean cacheImage = true;
        return getDrawable(imageURL, external, cacheImage);
    }


    /**
     * Get specified drawable image resource, caching source bitmap image
     *
     * @param imageURL     String name of image asset
     * @param external     Boolean for external asset
     *
     * @return Drawable asset
     */

    final BitmapDrawable getDrawable(String imageURL, boolean external) {
        boolean cacheImage = true;
        return getDrawable(imageURL, external, cacheImage);
    }


    /**
     * Get specified drawable image resource, optionally caching source bitmap image
     *
     * @param imageURL     String name of image asset
     * @param external     Boolean for external asset
     * @param cacheImage   Boolean indicating whether to cache
     *
     * @return Drawable asset
     */

    public final BitmapDrawable getDrawable(String imageURL, boolean external, boolean cacheImage) {

        return getDrawable(getBitmap(imageURL, external, cacheImage));
    }


    final BitmapDrawable getDrawableFromSVG(String cacheName, String svgData, boolean external, int width, int height, String tintColor, int alpha) {
        BitmapDrawable dr;
        if (!isBitmapSVGCached(cacheName, width, height)) {
            String svg = getImageSVG(cacheName);
            // The tint is applied only when the SVG is rendered; a cached bitmap keeps the tint it
            // was first rendered with.
            String svgText = svg.replace("#808080", tintColor);
            dr = getDrawableFromSVG(cacheName, svgText, external, width, height);
        } else {
            dr = getDrawableFromSVG(cacheName, null, external, width, height);
        }
        dr.setAlpha(alpha);
        return dr;
    }


    final BitmapDrawable getDrawableFromSVG(String svgName, String svgData, int width, int imageHeight) {
        boolean external = false;
        return getDrawableFromSVG(svgName, svgData, external, width, imageHeight);
    }


    /**
     * Get specified drawable SVG (Scalable Vector Graphic) image resource, optionally
     * caching source bitmap image
     *
     * This implementation alters the canvas density of the target bitmap to match
     * the display density of the default screen display, so that we never scale
     * the bitmap based on its display density to device's screen density.
     *
     * @param svgName         String name of SVG image resource-plus-rendering
     * @param svgData         String SVG XML data
     * @param external        boolean indicating whether to get external svg image
     * @param width           int width in dp for bitmap
     * @param imageHeight     int height in dp for bitmap
     *
     * @return Drawable from SVG image resource
     */

    public final BitmapDrawable getDrawableFromSVG(String svgName, String svgData, boolean external, int width, int imageHeight) {
        Bitmap bitmap = getBitmapFromSVG(svgName, svgData, external, width, imageHeight);

        return getDrawable(bitmap);
    }


    /**
     * Create a darker version of the specified color.
     */

    public static int darker(int color, double factor) {
        // Each channel is scaled by (1 - factor) and clamped. Example: darker(#0099cc, 0.2) gives
        // green 122 and blue 163.
        int r = (int) Math.round(Color.red(color) * (1 - factor));
        int g = (int) Math.round(Color.green(color) * (1 - factor));
        int b = (int) Math.round(Color.blue(color) * (1 - factor));

        if (r < 0)
            r = 0;
        else if (r > 255)
            r = 255;
        if (g < 0)
            g = 0;
        else if (g > 255)
            g = 255;
        if (b < 0)
            b = 0;
        else if (b > 255)
            b = 255;

        return Color.rgb(r, g, b);
    }


    /**
     * Create a lighter version of the specified color.
     */

    public static int lighter(int color, double factor) {
        // Scaling up can pass 255, so the clamps below are needed. Example: lighter(#0099cc, 0.2)
        // gives green 184 and blue 245, and 240 * 1.2 = 288 clamps to 255.
        int r = (int) Math.round(Color.red(color) * (1 + factor));
        int g = (int) Math.round(Color.green(color) * (1 + factor));
        int b = (int) Math.round(Color.blue(color) * (1 + factor));

        if (r < 0)
            r = 0;
        else if (r > 255)
            r = 255;
        if (g < 0)
            g = 0;
        else if (g > 255)
            g = 255;
        if (b < 0)
            b = 0;
        else if (b > 255)
            b = 255;

        return Color.rgb(r, g, b);
    }


    // returns the Complementary Color of a color (HTML color)

    public static int getComplementColor(int color) {
        int alpha = Color.alpha(color);
        int red = Color.red(color);
        int blue = Color.blue(color);
        int green = Color.green(color);

        // Each channel is inverted and alpha is kept. Example: 0x0099CC gives 0xFF6633.
        red = (~red) & 0xff;
        blue = (~blue) & 0xff;
        green = (~green) & 0xff;

        return Color.argb(alpha, red, green, blue);
    }


    public static String getHexStringForARGB(int argb) {
        String hexString = "#";
        // Gives "#AARRGGBB" with alpha first, unlike getColorString, which drops alpha.
        hexString += ARGBToHex(Color.alpha(argb));
        hexString += ARGBToHex(Color.red(argb));
        hexString += ARGBToHex(Color.green(argb));
        hexString += ARGBToHex(Color.blue(argb));
        return hexString;
    }

    public static String ARGBToHex(int argbVal) {
        String hexVal = "";
        String hexReference = "0123456789ABCDEF";
        int hexUnit = 16;
        int x = argbVal;

        // Values are clamped to 0..255 to stay two digits. Example: 171 gives hi 10 and lo 11,
        // which print as "AB".
        x = Math.max(0, x);
        x = Math.min(255, x);

        int lo = x % hexUnit;
        int hi = (x - lo) / hexUnit;

        hexVal += hexReference.charAt(hi);
        hexVal += hexReference.charAt(lo);

        return String.valueOf(hexVal);
    }

    /**
     * Get measured width for a view
     *
     * @param view      Target view
     *
     * @return int width if used
     */

    public static int getMeasuredWidth(View view) {
        int iSize = 0;
        // Gone or null views measure 0. Width is capped at the screen width and height is
        // unconstrained.
        if (view != null && view.getVisibility() != View.GONE) {
            view.requestLayout();
            view.measure(View.MeasureSpec.makeMeasureSpec(metrics.widthPixels, View.MeasureSpec.AT_MOST),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            iSize = view.getMeasuredWidth();
        }
        return iSize;
    }


    /**
     * Get measured height for a view
     *
     * @param view      Target view
     *
     * @return int height if used
     */

    public static int getMeasuredHeight(View view) {
        int iSize = 0;
        if (view != null && view.getVisibility() != View.GONE) {
            view.requestLayout();
            view.measure(View.MeasureSpec.makeMeasureSpec(metrics.widthPixels, View.MeasureSpec.AT_MOST),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            iSize = view.getMeasuredHeight();
        }
        return iSize;
    }


    /**
     * Get bitmap from image path
     *
     * @param imagePath     local path to image as absolute path string
     *
     * @return Bitmap from specified image path
     */

    public static Bitmap getBitmapFromImage(String imagePath) {

        return getBitmapFromImage(imagePath, 1024);
    }


    /**
     * Get bitmap from image path
     *
     * @param imagePath     local path to image as absolute path string
     * @param maxDim        int maximum height/width to obtain from source image
     *
     * @return Bitmap from specified image path
     */

    public static Bitmap getBitmapFromImage(String imagePath, int maxDim) {
        Bitmap bitmap = null;
        FileInputStream fis = null;
        ByteArrayOutputStream baos = null;
        try {
            final File photoFile = new File(imagePath);
            ExifInterface exif = new ExifInterface(photoFile.getAbsolutePath());
            // BitmapFactory ignores EXIF orientation, so the rotation is read here and applied
            // after decoding.
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
            int rotate;
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotate = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotate = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotate = 270;
                    break;
                case ExifInterface.ORIENTATION_NORMAL:
                default:
                    rotate = 0;
                    break;
            }

            fis = new FileInputStream(photoFile);
            baos = new ByteArrayOutputStream();
            final int MAX_IMAGE_WIDTH = maxDim;

            // Use options to load image without allocating memory so that we can get the width and height of the image
            BitmapFactory.Options bmOptions = new BitmapFactory.Options();
            bmOptions.inJustDecodeBounds = true;
            // This pass reads only the dimensions and consumes the stream, so the file is opened
            // again for the real decode.
            BitmapFactory.decodeStream(fis, null, bmOptions);
            fis.close();

            // Use these options to scale the image if needed to reduce memory
            int scaleFactor = 1;
            if (bmOptions.outHeight > MAX_IMAGE_WIDTH || bmOptions.outWidth > MAX_IMAGE_WIDTH) {
                double desiredScale = MAX_IMAGE_WIDTH / (double) Math.max(bmOptions.outHeight, bmOptions.outWidth);
                // Pow of 2 is faster so round to nearest power of 2
                scaleFactor = (int) Math.pow(2, (int) Math.round(Math.log(desiredScale) / Math.log(0.5)));
            }
            // Now, we are good to go and take the image in memory.
            final BitmapFactory.Options bfo = new BitmapFactory.Options();
            bfo.inSampleSize = scaleFactor;

            fis = new FileInputStream(photoFile);
            bitmap = BitmapFactory.decodeStream(fis, null, bfo);

            if (rotate != 0) {
                Matrix matrix = new Matrix();
                matrix.postRotate(rotate, bitmap.getWidth() / 2f, bitmap.getHeight() / 2f);
                // bfo.outWidth and outHeight hold the decoded size, so the whole subsampled bitmap
                // is rotated.
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bfo.outWidth, bfo.outHeight, matrix, true);
            }
            bitmap.compress(Bitmap.CompressFormat.JPEG, 70, baos);

        } catch (IOException e) {
            Controller.getInstance().reportException(e);

        } finally {
            try {
                if (baos != null) {
                    baos.close();
                }
                if(fis != null){
                    fis.close();
                }
            } catch (IOException er) {
                er.printStackTrace();
            }
        }
        return bitmap;
    }


    /**
     * Get a tinted bitmap
     *
     * @param sourceBitmap    source Bitmap
     * @param color           tinting color
     *
     * @return Bitmap, tinted copy of the source
     */

    public static Bitmap getTintedBitmap(@NonNull Bitmap sourceBitmap, @ColorInt int color) {

        int width = sourceBitmap.getWidth();
        int height = sourceBitmap.getHeight();

        Bitmap resultBitmap = Bitmap.createBitmap(sourceBitmap, 0, 0,
                width, height);
        Bitmap mutableBitmap = resultBitmap.copy(Bitmap.Config.ARGB_8888, true);
        Paint p = new Paint();
        // SRC_ATOP colors only where the source has alpha, keeping the bitmap's shape.
        ColorFilter filter = new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        p.setColorFilter(filter);

        Canvas canvas = new Canvas(mutableBitmap);
        // The copy is drawn onto its own canvas through the color filter.
        canvas.drawBitmap(mutableBitmap, 0, 0, p);
        return mutableBitmap;
    }


    /**
     * Get a tinted Drawable from a bitmap and a tint color
     *
     * @param bitmap    source Bitmap
     * @param color     tinting color
     *
     * @return Drawable
     */

    public Drawable getTintedDrawable(@NonNull Bitmap bitmap, @ColorInt int color) {
        return getTintedDrawable(new BitmapDrawable(context.getResources(), bitmap), color);
    }


    /**
     * Get a tinted Drawable from a source drawable and a tint color
     *
     * @param inputDrawable    source Drawable
     * @param color            tinting color
     *
     * @return Drawable
     */

    public Drawable getTintedDrawable(@NonNull Drawable inputDrawable, @ColorInt int color) {
        final Drawable outputDrawable = DrawableCompat.wrap(inputDrawable);
        DrawableCompat.setTint(outputDrawable, color);
        DrawableCompat.setTintMode(outputDrawable, PorterDuff.Mode.SRC_IN);

        return outputDrawable;
    }


    /**
     * Get screenshot for a drawable view
     *
     * @param v      View
     *
     * @return Bitmap, view screenshot
     */

    public final Bitmap getScreenshot(View v) {
        // The view must be laid out: a zero width or height makes createBitmap throw
        // IllegalArgumentException.
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        v.draw(c);
        return b;
    }


    /**
     * Get base64 version of local bitmap file
     *
     * @param path    String with local path to image file.
     * @return String with base64 encoding of image file
     */

    public static String base64Encode(String path) {
        String str = null;
        if (path != null && !path.trim().isEmpty()) {
            // Loads the image at the default 1024 limit, then recycles it once encoded.
            Bitmap bitmap = DisplayUtilities.getBitmapFromImage(path);
            str = base64Encode(bitmap);
            if (bitmap != null) {
                bitmap.recycle();
            }
        }
        return str;
    }


    /**
     * Get base64 version of bitmap in memory
     *
     * @param bitmap    Bitmap object for photo image content
     * @return String with base64 encoding of image file
     */

    public static String base64Encode(Bitmap bitmap) {
        String str = null;
        if (bitmap == null) {
            str = null;
        } else {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 70, baos);
            byte[] byteArrayImage = baos.toByteArray();
            // Set before encoding, so an OutOfMemoryError returns an empty string rather than
            // null. A null bitmap returns null.
            str = "";
            try {
                // DEFAULT inserts line breaks into the output; the flags below are tried only if
                // this throws.
                str = Base64.encodeToString(byteArrayImage, Base64.DEFAULT);

            } catch (IllegalArgumentException iaEx) {
                // IllegalArgumentException: bad base-64
                // Perform retry with different flag
                try {
                    str = Base64.encodeToString(byteArrayImage, Base64.NO_PADDING);

                } catch (IllegalArgumentException iaEx2) {
                    // IllegalArgumentException: bad base-64
                    // Perform retry again with different flag
                    try {
                        str = Base64.encodeToString(byteArrayImage, Base64.NO_WRAP);

                    } catch (IllegalArgumentException iaEx3) {
                        Controller.getInstance().reportException(iaEx3);
                    }
                }
            } catch (OutOfMemoryError e) {
                Controller.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Controller.getInstance().showError("There is not enough memory to encode image.");
                    }
                });
            }
        }
        return str;
    }


    /**
     * Decode a bitmap from a base64 string
     *
     * @param encodedString    String with base64 encoding of image file
     * @return Bitmap decoded from the string, null if unable
     */

    public static Bitmap base64Decode(String encodedString) {
        Bitmap decodedByte = null;
        if (encodedString == null || encodedString.trim().isEmpty()) {
            return null;
        } else {
            try {
                // Decode image symbols set to specified flag value
                byte[] decodedString = Base64.decode(encodedString, Base64.DEFAULT);
                // Returns null when the bytes are not a decodable image.
                decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
            } catch (IllegalArgumentException iaEx) {
                // IllegalArgumentException: bad base-64
                // Perform retry with alternate flag
                try {
                    byte[] decodedString = Base64.decode(encodedString, Base64.NO_PADDING);
                    decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
                } catch (IllegalArgumentException iaEx2) {
                    // IllegalArgumentException: bad base-64
                    // Perform retry again with different flag
                    try {
                        byte[] decodedString = Base64.decode(encodedString, Base64.NO_WRAP);
                        decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
                    } catch (IllegalArgumentException iaEx3) {
                        Controller.getInstance().reportException(iaEx3);
                    }
                }
            } catch (OutOfMemoryError e) {
                Controller.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Controller.getInstance().showError("There is not enough memory to decode image.");
                    }
                });
            }
        }
        return decodedByte;
    }


    /******************************************/
    /****************** Inner Classes *********/
    /******************************************/

    /**
     * Provides ripple touch feedback for a view.
     *
     */

    public static final class TouchRippleListener implements View.OnTouchListener {

        /**
         *  Configuration
         */

        private static final int rippleAlpha = 127;

        private static final int rippleDuration = 350;

        private static final int rippleFadeDuration = 300;

        private static final int rippleHoverDuration = 300;


        /**
         *  Objects
         */

        /** The target view from which the ripple originates */

        private final View childView;

        /** Paint for drawing ripple effects */

        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        /** Background for capturing pressed states */

        private final Drawable rippleBackground;

        /** Current ripple animation, if running */

        private AnimatorSet rippleAnimator;

        /** Current hover feedback animation, if running */

        private ObjectAnimator hoverAnimator;

        /** Pending press event, if running */

        private PressedEvent pendingPressEvent;

        /** Pending click event, if running */

        private PerformClickEvent pendingClickEvent;

        /** Rendered size of current ripple */

        private float rippleRadius = 0f;

        /** Linear interpolator for hover feedback animations */

        private final Interpolator linearInterpolator = new LinearInterpolator();

        /** Decelerating interpolator for ripple animations */

        private final Interpolator decelerateInterpolator = new DecelerateInterpolator();

        /** Accelerating Interpolator for fade-out animations */

        private final Interpolator accelerateInterpolator = new AccelerateInterpolator();

        private final RectF cap1Bounds = new RectF();

        private final RectF rectBounds = new RectF();

        private final RectF cap2Bounds = new RectF();

        /** Whether the latest event has been consumed */

        private boolean eventCancelled;

        /** Whether a press event is being handled */

        private boolean prepressed;

        /**
         * Gives the animators typed access to the private radius. Each set also invalidates the
         * background so the change is drawn.
         */
        private Property<TouchRippleListener, Float> radiusProperty = new Property<TouchRippleListener, Float>(Float.class, "rippleRadius") {
            @Override
            public Float get(TouchRippleListener object) {
                return object.getRippleRadius();
            }

            @Override
            public void set(TouchRippleListener object, Float value) {
                object.setRippleRadius(value);
            }
        };

        private Property<TouchRippleListener, Integer> alphaProperty = new Property<TouchRippleListener, Integer>(Integer.class, "rippleAlpha") {
            @Override
            public Integer get(TouchRippleListener object) {
                return object.getRippleAlpha();
            }

            @Override
            public void set(TouchRippleListener object, Integer value) {
                object.setRippleAlpha(value);
            }
        };


        /**
         * TouchRippleListener
         *
         * @param childView       View to set ripple on
         * @param color           int color for ripple effect
         * @param shapeCircular   boolean circular ripple effect shape
         * @param bounded         boolean limiting the ripple width to the text width of a TextView
         */

        public TouchRippleListener(final View childView, int color, final boolean shapeCircular,
                                   final boolean bounded) {
            this.childView = childView;
            rippleBackground = new ColorDrawable(Color.TRANSPARENT) {
                Paint linePaint;
                Paint fillPaint;
                float c1, c2, r, w2, h2;
                int w, h;

                @Override
                public void draw(Canvas canvas) {
                    super.draw(canvas);
                    if (childView.isClickable()) {
                        if (linePaint == null) {
                            linePaint = new Paint();
                            linePaint.setAntiAlias(true);
                            linePaint.setDither(true);
                            linePaint.setStyle(Paint.Style.STROKE);
                            linePaint.setColor(Color.DKGRAY);
                            linePaint.setStrokeWidth(1.0f);
                            fillPaint = new Paint();
                            fillPaint.setAntiAlias(true);
                            fillPaint.setDither(true);
                            fillPaint.setStyle(Paint.Style.FILL);
                            fillPaint.setColor(Controller.getInstance().displayUtilities.appColorReverse);
                        }
                        // With bounded set, a TextView's ripple width is the measured width of its
                        // text instead of the view width.
                        w = !bounded ? childView.getWidth() : (childView instanceof TextView && ((TextView) childView).getText() != null ?
                                (int) ((TextView) childView).getPaint().measureText(((TextView) childView).getText().toString()) :
                                childView.getWidth());
                        h = childView.getHeight();
                        w2 = w / 2f;
                        h2 = h / 2f;
                        // Level 0 draws the growing ripple. Any other level draws a filled circle
                        // with a dark outline instead, using appColorReverse as the fill.
                        if (getLevel() == 0) {
                            if (rippleRadius > 0f) {
                                if (w == h || shapeCircular) {
                                    canvas.drawCircle(w2, h2, rippleRadius, paint);
                                } else if (w > h) {
                                    r = h2 / 2f;
                                    c1 = w2 - rippleRadius;
                                    c2 = w2 + rippleRadius;
                                    if ((c1 - r) > 0f) {
                                        cap1Bounds.set(c1 - r, 0f, c1 + r, h);
                                        canvas.drawArc(cap1Bounds, 90f, 180f, true, paint);
                                        rectBounds.set(c1, 0f, c2, h);
                                        canvas.drawRect(rectBounds, paint);
                                        cap2Bounds.set(c2 - r, 0f, c2 + r, h);
                                        canvas.drawArc(cap2Bounds, 270f, 180f, true, paint);
                                    }
                                } else {
                                    r = w2 / 2f;
                                    c1 = h2 - rippleRadius;
                                    c2 = h2 + rippleRadius;
                                    if ((c1 - r) > 0f) {
                                        cap1Bounds.set(0f, c1 - r, w, c1 + r);
                                        canvas.drawArc(cap1Bounds, 180f, 180f, true, paint);
                                        rectBounds.set(0f, c1, w, c2);
                                        canvas.drawRect(rectBounds, paint);
                                        cap2Bounds.set(0f, c2 - r, w, c2 + r);
                                        canvas.drawArc(cap2Bounds, 0f, 180f, true, paint);
                                    }
                                }
                            }
                        } else {
                            canvas.drawCircle(w2, h2, w2, fillPaint);
                            canvas.drawCircle(w2, h2, w2, linePaint);
                        }
                    }
                }

                @Override
                public boolean onLevelChange(int level) {
                    // Returning true makes a level change redraw the background.
                    return true;
                }
            };
            rippleBackground.setBounds(0, 0, childView.getWidth(), childView.getHeight());
            childView.setBackground(rippleBackground);
            // Paint.setColor also sets alpha from the color, so the ripple alpha must be applied
            // after it.
            paint.setColor(color);
            paint.setAlpha(rippleAlpha);
        }


        public TouchRippleListener(final View childView, int color, final boolean shapeCircular) {

            this(childView, color, shapeCircular, false);
        }


        @Override
        public boolean onTouch(View view, MotionEvent event) {
            // If this view is disabled, leave the event unhandled.
            if (!childView.isEnabled()) {
                return false;
            }

            // Check whether the event lies within the ripple bounds.
            final Rect hotspotBounds = rippleBackground.getBounds();
            final boolean isEventInBounds = hotspotBounds.contains((int) event.getX(), (int) event.getY());

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    if (childView instanceof AbstractList.HeaderLabel) {
                        Controller.getInstance().getActiveList().headerLabelGesturing = true;
                    }
                    // Reset the event state.
                    eventCancelled = false;

                    // Set the pending press event.
                    cancelPressedEvent();
                    prepressed = true;
                    pendingPressEvent = new PressedEvent(event);
                    // If the finger is still down after the long-press timeout, PressedEvent
                    // starts the hover animation, which ends in a long click.
                    childView.postDelayed(pendingPressEvent, ViewConfiguration.getLongPressTimeout());
                    break;

                case MotionEvent.ACTION_UP:
                    if (childView instanceof AbstractList.HeaderLabel) {
                        Controller.getInstance().getActiveList().headerLabelGesturing = false;
                    }
                    // prepressed is still true when the press is released before the long-press
                    // timeout, so only a short press shows the pressed state.
                    if (prepressed) {
                        // Show the pressed state briefly.
                        childView.setPressed(true);
                        childView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                childView.setPressed(false);
                            }
                        }, ViewConfiguration.getPressedStateDuration());
                    }
                    // A release outside the background's bounds gives no ripple and no click.
                    if (isEventInBounds) {
                        // Draw the ripple!
                        pendingClickEvent = new PerformClickEvent();
                        startRipple(pendingClickEvent);
                    }
                    // Cancel the pending press event.
                    cancelPressedEvent();
                    prepressed = false;
                    break;

                case MotionEvent.ACTION_MOVE:
                    if (childView instanceof AbstractList.HeaderLabel) {
                        Controller.getInstance().getActiveList().headerLabelGesturing = true;
                    }
                    childView.onTouchEvent(event);
                    // Any move sets prepressed again, so a later release is treated as a short
                    // press.
                    prepressed = true;
                    break;

                case MotionEvent.ACTION_CANCEL:
                    if (childView instanceof AbstractList.HeaderLabel) {
                        Controller.getInstance().getActiveList().headerLabelGesturing = false;
                    }
                    childView.onTouchEvent(event);
                    // prepressed is false only after PressedEvent has run, so a cancelled long
                    // press still gets a ripple but no click.
                    if (!prepressed) {
                        startRipple(null);
                    }
                    cancelPressedEvent();
                    prepressed = true;
                    break;
            }

            // Always consumes the event while the view is enabled, so the view's own click
            // handling never runs. Clicks come only from PerformClickEvent after the ripple
            // starts.
            return true;
        }


        private void drawRipple() {
            rippleBackground.invalidateSelf();
        }


        private void cancelPressedEvent() {
            if (pendingPressEvent != null) {
                childView.removeCallbacks(pendingPressEvent);
            }
        }


        private void startHover() {
            if (!eventCancelled && childView.isLongClickable()) {
                // Cancel the current animation.
                if (hoverAnimator != null) {
                    hoverAnimator.cancel();
                }

                float endRadius = childView.getWidth() / 2;
                // Long-press feedback grows linearly.
                setRippleRadius(0f);
                setRippleAlpha(rippleAlpha);
                hoverAnimator = ObjectAnimator.ofFloat(this, radiusProperty, new float[]{rippleRadius, endRadius});
                hoverAnimator.setDuration(rippleHoverDuration);
                hoverAnimator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        // Ensure that the transition is over before dispatching long
                        // clicks and cancel any potential button click.
                        eventCancelled = true;
                        pendingClickEvent = null;
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        if (!Controller.getInstance().isFinishing()) {
                            eventCancelled = true;
                            if (childView.isLongClickable()) {
                                childView.performLongClick();
                            }
                            // After the long click the ripple fades out over 500 ms; the radius is
                            // left as it is.
                            ObjectAnimator.ofInt(TouchRippleListener.this, alphaProperty, 0).setDuration(500).start();
                        }
                    }
                });
                hoverAnimator.setInterpolator(linearInterpolator);
                hoverAnimator.start();
            }
        }


        private void startRipple(final Runnable clickRunnable) {
            if (!eventCancelled) {
                // Integer division: a 45 px wide view gives an end radius of 22.
                final float endRadius = childView.getWidth() / 2;
                // Removing the old set's listeners stops its onAnimationEnd from resetting radius
                // and alpha under the new ripple.
                cancelAnimations();

                // Start over from beginning if currently running.
                setRippleRadius(0f);
                setRippleAlpha(rippleAlpha);

                rippleAnimator = new AnimatorSet();
                rippleAnimator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        // Ensure that the transition is over before executing clicks.
                        eventCancelled = true;
                        // The click is posted rippleDuration (350 ms) after the animation starts,
                        // so it runs about when the ripple reaches full size.
                        if (clickRunnable != null) {
                            childView.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    clickRunnable.run();
                                }
                            }, rippleDuration);
                        }
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        if (!Controller.getInstance().isFinishing()) {
                            eventCancelled = true;
                            setRippleRadius(0f);
                            setRippleAlpha(rippleAlpha);
                            childView.setPressed(false);
                        }
                    }
                });

                final ObjectAnimator ripple = ObjectAnimator.ofFloat(this, radiusProperty, rippleRadius, endRadius);
                ripple.setDuration(rippleDuration);
                ripple.setInterpolator(decelerateInterpolator);

                final ObjectAnimator fade = ObjectAnimator.ofInt(this, alphaProperty, rippleAlpha, 0);
                fade.setDuration(rippleFadeDuration);
                fade.setInterpolator(accelerateInterpolator);
                // The fade starts 50 ms after the ripple and lasts 300 ms, so both end at about
                // 350 ms.
                fade.setStartDelay(50);
                // If a hover already grew the ripple to full size, only the fade plays, with no
                // start delay.
                if (getRippleRadius() >= endRadius) {
                    // Skip to fade if we've already finished animating.
                    fade.setStartDelay(0);
                    rippleAnimator.play(fade);
                } else {
                    rippleAnimator.playTogether(ripple, fade);
                }
                rippleAnimator.start();
            }
        }


        private void cancelAnimations() {
            if (rippleAnimator != null) {
                rippleAnimator.cancel();
                rippleAnimator.removeAllListeners();
            }
            if (hoverAnimator != null) {
                hoverAnimator.cancel();
            }
            setRippleAlpha(0);
        }


        private float getRippleRadius() {
            return rippleRadius;
        }


        private void setRippleRadius(float rippleRadius) {
            this.rippleRadius = rippleRadius;
            drawRipple();
        }


        private int getRippleAlpha() {
            return paint.getAlpha();
        }


        private void setRippleAlpha(int rippleAlpha) {
            paint.setAlpha(rippleAlpha);
            drawRipple();
        }


        private final class PressedEvent implements Runnable {
            private final MotionEvent event;

            public PressedEvent(MotionEvent event) {
                this.event = MotionEvent.obtain(event);
            }

            @Override
            public void run() {
                if (!Controller.getInstance().isFinishing()) {
                    // Marks that the long-press path took over, which changes what ACTION_CANCEL
                    // does.
                    prepressed = false;
                    // Forwards the original ACTION_DOWN to the view, because onTouch consumed it
                    // without passing it on.
                    childView.onTouchEvent(event);
                    childView.setPressed(true);
                    startHover();
                }
            }
        }


        private class PerformClickEvent implements Runnable {
            @Override
            public void run() {
                if (!Controller.getInstance().isFinishing()) {
                    // Inside an AdapterView the click goes through performItemClick, so the list's
                    // item-click listener fires instead of the row's own click.
                    if (childView.getParent() instanceof AdapterView<?>) {
                        final AdapterView<?> parent = (AdapterView<?>) childView.getParent();
                        clickAdapterView(parent);
                    } else {
                        childView.performClick();
                    }
                }
            }

            private void clickAdapterView(AdapterView<?> parent) {
                final int position = parent.getPositionForView(childView);
                final long id = parent.getAdapter() != null ? parent.getAdapter().getItemId(position) : 0;
                // Views no longer attached to the adapter report INVALID_POSITION and are not
                // clicked.
                if (position != AdapterView.INVALID_POSITION) {
                    parent.performItemClick(childView, position, id);
                }
            }
        }
    }


    final class Shadow extends FrameLayout
    {
        int radius;

        boolean visible;

        int backgroundColor;

        Drawable shadow;

        public Shadow(Context context, final int radius, final int backgroundColor) {
            super(context);
            this.radius = radius;
            this.backgroundColor = backgroundColor;
            shadow = new Drawable() {
                Paint shadowPaint;
                int shaderRadius, shaderColor;

                @Override
                public void draw(Canvas canvas) {
                    if (shadowPaint == null || shaderRadius != Shadow.this.radius
                            || shaderColor != Shadow.this.backgroundColor) {
                        shaderRadius = Shadow.this.radius;
                        shaderColor = Shadow.this.backgroundColor;
                        shadowPaint = new Paint();
                        shadowPaint.setAntiAlias(true);
                        shadowPaint.setDither(true);
                        // The gradient runs from gray at the top to the background color at radius
                        // pixels and is clamped beyond that. It is rebuilt whenever the radius or
                        // color has changed since the last draw.
                        shadowPaint.setShader(new LinearGradient(0, 0, 0, Shadow.this.radius,
                                new int[]{Color.GRAY, Shadow.this.backgroundColor}, null, Shader.TileMode.CLAMP));
                    }
                    if (visible) {
                        canvas.drawPaint(shadowPaint);
                    }
                }

                @Override
                public void setAlpha(int alpha) {
                }

                @Override
                public void setColorFilter(ColorFilter cf) {
                }

                @Override
                public int getOpacity() {
                    // Reported opaque, and alpha and color filters are ignored, so the shadow
                    // always draws at full strength.
                    return PixelFormat.OPAQUE;
                }

                @Override
                public int getIntrinsicHeight() {
                    return Shadow.this.radius;
                }
            };
            visible = true;
            setBackground(shadow);
        }

        public void setRadius(final int radius) {
            this.radius = radius;
            shadow.invalidateSelf();
        }

        /**
         * This overloads View.setBackground(Drawable) by parameter type; it changes the gradient's
         * end color field, not the view's background drawable.
         */
        public void setBackground(final int backgroundColor) {
            this.backgroundColor = backgroundColor;
            shadow.invalidateSelf();
        }

        /**
         * Hides only the gradient drawing; the view itself keeps its visibility and layout.
         */
        public void setVisible(final boolean visible) {
            this.visible = visible;
            shadow.invalidateSelf();
        }
    }
}
