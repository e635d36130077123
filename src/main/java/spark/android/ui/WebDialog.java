/*
 * Shows a dialog that hosts a WebView and loads either a URL or an HTML string, with a spinner
 * laid over the page while it loads. The constructor only stores settings. onCreate builds the
 * view tree: an optional title bar with a close button, then the web area. It also registers a
 * dismiss listener that tears the WebView down and then runs the caller's runnable. An inner
 * WebViewClient sends each link to a caller-supplied client, to another app, or to the WebView
 * itself, and the back key walks the WebView history before the dialog closes. Whenever a page is
 * about to load in the WebView, setJavascriptInterfaceFor decides again whether the content
 * handler's JavaScript bridge is attached.
 */
package spark.android.ui;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.JsResult;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import java.io.Serializable;

import spark.client.core.Content;

public final class WebDialog extends Dialog implements Serializable {
    private static final long serialVersionUID = 1;

    /**
     * Prefix put before every title text to indent it from the left edge of the title bar. It is
     * used both for the given title and for page titles.
     */
    static final String spaces = "   ";

    String mTitle;
    /**
     * Optional caller client. When non-null it receives every forwarded callback and makes all
     * link decisions; it is cleared on dismiss.
     */
    WebViewClient mWebViewClient;
    /**
     * Run after teardown in the dismiss listener; may be null.
     */
    Runnable mDismissRunnable;
    /**
     * Either a URL (anything starting with http or file in any case, so https too) or HTML markup.
     * It must be non-null, because setUpWebView calls toLowerCase on it.
     */
    String mContent;
    AppCompatTextView mTitleView;
    WebView mWebView;
    ProgressBar mWait;
    /**
     * Transparent, full-size layer stacked over the WebView that holds the spinner. It is shown
     * when a page starts and hidden when the page finishes or fails.
     */
    LinearLayout mWaitPanel;
    LinearLayout mPanel;

    boolean mUseBrowser;
    boolean mEnableZoom;
    boolean mShowZoom;
    /**
     * True unless the device reports PHONE_TYPE_NONE. It decides whether tel: links open another
     * app or show a message.
     */
    boolean isPhoneAvailable;
    /**
     * Padding for the close button, in pixels, converted once from 12 dips.
     */
    int padButton;

    public WebDialog(Context context, String title, String content, WebViewClient webViewClient, Runnable dismissRunnable,
                     boolean useBrowserForExternalLinks, boolean enableZoom, boolean showZoomControls) {
        super(context);

        mTitle = title;
        mContent = content;
        mWebViewClient = webViewClient;
        mDismissRunnable = dismissRunnable;
        mUseBrowser = useBrowserForExternalLinks;
        mEnableZoom = enableZoom;
        mShowZoom = showZoomControls;

        TelephonyManager tel = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        isPhoneAvailable = (tel.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);

        padButton = DisplayUtilities.getPixelsFromDips(12);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only the first ACTION_DOWN of a back press is handled, so auto-repeat events and the
        // key-up do not step back twice. The dialog is made non-cancelable in onCreate, so this is
        // how the back key closes it.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0 && event.getAction()==KeyEvent.ACTION_DOWN) {
            if (mWebView.canGoBack()) {
                WebBackForwardList history = mWebView.copyBackForwardList();
                // The bridge is set for the previous history entry before goBack, so it matches
                // the page about to show; going back from an https page to a file: page attaches
                // it again. Index current - 1 exists because canGoBack returned true.
                setJavascriptInterfaceFor(history.getItemAtIndex(history.getCurrentIndex() - 1).getUrl());
                mWebView.goBack();
                return true;
            }
            else
                dismiss();
        }
        // Reached for other keys and after dismissing on back, so the default key handling still
        // runs.
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before setContentView, which is called at the end of this method.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        mPanel = new LinearLayout(getContext());
        mPanel.setOrientation(LinearLayout.VERTICAL);
        mPanel.setHorizontalGravity(Gravity.CENTER);
        mPanel.setVerticalGravity(Gravity.TOP);
        mPanel.setBackgroundColor(Color.WHITE);
        mPanel.setClickable(false);

        // A null, empty or whitespace-only title leaves out the title bar. mTitleView then stays
        // null and onPageFinished skips title updates.
        if (mTitle != null && !mTitle.trim().isEmpty())
            setUpTitle();

        // Added after the title bar, so the web area sits below it in the vertical panel.
        setUpWebView();

        // The back key and outside taps cannot cancel the dialog. It closes through the back key
        // handling above, the close button, or a dismiss call.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        setOnDismissListener(new OnDismissListener() {
            public void onDismiss(DialogInterface view) {
                // Teardown is skipped while Controller reports finishing. Otherwise the client is
                // detached, the WebView is destroyed and the panel is emptied, all before the
                // dismiss runnable runs.
                if (!Controller.getInstance().isFinishing()) {
                    mWebView.setWebViewClient(null);
                    mWebViewClient = null;
                    mWebView.removeAllViews();
                    mWebView.destroy();
                    mWebView = null;
                    mWait = null;
                    mPanel.removeAllViews();
                    mPanel = null;

                    if (mDismissRunnable != null)
                        mDismissRunnable.run();
                }
            }
        });

        setContentView(mPanel);
    }

    @Override
    protected void onStart() {
        super.onStart();

        Controller.getInstance().allowImmersive(this);
        // Applied on every start: full width, with height sized to the content rather than the
        // default dialog size.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    private void setUpTitle() {

        // The title bar background uses the app colour, the same colour that tints the spinner.
        ColorDrawable backgroundDrawable = new ColorDrawable(Controller.getInstance().displayUtilities.appColor);

        mTitleView = new AppCompatTextView(getContext());
        // Set from mTitle here; onPageFinished later replaces it with the page title when that
        // title is usable.
        mTitleView.setText(spaces + mTitle);
        mTitleView.setSingleLine();
        mTitleView.setEllipsize(TextUtils.TruncateAt.END);
        mTitleView.setGravity(Gravity.CENTER_VERTICAL);
        mTitleView.setTextColor(Color.WHITE);
        mTitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);

        Runnable closeAction = new Runnable() {
            public void run() {
                dismiss();
            }
        };

        final AppCompatImageView close = createButton("cancel", closeAction);

        LinearLayout titlePanel = new LinearLayout(getContext());
        titlePanel.setOrientation(LinearLayout.HORIZONTAL);
        titlePanel.setBackground(backgroundDrawable);
        // Weight 1 lets the title take the remaining width, while the close button with weight 0
        // keeps its own size at the right end.
        titlePanel.addView(mTitleView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        titlePanel.addView(close, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0));

        mPanel.addView(titlePanel, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0));
    }

    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    private void setUpWebView() {

        mWebView = new WebView(getContext());
        mWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        mWebView.setVerticalScrollBarEnabled(true);
        mWebView.setHorizontalScrollBarEnabled(true);
        mWebView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        mWebView.getSettings().setGeolocationEnabled(true);
        mWebView.getSettings().setDefaultTextEncodingName("UTF-8");
        // Zoom support and the built-in pinch controls both follow mEnableZoom; mShowZoom only
        // decides whether on-screen zoom buttons appear.
        mWebView.getSettings().setSupportZoom(mEnableZoom);
        mWebView.getSettings().setBuiltInZoomControls(mEnableZoom);
        mWebView.getSettings().setDisplayZoomControls(mShowZoom);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        // The bridge is decided before the first load. A URL has its own scheme checked: file
        // attaches the bridge and http removes it. HTML markup is checked as about:blank, which
        // attaches it, because loadDataWithBaseURL with a null base URL gives the page
        // about:blank.
        setJavascriptInterfaceFor(mContent.toLowerCase().startsWith("http") || mContent.toLowerCase().startsWith("file") ? mContent : "about:blank");

        // Same prefix test as above, case-insensitive, so content starting with HTTPS is loaded as
        // a URL. Anything else is loaded as UTF-8 HTML data.
        if (mContent.toLowerCase().startsWith("http") || mContent.toLowerCase().startsWith("file"))
            mWebView.loadUrl(mContent);
        else
            mWebView.loadDataWithBaseURL(null, mContent, "text/html", "UTF-8", null);

        mWebView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        WebViewClient wc = new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Defaults to true, meaning the WebView does not load the URL. Only the caller
                // client or the super branch can make it false.
                boolean result = true;

                // A caller client takes over every link decision, so none of the mailto, tel or
                // browser rules below apply.
                if (mWebViewClient != null)
                    result = mWebViewClient.shouldOverrideUrlLoading(view, url);
                else if (url.toLowerCase().startsWith("mailto:") ||
                        (url.toLowerCase().startsWith("tel:") && isPhoneAvailable) ||
                        (url.toLowerCase().startsWith("http") && mUseBrowser)) {
                    // mailto always leaves the WebView, tel leaves only when a phone exists, and
                    // http (https included) leaves only when mUseBrowser is set. The link opens in
                    // another app as a new task, and result stays true so the WebView keeps the
                    // current page.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                    Controller.getInstance().startActivity(intent);
                }
                else if (url.toLowerCase().startsWith("tel:") && !isPhoneAvailable) {
                    // A tel link with no phone shows a message and also returns true, so the page
                    // does not navigate.
                    Controller.getInstance().showInformation(Controller.getInstance().displayUtilities.getStringResource("There is no phone available to call this number."));
                }
                else
                    result = super.shouldOverrideUrlLoading(view, url);

                // False means the WebView itself loads the URL, so the bridge is decided again for
                // it. A tapped file: link attaches it; an http link with mUseBrowser off removes
                // it.
                if (!result)
                    setJavascriptInterfaceFor(url);

                return result;
            }

            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                if (mWebViewClient != null)
                    mWebViewClient.onReceivedError(view, errorCode, description, failingUrl);
                else
                    super.onReceivedError(view, errorCode, description, failingUrl);

                // The spinner is hidden after any load error so it does not stay over the error
                // page.
                mWaitPanel.setVisibility(View.GONE);
            }

            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Shown before forwarding, so the spinner is visible during the caller's
                // onPageStarted.
                mWaitPanel.setVisibility(View.VISIBLE);

                if (mWebViewClient != null)
                    mWebViewClient.onPageStarted(view, url, favicon);
                else
                    super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (mTitleView != null) {
                    // Show the page title in the dialog title, falling back to the given title
                    String webTitle = mWebView.getTitle();
                    // A page title that is blank or starts with about: falls back to the dialog
                    // title.
                    if (webTitle != null && !webTitle.trim().isEmpty() && !webTitle.trim().toLowerCase().startsWith("about:"))
                        mTitleView.setText(spaces + webTitle);
                    else
                        mTitleView.setText(spaces + mTitle);

                    mTitleView.invalidate();
                }

                if (mWebViewClient != null)
                    mWebViewClient.onPageFinished(view, url);
                else
                    super.onPageFinished(view, url);

                // Hidden after forwarding, so the spinner covers the page until the caller's
                // onPageFinished has run.
                mWaitPanel.setVisibility(View.GONE);
            }
        };
        mWebView.setWebViewClient(wc);

        WebChromeClient wcc = new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                // Returns the default result, leaving alert handling to the WebView.
                return super.onJsAlert(view, url, message, result);
            }
        };
        mWebView.setWebChromeClient(wcc);

        mWait = new ProgressBar(getContext(), null, android.R.attr.progressBarStyle);
        mWait.setIndeterminate(true);
        mWait.setVisibility(View.VISIBLE);
        // mutate() gives this bar its own drawable state, so tinting it with the app colour does
        // not change other progress bars that share the drawable.
        mWait.getIndeterminateDrawable().mutate().setColorFilter(Controller.getInstance().displayUtilities.appColor, PorterDuff.Mode.SRC_ATOP);

        mWaitPanel = new LinearLayout(getContext());
        mWaitPanel.setGravity(Gravity.CENTER);
        // Transparent so the page stays visible under the spinner.
        mWaitPanel.setBackgroundColor(Color.TRANSPARENT);
        mWaitPanel.addView(mWait, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // Weight 1 makes the web area take all the height left below the title bar.
        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1);

        FrameLayout mPanel2 = new FrameLayout(getContext());
        mPanel2.addView(mWebView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        // Added after the WebView, so the FrameLayout draws the wait layer on top of the page.
        mPanel2.addView(mWaitPanel, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));

        mPanel.addView(mPanel2, llp);
    }

    // The native content handler is only exposed to local pages
    private void setJavascriptInterfaceFor(String url) {
        String lower = url == null ? "" : url.toLowerCase();
        if (lower.startsWith("file:") || lower.startsWith("about:"))
            mWebView.addJavascriptInterface(Content.getInstance().activeContentHandler, "sparkJavascriptInterface");
        else
            mWebView.removeJavascriptInterface("sparkJavascriptInterface");
    }

    /**
     * Builds a clickable icon button that runs the action on each click, so the action must be
     * non-null.
     */
    final AppCompatImageView createButton(String icon, final Runnable action) {

        AppCompatImageView button = Controller.getInstance().displayUtilities.createActionButton(icon, null);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                action.run();
            }
        });
        button.setVisibility(View.VISIBLE);
        // Equal padding on all four sides enlarges the view, and with it the tap area, around the
        // icon.
        button.setPadding(padButton, padButton, padButton, padButton);

        return button;
    }
}
