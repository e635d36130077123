package spark.android.ui;
import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ViewAnimator;
import com.google.android.gms.common.api.GoogleApiClient;
import com.readystatesoftware.systembartint.SystemBarTintManager;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import spark.client.core.Content;
import spark.common.core.Utilities;

public final class Controller extends AppCompatActivity implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {
    transient SharedPreferences clientPreferences;

    transient SystemBarTintManager tintManager;
    transient AppBar topBar;
    transient ViewAnimator canvas;

    ArrayList<AbstractList> activeLists = new ArrayList<>();

    int launcherColumns = 1;
    boolean launcherTitles = false;

    transient WebView info;
    transient WebView appHeader;
    transient WebView appFooter;
    private transient WidgetInterface drawerHeaderWidget;
    private transient WidgetInterface drawerFooterWidget;

    // user interface
    transient AppCompatImageView logonButton;
    transient AppCompatImageView settingsButton;
    transient AppCompatImageView messageButton;

    transient Drawable warningIcon;

    public boolean isSparkDashSupported;

    boolean startupDone = false;
    boolean restoring = false, resuming = false;

    transient AlertDialog alert;
    transient DisplayUtilities displayUtilities;

    @SuppressLint({"JavascriptInterface", "SetJavaScriptEnabled"})
    private RelativeLayout getDrawerPanel() {
        FrameLayout items = new FrameLayout(this);

        // drawer app launcher grid icons & text display
        int pad =
                DisplayUtilities.getPixelsFromDips(24);
        GridView gallery = new GridView(this);
        gallery.setNumColumns(launcherColumns);
        gallery.setGravity(Gravity.CENTER);
        gallery.setSelected(false);
        gallery.setFocusable(false);
        gallery.setFocusableInTouchMode(false);
        gallery.setClickable(true);
        gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, final int position, long id) {
                closeDrawer();

                runOnUiThreadDelayed(new Runnable() {
                    @Override
                    public void run() {
                        startSubApp(position);
                    }
                }, 400);
            }
        });
        gallery.setVerticalSpacing(DisplayUtilities.getPixelsFromDips(8));
        gallery.setHorizontalSpacing(DisplayUtilities.getPixelsFromDips(8));
        gallery.setPadding(pad, 0, pad, 0);
        gallery.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return Content.getInstance().contentItems == null ? 0 : Content.getInstance().contentItems.size();
            }

            @Override
            public Object getItem(int position) {
                return position;
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                View view;
                LinearLayout itemPanel;
                AppCompatImageView itemImage;
                AppCompatTextView itemText;

                if (convertView == null || !(convertView instanceof AppCompatImageView)) {
                    int pad = DisplayUtilities.getPixelsFromDips(24);

                    itemPanel = new LinearLayout(getInstance());
                    itemPanel.setOrientation(LinearLayout.VERTICAL);
                    itemPanel.setPadding(0, pad, 0, pad);
                    itemPanel.setGravity(Gravity.CENTER);

                    itemImage = new AppCompatImageView(getInstance());
                    itemImage.setScaleType(ImageView.ScaleType.CENTER);
                    itemImage.setAdjustViewBounds(true);
                    itemPanel.addView(itemImage, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

                    itemText = new AppCompatTextView(getInstance());
                    itemText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
                    itemText.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
                    itemText.setGravity(Gravity.CENTER);
                    itemPanel.addView(itemText, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                } else {
                    itemPanel = (LinearLayout) convertView;

                    itemImage = (AppCompatImageView) itemPanel.getChildAt(0);
                    itemText = (AppCompatTextView) itemPanel.getChildAt(1);
                }

                itemText.setVisibility(launcherTitles ? View.VISIBLE : View.GONE);

                String message;
                String text = Content.getInstance().contentItems.get(position).contentTitle;
                if (text == null || text.isEmpty()) {
                    message = getInstance().displayUtilities.getStringResource("The title specified in the content.xml for content item at {0} was not found", new Object[]{position});
                    AppCompatTextView view1 = new AppCompatTextView(getInstance());
                    view = view1;
                    view1.setText(message);
                } else {
                    itemText.setText(text);

                    String source = Content.getInstance().contentItems.get(position).contentImage;
                    if (source == null || source.isEmpty()) {
                        message = getInstance().displayUtilities.getStringResource("The image specified in the content.xml for content item at {0} was not defined", new Object[]{position});
                        AppCompatTextView view1 = new AppCompatTextView(getInstance());
                        view = view1;
                        view1.setText(message);
                    } else {
                        itemImage.setImageBitmap(getInstance().displayUtilities.getBitmap(source, true, true));
                        view = itemPanel;
                    }
                }

                return view;
            }
        });
        gallery.setVisibility(View.VISIBLE);
        items.addView(gallery, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));

        // application information block display
        String textColor = DisplayUtilities.getColorString(displayUtilities.themeAppDrawerTextColor);
        StringBuilder infoText = new StringBuilder();
        infoText.append("<html><head><link rel=stylesheet type=text/css href='http://fonts.googleapis.com/css?family=Roboto:300'></head><body><center>");
        infoText.append("<font color=").append(textColor).append(" style='font-family:Roboto; font-size:1.3em; font-weight:normal'>");
        infoText.append(Content.getInstance().appTitle).append("</font>");
        infoText.append("<hr width='80%' />");
        infoText.append("<font color=").append(textColor).append(" style='font-family:Roboto; font-size:1.0em; font-weight:normal'>");
        infoText.append("v").append(Content.getInstance().appVersion);

        infoText.append("</font></center></body></html>");

        info = new WebView(this);
        info.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        info.loadDataWithBaseURL(null, infoText.toString(), "text/html", "UTF-8", null);
        info.setBackgroundColor(Color.TRANSPARENT);
        info.setClickable(true);
        info.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView v, String url) {
                boolean handled;

                if (url.toLowerCase().startsWith("http")) {
                    Intent app = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    app.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                    try {
                        startActivity(app);
                    } catch (ActivityNotFoundException e) {
                        showWarning(displayUtilities.getStringResource("No app found to open link."));
                    }

                    handled = true;
                } else {
                    handled = super.shouldOverrideUrlLoading(v, url);
                }

                return handled;
            }
        });
        info.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

        // header panels
        FrameLayout header = new FrameLayout(this);
        header.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));

        String h = Content.getInstance().appHeader;
        if (h != null && h.length() > 0) {
            if (h.toLowerCase().startsWith("widget://")) {
                try {
                    Class<?> widget = Class.forName(h.substring(9));
                    Constructor<?> widgetConstructor = widget.getConstructor();
                    drawerHeaderWidget = (WidgetInterface) widgetConstructor.newInstance();
                    View widgetView = drawerHeaderWidget.create((AbstractContentHandler) Content.getInstance().activeContentHandler, null);
                    header.addView(widgetView);
                } catch (Exception e) {
                    reportException(e);
                }
            } else {
                appHeader = new WebView(this);
                appHeader.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                appHeader.getSettings().setDefaultTextEncodingName("UTF-8");
                appHeader.setBackgroundColor(Color.TRANSPARENT);
                appHeader.setFocusable(true);
                appHeader.getSettings().setJavaScriptEnabled(true);
                appHeader.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
                appHeader.addJavascriptInterface(Content.getInstance().activeContentHandler, "sparkJavascriptInterface");
                appHeader.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView v, String url) {
                        boolean handled;

                        if (url.toLowerCase().startsWith("http") || url.startsWith("mailto:") || (url.startsWith("tel:") && isPhoneAvailable())) {
                            Intent app = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            app.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                            try {
                                startActivity(app);
                            } catch (ActivityNotFoundException e) {
                                showWarning(displayUtilities.getStringResource("No app found to open link."));
                            }

                            handled = true;
                        } else {
                            if (url.toLowerCase().startsWith("file")) {
                                WebDialog appHeaderOverride = new WebDialog(Controller.this, null, url, null, null, true, false, false);
                                if (!isFinishing()) {
                                    appHeaderOverride.show();
                                }

                                handled = true;
                            } else {
                                handled = super.shouldOverrideUrlLoading(v, url);
                            }
                        }

                        return handled;
                    }
                });
                if (!isFinishing() && appHeader != null) {
                    if (h.toLowerCase().startsWith("http") || h.toLowerCase().startsWith("file")) {
                        appHeader.loadUrl(h);
                    } else {
                        appHeader.loadDataWithBaseURL(null, h, "text/html", "UTF-8", null);
                    }
                    header.addView(appHeader);
                }
            }
        }

        // footer panel
        FrameLayout footer = new FrameLayout(this);
        footer.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));

        String f = Content.getInstance().appFooter;
        if (f != null && f.length() > 0) {
            if (f.toLowerCase().startsWith("widget://")) {
                try {
                    Class<?> widget = Class.forName(f.substring(9));
                    Constructor<?> widgetConstructor = widget.getConstructor();
                    drawerFooterWidget = (WidgetInterface) widgetConstructor.newInstance();
                    View widgetView = drawerFooterWidget.create((AbstractContentHandler) Content.getInstance().activeContentHandler, null);
                    footer.addView(widgetView);
                } catch (Exception e) {
                    reportException(e);
                }
            } else {
                appFooter = new WebView(this);
                appFooter.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                appFooter.getSettings().setDefaultTextEncodingName("UTF-8");
                appFooter.setBackgroundColor(Color.TRANSPARENT);
                appFooter.setFocusable(true);
                appFooter.getSettings().setJavaScriptEnabled(true);
                appFooter.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
                appFooter.addJavascriptInterface(Content.getInstance().activeContentHandler, "sparkJavascriptInterface");
                appFooter.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView v, String url) {
                        boolean handled;

                        if (url.toLowerCase().startsWith("http") || url.startsWith("mailto:") || (url.startsWith("tel:") && isPhoneAvailable())) {
                            Intent app = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            app.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                            try {
                                startActivity(app);
                            } catch (ActivityNotFoundException e) {
                                showWarning(displayUtilities.getStringResource("No app found to open link."));
                            }

                            handled = true;
                        } else {
                            if (url.toLowerCase().startsWith("file")) {
                                WebDialog appFooterOverride = new WebDialog(Controller.this, null, url, null, null, true, false, false);
                                if (!isFinishing()) {
                                    appFooterOverride.show();
                                }

                                handled = true;
                            } else {
                                handled = super.shouldOverrideUrlLoading(v, url);
                            }
                        }

                        return handled;
                    }
                });
                if (!isFinishing() && appFooter != null) {
                    if (f.toLowerCase().startsWith("http") || f.toLowerCase().startsWith("file")) {
                        appFooter.loadUrl(f);
                    } else {
                        appFooter.loadDataWithBaseURL(null, f, "text/html", "UTF-8", null);
                    }
                    footer.addView(appFooter);
                }
            }
        }

        // logo icon
        String logoSVG = displayUtilities.getImageSVG("spark", false);
        logoSVG = logoSVG.replace("#000000", DisplayUtilities.getColorString(displayUtilities.themeAppDrawerTextColor));
        int pixels8Dip = DisplayUtilities.getPixelsFromDips(8);
        int pixels12Dip = DisplayUtilities.getPixelsFromDips(12);
        AppCompatImageView logo = new AppCompatImageView(this);
        logo.setImageDrawable(displayUtilities.getDrawableFromSVG("spark", logoSVG, 80, Color.TRANSPARENT));
        logo.setClickable(true);
        logo.setPadding(pixels12Dip, pixels12Dip, pixels12Dip, pixels8Dip);
        logo.setScaleType(ImageView.ScaleType.CENTER);
        logo.setAdjustViewBounds(false);
        logo.setSoundEffectsEnabled(true);
        logo.setHapticFeedbackEnabled(true);
        logo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://product.example")));
                } catch (ActivityNotFoundException e) {
                    showWarning(displayUtilities.getStringResource("No app found to open link."));
                }
            }
        });

        // positioning
        if (appHeader != null) info.setVisibility(View.GONE);
        info.setId(View.generateViewId());
        header.setId(View.generateViewId());
        footer.setId(View.generateViewId());
        logo.setId(View.generateViewId());

        RelativeLayout.LayoutParams top = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        top.addRule(RelativeLayout.ALIGN_PARENT_TOP);

        RelativeLayout.LayoutParams head = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        head.addRule(RelativeLayout.BELOW, info.getId());

        RelativeLayout.LayoutParams center = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        center.addRule(RelativeLayout.CENTER_VERTICAL);

        RelativeLayout.LayoutParams foot = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        foot.addRule(RelativeLayout.ABOVE, logo.getId());

        RelativeLayout.LayoutParams bottom = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        bottom.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

        RelativeLayout panel = new RelativeLayout(this) {
            Paint line;

            @Override
            public void onDraw(Canvas canvas) {
                super.onDraw(canvas);

                // draw separator line
                if (line == null) {
                    line = new Paint();
                    line.setAntiAlias(false);
                    line.setDither(false);
                    line.setColor(Color.BLACK);
                    line.setStrokeWidth(1.0f);
                }
                canvas.drawLine(getWidth()-1, 0, getWidth()-1, getHeight()-1, line);
            }
        };
        panel.setWillNotDraw(false);
        panel.setBackgroundColor(displayUtilities.themeAppDrawerBackground);
        panel.addView(items, center);
        panel.addView(info, top);
        panel.addView(logo, bottom);
        panel.addView(header, head);
        panel.addView(footer, foot);
        panel.setEnabled(true);
        panel.setClickable(true);
        panel.setFocusable(true);
        if (Build.VERSION.SDK_INT >= 19) {
            panel.setPadding(0, tintManager.getConfig().getPixelInsetTop(false), 0, 0);
        }

        return panel;
    }

    final int getSubAppIndex() {
        int startup = clientPreferences.getInt("**system**:startApp", 0);
        return (Content.getInstance().contentItems != null && startup <= Content.getInstance().contentItems.size() - 1) ? startup : 0;
    }

    public final void startSubApp(final int position) {
        if (Content.getInstance().activeContentPosition != position && !isFinishing() && canvas != null) {
            // clean up before starting new sub-app
            if (topBar != null) {
                if (topBar.extraButtons != null) {
                    topBar.showActions(false, null);
                }
                topBar.showNavigation(false);
            }
            if (isMapShowing()) {
                hideMapAdapter();
            }
            for (int i = activeLists.size() - 1; i > -1; i--) {
                activeLists.get(i).dealloc();
            }
            activeLists.clear();
            updateBackButton();
            canvas.removeAllViews();

            try {
                Runnable run = new Runnable() {
                    @Override
                    public void run() {
                        Runnable afterStop = new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    setActiveContent(position);
                                    startSubApp(position, getIntent());
                                } catch (Exception e) {
                                    reportException(e);
                                }
                            }
                        };

                        if (Content.getInstance().activeContentHandler != null) {
                            stopSubApp(afterStop);
                        } else {
                            afterStop.run();
                        }
                    }
                };
                doIfNoQueuedTasks(run);
            } catch (Exception e) {
                reportException(e);
                showError(displayUtilities.getStringResource("Drawer problem:") + "\n\n" + Utilities.getExceptionMessage(e));
            } finally {
                hideProgressDialog();
            }
        }
    }

    private void startSubApp(int position, final Intent intent) {
        if (!isFinishing()) {
            if (Content.getInstance().activeContent == null) {
                try {
                    setActiveContent(position = getSubAppIndex());
                } catch (Exception e) {
                    reportException(e);
                }
            }

            // record sub-app we're starting if we return to startup
            SharedPreferences.Editor systemEdit = clientPreferences.edit();
            systemEdit.putInt("**system**:startApp", position);
            systemEdit.apply();

            Runnable run = new Runnable() {
                @Override
                public void run() {
                    if (Content.getInstance().activeContent != null && Content.getInstance().activeContent.contentHandlerName != null) {
                        Log.i(Content.getInstance().appTitle, "-------  starting " + Content.getInstance().activeContent.contentHandlerName);

                        if (resuming) resumeSubApp();

                        if (!startupDone) {
                            try {
                                Content.getInstance().activeContentHandler.start();

                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (!isFinishing() && canvas != null) {
                                            if (logonButton != null) {
                                                logonButton.setEnabled(Content.getInstance().isLogonRequired());
                                                logonButton.setVisibility(logonButton.isEnabled() ? View.VISIBLE : View.GONE);
                                            }
                                            if (settingsButton != null) {
                                                settingsButton.setEnabled(Content.getInstance().areSettingsDefined());
                                                settingsButton.setVisibility(settingsButton.isEnabled() ? View.VISIBLE : View.GONE);
                                            }
                                            if (messageButton != null) {
                                                messageButton.setEnabled(Content.getInstance().isLogonRequired() && isSparkDashSupported);
                                                messageButton.setVisibility(messageButton.isEnabled() ? View.VISIBLE : View.GONE);
                                            }

                                            if (!restoring) {
                                                showHome();
                                            }
                                            resetFocus();

                                            initDrawer();

                                            runOnUiThreadDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (!isFinishing()) {
                                                        initSettings();
                                                    }
                                                }
                                            }, 700);

                                            if (!Content.getInstance().isLogonRequired()) {
                                                retrieveOfflineData();
                                            }
                                            startupDone = true;
                                            postToDash("Start", null);
                                        }
                                    }
                                });
                            } catch (Exception e) {
                                reportException(e);

                                final StringBuilder errorMsg = new StringBuilder();
                                errorMsg.append("An issue was encountered:");
                                errorMsg.append("<p>");
                                errorMsg.append(Utilities.getExceptionMessage(e));

                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (alert != null && alert.isShowing()) {
                                            alert.cancel();
                                        }

                                        alert = new AlertDialog.Builder(Controller.this).create();
                                        alert.setTitle(displayUtilities.getStringResource("Error"));
                                        alert.setIcon(warningIcon);
                                        alert.setMessage(Html.fromHtml(errorMsg.toString()));
                                        alert.setCancelable(true);
                                        alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                            public void onDismiss(DialogInterface dialog) {
                                            }
                                        });
                                        if (!isFinishing()) {
                                            alert.show();
                                        }
                                    }
                                });
                            }
                        }
                    }
                }
            };
            runOnPoolThread(run);
        }
    }
}
