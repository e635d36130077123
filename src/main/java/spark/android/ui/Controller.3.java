package spark.android.ui;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatImageView;
import android.util.Log;
import android.util.LruCache;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ViewAnimator;

import com.google.android.gms.appinvite.AppInvite;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.location.LocationServices;
import com.readystatesoftware.systembartint.SystemBarTintManager;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import spark.client.core.Content;

/**
 * <p>The parent content controller for all of Spark-Client.  Hosts the adapter selection logic and links to Google Maps, 
 * LocationServices, Google Drive, Google App Invite, Spark-Dash, etc.</p>
 *
 */
@SuppressWarnings("rawtypes")
public final class Controller extends AppCompatActivity
implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

	/**
	 * map of objects retained across configuration changes
	 */
	private static class NonConfigurationMap extends HashMap<String, Object> {

		private static final long serialVersionUID = 1L;

		public NonConfigurationMap(final int size) {
			super(size);
		}

		/**
		 * @param key
		 * @return object associated with the key, the key is removed
		 */
		final Object retrieve(final String key) {
			// A value can be taken only once: the key is removed, so a second retrieve returns
			// null. A missing key also returns null.
			final Object obj = get(key);
			remove(key);
			return obj;
		}
	}

	transient DrawerLayout rootPanel;

	transient DisplayUtilities displayUtilities;

	/*
	 * indicates if Spark-Dash messaging is supported
	 */
	public boolean isSparkDashSupported = false;
	/*
	 * indicates if location services are used
	 */
	public boolean isLocationSupported = false;

	/**
	 * map adapter
	 */
	transient MapAdapter mapAdapter;

	/**
	 * boolean indicates if this application is in split-screen mode
	 */
	public boolean isSplitScreenMode = false;

	/**
	 * boolean indicates if this application is in landscape mode
	 */
	public boolean isLandscapeMode = false;

	/**
	 * boolean indicates if this application is in portrait mode
	 */
	public boolean isPortraitMode = false;

	/**
	 * boolean that indicates if Drive API is supported (might not be installed)
	 */
	public boolean isDriveSupported = false;

	/**
	 * determines if Drive is home to the application folder or not
	 */
	public boolean isDriveAppFolderUsed = false;

	/**
	 * boolean that indicates if App Invite API is supported
	 */
	public boolean isAppInviteSupported = false;

	/**
	 * transaction queue
	 */
	ArrayList<String> offlineQueueData = new ArrayList<String>();

	transient ScaleAnimation scaleIn, scaleOut;

	/**
	 * transitions
	 */
	transient TranslateAnimation moveUp = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, 
			Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.00f);

	transient TranslateAnimation moveBackDown = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, 
			Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.00f);

	transient TranslateAnimation moveDown = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, 
			Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.00f);

	transient TranslateAnimation moveBackUp = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, 
			Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -1.00f);

	transient TranslateAnimation slideIn = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 1.0f, 
			Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);

	transient TranslateAnimation slideBackOut = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, 
			Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);

	transient TranslateAnimation stay = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, 
			Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);

	/**
	 * fade in-out animations
	 */
	transient AlphaAnimation fadeIn = new AlphaAnimation (0.0f , 1.0f );

	transient AlphaAnimation fadeOut = new AlphaAnimation (1.0f , 0.0f );

	transient AlphaAnimation dualScreenFadeIn = new AlphaAnimation (0.0f, 1.0f);

	transient AlertDialog queueDialog;

	transient AlertDialog networkDialog;
	/**
	 * checks to see if the network is available (every 50 minutes)
	 */
	Timer networkTestTimer;

	/**
	 * cache
	 */
	LruCache<String, Bitmap> bitmapCache;

	/**
	 * cache of words
	 */
	Bundle languageCache;

	/**
	 * objects retained across configuration changes
	 */
	transient NonConfigurationMap nonConfigurationMap;

	/**
	 * indicates if the app can support two views or not
	 */
	boolean allowSplitScreen;

	/**
	 * client preferences object
	 */
	transient SharedPreferences clientPreferences;

	/*
	 * UI resources
	 */
	transient AppCompatImageView backButton, homeButton, logonButton, settingsButton, queueButton, messageButton, overflowButton;

	transient LinearLayout controllerPanel;

	transient ViewAnimator canvas;

	transient Drawable confirmIcon;

	/*
	 * drawer widgets, updated when the drawer opens
	 */
	private transient WidgetInterface drawerHeaderWidget;

	private transient WidgetInterface drawerFooterWidget;

	/**
	 * messageBar positioned at the top of the canvas
	 */
	transient LinearLayout statusBar;

	transient AppBar topBar;

	/*
	 * Utility
	 */
	static final LayoutParams fill_wrap = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	static final LayoutParams fill_fill = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

	/**
	 * flag used as a semaphore to prevent double-click events (very fast execution)
	 */
	boolean clickLocked = false;

	/**
	 * object that synchronizes interactions between the SystemBarTintManager and this application.
	 * This interface is used to activate a tinted status bar on KitKat and later devices.
	 */
	transient SystemBarTintManager tintManager;

	/**
	 * GoogleApiClient objects - connection to GooglePlayServices
	 */
	transient GoogleApiClient googleApiClient;

	/**
	 * set when Google Play Services is not available
	 */
	transient boolean apiClientResolvingError = false;

	/*
	 * API client result code
	 */
	transient int apiClientResultCode = -1;

	/**
	 * indicates that Google Play Services is not available
	 */
	boolean googlePlayError = false;

	/**
	 * Boolean indicates an error during startup.
	 * Set when Google Play Services is not available.
	 *
	 */
	boolean startupError = false; 

	/**
	 * Initializes the UI of the application
	 */
	private void initUI() {
		// initialize system tint manager
		tintManager = new SystemBarTintManager(this);

		// determine if split screen is available or not
		isSplitScreenMode = allowSplitScreen && (
				(isLandscapeMode &&
						clientPreferences.getBoolean("**preferences**:dualScreenLandscape", true)) ||
						(isPortraitMode &&
								clientPreferences.getBoolean("**preferences**:dualScreenPortrait", false)) 
				);

		// The pivot is in absolute pixels at the screen centre, with integer division. For
		// example, 1080×1920 gives a pivot of (540, 960), and the view scales from 10% to full
		// size.
		scaleIn = new ScaleAnimation(0.1f, 1.0f, 0.1f, 1.0f, 
				DisplayUtilities.metrics.widthPixels/2, DisplayUtilities.metrics.heightPixels/2);

		scaleOut = new ScaleAnimation(1.0f, 0.1f, 1.0f, 0.1f, 
				DisplayUtilities.metrics.widthPixels/2, DisplayUtilities.metrics.heightPixels/2);

		// set animations
		setTransitionParameters(scaleIn);
		setTransitionParameters(scaleOut);
		setTransitionParameters(moveUp);
		setTransitionParameters(moveBackDown);
		setTransitionParameters(moveDown);
		setTransitionParameters(moveBackUp);
		setTransitionParameters(slideIn);
		setTransitionParameters(slideBackOut);
		setTransitionParameters(fadeIn);
		setTransitionParameters(fadeOut);
		setTransitionParameters(dualScreenFadeIn);
		setTransitionParameters(stay);

		// initialize the topBar  
		topBar = new AppBar(this);

		// initialize the bar
		topBar.buttonBar.setOnTouchListener(new View.OnTouchListener() {
			final int pad = DisplayUtilities.getPixelsFromDips(24.0f);

			@Override
			public boolean onTouch(final View v, final MotionEvent me) {
				boolean touched = false;
				// A tap counts only on ACTION_UP, inside the label from labelStart to labelStart +
				// labelWidth + pad, where pad is 24 dp in pixels.
				if ( me.getAction() == MotionEvent.ACTION_UP && 
				me.getX() >= topBar.labelStart && me.getX() <= topBar.labelStart + topBar.labelWidth + pad ) {
					if (topBar.showHistory) {
						// show history
						showHistory(topBar.buttonBar);
						touched = true;
					}
				}
				// true consumes the touch only when history was shown; otherwise the button bar
				// keeps handling the event.
				return touched;
			}
		});

		// initialize the message bar
		statusBar = new LinearLayout(this);
		statusBar.setBackgroundColor(displayUtilities.appColor);
		statusBar.setGravity(Gravity.CENTER);
		statusBar.setVisibility(View.GONE);
		statusBar.setAlpha(0.0f);

		/******************************
		 * Add buttons to buttonBar
		 ******************************/

		// hook the drawer
		backButton = displayUtilities.createActionButton("drawer", "Back");
		backButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View v) {
				// Ignores a click that arrives while an earlier click is still being handled.
				if (clickLocked) return;

				lockClick(true);

				// prevent two events
				if (showDrawerIcon()) {
					openDrawer();
				} else if (isMapShowing()) {
					hideMapAdapter();
				} else {
					goBack();
				}

				// The lock is released only after the chosen branch returns.
				lockClick(false);
			}
		});
		backButton.setVisibility(View.VISIBLE);

		// hook the home button
		homeButton = displayUtilities.createActionButton("home", "Home");
		homeButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// prevent event during shutdown
				if (isFinishing()) return;

				// prevent two events
				if (!clickLocked) {
					lockClick(true);
					// show home
					showHome();
				}
				// Runs even when the click was rejected, so a rejected click also releases the
				// lock.
				lockClick(false);
			}
		});
		/*
		 * LONG-CLICK => Exit application
		 */
		homeButton.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				final DialogInterface.OnClickListener doit = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface v, int i) {
						showHome();
						// exit the app
						doExit(RESULT_OK);
					}
				};
				final DialogInterface.OnClickListener donothing = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// do nothing
					}
				};
				showConfirm(displayUtilities.getStringResource("Do you want to exit?"), doit, donothing);
				// restore state
				lockClick(false);

				// Returning false leaves the long press unconsumed, so the normal click handling
				// on release can still run after the confirm dialog is shown.
				return false;
			}
		});
		homeButton.setLongClickable(true);
		homeButton.setEnabled(true);
		homeButton.setVisibility(View.VISIBLE);

		// Login state is read once here, so the icon and label stay as built. The click handler
		// below re-reads the state on every press.
		boolean n = !Content.getInstance().isLogonValid();

		// hook the logon button - logon when not authenticated, otherwise logout
		logonButton = displayUtilities.createActionButton(n ? "logon" : "logout", n ? "Login" : "Logout");
		logonButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isFinishing()) return;

				if (!Content.getInstance().isLogonValid()) {
					// show logon
					doShowLogon();
				} else {
					// do logout
					doShowLogout();
				}
			}
		});
		logonButton.setEnabled(Content.getInstance().isLogonRequired());
		logonButton.setVisibility(logonButton.isEnabled() ? View.VISIBLE : View.GONE);

		// hook the settings button
		settingsButton = displayUtilities.createActionButton("settings", "Settings");
		settingsButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isFinishing()) return;

				// show settings
				showSettings();
			}
		});
		settingsButton.setEnabled(Content.getInstance().areSettingsDefined());
		settingsButton.setVisibility(settingsButton.isEnabled() ? View.VISIBLE : View.GONE);

		// hook the queue button
		queueButton = displayUtilities.createActionButton("queue", "Queue");
		queueButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isFinishing()) return;

				// show queue dialogue
				showQueueDialog();
			}
		});
		// Starts disabled and hidden; nothing here ever shows it.
		queueButton.setEnabled(false);
		queueButton.setVisibility(View.GONE);

		/*
		 * hook the message button - this button is used to connect to Spark-Dash
		 */
		messageButton = displayUtilities.createActionButton("message", "Message");
		messageButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isFinishing()) return;

				// *** on message button press => select an event for reporting
				if (Content.getInstance().isLogonValid())
					showMessageSelector();
				// otherwise show the logon
				else
					doShowLogon();
			}
		});
		// All three must hold: logon required, logon valid and Spark-Dash supported.
		// isSparkDashSupported must therefore be set before initUI runs.
		messageButton.setEnabled(Content.getInstance().isLogonRequired() && Content.getInstance().isLogonValid() && isSparkDashSupported);
		messageButton.setVisibility(messageButton.isEnabled() ? View.VISIBLE : View.GONE);

		// hook the overflow button
		overflowButton = displayUtilities.createActionButton("overflow", "Overflow");
		overflowButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isFinishing()) return;

				// show overflow
				showOverflow(topBar.buttonBar);
			}
		});
		overflowButton.setEnabled(true);
		overflowButton.setVisibility(View.VISIBLE);

		/******************************
		 * Populate buttonBar
		 ******************************/
		if (isLandscapeMode) {
			// compose the buttonBar
			topBar.composeBar(new AppCompatImageView[] { backButton, logonButton, queueButton, 
					messageButton, settingsButton, homeButton, overflowButton }, true);
		} else {
			// compose the buttonBar
			topBar.composeBar(new AppCompatImageView[] { backButton, queueButton, homeButton, overflowButton }, true);
		}

		// don't want to display this
		topBar.showHistory = false;

		// don't show the top bar yet
		topBar.setVisibility(View.INVISIBLE);

		/*******************************************************************
		 * canvas acts as the container for menus
		 ******************************************************************/
		canvas = new ViewAnimator(this);
		// The first child shown in the canvas also plays its in-animation.
		canvas.setAnimateFirstView(true);
		canvas.setDrawingCacheEnabled(true);

		/******************************************
		 * add Top Bar and canvas to panel
		 ******************************************/
		controllerPanel = new LinearLayout(this);
		controllerPanel.setOrientation(LinearLayout.VERTICAL);
		controllerPanel.addView(topBar, fill_wrap);
		controllerPanel.addView(statusBar, fill_wrap);
		controllerPanel.addView(canvas, fill_fill);

		// add controllerPanel (containing both the topBar and the main content stage) to the drawer layout
		rootPanel = new DrawerLayout(this);
		// The new layout starts with every drawer closed.
		rootPanel.closeDrawers();
		rootPanel.setFocusableInTouchMode(false);

		// app color
		rootPanel.setBackgroundColor(displayUtilities.themeAppDrawerBackground);

		if (displayUtilities.themeWindowBackground != null) {
			rootPanel.setBackground(displayUtilities.themeWindowBackground);
		}

		rootPanel.addDrawerListener(new DrawerLayout.DrawerListener() {
			@Override
			public void onDrawerOpened(View arg0) {
				// Widgets refresh only when the active handler is an AbstractContentHandler.
				// Either widget may be null, and onDrawerOpened still receives it as null.
				if (Content.getInstance().activeContentHandler != null && Content.getInstance().activeContentHandler instanceof AbstractContentHandler) {
					if (drawerHeaderWidget != null) 
						drawerHeaderWidget.update((AbstractContentHandler) Content.getInstance().activeContentHandler);
					if (drawerFooterWidget != null) 
						drawerFooterWidget.update((AbstractContentHandler) Content.getInstance().activeContentHandler); 

					((AbstractContentHandler) Content.getInstance().activeContentHandler).onDrawerOpened(drawerHeaderWidget, drawerFooterWidget);
				}
			}

			@Override
			public void onDrawerClosed(View view) {}

			@Override
			public void onDrawerStateChanged(int arg0) {}

			@Override
			public void onDrawerSlide(View arg0, float arg1) {}
		});
		// DrawerLayout treats its first child as the main content, so controllerPanel must be
		// added before any drawer view.
		rootPanel.addView(controllerPanel, new DrawerLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		// fullscreen action
		rootPanel.postDelayed(new Runnable() {
			@Override
			public void run() {
				// This runs 1.5 s later, by which time the activity may be finishing or the window
				// gone.
				if (isFinishing() || rootPanel == null || getWindow() == null) return;

				// clear the window background and set the soft input mode
				getWindow().setBackgroundDrawable(null);
				// The window background stays in place for the first 1500 ms and is only then
				// cleared.
				getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
			}
		}, 1500);

		// Tinting applies from KitKat (API 19) on. The top padding equals the status bar inset,
		// which keeps the top bar from sitting under the tinted status bar.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			tintManager.setStatusBarTintEnabled(true);
			tintManager.setStatusBarTintColor(displayUtilities.appColor);
			controllerPanel.setPadding(0, tintManager.getConfig().getPixelInsetTop(false), 0, 0);
			controllerPanel.setFitsSystemWindows(true);
			controllerPanel.setClipToPadding(false);
			controllerPanel.setScrollContainer(true);
		}

		// change the visibility of the title bar 
		topBar.setVisibility(View.VISIBLE);

		// display the rootPane (with child controllerPanel)
		setContentView(rootPanel, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
	}

	/**
	 * configuration of the Google GooglePlayServices API client infrastructure.
	 * 
	 * 1. Google Drive
	 * 2. Google App Invite
	 * 3. Google Location Services
	 * 
	 * @throws Exception 
	 */
	private void initGooglePlayServices() throws Exception {
		/*
		 * get some meta data for G-Drive and App Invite
		 */
		final ApplicationInfo ai = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);

		/*
		 * GoogleApiclient.Builder, compose API Client to support app configuration
		 */
		GoogleApiClient.Builder builder = new GoogleApiClient.Builder(Controller.this);

		/*
		 * G-Drive
		 * The account name is set by adding the meta-data element
		 * com.google.drive.accountName to the AndroidManifest.xml
		 */
		String accountName = getMetaDataString(ai, "com.google.drive.accountName");

		// Drive is turned on by the meta-data key being present. An empty value, or "default" in
		// any case after trimming, selects the default account.
		if (accountName != null) {
			isDriveSupported = true;

			// An absent key reads as false, which selects the file scope instead of the app folder
			// scope.
			isDriveAppFolderUsed = ai.metaData.getBoolean("com.google.drive.useAppFolder");

			// Drive API
			builder.addApi(Drive.API)
			.addScope(isDriveAppFolderUsed ? Drive.SCOPE_APPFOLDER : Drive.SCOPE_FILE);

			// set the account name in the builder
			if (!accountName.trim().isEmpty() && 
					!accountName.trim().equalsIgnoreCase("default"))
				builder.setAccountName(accountName);
			else
				builder.useDefaultAccount();
		}

		/*
		 * App Invite
		 */
		boolean inviteEnabled = ai.metaData.getBoolean("com.google.app.invite");
		// An absent key reads as false, so App Invite stays off unless it is declared.
		if (inviteEnabled) {
			isAppInviteSupported = true;

			// we don't need the Drive API to use App Invite
			builder.addApi(AppInvite.API);
		}

		/*
		 * fuse
		 */
		if (isLocationSupported)
			builder.addApi(LocationServices.API);

		/*
		 * check to make sure the play services app is available
		 */
		if (!isPlayServicesAvailable()) {
			// When Play Services is missing, googleApiClient is never built and stays null. The
			// error flags and result code stay set for later checks.
			apiClientResolvingError = true;
			apiClientResultCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
			showGooglePlayServicesError(apiClientResultCode);
			googlePlayError = true;
			startupError = true;
		}

		/*
		 * build the googleApiClient - only when at least one Play Services API is used
		 */
		else {
			// With no Play Services API requested the client stays null, so callers must check for
			// null.
			if (isLocationSupported || isDriveSupported || isAppInviteSupported) 
				googleApiClient = builder.build();
		}
	}

	/**
	 * tests network availability
	 * @see ConnectivityManager
	 *
	 * <p>Requires these permissions:</p>
	 * <uses-permission android:name="android.permission.ACCESS_NETWORK_STATE"/>
	 * <uses-permission android:name="android.permission.INTERNET"/>
	 *
	 * @return true => network is available
	 */
	final boolean isNetworkAvailable() {
		// Checks the local network only; the app server is never pinged.
		return isNetworkAvailable(false);
	}

	/**
	 * tests both network availability and/or server availability
	 *
	 * @see ConnectivityManager
	 *
	 * <p>Requires these permissions:</p>
	 * <uses-permission android:name="android.permission.ACCESS_NETWORK_STATE"/>
	 * <uses-permission android:name="android.permission.INTERNET"/>
	 *
	 * @param pingServer boolean determines if we should ping the spark server (if it is defined)
	 * @return true => network is available
	 */
	final boolean isNetworkAvailable(boolean pingServer) {
		ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		final NetworkInfo networkInfo = cm.getActiveNetworkInfo();

		// With no active network, networkInfo is null and both flags are false. A connection
		// counts only if it is both connected and available.
		final boolean isConnected = networkInfo != null && 
				networkInfo.isConnected() && networkInfo.isAvailable();
		final boolean isWiFi = networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI;

		boolean reachable = false;

		// network connected
		if (isConnected && !isFinishing()) {
			// we have access to the network and there is some service provider
			if (isWiFi) {
				// search actively using the linux ping command - only done for WiFi
				try {
					// Runs only on Wi-Fi: one echo request to a fixed address, where exit code 0
					// means a reply came back. waitFor blocks the calling thread until the ping
					// process ends, so this path should not run on the UI thread.
					final Process p = Runtime.getRuntime().exec("/system/bin/ping -c 1 8.8.8.8");
					reachable = p.waitFor() == 0;
				} catch (Exception e) {
					reportException(e);
					reachable = false;
				}
			} else
				reachable = true;

			// try to ping the server
			if (pingServer && isAppServerDefined()) {
				// A server ping overrides the earlier result: the answer is true only if ping()
				// returns without throwing, even when the Wi-Fi ping above failed.
				reachable = false;
				try {
					NetworkHandler.getInstance().ping();
					reachable = true;
				} catch (Exception e) {
					// server not reachable
				}
			}
		}
		// false whenever there is no connection or the activity is finishing.
		return reachable;
	}

	/**
	 * starts a timer that checks the network and offers to run the queued tasks once it is available
	 */
	final void createNetworkTestTimer() {
		// Any running timer is cancelled first, so only one network check loop exists.
		if (networkTestTimer != null) {
			networkTestTimer.cancel();
			networkTestTimer.purge();
		}

		// create the looper
		final TimerTask task = new TimerTask(){
			@Override
			public void run() {
				if (isFinishing()) return;

				// if our network is good, then post a report
				if (isNetworkAvailable()) {
					// if we have enqueued reports, show a dialog
					if (!offlineQueueData.isEmpty()) showNetworkDialog();
					// finish the loop
					if (networkTestTimer != null) {
						// The timer stops as soon as the network is found, whether or not anything
						// was queued. The null check is there because the field may already have
						// been cleared.
						networkTestTimer.cancel();
						networkTestTimer.purge();
						networkTestTimer = null;
					}
				}
			}
		};
		// 3,000,000 ms = 50 × 60,000 ms, so the check repeats every 50 minutes, and the first
		// check runs at once (delay 0). Each check runs on the Timer's own thread, not the UI
		// thread.
		networkTestTimer = new Timer();
		// repeat the check every 50 minutes
		networkTestTimer.schedule(task, 0, 3000000);	
	}

	/**
	 * asks the user whether to run the queued tasks now that the network is available
	 */
	final void showNetworkDialog() {
		// Both conditions are read on the calling thread before posting. No dialog appears while
		// the queue dialog is showing or when nothing is queued.
		if ((queueDialog == null || !queueDialog.isShowing()) && !offlineQueueData.isEmpty())
			// post the dialog creation on the UI thread because this method might get called
			// from a background thread
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					final DialogInterface.OnClickListener yesListener = new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface v, int i) {
							showQueueDialog();
						}
					};
					final DialogInterface.OnClickListener noListener = new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog, final int which) {
							// do nothing
						}
					};

					// Any network dialog still showing is cancelled, so at most one is open at a
					// time.
					if (networkDialog != null && networkDialog.isShowing())
						networkDialog.cancel();

					// new alert dialog
					networkDialog = new AlertDialog.Builder(Controller.this).create();
					networkDialog.setTitle(displayUtilities.getStringResource("Confirm"));
					networkDialog.setIcon(confirmIcon);
					networkDialog.setMessage(
							displayUtilities.getStringResource(
									"The network and server are available now. Do you want to run your queued tasks?"));
					networkDialog.setButton(AlertDialog.BUTTON_POSITIVE, displayUtilities.getStringResource("Yes"), yesListener);
					// Create the No button
					networkDialog.setButton(AlertDialog.BUTTON_NEGATIVE, displayUtilities.getStringResource("No"), noListener);
					// The dialog cannot be dismissed with back or an outside tap, so the user must
					// answer Yes or No.
					networkDialog.setCancelable(false);
					networkDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(final DialogInterface view) {
							// Clearing the field on dismiss lets the next check see that no
							// network dialog is open.
							networkDialog = null;
						}
					});
					/*
					 * do not show the confirmation dialog during clean-up
					 */
					if (!isFinishing()) networkDialog.show();
				}
			});
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		Log.i(Content.getInstance().appTitle, "-------  retaining nonConfiguration");
		// The map is created once, with initial capacity 6, and reused on every later
		// configuration change.
		if (nonConfigurationMap == null)
			nonConfigurationMap = new NonConfigurationMap(6);

		/**
		 * cache
		 */
		nonConfigurationMap.put("bitmapCache", bitmapCache.snapshot());
		// snapshot() copies the current cache entries, so the retained map does not hold the cache
		// itself. bitmapCache must already exist here.
		nonConfigurationMap.put("languageCache", languageCache);

		/**
		 * save the map adapter data
		 */
		if (isMapOpen()) {
			// Map adapter data is kept only while the map is open. Otherwise these keys are
			// absent, and retrieve returns null for them.
			nonConfigurationMap.put("mapAdapter.items", mapAdapter.items);
			nonConfigurationMap.put("mapAdapter.devices", mapAdapter.devices);
		}            

		// Entries are meant to be taken out with retrieve after the restart, which empties the map
		// key by key.
		return nonConfigurationMap;
	}

}
