package spark.android.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatImageView;
import android.util.LruCache;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ViewAnimator;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.readystatesoftware.systembartint.SystemBarTintManager;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Stack;
import java.util.Timer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;
import spark.client.core.Content;
import spark.common.core.Utilities;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.StrictMode;
import android.util.Log;
import com.google.android.gms.gcm.GcmPubSub;
import com.google.android.gms.iid.InstanceID;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import org.json.JSONObject;
import org.w3c.dom.Document;
import spark.common.core.License;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout.LayoutParams;
import com.google.android.gms.appinvite.AppInvite;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.location.LocationServices;
import java.util.TimerTask;
import java.util.TreeSet;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import spark.client.core.Entity;
import spark.client.core.EntityListModel;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import java.io.File;
import java.util.Arrays;
import java.util.List;
import android.Manifest;
import android.content.IntentSender;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import android.animation.ValueAnimator;
import android.os.Process;
import android.support.v4.app.ShareCompat;
import android.support.v7.graphics.drawable.DrawerArrowDrawable;
import java.io.PrintWriter;
import java.io.StringWriter;
import org.json.JSONArray;
import org.json.JSONException;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.OpenableColumns;
import android.speech.tts.UtteranceProgressListener;
import com.google.android.gms.location.LocationSettingsStates;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import spark.common.core.Message;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.AppCompatTextView;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.view.Window;
import spark.android.handlers.ContentHandlerDefault;
import spark.android.handlers.ContentHandlerLocal;
import spark.client.core.EntitySchema;
import android.content.ActivityNotFoundException;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Html;
import android.webkit.WebSettings;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import java.lang.reflect.Constructor;
import android.app.NotificationManager;
import android.content.pm.PackageInfo;
import android.database.sqlite.SQLiteException;
import android.text.TextUtils;
import java.util.Collections;
import spark.client.core.Attribute;
import spark.client.core.AttributeSchema;
import static java.lang.Boolean.FALSE;
import static java.lang.Boolean.TRUE;
import android.os.Parcel;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatDialog;
import android.text.Spanned;
import android.widget.CompoundButton;
import android.widget.ListView;
import java.util.Iterator;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.os.BatteryManager;
import android.telephony.TelephonyManager;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.VIBRATE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import android.location.Address;
import java.net.URLEncoder;
import android.os.IBinder;
import android.support.v4.widget.Space;
import android.support.v7.widget.AppCompatRadioButton;
import android.view.inputmethod.InputMethodManager;
import android.widget.RadioGroup;
import com.google.android.gms.maps.GoogleMap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import android.text.Editable;
import android.text.style.StrikethroughSpan;
import java.io.UnsupportedEncodingException;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import org.xml.sax.XMLReader;

/**
 * <p>The parent content controller for all of Spark-Client.  Hosts the adapter selection logic and links to Google Maps, 
 * LocationServices, Google Drive, Google App Invite, Spark-Dash, etc.</p>
 *
 */
@SuppressWarnings({"rawtypes", "serial", "MagicConstant"})
public final class Controller extends AppCompatActivity implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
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

	/**
	 * This helper opens the local database of the application.
	 */
	public static class DBHelper extends SQLiteOpenHelper {
		public DBHelper(Context context, String name) {
			// Version 1, with an empty onCreate and onUpgrade, so this helper creates no tables
			// itself.
			super(context, name, null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			//Nothing required
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			//Nothing yet
		}

		public final String getDatabaseTableName(String entity) {
			//Null or no entity
			if(entity==null || entity.isEmpty()) {
				// A null or empty entity maps to the fixed table name "unknown".
				return "unknown";
			}

			//Establish a safe table name
			StringBuilder tableName = new StringBuilder();
			tableName.append("_");
			int len = entity.length();
			String c;
			for(int i=0;i<len;++i) {
				// Each character becomes its hex code with no padding, so "ab" gives "_6162_". The
				// name holds only hex digits and underscores, whatever characters the entity
				// contains.
				c = Integer.toHexString((int)entity.charAt(i));
				tableName.append(c);
			}
			tableName.append("_");

			//Return the safe table name
			return tableName.toString();
		}
	}

    /**
     * Request codes must stay distinct, since results come back matched only by code.
     */
    static final int TASK_ACTIVITY_REQUEST_CODE = 3;
    static final int TTS_ACTIVITY_REQUEST_CODE = 2;
    static final int GOOGLEAPICLIENT_RESOLVE_ERROR_REQUEST_CODE = 1;
    static final int LOCATION_SETTINGS_GEO_REQUEST_CODE = 21;
    static final int LOCATION_SETTINGS_DIALOG_REQUEST_CODE = 22;
    static final int LOCATION_SETTINGS_MONITOR_REQUEST_CODE = 23;
    static final int LOCATION_SETTINGS_MAP_REQUEST_CODE = 24;
    static final int LOCATION_SETTINGS_DISTANCE_REQUEST_CODE = 25;
    static final int LOCATION_SETTINGS_WAIT_REQUEST_CODE = 26;
    static final int CAMERA_REQUEST_CODE = 5;
    static final int APP_UPDATE_REQUEST_CODE = 6;
    static final int GALLERY_REQUEST_CODE = 7;
    static final int FILE_PICK_REQUEST_CODE = 8;
    static final int FILE_CREATE_REQUEST_CODE = 9;
    static final int PERMISSIONS_CAMERA_REQUEST_CODE = 10;
    static final int PERMISSIONS_ACCESS_LOCATION_REQUEST_CODE = 11;
    static final int PERMISSIONS_WRITE_STORAGE_REQUEST_CODE = 12;
    static final int PERMISSIONS_MONITOR_LOCATION_REQUEST_CODE = 13;
    static final int PERMISSIONS_VIBRATE_REQUEST_CODE = 14;
    // Location update interval in milliseconds.
    static final int locationInterval = 60000;
    // Navigating interval in milliseconds.
    static long navigatingInterval = 1000L;
    // Navigating minimum distance for updates.
    static float navigatingMinDistance = 1f;


    /**
     * These LayoutParams are shared static instances. Changing a field on one changes it for every
     * view that uses it.
     */
    static final LinearLayout.LayoutParams fill_wrap = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    /**
     * -1 is MATCH_PARENT for both width and height.
     */
    static final LinearLayout.LayoutParams fill_fill = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
    static final LinearLayout.LayoutParams fill_fill1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
    static final LinearLayout.LayoutParams wrap_wrap = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    static final LinearLayout.LayoutParams wrap_wrap1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
    // This is the interpolator used for transitions to achieve an ease-in/ease-out
    // effect.
    static final AccelerateDecelerateInterpolator interpolator = new AccelerateDecelerateInterpolator();
    /**
     * Line-break constants used by convertText to turn plain-text breaks into HTML.
     */
    static final String LF = String.valueOf('\n');
    static final String CR = String.valueOf('\r');
    static final String CRLF = CR + LF;

    /**
     * onRestart treats a null instance as a failed start and offers only an exit.
     */
    static Controller instance;

    boolean isMonitoringLocation;
    public boolean isStorageSupported;
    /**
     * When one of these flags is false, the matching permission check returns false and never
     * prompts.
     */
    public boolean isCameraSupported;
    public boolean isTablet;
    public boolean isTabletX;
    public boolean isVibrateSupported;
    /*
     * indicates if location services are used
     */
    public boolean isLocationSupported;
    /** Whether Google Cloud Messaging is supported */
    public boolean isGcmSupported;
    /**
     * boolean that indicates if App Invite API is supported
     */
    public boolean isAppInviteSupported;
    /**
     * boolean that indicates if Drive API is supported (might not be installed)
     */
    public boolean isDriveSupported;
    /**
     * determines if Drive is home to the application folder or not
     */
    public boolean isDriveAppFolderUsed;
    public boolean isLandscapeSupported;
    /**
     * boolean indicates if this application is in portrait mode
     */
    public boolean isPortraitMode;
    /**
     * boolean indicates if this application is in landscape mode
     */
    public boolean isLandscapeMode;
    public boolean isMappingSupported;
    /**
     * boolean indicates if this application is in split-screen mode
     */
    public boolean isSplitScreenMode;
    /*
     * indicates if Spark-Dash messaging is supported
     */
    public boolean isSparkDashSupported;
    public boolean isApiSupported;
    /**
     * indicates if the app can support two views or not
     */
    boolean allowSplitScreen;
    String sparkLicense;
    String sparkDash;
    String apiLicenseKey;
    /** GCM authorized entity of the token */
    String gcmClient;
    /** GCM instance token (android notifications) */
    String gcmToken;
    int launcherColumns = 1;
    boolean launcherTitles = false;
    int launcherItems = 0;
    String sparkToken = "";

    /**
     * Results of the last photo pick. After case 7 each entry is a local file path, or the source
     * URI string if the copy did not happen.
     */
    @SuppressWarnings("WeakerAccess")
    public transient String[] photoUri;
    /**
     * After case 8 these three arrays have equal length, and the same index describes the same
     * file in each.
     */
    @SuppressWarnings("WeakerAccess")
    public transient String[] fileUri;
    @SuppressWarnings("WeakerAccess")
    public transient String[] fileName;
    @SuppressWarnings("WeakerAccess")
    public transient String[] fileSize;
    // remember app view settings
    transient String[] statuses;
    /** A cache for offline storage */
    ArrayList<String> offlineCacheData = new ArrayList<>();
    /**
     * File names of queued offline tasks. Each file holds a marshalled Parcel containing one Bundle,
     * read back in showQueueDialog.
     */
    ArrayList<String> offlineQueueData = new ArrayList<>();
    /** Running worker tasks */
    ArrayList<WorkerTask> activeTasks = new ArrayList<>();
    /**
     * activeLists is the set of lists whose widgets are refreshed when permission request 11 is
     * granted.
     */
    ArrayList<AbstractList> activeLists = new ArrayList<>();

    // The bitmapCache keeps loaded bitmaps (images) in memory.
    LruCache<String, Bitmap> bitmapCache;
    int bitmapCacheSize;
    /**
     * cache of words
     */
    Bundle languageCache;

    long progressMax = -1L;
    float headingCompass = 0f;
    float pitchCompass = 0f;
    /**
     * Stays at medium until the rotation vector sensor or onAccuracyChanged reports an accuracy.
     */
    int accuracyCompass = SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM;

    transient WebView info;
    /**
     * messageBar positioned at the top of the canvas
     */
    transient LinearLayout statusBar;
    // reference activity components
    transient AppBar topBar;
    transient ViewAnimator canvas;
    transient LinearLayout controllerPanel;
    transient RelativeLayout drawerPanel;
    /** The root component of the UI */
    transient DrawerLayout rootPanel;
    transient WebView appHeader;
    transient WebView appFooter;
    transient CharSequence appLabel;
    // Display helpers for strings, bitmaps and screen metrics.
    transient DisplayUtilities displayUtilities;
    // This stores the callbacks that wait for the result of an activity.
    transient NonConfigurationMap nonConfigurationMap;
    /**
     * client preferences object
     */
    transient SharedPreferences clientPreferences;
    transient Dialog dialog;
    transient Drawable warningIcon;
    /** Dialog icons */
    transient Drawable informationIcon;
    transient Drawable confirmIcon;
    transient WebDialog webDialog;
    transient AbstractList.ActionDialog settingsDialog;
    transient AlertDialog networkDialog;
    transient AlertDialog passwordDialog;
    transient String passwordDialogMessage;
    transient Runnable passwordDialogRunnable;
    transient MediaDialog mediaDialog;
    /**
     * Each new popup replaces this reference. Click handlers dismiss whichever popup is current.
     */
    transient AppBar.PopdownMenu menuDialog;
    // The progress monitor facilitates the cancellation of tasks.
    transient ProgressMonitor progressMonitor;
    // The 'dbHelper' object gives access to the local database.
    transient DBHelper dbHelper;
    transient WGS84Dialog wgs84Dialog;
    transient Location lastKnownLocation;
    // maintain app status between calls
    transient MapAdapter mapAdapter;
    transient SensorManager sensorManager;
    /**
     * GoogleApiClient objects - connection to GooglePlayServices
     */
    transient GoogleApiClient googleApiClient;
    transient LocationManager locationManager;
    /** Geocoding support */
    transient Geocoder geocoder;
    transient LocationDialog locationDialog;
    /** Text to speech engine and its current utterance */
    transient TextToSpeech tts;
    /**
     * Selects whether the text is synthesized to a file and played in the player, or spoken
     * directly.
     */
    transient boolean ttsShowPlayer;
    /**
     * Pending speech request. The title, text and locale are cleared once synthesis to the file
     * completes.
     */
    transient CharSequence ttsText;
    transient String ttsTitle;
    transient Locale ttsLocale;
    transient int appScreenOrientation;
    transient Field messageDialogField;
    transient AlertDialog messageDialog;
    transient String[] messageDialogUserID;
    transient String messageDialogMessageFrom;
    transient String[] messageDialogClientID;
    transient AlertDialog queueDialog;
    transient AlertDialog messageSelector;
    transient AlertDialog statusSelector;
    // max 1 alert dialog at a time
    transient AlertDialog alert;
    /**
     * object that synchronizes interactions between the SystemBarTintManager and this application.
     * This interface is used to activate a tinted status bar on KitKat and later devices.
     */
    transient SystemBarTintManager tintManager;
    // The active barcode or text scanner dialog.
    transient VisionDialog visionDialog;
    // Results of the scanners and the file and photo pickers.
    public transient String visionTextFound;
    /**
     * checks to see if the network is available (every 50 minutes)
     */
    Timer networkTestTimer;

    // Thread pools for background tasks and delayed background tasks.
    ExecutorService threadPool;
    ScheduledExecutorService threadPoolDelayed;
    transient View returnButton;
    transient AppCompatImageView homeButton;
    /** Navigation buttons */
    transient AppCompatImageView backButton;
    transient AppCompatImageView overflowButton;
    // user interface
    transient AppCompatImageView logonButton;
    transient AppCompatImageView messageButton;
    transient AppCompatImageView queueButton;
    transient AppCompatImageView settingsButton;
    transient AbstractList.ActionDialog activeActionDialog;
    transient AbstractList activeListActionDialog;

    transient ViewTreeObserver.OnGlobalLayoutListener canvasLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        int openLimit = -1;
        boolean footerWasVisible = false;
        boolean bottomBarWasVisible = false;

        public void onGlobalLayout() {

            final AbstractList activeList = getActiveList();
            if (isFinishing() || canvas == null || activeList == null || activeList.canvas == null || activeList.hidden) {
                // Do nothing if there's no active list.
            } else {
                // openLimit is -1 until the first layout pass, then cached as 150 dp converted to
                // pixels.
                if (openLimit == -1) {
                    this.openLimit = DisplayUtilities.getPixelsFromDips(150f);
                }
                // The keyboard counts as open when the root view is more than 150 dp taller than
                // the list canvas. At a density of 2.0 that limit is 300 px.
                final int difference = Math.abs(canvas.getRootView().getHeight() - activeList.canvas.getHeight());
                // Determine whether keyboard is visible.
                final boolean isKeyboardOpen = difference > openLimit;
                if (isKeyboardOpen) {
                    if (activeList.footer.getVisibility() == View.VISIBLE) {
                        // The flags record which bars this listener hid, so only those are shown
                        // again when the keyboard closes.
                        footerWasVisible = true;
                        activeList.footer.animate().alpha(0f).withLayer().start();
                        activeList.footer.setVisibility(View.GONE);
                    }
                    if (activeList.bottomBar.getVisibility() == View.VISIBLE) {
                        bottomBarWasVisible = true;
                        activeList.bottomBar.animate().alpha(0f).withLayer().start();
                        activeList.bottomBar.setVisibility(View.GONE);
                    }
                }


                if (!isKeyboardOpen && (footerWasVisible || bottomBarWasVisible)) {
                    // Restoring waits 300 ms. Each runnable clears the flags it acts on, so a
                    // second runnable queued in that window finds them false and does nothing.
                    Controller.this.runOnUiThreadDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (footerWasVisible) {
                                activeList.footer.setVisibility(View.VISIBLE);
                                activeList.footer.animate().alpha(1f).withLayer().start();
                                footerWasVisible = false;
                            }
                            if (bottomBarWasVisible) {
                                activeList.bottomBar.setVisibility(View.VISIBLE);
                                activeList.bottomBar.animate().alpha(1f).withLayer().start();
                                bottomBarWasVisible = false;
                            }
                        }
                    }, 300);
                }
            }
        }
    };
    transient ViewTreeObserver.OnGlobalLayoutListener actionDialogLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        int openLimit = -1;

        public void onGlobalLayout() {
            if (isFinishing() || canvas == null || activeActionDialog == null || activeListActionDialog == null || activeListActionDialog.actionDialogButtonPanel == null) {
                // Do nothing if there's no active action dialog.
            } else {
                if (openLimit == -1) {
                    openLimit = DisplayUtilities.getPixelsFromDips(150f);
                }
                final int difference = Math.abs(canvas.getRootView().getHeight() - activeActionDialog.getHeight());
                // Determine whether keyboard is visible.
                final boolean isKeyboardOpen = difference > openLimit;

                // The button panel ignores taps while the keyboard is open.
                activeListActionDialog.actionDialogButtonPanel.setClickable(!isKeyboardOpen);
                if (isKeyboardOpen && activeListActionDialog.actionDialogButtonPanel.getVisibility() == View.VISIBLE) {
                    // No property change is set on the animator, so it only runs the listener, and
                    // the panel goes GONE when it ends. A listener stays on the view's animator
                    // until the next setListener call replaces it.
                    activeListActionDialog.actionDialogButtonPanel.animate().setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            if (!isFinishing()) {
                                activeListActionDialog.actionDialogButtonPanel.setVisibility(View.GONE);
                            }
                        }
                    }).start();
                }
                if (!isKeyboardOpen && activeListActionDialog.actionDialogButtonPanel.getVisibility() != View.VISIBLE) {
                    // The panel is only shown again when the dialog has an execute button.
                    if (!isFinishing() && activeListActionDialog.actionExecuteButton != null) {
                        activeListActionDialog.actionDialogButtonPanel.animate().setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationStart(Animator animation) {
                                activeListActionDialog.actionDialogButtonPanel.setVisibility(View.VISIBLE);
                            }
                        }).start();
                    }
                }
            }
        }
    };

    /**
     * set when Google Play Services is not available
     */
    transient boolean apiClientResolvingError = false;
    /**
     * -1 means no Google API connection error is waiting for resolution.
     */
    transient int apiClientResultCode = -1;
    /**
     * Balanced power with a 60000 ms (one minute) interval. A smallest displacement of 0 means
     * updates are paced by time alone, not by distance.
     */
    transient LocationRequest locationRequest = LocationRequest.create().setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY).setInterval(locationInterval).setSmallestDisplacement(0f);
    /**
     * Null fixes are ignored. Otherwise the fix is turned into a "lat, lon" string, for example
     * "52.5, 13.4", before standardizing, and is kept as lastKnownLocation.
     */
    transient LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            if (location != null) {
                final double lat = location.getLatitude();
                final double lon = location.getLongitude();
                // The position is stored as a "lat, lon" string, for example "51.5, -0.12", before
                // Utilities.standardizeLatLon normalizes it.
                Content.getInstance().location = Utilities.standardizeLatLon(lat + ", " + lon);
                lastKnownLocation = location;
            }
        }
    };
    /**
     * navigatingInterval (1000 ms) and navigatingMinDistance (1 m) are read once, when the
     * activity is constructed. Changing those static fields later does not alter this request.
     */
    transient LocationRequest navigatingRequest = LocationRequest.create().setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY).setInterval(navigatingInterval).setSmallestDisplacement(navigatingMinDistance);
    transient LocationListener navigatingListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            // Fixes are ignored while finishing or when no list is active, so lastKnownLocation
            // keeps its previous value then.
            if (location != null && !isFinishing() && !getActiveLists().isEmpty()) {
                lastKnownLocation = location;

                // Update any navigating list if necessary.
                final AbstractList lastList = getActiveList();
                // Only the top list is updated, and only when it is an entity list.
                if (lastList != null && lastList.isEntityList) {
                    final EntityList entityList = (EntityList) lastList;
                    // Update if a list is navigating and is not showing the delete dialog.
                    if (entityList.navigating && entityList.items != null && entityList.deleteDialog == null) {
                        // The re-sort runs only while that list is navigating, has items and has
                        // no delete dialog open; the compass buttons are redrawn with it.
                        entityList.sort(entityList.items.sortColumn, false);
                        for (AppCompatImageView compassButton : lastList.compassButtons) {
                            compassButton.invalidate();
                        }
                    }
                }
            }
        }
    };

    transient SensorEventListener sensorListener = new SensorEventListener() {
        float[] gravityFields;
        float[] magneticFields;
        float[] orientationValues = new float[3];
        // With 16 elements, getRotationMatrixFromVector fills a 4x4 matrix, which getOrientation
        // also accepts.
        float[] R = new float[16];

        @Override
        public void onSensorChanged(SensorEvent event) {
            // Readings are only processed while the top list can show a compass: it is not a node
            // list, it is not a non-navigating entity list, and no map is showing. Otherwise the
            // stored values are left as they were.
            if (!isFinishing() && getActiveList() != null && !getActiveList().isNodeList && !(getActiveList().isEntityList && !((EntityList) getActiveList()).navigating) && !isMapShowing()) {
                switch (event.sensor.getType()) {
                    case Sensor.TYPE_ACCELEROMETER:
                        // Calculate smooth path.
                        if (gravityFields == null) {
                            gravityFields = new float[3];
                        }
                        // The event array is cloned so the filter works on a copy, and 0.15 is the
                        // smoothing factor. Accelerometer and gravity readings share the one
                        // gravityFields array.
                        Utilities.lowPassFilter(event.values.clone(), gravityFields, 0.15f);
                        break;
                    case Sensor.TYPE_GRAVITY:
                        // Calculate smooth path.
                        if (gravityFields == null) {
                            gravityFields = new float[3];
                        }
                        Utilities.lowPassFilter(event.values.clone(), gravityFields, 0.15f);
                        break;
                    case Sensor.TYPE_ROTATION_VECTOR:
                        accuracyCompass = event.accuracy;
                        // Some devices report a fifth rotation-vector value, and older Android
                        // versions throw when getRotationMatrixFromVector gets more than four, so
                        // the extra values are dropped.
                        if (event.values.length > 4) {
                            // Use only the first four elements of the rotation vector.
                            float[] truncatedRotationVector = new float[]{event.values[0], event.values[1], event.values[2], event.values[3]};
                            SensorManager.getRotationMatrixFromVector(R, truncatedRotationVector);
                        } else {
                            SensorManager.getRotationMatrixFromVector(R, event.values);
                        }
                        SensorManager.getOrientation(R, orientationValues);
                        // getOrientation gives azimuth in radians from -π to π. Adding 360 before
                        // the modulo maps it into 0..360, so -90° becomes 270°.
                        headingCompass = (float) (Math.toDegrees(orientationValues[0]) + 360) % 360;
                        // This redraws the compass buttons of every active list, not only the top
                        // one.
                        headingUpdate();
                        pitchCompass = (float) (Math.toDegrees(orientationValues[1]));
                        break;

                    case Sensor.TYPE_MAGNETIC_FIELD:
                        // Calculate smooth path.
                        if (magneticFields == null) {
                            magneticFields = new float[3];
                        }
                        Utilities.lowPassFilter(event.values.clone(), magneticFields, 0.15f);
                        break;
                }
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
            if (!isFinishing() && getActiveList() != null && !getActiveList().isNodeList && !(getActiveList().isEntityList && !((EntityList) getActiveList()).navigating) && !isMapShowing()) {
                accuracyCompass = accuracy;
            }
        }

        private void headingUpdate() {
            if (activeLists != null) {
                for (AbstractList list : activeLists) {
                    if (list.compassButtons != null) {
                        for (AppCompatImageView compassButton : list.compassButtons) {
                            compassButton.invalidate();
                        }
                    }
                }
            }
        }
    };

    /**
     * Offsets are fractions of the view's own size. moveUp enters from one height below, moveDown
     * from one height above, slideIn from one width to the right, and stay does not move at all.
     */
    transient TranslateAnimation moveUp = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
    /**
     * Reverse of moveUp: moves from its place down by its own height.
     */
    transient TranslateAnimation moveBackDown = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f);
    /**
     * Enters from one own height above its place.
     */
    transient TranslateAnimation moveDown = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
    /**
     * Reverse of moveDown: leaves upward by its own height.
     */
    transient TranslateAnimation moveBackUp = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -1.0f);
    /**
     * Enters from one own width to the right.
     */
    transient TranslateAnimation slideIn = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
    /**
     * Moves the view from x = 0 to x = its own width, sliding it out to the right. stay below
     * moves nothing and serves as the in animation for going back.
     */
    transient TranslateAnimation slideBackOut = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
    /**
     * Type 1 is RELATIVE_TO_SELF with zero distance, so the view holds still while the other view
     * fades over it.
     */
    transient TranslateAnimation stay = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
    /**
     * fade in-out animations
     */
    transient AlphaAnimation fadeIn = new AlphaAnimation(0.0f, 1.0f);
    transient AlphaAnimation fadeOut = new AlphaAnimation(1.0f, 0.0f);
    transient AlphaAnimation dualScreenFadeIn = new AlphaAnimation(0.0f, 1.0f);
    transient ScaleAnimation scaleIn;
    transient ScaleAnimation scaleOut;

    /**
     * flag used as a semaphore to prevent double-click events (very fast execution)
     */
    boolean clickLocked = false;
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
    boolean startupDone = false;
    boolean restoring = false;
    boolean resuming = false;

    final long NETWORK_TEST_DELAY = 3000000;

    private int locationMonitorSeconds = 0;
    private int locationMonitorMeters = 0;
    /** Previous view buttons for backtracking */
    Stack<View> previousButtons = new Stack<>();


    public Controller() {
        super();
    }

    /*
     * Release the click lock when a dialog is canceled.
     */
    DialogInterface.OnCancelListener resetClickLock = new DialogInterface.OnCancelListener() {
        // Cancelling a dialog releases the click lock, so a dismissed dialog does not leave clicks
        // blocked.
        public void onCancel(DialogInterface arg0) {
            lockClick(false);
        }
    };
    /**
     * Separators follow the default locale, so the decimal mark may be a comma. Latitude pads to
     * two integer digits (5.1 gives "05.10000") and longitude to three (5.1 gives "005.10000").
     */
    final DecimalFormat latFormat = new DecimalFormat("00.00000", new DecimalFormatSymbols(Locale.getDefault()));
    final DecimalFormat lonFormat = new DecimalFormat("000.00000", new DecimalFormatSymbols(Locale.getDefault()));
    // persist map type
    int mapMode = 0;
    /*
     * drawer widgets, updated when the drawer opens
     */
    private transient WidgetInterface drawerHeaderWidget;
    private transient WidgetInterface drawerFooterWidget;
    /** Html tag handling and image loading */
    transient TagHandler htmlTagHandler;
    transient ImageGetter htmlImageGetter;


    @Override
    protected void onNewIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // A reply action opens the message dialog only while a logon is both required and
            // valid; otherwise an information message is shown instead.
            if (action != null && action.equals("spark.android.ui.message_reply_action")) {
                if (Content.getInstance().isLogonRequired() && Content.getInstance().isLogonValid()) {
                    final String clientID = intent.getStringExtra("fromClientID");
                    final String userID = intent.getStringExtra("fromUserID");
                    final String message = intent.getStringExtra("messageText");
                    showMessageDialog(new String[]{clientID}, new String[]{userID}, null, message);
                } else {
                    showInformation(displayUtilities.getStringResource("Unable to show messages when not logged on."));
                }
            } else {
                // setIntent makes later getIntent calls return this intent rather than the one
                // that first started the activity.
                super.onNewIntent(intent);
                setIntent(intent);
            }
        }
    }


    /**
     * Redirects System.out and System.err into the Android log, one log entry per line.
     */
    private static class LogOutputStream extends OutputStream
    {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        String name;

        public LogOutputStream(String posLevel)
        {
            name = posLevel;
        }

        @Override
        public void write(int b) throws IOException
        {
            // Bytes are buffered until a '\n', then decoded as UTF-8 and logged as one line
            // without the newline. Text after the last newline stays buffered, and close()
            // discards it.
            if (b == '\n')
            {
                String line = new String(bos.toByteArray(), "UTF-8");
                // The stream name picks the level: a name ending in "out" logs as info and one
                // ending in "err" logs as error. Any other name buffers but logs nothing.
                if (name.endsWith("out"))
                    Log.i(Content.getInstance().appTitle, line);
                if (name.endsWith("err"))
                    Log.e(Content.getInstance().appTitle, line);

                bos.flush();
                bos.reset();
            }
            else
                bos.write(b);
        }

        @Override
        public void close()
        {
            try
            {
                bos.close();
            }
            catch (Exception ex) { ex.printStackTrace(); }
        }
    }

    /**
     * Default handler for uncaught exceptions on any thread.
     */
    private static class ExceptionHandler implements Thread.UncaughtExceptionHandler
    {
        Thread.UncaughtExceptionHandler originalExceptionHandler;
        
        public ExceptionHandler() 
        {
            // Capture the previous default handler only when it is not already an
            // ExceptionHandler, so a recreated activity never chains to an earlier instance of
            // this class; in that case the field stays null and exceptions are reported through
            // the controller instead.
            if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof ExceptionHandler))
                originalExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        }
    
        @Override
        public void uncaughtException(final Thread t, final Throwable e) 
        {
            // When a prior handler was captured, the exception goes only to it and is not reported
            // here.
            if (originalExceptionHandler != null)
                originalExceptionHandler.uncaughtException(t, e);
            else
                Controller.getInstance().reportException(new Exception("Uncaught exception", e));
        }
    };

    @SuppressWarnings("unchecked")
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Set before anything else, because the exception handler and the pool-thread tasks
        // started below reach this activity through getInstance().
        instance = this;

        // set up StrictMode to permit network calls on the main thread
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitNetwork().build();
        StrictMode.setThreadPolicy(policy);

        super.onCreate(savedInstanceState);

        // Restoring needs a saved state whose "activeLists" entry is a non-empty list; any other
        // saved bundle is handled as a fresh start, so the shared Content is reset and the license
        // is checked again.
        restoring = savedInstanceState != null && savedInstanceState.containsKey("activeLists") &&
                    savedInstanceState.getSerializable("activeLists") != null &&
                    !((ArrayList<?>)savedInstanceState.getSerializable("activeLists")).isEmpty();

        try
        {
            // trap uncaught exceptions
            Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler());

            // map System.out and System.err to the Android log
            System.setOut(new PrintStream(new LogOutputStream("out"), true, "UTF-8"));
            System.setErr(new PrintStream(new LogOutputStream("err"), true, "UTF-8"));

            final PackageManager pm = this.getPackageManager();
            ApplicationInfo applicationInfo = pm.getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            ActivityInfo activityInfo = pm.getActivityInfo(new ComponentName(this, Controller.class), 16384);
            appLabel = applicationInfo.loadLabel(pm);
            appScreenOrientation = activityInfo.screenOrientation;
            Log.i(appLabel.toString(), "-------  creating Controller " + (restoring ? "(restoring)" : ""));
             
            // Objects retained across a configuration change come back here; the cast requires the
            // retained instance to be a NonConfigurationMap.
            nonConfigurationMap = (NonConfigurationMap)this.getLastCustomNonConfigurationInstance();
            if (nonConfigurationMap == null)
                nonConfigurationMap = new NonConfigurationMap(6);

            // get labels for central content handler
            Content.getInstance().appTitle = appLabel != null ? appLabel.toString() : "(title unavailable)";
            Content.getInstance().appVersion = pm.getPackageInfo(getPackageName(), PackageManager.GET_META_DATA).versionName;
            Content.getInstance().appBuild = pm.getPackageInfo(getPackageName(), PackageManager.GET_META_DATA).versionCode;
            Content.getInstance().app = Content.getInstance().appTitle + " " + Content.getInstance().appVersion;
            Content.getInstance().clientModel = Build.MODEL + " v" + Build.VERSION.RELEASE;
            Content.getInstance().networkHandler = new NetworkHandler(this);
            // The client ID is generated only when none is set yet, so it survives activity
            // recreation within the same process.
            if (Content.getInstance().clientID == null)
                Content.getInstance().clientID = getDeviceUUID();
            // Content is reset only on a fresh start, so a restore keeps the existing content
            // state.
            if (!restoring)
                Content.getInstance().reset();

            // initialize image cache (1/8th of the memory class in MB, up to 10 MB)
            final int maxMemory = ((ActivityManager)this.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass(),
                      maxSize = Math.min(maxMemory / 8, 10) * 1024 * 1024;  // use up to 10 MB
            bitmapCacheSize = maxSize;
            bitmapCache = new LruCache<String, Bitmap>(bitmapCacheSize)
            {
                @Override
                protected int sizeOf(String key, Bitmap value)
                {
                    // Entries are sized in bytes, so the cache capacity above is a byte count
                    // rather than an entry count.
                    return value.getByteCount();
                }
            };
            // Bitmaps retained from the previous instance are copied into the new cache; when they
            // exceed its capacity, the least recently used ones are evicted.
            Map<String, Bitmap> caches = (Map<String, Bitmap>)nonConfigurationMap.retrieve("bitmapCache");
            if (caches != null)
            {
                for (Map.Entry<String, Bitmap> item : caches.entrySet())
                {
                    String key = item.getKey();
                    Bitmap value = item.getValue();
                    bitmapCache.put(key, value);
                }
            }

            // get default or persisted translation text from the language cache
            languageCache = (Bundle)nonConfigurationMap.retrieve("languageCache");
            if (languageCache == null)
                languageCache = new Bundle();
            retrieveLanguageCache();

            // initialize graphics engine
            displayUtilities = new DisplayUtilities(this, bitmapCache, languageCache);

            // other activity initialization
            progressMonitor = new ProgressMonitor();
            clientPreferences = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);

            // initialize content configuration URL
            Content.getInstance().contentURL = getMetaDataString(applicationInfo, "spark.contentURL");
            if (Content.getInstance().contentURL == null || Content.getInstance().contentURL.isEmpty())
                throw new Exception("The parameter 'spark.contentURL' was not found in the manifest.");

            // check for mapping API support
            String mapKey = getMetaDataString(applicationInfo, "com.google.android.maps.v2.API_KEY");
            // Mapping counts as supported as soon as the key is present, whatever its value.
            if (mapKey != null)
            {
                isMappingSupported = true;
                // initialize mapping adapter
                mapAdapter = new MapAdapter();
            }

            // initialize external API access
            apiLicenseKey = getMetaDataString(applicationInfo, "com.google.server.API_KEY");
            isApiSupported = apiLicenseKey != null;

            // initialize geocoder service
            if (Geocoder.isPresent())
                geocoder = new Geocoder(this);

            // initialize common dialog icons
            int iconSize = 32;
            informationIcon = displayUtilities.getDrawableFromSVG("dialog/information", null, iconSize, iconSize);
            warningIcon = displayUtilities.getDrawableFromSVG("dialog/warning", null, iconSize, iconSize);
            confirmIcon = displayUtilities.getDrawableFromSVG("dialog/confirm", null, iconSize, iconSize);

            // determine if landscape mode is supported or not
            ActivityInfo[] infos = pm.getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES).activities;
            // The manifest entry for this activity decides landscape support. Any portrait variant
            // turns it off, and every other orientation, including unspecified, turns it on. If no
            // entry matches, the field keeps its default of false.
            for (ActivityInfo info : infos)
                if (info.name.equals("spark.android.ui.Controller"))
                {
                    switch (info.screenOrientation)
                    {
                        case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
                        case ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT:
                        case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT:
                        case ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT:
                            isLandscapeSupported = false;
                            break;
                        default:
                            isLandscapeSupported = true;
                    }
                    break;
                }

            // now that all configuration data is saved, cache access to the location, sensor managers
            locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
            sensorManager = (SensorManager)getSystemService(Context.SENSOR_SERVICE);

            // get device size and orientation
            isPortraitMode = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
            isLandscapeMode = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
            // Tablet thresholds use the smallest screen width: at least 600 dp for isTablet and at
            // least 1024 dp for isTabletX.
            isTablet = getResources().getConfiguration().smallestScreenWidthDp >= 600;
            isTabletX = getResources().getConfiguration().smallestScreenWidthDp >= 1024;

            // cache flags for the availability of certain hardware-based APIs
            try
            {
                // This only tests whether the system defines the permission; it throws
                // NameNotFoundException when the permission is unknown, and it does not tell
                // whether the app has been granted it.
                pm.getPermissionInfo("android.permission.ACCESS_FINE_LOCATION", 0);
                isLocationSupported = true;
            }
            catch (PackageManager.NameNotFoundException ex) { isLocationSupported = false; }

            try
            {
                pm.getPermissionInfo("android.permission.CAMERA", 0);
                isCameraSupported = true;
            }
            catch (PackageManager.NameNotFoundException ex) { isCameraSupported = false; }

            try
            {
                pm.getPermissionInfo("android.permission.WRITE_EXTERNAL_STORAGE", 0);
                isStorageSupported = true;
            }
            catch (PackageManager.NameNotFoundException ex) { isStorageSupported = false; }

            try
            {
                pm.getPermissionInfo("android.permission.VIBRATE", 0);
                isVibrateSupported = true;
            }
            catch (PackageManager.NameNotFoundException ex) { isVibrateSupported = false; }

            // initialize Google Play Services (for google API services, like maps)
            initGooglePlayServices();

            // initialize HTML image getter
            htmlImageGetter = new ImageGetter();

            // for Html.TagHandler (used to get custom HTML markup)
            htmlTagHandler = new TagHandler();

            // Values come back from the saved bundle. A missing allowSplitScreen defaults to true
            // here, and the GCM fields are read only when GCM was supported before.
            if (restoring)  // restore all initialized values, as many as possible
            {
                launcherItems = savedInstanceState.getInt("launcherItems", 0);
                launcherColumns = savedInstanceState.getInt("launcherColumns", 1);
                launcherTitles = savedInstanceState.getBoolean("launcherTitles", false);
                allowSplitScreen = savedInstanceState.getBoolean("allowSplitScreen", true);
                statuses = savedInstanceState.getStringArray("statuses");
                apiClientResolvingError = savedInstanceState.getBoolean("apiClientResolvingError", false);
                apiClientResultCode = savedInstanceState.getInt("apiClientResultCode", -1);
                startupDone = savedInstanceState.getBoolean("startupDone");
                isSparkDashSupported = savedInstanceState.getBoolean("isSparkDashSupported");
                sparkLicense = savedInstanceState.getString("sparkLicense");
                sparkDash = savedInstanceState.getString("sparkDash");
                sparkToken = savedInstanceState.getString("sparkToken");
                isGcmSupported = savedInstanceState.getBoolean("isGcmSupported");
                if (isGcmSupported)
                {
                    gcmClient = savedInstanceState.getString("gcmClient");
                    gcmToken = savedInstanceState.getString("gcmToken");
                }
            }
            else  // configure license and Spark Dash
            {
                // A missing license key aborts startup. Each message is passed through
                // getStringResource so that it can be translated.
                sparkLicense = getMetaDataString(applicationInfo, "spark.licenseKey");
                if (sparkLicense == null)
                {
                    startupError = true;
                    throw new Exception(displayUtilities.getStringResource("A Spark 'licenseKey' in the Android manifest was not found."));
                }

                // parse Spark license or throw exception
                License license = new License();
                if (!license.getLicense(sparkLicense))
                    throw new Exception(displayUtilities.getStringResource("The Spark 'licenseKey' in the Android manifest was not found."));
                // An enterprise license matches any package that starts with the licensed name, so
                // "a.b" also covers "a.b.c". Every other license needs an exact match.
                boolean isApplicable = license.isEnterpriseLicense() ? getPackageName().startsWith(license.getAppPackageName()) :
                                                                       getPackageName().equals(license.getAppPackageName());
                if (!isApplicable)
                    throw new Exception(displayUtilities.getStringResource("The Spark 'licenseKey' in the Android manifest is not applicable for the package:") +
                                                                           " '" + getPackageName() + "'.");
                    
                // check time limit
                String timelimit = license.getTimeLimit();
                // A null or empty time limit, or the text "false", means the license has no
                // expiry.
                if (timelimit != null && !timelimit.isEmpty() && !timelimit.equalsIgnoreCase("false"))
                {
                    Date limit = Content.getInstance().internalDateFormat.parse(timelimit),
                         current = new Date();
                    if (current.after(limit))
                    {
                        SimpleDateFormat format = new SimpleDateFormat("MMM dd, yyyy", Locale.getDefault());
                        throw new Exception(displayUtilities.getStringResource("The Spark 'licenseKey' in the Android manifest has exceeded the allotted date of '" +
                                                      format.format(limit) + "'."));
                    }

                    // Days are rounded to the nearest whole day: 20.6 days left gives 21, so no
                    // warning is shown, while 20.4 gives 20 and shows one. Startup continues
                    // either way.
                    long daysRemaining = Math.round((limit.getTime() - current.getTime()) / (1000.0 * 60 * 60 * 24));
                    if (daysRemaining < 21)
                        showWarning(displayUtilities.getStringResource("There are only " + daysRemaining + " days left before the license to use this app ends."));
                }
                
                // get SparkDash URL and token
                sparkDash = getMetaDataString(applicationInfo, "spark.dashURL");
                // The token request runs on a pool thread, so sparkToken stays "" until the
                // response arrives. A response without a "status" field is taken as success.
                if (sparkDash != null)
                {
                    isSparkDashSupported = true;
                    final HashMap<String, String> propsMapPost = new HashMap<String, String>();
                    propsMapPost.put("Content-Type", "application/json");
                    propsMapPost.put("Accept", "application/json");
                    propsMapPost.put("X-Spark-License", sparkLicense);
                    runOnPoolThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            try
                            {
                                String response = NetworkHandler.getInstance().postUrlContent(sparkDash + "/ServiceAdapterDash?service=token",
                                                                                              null, createDashJSON().toString(), propsMapPost);
                                JSONObject json = new JSONObject(response);
                                boolean success = json.optString("status", "200").toLowerCase().equals("200");
                                if (success)
                                    sparkToken = json.getString("accessToken");
                                else
                                    Log.e(Content.getInstance().appTitle, "Invalid response from SparkDash server: " + json.toString());
                            }
                            catch (Exception ex) { reportException(ex); }
                        }
                    });

                    // get Google Cloud Messaging (GCM) client ID and subscribe to the app's topic
                    gcmClient = getMetaDataString(applicationInfo, "gcm.clientID");
                    // GCM is set up only when a SparkDash URL is also configured, because this
                    // check is nested inside that branch.
                    if (gcmClient != null)
                    {
                        isGcmSupported = true;
                        runOnPoolThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                try
                                {
                                    gcmToken = InstanceID.getInstance(Controller.this).getToken(gcmClient, "GCM", null);
                                    GcmPubSub subscription = GcmPubSub.getInstance(Controller.this);
                                    // The app subscribes to a topic named after its own package.
                                    subscription.subscribe(gcmToken, "/topics/" + Controller.getInstance().getPackageName(), null);
                                }
                                catch (Exception ex) { reportException(ex); }
                            }
                        });
                    }
                }
            }

            // load the content configuration, unless restoring with an active content handler
            if (!restoring || Content.getInstance().activeContentHandler == null)
            {
                try
                {
                    // strip trailing slashes from the content URL
                    String url = Content.getInstance().contentURL;
                    // Every trailing slash is removed, so "x/y//" becomes "x/y" and the stored URL
                    // never ends with '/'.
                    while (url.endsWith("/"))
                        url = url.substring(0, url.length() - 1);
                    Content.getInstance().contentURL = url;

                    // Any URL starting with "http" (including "https") counts as remote, and only
                    // remote loads show the progress dialog.
                    boolean remoteContent = Content.getInstance().contentURL.toLowerCase().startsWith("http");
                    if (remoteContent)
                        showProgressDialog(displayUtilities.getStringResource("Getting configuration") + "...", true, false);
                    Document doc = Content.getInstance().getConfigurationDoc();
                    Content.getInstance().getContentConfiguration(doc);
                    if (remoteContent)
                        hideProgressDialog();

                    launcherItems = Content.getInstance().contentItems.size();
                    // A configuration with no content items is fatal.
                    if (launcherItems == 0)
                        throw new Exception(displayUtilities.getStringResource("No content found"));

                    String columns = Content.getInstance().getContentAttribute(doc.getDocumentElement(), "launcherColumns");
                    // An absent (empty) attribute keeps the current value. A non-numeric column
                    // count throws and ends up as the generic configuration error below.
                    if (!columns.isEmpty())
                        launcherColumns = Integer.parseInt(columns);
                    String titles = Content.getInstance().getContentAttribute(doc.getDocumentElement(), "launcherTitles");
                    if (!titles.isEmpty())
                        launcherTitles = Boolean.parseBoolean(titles);
                    String splitScreen = Content.getInstance().getContentAttribute(doc.getDocumentElement(), "allowSplitScreen");
                    // Split screen needs the attribute to be absent or "true", and a screen
                    // density above 160 dpi.
                    allowSplitScreen = (splitScreen.isEmpty() || Boolean.parseBoolean(splitScreen)) &&
                                       DisplayUtilities.metrics.densityDpi > 160;
                }
                catch (Exception ex)
                {
                    // The original cause is reported here; the rethrown exception carries only the
                    // URL into the startup error dialog.
                    reportException(ex);
                    startupError = true;
                    throw new Exception(displayUtilities.getStringResource("Could not get content configuration from: ") +
                                        Content.getInstance().contentURL);
                }
            }
        }
        catch (final Exception ex)
        {
            startupError = true;
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    // Cancel any dialog already showing so that only one error alert is visible.
                    if (alert != null && alert.isShowing())
                        alert.cancel();
                    alert = new AlertDialog.Builder(Controller.this).create();
                    alert.setTitle("Error");
                    alert.setMessage("A critical error occurred during app startup. \n\n" + ex.getMessage());
                    alert.setCancelable(true);
                    alert.setOnDismissListener(new DialogInterface.OnDismissListener()
                    {
                        @Override
                        public void onDismiss(DialogInterface v)
                        {
                            reportException(ex);
                            runOnPoolThreadDelayed(new Runnable()
                            {
                                @Override
                                public void run() { finish(); }
                            }, 2000);
                        }
                    });
                    // Showing a dialog on a finishing activity is skipped.
                    if (!isFinishing())
                        alert.show();
                }
            });
        }
        catch (final OutOfMemoryError ex)
        {
            startupError = true;
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    if (alert != null && alert.isShowing())
                        alert.cancel();
                    alert = new AlertDialog.Builder(Controller.this).create();
                    alert.setTitle("Error");
                    alert.setMessage("The app ran out of memory during startup.");
                    alert.setCancelable(true);
                    alert.setOnDismissListener(new DialogInterface.OnDismissListener()
                    {
                        @Override
                        public void onDismiss(DialogInterface v)
                        {
                            reportException(new Exception(ex), true);
                            runOnPoolThreadDelayed(new Runnable()
                            {
                                @Override
                                public void run() { finish(); }
                            }, 2000);
                        }
                    });
                    if (!isFinishing())
                        alert.show();
                }
            });
        }

        // After a startup error no content or UI is initialized.
        if (!startupError)
        {
            try
            {
                // Order matters: the active content is set before the UI is built, and saved state
                // is applied only after initUI().
                setActiveContent(getSubAppIndex());
                initUI();
                if (restoring)
                    restore(savedInstanceState);
            }
            catch (final Exception ex)
            {
                reportException(ex);
                startupError = true;

                if (alert != null && alert.isShowing())
                    alert.cancel();
                alert = new AlertDialog.Builder(this).create();
                alert.setTitle("Error");
                alert.setMessage("A critical error occurred during startup initialization. After closing this window, please email " +
                                 "the report to our support team so that we may fix it. After sending the email, exit the app.\n\n" +
                                 "Thank you!");
                alert.setCancelable(true);
                alert.setOnDismissListener(new DialogInterface.OnDismissListener()
                {
                    @Override
                    public void onDismiss(DialogInterface v)
                    {
                        reportException(ex, true);
                    }
                });
                if (!isFinishing())
                    alert.show();
            }
        }
        else if (googlePlayError)
        {
            // reset this flag after a Google Play Services error
            googlePlayError = false;
        }
        else
            Log.i(Content.getInstance().appTitle, "-------  startup error occurred");
    }

    private String getMetaDataString(ApplicationInfo applicationInfo, String key)
    {
        Object obj = applicationInfo.metaData.get(key);
        // Empty meta-data values are treated as absent. Non-string values, such as numbers or
        // booleans, are returned as their text form.
        return obj == null || obj.toString().isEmpty() ? null : obj.toString();
    }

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
					final java.lang.Process p = Runtime.getRuntime().exec("/system/bin/ping -c 1 8.8.8.8");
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
		networkTestTimer.schedule(task, 0, NETWORK_TEST_DELAY);	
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

    /**
     * Content-handler state is saved first. Everything else is saved only when at least one list
     * is active, so with no lists not even launcher, license or GCM keys reach the Bundle.
     */
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        Log.i(Content.getInstance().appTitle, "-------  saving Controller");
        super.onSaveInstanceState(savedInstanceState);
        // A failure in the content handler's own save is logged and swallowed, so the list and
        // dialog state below is still written.
        try {
            if (Content.getInstance().activeContentHandler != null && Content.getInstance().activeContentHandler
                    instanceof AbstractContentHandler) {
                ((AbstractContentHandler) Content.getInstance().activeContentHandler)
                        .onSaveInstanceState(savedInstanceState);
            }
        } catch (Exception e) {
            Log.e(Content.getInstance().appTitle, "onSaveInstanceState error", e);
        }
        // Each "showing" check below resets dialogShowing to false first, because one flag is
        // reused for every dialog.
        if (activeLists.isEmpty())
            Log.i(Content.getInstance().appTitle, "-------  saving found no lists");
        else {
            boolean dialogShowing;
            if (Content.getInstance().activeContent != null) {
                savedInstanceState.putString("userID", Content.getInstance().activeContent.userID);
                savedInstanceState.putString("password", Content.getInstance().activeContent.password);
            }
            savedInstanceState.putStringArray("photoUri", photoUri);
            savedInstanceState.putStringArray("fileUri", fileUri);
            savedInstanceState.putStringArray("fileName", fileName);
            savedInstanceState.putStringArray("fileSize", fileSize);
            if (isMapOpen()) {
                mapAdapter.saveInstanceState(savedInstanceState);
                savedInstanceState.putBoolean("mapAdapterShowing", true);
            }
            if (queueDialog != null && queueDialog.isShowing())
                savedInstanceState.putBoolean("queueDialogShowing", true);
            if (networkDialog != null && networkDialog.isShowing())
                savedInstanceState.putBoolean("networkDialogShowing", true);
            // The list array is stored whole. Each list's fields are also written under keys
            // prefixed with its uuID, so two lists sharing a uuID would overwrite each other's
            // entries.
            savedInstanceState.putSerializable("activeLists", activeLists);
            if (!activeLists.isEmpty()) {
                for (AbstractList list : activeLists) {
                    if (list.floatingActionButton != null)
                        list.floatingActionButton.moveButton(true);
                    String listKey = getListKey(list);
                    savedInstanceState.putSerializable(listKey + ".items", list.items);
                    savedInstanceState.putSerializable(listKey + ".parentEntity", list.parentEntity);
                    savedInstanceState.putSerializable(listKey + ".selectedEntity", list.selectedEntity);
                    savedInstanceState.putString(listKey + ".headerContent", list.headerContent);
                    savedInstanceState.putString(listKey + ".footerContent", list.footerContent);
                    // Redline flags are keyed by the label's preferenceKey alone, not by list. A
                    // label key that appears in several lists keeps only the value from the last
                    // list written.
                    if (list.headerLabels != null)
                        for (AbstractList.HeaderLabel headerLabel : list.headerLabels)
                            savedInstanceState.putBoolean(headerLabel.preferenceKey, headerLabel.isRedlined);
                    if (list.isEntityList) {
                        EntityList entityList = (EntityList) list;
                        savedInstanceState.putSerializable(listKey + ":" + "entityImages", entityList.entityImages);
                        savedInstanceState.putSerializable(listKey + ":" + "entityColors", entityList.entityColors);
                        savedInstanceState.putInt(listKey + ":" + "locationsFound", entityList.locationsFound);
                        // hasMore is stored as false when the list has no listBox.
                        savedInstanceState.putBoolean(listKey + ":" + "hasMore", entityList.listBox != null
                                && entityList.listBox.hasMore);
                    }
                    savedInstanceState.putString(listKey + ":" + "parentTitle", list.parentTitle);
                    savedInstanceState.putInt(listKey + ":" + "scrollPosition", list.scrollPosition);
                }
                // Dialog state is kept only for the active list, plus the entity list beneath it
                // when the active list is a node list.
                AbstractList lastList = getActiveList();
                if (lastList != null) {
                    savedInstanceState.putBoolean("inserting", lastList.inserting);
                    if (lastList.isNodeList) {
                        NodeList nodeList = (NodeList) lastList;
                        if (nodeList.searchDialog != null)
                            storeState(savedInstanceState, (FieldPanel)nodeList.searchDialog.getTag(),
                                    "showSearchDialog");
                        // A logon dialog counts as open only while it is the last, topmost child
                        // of the canvas. The task and settings dialogs below use the same test.
                        if (nodeList.logonDialog != null && nodeList.logonDialog ==
                                canvas.getChildAt(canvas.getChildCount() - 1))
                                storeState(savedInstanceState, (FieldPanel)nodeList.logonDialog.getTag(),
                                        "showLogonDialog");
                        if (nodeList.viewDialog != null)
                            storeState(savedInstanceState, (FieldPanel) nodeList.viewDialog.getTag(),
                                    "showViewDialog");
                        // With a single list there is no previous list to inspect.
                        if (activeLists.size() > 1) {
                            AbstractList previousList = getPreviousList();
                            if (previousList != null && previousList.isEntityList) {
                                EntityList entityList = (EntityList)previousList;
                                // This uses the same "showViewDialog" key as the node list's view
                                // dialog. If both exist, these fields replace the node list's
                                // under "showViewDialog:fields".
                                if (entityList.viewDialog != null)
                                    storeState(savedInstanceState, (FieldPanel)entityList.viewDialog.getTag(),
                                            "showViewDialog");
                                if (entityList.taskDialog != null && entityList.taskDialog ==
                                        canvas.getChildAt(canvas.getChildCount() - 1)) {
                                    // The task dialog's tag must be a non-empty list of
                                    // EntityTaskPanel. The task name is read from its first panel.
                                    savedInstanceState.putString("task", ((ArrayList<EntityTaskPanel>)
                                            entityList.taskDialog.getTag()).get(0).task);
                                    storeState(savedInstanceState, (ArrayList<EntityTaskPanel>)
                                            entityList.taskDialog.getTag(), "showTaskDialog");
                                }
                                dialogShowing = false;
                                if (entityList.taskListPopup != null && entityList.taskListPopup.isShowing())
                                    dialogShowing = true;
                                if (dialogShowing)
                                    savedInstanceState.putBoolean("showTaskList", true);
                            }
                        }
                    }
                    else if (lastList.isEntityList) {
                        EntityList entityList = (EntityList)lastList;
                        if (entityList.viewDialog != null)
                            storeState(savedInstanceState, (FieldPanel) entityList.viewDialog.getTag(),
                                    "showViewDialog");
                        dialogShowing = false;
                        if (entityList.deleteDialog != null && entityList.deleteDialog.isShowing())
                            dialogShowing = true;
                        if (dialogShowing)
                            savedInstanceState.putBoolean("showDeleteDialog", true);
                        dialogShowing = false;
                        if (entityList.taskListPopup != null && entityList.taskListPopup.isShowing())
                            dialogShowing = true;
                        if (dialogShowing)
                            savedInstanceState.putBoolean("showTaskList", true);
                        if (entityList.taskDialog != null && entityList.taskDialog ==
                                canvas.getChildAt(canvas.getChildCount() - 1)) {
                            savedInstanceState.putString("task", ((ArrayList<EntityTaskPanel>)
                                    entityList.taskDialog.getTag()).get(0).task);
                            storeState(savedInstanceState, (ArrayList<EntityTaskPanel>)entityList.taskDialog.getTag(),
                                    "showTaskDialog");
                        }
                        // The chart and filter dialogs are flagged whenever they exist, without
                        // checking whether they are showing, and none of their fields are kept.
                        if (entityList.chartDialog != null)
                            savedInstanceState.putBoolean("showChartDialog", true);
                        if (entityList.filterDialog != null)
                            savedInstanceState.putBoolean("showFilterDialog", true);
                        dialogShowing = false;
                        if (entityList.collapsePopup != null && entityList.collapsePopup.isShowing())
                            dialogShowing = true;
                        if (dialogShowing)
                            savedInstanceState.putBoolean("showingCollapse", true);
                    }
                }
                if (settingsDialog != null)
                    if (settingsDialog == canvas.getChildAt(canvas.getChildCount() - 1))
                        storeState(savedInstanceState, (FieldPanel) settingsDialog.getTag(),
                                "showSettingsDialog");
            }
            else
                Log.i(Content.getInstance().appTitle, "-------  saving found no active lists");
            dialogShowing = false;
            if (drawerPanel != null && drawerPanel.getVisibility() == View.VISIBLE)
                dialogShowing = true;
            if (dialogShowing)
                savedInstanceState.putBoolean("drawerShowing", true);
            dialogShowing = false;
            // progressMonitor is dereferenced without a null check, so it must exist before any
            // list becomes active.
            if (progressMonitor.waitDialog != null && progressMonitor.waitDialog.isShowing())
                dialogShowing = true;
            if (dialogShowing) {
                savedInstanceState.putBoolean("waitShowing", true);
                // progressCancelable may also be written by the progress branch below. Both writes
                // take the same monitor value.
                savedInstanceState.putBoolean("progressCancelable", progressMonitor.cancelable);
            }
            dialogShowing = false;
            if (progressMonitor.progressDialog != null && progressMonitor.progressDialog.isShowing())
                dialogShowing = true;
            if (dialogShowing) {
                savedInstanceState.putBoolean("progressShowing", true);
                savedInstanceState.putInt("progressCount", progressMonitor.progressDialog.progressCount);
                savedInstanceState.putInt("progressMax", progressMonitor.progressDialog.progressMax);
                savedInstanceState.putString("progressMessage", progressMonitor.progressText);
                // The whole monitor is stored as well as its individual counts and message.
                savedInstanceState.putSerializable("progressMonitor", progressMonitor);
                savedInstanceState.putBoolean("progressCancelable", progressMonitor.cancelable);
            }
            dialogShowing = false;
            // A web dialog is saved only when it has no custom WebViewClient and no pending
            // dismiss runnable. A dialog with either is not recreated from these keys.
            if (webDialog != null && webDialog.isShowing() && webDialog.mWebViewClient == null && webDialog
                    .mDismissRunnable == null)
                dialogShowing = true;
            if (dialogShowing) {
                savedInstanceState.putBoolean("webDialogShowing", true);
                savedInstanceState.putString("webViewerTitle", webDialog.mTitle);
                savedInstanceState.putString("webViewerFile", webDialog.mContent);
                savedInstanceState.putBoolean("webViewerUseBrowser", webDialog.mUseBrowser);
                savedInstanceState.putBoolean("webViewerEnableZoom", webDialog.mEnableZoom);
                savedInstanceState.putBoolean("webViewerShowZoom", webDialog.mShowZoom);
            }
            dialogShowing = false;
            if (mediaDialog != null && mediaDialog.isShowing())
                dialogShowing = true;
            if (dialogShowing) {
                savedInstanceState.putBoolean("mediaPlayerShowing", true);
                savedInstanceState.putBoolean("mediaPlayerPlaying", mediaDialog.mediaPlayer.isPlaying());
                savedInstanceState.putString("mediaPlayerTitle", mediaDialog.mediaPlayerTitle);
                savedInstanceState.putString("mediaPlayerFile", mediaDialog.mediaPlayerFile);
                savedInstanceState.putInt("mediaPlayerType", mediaDialog.mediaPlayerType);
                savedInstanceState.putInt("mediaPlayerPos", mediaDialog.mediaPlayer.getCurrentPosition());
            }
            dialogShowing = false;
            if (passwordDialog != null && passwordDialog.isShowing())
                dialogShowing = true;
            if (dialogShowing) {
                savedInstanceState.putBoolean("passwordDialogShowing", true);
                savedInstanceState.putString("passwordDialogMessage", passwordDialogMessage);
            }
            dialogShowing = false;
            // The message dialog is saved only when it has a recipient field. That field's value
            // must be a String, or the cast fails.
            if (messageDialog != null && messageDialog.isShowing() && messageDialogField != null)
                dialogShowing = true;
            if (dialogShowing) {
                savedInstanceState.putBoolean("messageDialogShowing", true);
                savedInstanceState.putStringArray("messageDialogClientID", messageDialogClientID);
                savedInstanceState.putStringArray("messageDialogUserID", messageDialogUserID);
                savedInstanceState.putString("messageDialogMessageTo", (String)messageDialogField.getValue());
                savedInstanceState.putString("messageDialogMessageFrom", messageDialogMessageFrom);
            }
            dialogShowing = false;
            if (messageSelector != null && messageSelector.isShowing())
                dialogShowing = true;
            if (dialogShowing)
                savedInstanceState.putBoolean("messageSelectorShowing", true);
            dialogShowing = false;
            if (statusSelector != null && statusSelector.isShowing())
                dialogShowing = true;
            if (dialogShowing)
                savedInstanceState.putBoolean("statusSelectorShowing", true);
            savedInstanceState.putInt("launcherItems", launcherItems);
            savedInstanceState.putInt("launcherColumns", launcherColumns);
            savedInstanceState.putBoolean("launcherTitles", launcherTitles);
            savedInstanceState.putBoolean("allowSplitScreen", allowSplitScreen);
            savedInstanceState.putStringArray("statuses", statuses);
            savedInstanceState.putBoolean("apiClientResolvingError", apiClientResolvingError);
            savedInstanceState.putInt("apiClientResultCode", apiClientResultCode);
            savedInstanceState.putBoolean("startupDone", startupDone);
            savedInstanceState.putBoolean("isSparkDashSupported", isSparkDashSupported);
            savedInstanceState.putString("sparkLicense", sparkLicense);
            savedInstanceState.putString("sparkDash", sparkDash);
            savedInstanceState.putString("sparkToken", sparkToken);
            savedInstanceState.putBoolean("isGcmSupported", isGcmSupported);
            // GCM client and token are written only when GCM is supported, so readers must expect
            // both keys to be absent otherwise.
            if (isGcmSupported) {
                savedInstanceState.putString("gcmClient", gcmClient);
                savedInstanceState.putString("gcmToken", gcmToken);
            }
            // The location dialog is cancelled and the progress dialog hidden only after their
            // state is recorded. Moving these earlier would save "progressShowing" as false.
            if (isLocationDialogOpen())
                locationDialog.cancel();
            hideProgressDialog();
        }
    }

    /**
     * Marks dialogType as showing even when the panel or its fields are null. In that case no
     * ":fields" map is written.
     */
    private void storeState(Bundle savedInstanceState, FieldPanel fieldPanel, String dialogType) {
        savedInstanceState.putBoolean(dialogType, true);
        if (fieldPanel != null && fieldPanel.fields != null) {
            HashMap<String,Object> dialogFields = new HashMap<>();
            // Values are keyed by field name, so a repeated name keeps the last value. "focused"
            // and "dialogOpen" are shared keys across all dialogs, so the last focused field seen
            // wins.
            for (Field field : fieldPanel.fields) {
                dialogFields.put(field.fieldName, field.getValue());
                if (field.fieldComponent != null && field.fieldComponent.hasFocus()) {
                    savedInstanceState.putString("focused", field.fieldName);
                    // dialogOpen is true when the focused field's panel lacks window focus, for
                    // example while another window sits over it.
                    savedInstanceState.putBoolean("dialogOpen", !fieldPanel.hasWindowFocus());
                }
            }
            savedInstanceState.putSerializable(dialogType + ":" + "fields", dialogFields);
        }
    }

    /**
     * The fields of every panel go into one map, so a name repeated across panels keeps the value
     * of the later panel.
     */
    private void storeState(Bundle savedInstanceState, ArrayList<EntityTaskPanel> fieldPanels, String dialogType) {
        savedInstanceState.putBoolean(dialogType, true);
        if (fieldPanels != null) {
            HashMap<String,Object> dialogFields = new HashMap<>();
            for (EntityTaskPanel fieldPanel : fieldPanels)
                if (fieldPanel.fields != null)
                    for (Field field : fieldPanel.fields) {
                        dialogFields.put(field.fieldName, field.getValue());
                        if (field.fieldComponent.hasFocus()) {
                            savedInstanceState.putString("focused", field.fieldName);
                            savedInstanceState.putBoolean("dialogOpen", !fieldPanel.hasWindowFocus());
                        }
                    }
            savedInstanceState.putSerializable(dialogType + ":" + "fields", dialogFields);
        }
    }

    /**
     * The uuID is the prefix for every per-list key in the Bundle.
     */
    private String getListKey(AbstractList list) {
        return list.uuID;
    }

    /**
     * Pool threads get a fixed name and an ExceptionHandler, so uncaught exceptions in pool tasks
     * go to it rather than the default handler.
     */
    private static class PoolThreadFactory implements ThreadFactory {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "SparkPoolThread");
            t.setUncaughtExceptionHandler(new ExceptionHandler());
            return t;
        }
    }

    /**
     * Rebuilds the UI from a saved bundle. savedInstanceState must not be null. The order is
     * credentials, handler state, lists, the dialogs on the top list, and then app-wide dialogs.
     * With no saved lists, restoring and startupDone are cleared so normal startup runs instead.
     */
    protected void restore(final Bundle savedInstanceState) {
        Log.i(Content.getInstance().appTitle, "-------  restoring Controller");
        if (Content.getInstance().activeContent != null) {
            // The current value is the default, so a missing key leaves the existing credential in
            // place.
            Content.getInstance().activeContent.userID = savedInstanceState.getString("userID", Content.getInstance().activeContent.userID);
            Content.getInstance().activeContent.password = savedInstanceState.getString("password", Content.getInstance().activeContent.password);
        }
        // A failure in the handler's own restore is only logged; list restoration still goes
        // ahead.
        try {
            if (Content.getInstance().activeContentHandler != null && Content.getInstance().activeContentHandler instanceof AbstractContentHandler) {
                ((AbstractContentHandler) Content.getInstance().activeContentHandler).onRestoreInstanceState(savedInstanceState);
            }
        } catch (Exception ex) {
            Log.e(Content.getInstance().appTitle, "onRestoreInstanceState error", ex);
        }

        // Nothing below adds to activeLists directly. If restoring the saved lists leaves it
        // empty, the whole dialog-restoring block is skipped.
        activeLists.clear();
        ArrayList<AbstractList> savedLists = (ArrayList<AbstractList>) savedInstanceState.getSerializable("activeLists");
        if (savedLists != null) {
            // If both flags are set, the wait dialog takes precedence. If neither is set, no
            // progress dialog is shown.
            boolean waitShowing = savedInstanceState.getBoolean("waitShowing", false);
            boolean progressShowing = savedInstanceState.getBoolean("progressShowing", false);
            // A dialog is cancelable unless the bundle says otherwise.
            boolean progressCancelable = savedInstanceState.getBoolean("progressCancelable", true);
            String message = savedInstanceState.getString("progressMessage", null);

            if (waitShowing) {
                showProgressDialog(message, true, progressCancelable);
            } else if (progressShowing) {
                // The saved monitor replaces the current one, and its maximum and count are then
                // set again. A missing int key gives 0.
                progressMonitor = (ProgressMonitor) savedInstanceState.getSerializable("progressMonitor");
                progressMonitor.setMaximumProgress(savedInstanceState.getInt("progressMax"));
                progressMonitor.setCurrentProgress(savedInstanceState.getInt("progressCount"));
                showProgressDialog(message, false, progressCancelable);
            }

            // While the map is showing, the top bar's history, navigation and actions are hidden.
            if (topBar != null && savedInstanceState.getBoolean("mapAdapterShowing", false)) {
                // no up navigation on topBar
                topBar.showHistory(false);
                topBar.showNavigation(false);
                topBar.showActions(false);
            }

            photoUri = savedInstanceState.getStringArray("photoUri");
            fileUri = savedInstanceState.getStringArray("fileUri");
            fileName = savedInstanceState.getStringArray("fileName");
            fileSize = savedInstanceState.getStringArray("fileSize");

            // Per-list bundle keys are prefixed with getListKey(list). Each field is filled from
            // the bundle only if the deserialized list left it null, so values already on the list
            // win.
            for (AbstractList list : savedLists) {
                String listKey = getListKey(list);

                if (list.parentEntity == null) {
                    list.parentEntity = (Entity) savedInstanceState.getSerializable(listKey + ".parentEntity");
                }
                if (list.selectedEntity == null) {
                    list.selectedEntity = (Entity) savedInstanceState.getSerializable(listKey + ".selectedEntity");
                }
                if (list.items == null) {
                    ArrayList<Entity> savedItems = (ArrayList<Entity>) savedInstanceState.getSerializable(listKey + ".items");
                    if (savedItems != null) {
                        // The new model is sized to the saved list, then filled with its entities
                        // in order.
                        list.items = new EntityListModel(savedItems.size());
                        list.items.addAll(savedItems);
                    }
                }

                // a local file's schema is a copy of the home schema, which Content.reset cleared: make it again
                if (list.parentEntity != null && Content.getInstance().activeContentHandler instanceof ContentHandlerLocal) {
                    try {
                        ((ContentHandlerLocal) Content.getInstance().activeContentHandler).createHomeEntitySchema(list.parentEntity.entityName);
                    } catch (Exception ex) {
                        Log.e(Content.getInstance().appTitle, "createHomeEntitySchema error", ex);
                    }
                }

                // validate entity schema
                if (list.parentEntity != null
                        && Content.getInstance().getEntitySchema(list.parentEntity.entityName) != null
                        && (list.selectedEntity == null
                            || Content.getInstance().getEntitySchema(list.selectedEntity.entityName) != null)) {
                    // Reached only when the parent entity's schema is known, and the selected
                    // entity's schema too if there is one. Any other saved list is skipped without
                    // being shown.
                    list.initList();
                    list.destroyWidgets();
                    list.headerContent = savedInstanceState.getString(listKey + ".headerContent");
                    list.footerContent = savedInstanceState.getString(listKey + ".footerContent");

                    if (list.isEntityList) {
                        // While a wait or progress dialog was up, the topmost saved list is left
                        // unshown if its items are empty.
                        if ((waitShowing || progressShowing) && list.items != null && list.items.isEmpty() && list == savedLists.get(savedLists.size() - 1)) {
                            // do nothing
                        } else if (list.parentEntity != null) {
                            EntityList entityList = (EntityList) list;
                            entityList.showList(true);
                            entityList.entityImages = (TreeSet) savedInstanceState.getSerializable(listKey + ":entityImages");
                            entityList.entityColors = (TreeSet) savedInstanceState.getSerializable(listKey + ":entityColors");
                            // A missing key gives 0 locations found and no further pages.
                            entityList.locationsFound = savedInstanceState.getInt(listKey + ":locationsFound", 0);
                            entityList.listBox.hasMore = savedInstanceState.getBoolean(listKey + ":hasMore", false);

                            // restore the redlined option
                            for (AbstractList.HeaderLabel headerLabel : entityList.headerLabels) {
                                // These keys are the labels' own preference keys, not prefixed
                                // with listKey. A missing key gives false, meaning not redlined.
                                headerLabel.isRedlined = savedInstanceState.getBoolean(headerLabel.preferenceKey);
                            }
                            entityList.updateHeaderLabels();

                            entityList.bottomBar.updateVisibility(entityList);
                        }
                    } else {
                        list.showList(true);
                    }

                    list.parentTitle = savedInstanceState.getString(listKey + ":parentTitle");

                    list.listBox.invalidateViews();
                    // getInt defaults to 0, so a missing key scrolls to the top. A saved value of
                    // -1 or less leaves the scroll position alone.
                    int position = savedInstanceState.getInt(listKey + ":scrollPosition");

                    if (position > -1) {
                        list.listBox.scrollToPosition(position);
                    }
                }
            }

            // Dialog state is restored only against the topmost active list. On a node list that
            // is not the home list, the previous entity list owns the entity dialogs.
            if (!activeLists.isEmpty()) {
                AbstractList lastList = getActiveList();

                if (lastList != null) {
                    // A missing key means the list is not inserting.
                    lastList.inserting = savedInstanceState.getBoolean("inserting", false);

                    if (lastList.actionDialogButtonPanel != null) {
                        lastList.actionCancelButton.setEnabled(true);
                        lastList.actionExecuteButton.setEnabled(true);
                        lastList.actionDialogButtonPanel.setVisibility(View.VISIBLE);
                    }

                    resetFocus();

                    if (lastList.isNodeList) {
                        // getActiveList() returns the same list as lastList here.
                        NodeList nodeList = (NodeList) getActiveList();

                        // restore field dialogs
                        if (savedInstanceState.getBoolean("showLogonDialog")) {
                            if (nodeList.logonDialog == null) {
                                nodeList.createLogonDialog();
                            }
                            nodeList.showLogonDialog(true);
                            restoreState(savedInstanceState, (FieldPanel) nodeList.logonDialog.getTag(), "showLogonDialog");
                        }

                        if (lastList.selectedEntity != null) {
                            if (savedInstanceState.getBoolean("showSearchDialog")) {
                                if (nodeList.searchDialog == null) {
                                    nodeList.createSearchDialog();
                                }
                                nodeList.showSearchDialog(true);
                                restoreState(savedInstanceState, (FieldPanel) nodeList.searchDialog.getTag(), "showSearchDialog");
                            }

                            if (savedInstanceState.getBoolean("showViewDialog")) {
                                // A hidden EntityList for the selected entity is built so that
                                // doInsert() can rebuild the view dialog. Field state is restored
                                // only if a dialog was produced.
                                EntityList entityList = new EntityList(lastList.selectedEntity);
                                entityList.hidden = true;
                                entityList.inserting = lastList.inserting;
                                entityList.selectedEntity = lastList.selectedEntity;

                                entityList.doInsert();

                                if (entityList.viewDialog != null) {
                                    restoreState(savedInstanceState, (FieldPanel) entityList.viewDialog.getTag(), "showViewDialog");
                                }
                            }
                        }

                        // on the home list, show the list only when there is something to show and the logon is valid
                        if (activeLists.size() == 1) {
                            // A local handler counts as having home entities even when
                            // contentHomeEntities is empty. Otherwise activeContent is
                            // dereferenced here.
                            boolean hasHomeEntities = (Content.getInstance().isLocalHandler()
                                    || (Content.getInstance().activeContent.contentHomeEntities != null
                                        && !Content.getInstance().activeContent.contentHomeEntities.isEmpty()));
                            boolean hasValidLogon = (!Content.getInstance().isLogonRequired() || Content.getInstance().isLogonValid());
                            nodeList.listBox.setVisibility(hasHomeEntities && hasValidLogon ? View.VISIBLE : View.INVISIBLE);
                        } else {
                            // On deeper node lists, the view, task-list and task dialogs are
                            // reopened on the entity list below the top one.
                            AbstractList previousList = getPreviousList();

                            if (previousList != null && previousList.isEntityList) {
                                EntityList entityList = (EntityList) previousList;

                                if (entityList.selectedEntity != null) {
                                    if (savedInstanceState.getBoolean("showViewDialog")) {
                                        if (entityList.viewDialog == null) {
                                            entityList.createViewDialog();
                                        }

                                        entityList.showViewDialog(true, true);
                                        restoreState(savedInstanceState, (FieldPanel) entityList.viewDialog.getTag(), "showViewDialog");
                                    }

                                    if (savedInstanceState.getBoolean("showTaskList")) {
                                        entityList.showTaskList(true, false);
                                    }

                                    if (savedInstanceState.getBoolean("showTaskDialog")) {
                                        String task = savedInstanceState.getString("task");
                                        // The task dialog is created only if absent. It is then
                                        // shown for the task name saved in the bundle.
                                        if (entityList.taskDialog == null) {
                                            entityList.createTaskDialog(task, entityList.selectedEntity);
                                        }
                                        entityList.showTaskDialog(task, entityList.selectedEntity, true, true);
                                        restoreState(savedInstanceState, (ArrayList<EntityTaskPanel>) entityList.taskDialog.getTag(), "showTaskDialog");
                                    }
                                }
                            }
                        }
                    } else if (lastList.isEntityList) {
                        EntityList entityList = (EntityList) lastList;

                        if (entityList.selectedEntity != null) {
                            if (entityList.items != null) {
                                // Items are re-sorted by their saved sort column before any dialog
                                // is reopened over them.
                                entityList.sort(entityList.items.sortColumn, false);
                            }

                            if (savedInstanceState.getBoolean("showViewDialog")) {
                                if (entityList.viewDialog == null) {
                                    entityList.createViewDialog();
                                }

                                entityList.showViewDialog(true, true);
                                restoreState(savedInstanceState, (FieldPanel) entityList.viewDialog.getTag(), "showViewDialog");
                            }

                            if (savedInstanceState.getBoolean("showTaskList")) {
                                entityList.showTaskList(true, false);
                            }

                            if (savedInstanceState.getBoolean("showTaskDialog")) {
                                String task = savedInstanceState.getString("task");
                                if (entityList.taskDialog == null) {
                                    entityList.createTaskDialog(task, entityList.selectedEntity);
                                }
                                entityList.showTaskDialog(task, entityList.selectedEntity, true, true);
                                restoreState(savedInstanceState, (ArrayList<EntityTaskPanel>) entityList.taskDialog.getTag(), "showTaskDialog");
                            }

                            if (savedInstanceState.getBoolean("showChartDialog")) {
                                if (entityList.chartDialog == null) {
                                    entityList.createChartDialog();
                                }
                                entityList.showChartDialog(true, true);
                            }

                            if (savedInstanceState.getBoolean("showFilterDialog")) {
                                entityList.showFilterDialog(true, true);
                            }

                            if (savedInstanceState.getBoolean("showingCollapse")) {
                                ((AbstractListAdapter) entityList.listBox.getAdapter()).showGroupDialog();
                            }

                            if (savedInstanceState.getBoolean("showDeleteDialog")) {
                                lastList.showDeleteDialog();
                            }
                        }
                    }
                }

                // settingsDialog is read right after showSettings(), so that call must leave it
                // non-null.
                if (savedInstanceState.getBoolean("showSettingsDialog")) {
                    showSettings();
                    restoreState(savedInstanceState, (FieldPanel) settingsDialog.getTag(), "showSettingsDialog");
                }

                boolean webViewerShowing = savedInstanceState.getBoolean("webDialogShowing", false);

                if (webViewerShowing) {
                    showWebDialog(savedInstanceState.getString("webViewerTitle"), savedInstanceState.getString("webViewerFile"),
                            null, null, savedInstanceState.getBoolean("webViewerUseBrowser"), savedInstanceState.getBoolean("webViewerEnableZoom"),
                            savedInstanceState.getBoolean("webViewerShowZoom"));
                }

                boolean mediaPlayerShowing = savedInstanceState.getBoolean("mediaPlayerShowing", false);

                if (mediaPlayerShowing) {
                    showMediaDialog(savedInstanceState.getString("mediaPlayerTitle"), savedInstanceState.getString("mediaPlayerFile"),
                            savedInstanceState.getInt("mediaPlayerType"), savedInstanceState.getInt("mediaPlayerPos"), savedInstanceState.getBoolean("mediaPlayerPlaying"));
                }

                boolean mapAdapterShowing = savedInstanceState.getBoolean("mapAdapterShowing", false);

                if (mapAdapterShowing) {
                    // The map state is applied inside this runnable, which is handed to
                    // showMapAdapter, rather than right away. savedInstanceState is final so the
                    // runnable can capture it.
                    Runnable mapCreate = new Runnable() {
                        @Override
                        public void run() {
                            mapAdapter.items = (EntityListModel) savedInstanceState.getSerializable("mapAdapter.items");
                            mapAdapter.devices = (ArrayList) savedInstanceState.getSerializable("mapAdapter.devices");
                            mapAdapter.init(savedInstanceState);
                        }
                    };
                    showMapAdapter(true, mapCreate);
                }
                if (savedInstanceState.getBoolean("passwordDialogShowing")) {
                    String passwordMessage = savedInstanceState.getString("passwordDialogMessage");
                    // The password dialog is reopened with the callback currently held in
                    // passwordDialogRunnable.
                    showPasswordDialog(passwordMessage, passwordDialogRunnable);
                }

                if (savedInstanceState.getBoolean("messageDialogShowing")) {
                    messageDialogClientID = savedInstanceState.getStringArray("messageDialogClientID");
                    messageDialogUserID = savedInstanceState.getStringArray("messageDialogUserID");
                    showMessageDialog(messageDialogClientID, messageDialogUserID,
                            savedInstanceState.getString("messageDialogMessageTo"), savedInstanceState.getString("messageDialogMessageFrom"));
                }
                if (savedInstanceState.getBoolean("queueDialogShowing")) {
                    showQueueDialog();
                }
                if (savedInstanceState.getBoolean("networkDialogShowing")) {
                    showNetworkDialog();
                }
                if (savedInstanceState.getBoolean("messageSelectorShowing")) {
                    showMessageSelector();
                }
                if (savedInstanceState.getBoolean("statusSelectorShowing")) {
                    showStatusSelector();
                }
                // The drawer is reopened only if it is not already shown, the activity is not
                // finishing, and the root panel exists.
                if (savedInstanceState.getBoolean("drawerShowing", false) && (drawerPanel == null || !drawerPanel.isShown())) {
                    if (!isFinishing() && rootPanel != null) {
                        openDrawer();
                    }
                }
            }
            else {
                // Clearing both flags lets onResume start the sub-app fresh rather than resume it.
                Log.i(Content.getInstance().appTitle, "-------  restoration found no active lists");
                restoring = false;
                startupDone = false;
            }
        }
        else {
            Log.i(Content.getInstance().appTitle, "-------  restoration found no saved lists");
            restoring = false;
            startupDone = false;
        }
    }

    /**
     * Restores field values for every panel of a task dialog. This runs only when a value map was
     * saved under key + ":fields". A field whose name is missing from the map is set to null. The
     * field named by "focused" gets focus, and its dialog is reopened if "dialogOpen" was saved.
     */
    private void restoreState(Bundle savedInstanceState, final ArrayList<EntityTaskPanel> fieldPanels, String key) {
        String focused = savedInstanceState.getString("focused");
        final boolean dialogOpen = savedInstanceState.getBoolean("dialogOpen", false);
        HashMap<String, Object> fieldValues = (HashMap) savedInstanceState.getSerializable(key + ":fields");

        // restore the field values
        if (fieldValues != null) {
            for (EntityTaskPanel fieldPanel : fieldPanels) {
                for (Field field : fieldPanel.fields) {
                    field.setValue(fieldValues.get(field.fieldName));

                    if (focused != null && focused.equals(field.fieldName)) {
                        // post to the ui thread with a delay
                        final View fieldComponent = field.fieldComponent;
                        final View fieldButton = field.actionButton;
                        final int fieldType = field.fieldType;
                        // Two nested delays: focus is requested after 200 ms, and the field's
                        // button is clicked 300 ms after that, so about 500 ms after restore. The
                        // click therefore always follows the focus request.
                        runOnUiThreadDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (fieldComponent != null) {
                                    fieldComponent.requestFocus();
                                }
                                // reopen the field's own dialog, unless its type is one of the excluded ones
                                if (dialogOpen) {
                                    runOnUiThreadDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            // The dialog is reopened only for fields with an
                                            // action button and a type outside the listed values.
                                            if (fieldButton != null
                                                    && fieldType != Attribute.Type.FILE && fieldType != Attribute.Type.AUDIO && fieldType != Attribute.Type.SIGNATURE
                                                    && fieldType != Attribute.Type.DRAWING && fieldType != Attribute.Type.VIDEO) {
                                                // Sound effects are off only around the synthetic
                                                // click, so reopening the dialog makes no click
                                                // sound. Afterwards they are set to enabled,
                                                // whatever they were before.
                                                fieldButton.setSoundEffectsEnabled(false);
                                                fieldButton.performClick();
                                                fieldButton.setSoundEffectsEnabled(true);
                                            }
                                        }
                                    }, 300);
                                }
                            }
                        }, 200);
                    }
                }
            }
        }
    }

    /**
     * Same as the task-panel overload, but for a single field panel.
     */
    private void restoreState(Bundle savedInstanceState, final FieldPanel fieldPanel, String key) {
        String focused = savedInstanceState.getString("focused");
        final boolean dialogOpen = savedInstanceState.getBoolean("dialogOpen", false);
        HashMap<String, Object> fieldValues = (HashMap) savedInstanceState.getSerializable(key + ":fields");

        // restore the field values
        if (fieldValues != null) {
            for (Field field : fieldPanel.fields) {
                field.setValue(fieldValues.get(field.fieldName));

                if (focused != null && focused.equals(field.fieldName)) {
                    // post to the ui thread with a delay
                    final View fieldComponent = field.fieldComponent;
                    final View fieldButton = field.actionButton;
                    final int fieldType = field.fieldType;
                    runOnUiThreadDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (fieldComponent != null) {
                                fieldComponent.requestFocus();
                            }
                            // reopen the field's own dialog, unless its type is one of the excluded ones
                            if (dialogOpen) {
                                runOnUiThreadDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (fieldButton != null
                                                && fieldType != Attribute.Type.FILE && fieldType != Attribute.Type.AUDIO && fieldType != Attribute.Type.SIGNATURE
                                                && fieldType != Attribute.Type.DRAWING && fieldType != Attribute.Type.VIDEO) {
                                            fieldButton.setSoundEffectsEnabled(false);
                                            fieldButton.performClick();
                                            fieldButton.setSoundEffectsEnabled(true);
                                        }
                                    }
                                }, 300);
                            }
                        }
                    }, 200);
                }
            }
        }
    }

    @Override
    protected void onRestart() {
        Log.i(Content.getInstance().appTitle, "-------  restarting Controller");
        super.onRestart();

        // A missing instance or app title means the process state is unusable. The user gets a
        // non-cancelable alert whose only button calls doExit(0).
        if (instance == null || Content.getInstance().appTitle == null) {
            reportException(new Exception("Unknown error during onRestart"));

            DialogInterface.OnClickListener doit = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface v, int buttonID) {
                    doExit(0);
                }
            };

            // Any alert already showing is cancelled first, so only one is up at a time.
            if (alert != null && alert.isShowing()) {
                alert.cancel();
            }

            alert = new AlertDialog.Builder(Controller.this).create();
            alert.setTitle("Error");
            alert.setMessage("The app failed to start properly. Please restart it.");
            alert.setButton(DialogInterface.BUTTON_POSITIVE, displayUtilities.getStringResource("OK"), doit);
            alert.setCancelable(false);

            // The alert is not shown on an activity that is finishing.
            if (!isFinishing()) {
                alert.show();
            }
        } else if (activeLists.isEmpty() && !restoring) {
            // display home
            showHome();
        }
    }

    @Override
    protected void onResume() {
        Log.i(Content.getInstance().appTitle, "-------  resuming Controller");
        super.onResume();
        // Set on every resume; it is not cleared here.
        resuming = true;

        // After a startup error, resume does nothing else, including creating the thread pools.
        if (!startupError) {
            // New pools are built from PoolThreadFactory on each resume. The delayed pool keeps 5
            // core threads.
            threadPool = Executors.newCachedThreadPool(new PoolThreadFactory());
            threadPoolDelayed = Executors.newScheduledThreadPool(5, new PoolThreadFactory());

            // A pending reset replaces all other resume work: no reauthentication, sensors or
            // sub-app start.
            if (Content.getInstance().reset) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        doReset();
                    }
                });
            } else {
                if (Content.getInstance().reauthenticate) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showPasswordDialog(Content.getInstance().message, passwordDialogRunnable);
                        }
                    });
                }

                // The rotation vector sensor is preferred. Without it, gravity (or the
                // accelerometer if there is no gravity sensor) is paired with the magnetic field
                // sensor. All of them report at the UI rate.
                if (isLocationSupported) {
                    if (isRotationSensorAvailable()) {
                        sensorManager.registerListener(sensorListener, sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR), SensorManager.SENSOR_DELAY_UI);
                    } else {
                        if (isGravitySensorAvailable()) {
                            sensorManager.registerListener(sensorListener, sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY), SensorManager.SENSOR_DELAY_UI);
                        } else {
                            sensorManager.registerListener(sensorListener, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_UI);
                        }
                        sensorManager.registerListener(sensorListener, sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_UI);
                    }
                }

                updateBackButton();
                resetFocus();
                initDrawer();

                // When a Google API client exists, startup waits on its connection callbacks. It
                // connects only if not already connected or connecting and no error resolution is
                // in progress.
                if (googleApiClient != null) {
                    if (!googleApiClient.isConnected() && !googleApiClient.isConnecting() && !apiClientResolvingError) {
                        googleApiClient.registerConnectionCallbacks(this);
                        googleApiClient.registerConnectionFailedListener(this);
                        googleApiClient.connect();
                    }
                } else if (restoring && !activeLists.isEmpty()) {
                    resumeSubApp();
                } else {
                    startSubApp(getSubAppIndex(), getIntent());
                }

                if (visionDialog != null) {
                    visionDialog.startCameraSource();
                }

                // Clicks are unlocked only at the end of a normal resume.
                lockClick(false);
            }
        }
    }

	private void resumeSubApp() {

		Log.i(Content.getInstance().appTitle, "-------  resuming "
				+ Content.getInstance().activeContent.contentHandlerName);

		if (isLocationDialogOpen()) {
			locationDialog.resume();
		}

		if (!offlineQueueData.isEmpty()) {

			// The timer is only needed while tasks wait in the queue. onPause cancels it.
			createNetworkTestTimer();
		}

		if (getActiveList() != null) {
			if (getActiveList().viewDialog != null
					&& getActiveList().viewDialog.getTag() != null
					&& ((EntityViewPanel) getActiveList().viewDialog.getTag()).mapLite != null) {
				((EntityViewPanel) getActiveList().viewDialog.getTag()).mapLite
						.resume();
			}
			if (getActiveList().isNodeList
					&& ((NodeList) getActiveList()).mapWidget != null) {
				((NodeList) getActiveList()).mapWidget.mapLite.resume();
			}
		}

		for (AbstractList list : getActiveLists()) {
			if (list != null) {
				list.resumeWidgets();
			}
		}

		if (drawerHeaderWidget != null) {
			drawerHeaderWidget.resume((AbstractContentHandler) Content.getInstance().activeContentHandler);
		}
		if (drawerFooterWidget != null) {
			drawerFooterWidget.resume((AbstractContentHandler) Content.getInstance().activeContentHandler);
		}

		// resume and onIntent have separate try blocks, so an exception in one does not skip the
		// other.
		try {
			if (Content.getInstance().activeContentHandler != null
					&& Content.getInstance().activeContentHandler instanceof AbstractContentHandler) {
				((AbstractContentHandler) Content.getInstance().activeContentHandler).resume();
			}
		} catch (Exception e) {
			Log.e(Content.getInstance().appTitle, "resume error", e);
		}

		try {
			// getIntent() returns the same launch intent on every resume unless it is replaced, so
			// onIntent may see one intent more than once.
			if (getIntent() != null && Content.getInstance().activeContentHandler != null
					&& Content.getInstance().activeContentHandler instanceof AbstractContentHandler) {
				((AbstractContentHandler) Content.getInstance().activeContentHandler).onIntent(getIntent());
			}
		} catch (Exception e) {
			Log.e(Content.getInstance().appTitle, "onIntent error", e);
		}

		if (isMapOpen()) {
			// Posted to the UI thread, so the map resumes after the current message has finished.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mapAdapter.resume();
				}
			});
		}

		// Cleared only after every component has been resumed.
		resuming = false;

	}

	// ui thread
	@Override
	protected void onPause() {

		Log.i(Content.getInstance().appTitle, "-------  pausing Controller");

		super.onPause();

		// After a startup error the parts below may never have been set up, so only super.onPause
		// runs.
		if(!startupError) {

			// A cancelled java.util.Timer cannot be scheduled again. Setting the field to null
			// lets resume build a new one.
			if (networkTestTimer != null) {
				networkTestTimer.cancel();
				networkTestTimer.purge();
				networkTestTimer = null;
			}

			if (isMapOpen()) {
				mapAdapter.pause();
			}

			if (isLocationDialogOpen()) {
				locationDialog.pause();
			}

			if (getActiveList() != null) {
				if (getActiveList().viewDialog != null
						&& getActiveList().viewDialog.getTag() != null
						&& ((EntityViewPanel) getActiveList().viewDialog.getTag()).mapLite != null) {
					((EntityViewPanel) getActiveList().viewDialog.getTag()).mapLite
							.pause();
				}
				if (getActiveList().isNodeList
						&& ((NodeList) getActiveList()).mapWidget != null) {
					((NodeList) getActiveList()).mapWidget.mapLite.pause();
				}
			}
			for (AbstractList list : getActiveLists()) {
				if (list != null) {
					list.pauseWidgets();
				}
			}

			if (drawerHeaderWidget != null) {
				drawerHeaderWidget.pause((AbstractContentHandler) Content.getInstance().activeContentHandler);
			}
			if (drawerFooterWidget != null) {
				drawerFooterWidget.pause((AbstractContentHandler) Content.getInstance().activeContentHandler);
			}

			try {
				if (Content.getInstance().activeContentHandler != null
						&& Content.getInstance().activeContentHandler instanceof AbstractContentHandler) {
					((AbstractContentHandler) Content.getInstance().activeContentHandler).pause();
				}
			} catch (Exception e) {
				Log.e(Content.getInstance().appTitle, "pause error", e);
			}

			if (isLocationSupported && sensorManager != null) {
				// Stops sensor callbacks while the activity is not in the foreground.
				sensorManager.unregisterListener(sensorListener);
			}

			if (visionDialog != null && visionDialog.mCameraSource != null) {
				visionDialog.mCameraSource.stop();
			}
		}
	}

	// ui thread
	@Override
	protected void onStop() {

		Log.i(Content.getInstance().appTitle, "-------  stopping Controller");

		super.onStop();

		if (isMapOpen()) {
			mapAdapter.disconnect();
		}
		if (isLocationDialogOpen()) {
			locationDialog.disconnect();
		}

		// Disconnect GoogleApiClient when stopping Activity
		if (googleApiClient != null && googleApiClient.isConnected()) {
			// Location updates are removed only when the location API is connected. Both listeners
			// must go, or updates would keep arriving after stop.
			if (googleApiClient.hasConnectedApi(LocationServices.API)) {
				LocationServices.FusedLocationApi.removeLocationUpdates(
						googleApiClient, locationListener);
				LocationServices.FusedLocationApi.removeLocationUpdates(
						googleApiClient, navigatingListener);
			}
			if (googleApiClient.hasConnectedApi(Drive.API)) {

			}
			// Callbacks are unregistered before disconnecting, so this activity gets no connection
			// events once stopped.
			googleApiClient.unregisterConnectionCallbacks(this);
			googleApiClient.unregisterConnectionFailedListener(this);
			googleApiClient.disconnect();
		}

		if (progressMonitor != null && progressMonitor.progressDialog != null) {
			progressMonitor.progressDialog.cancel();
		}

		// shutdown() lets tasks already submitted finish but accepts no new ones.
		if (threadPool != null && !threadPool.isShutdown()) {
			threadPool.shutdown();
		}

		if (threadPoolDelayed != null && !threadPoolDelayed.isShutdown()) {
			threadPoolDelayed.shutdown();
		}
	}

	final void retrieveOfflineData() {

		// Runs off the UI thread. These lists are also read by the UI thread in updateQueueButton.
		runOnPoolThread(new Runnable() {
			@Override
			public void run() {

				// With no preferences, nothing is loaded or stored.
				if (clientPreferences != null) {

					if (offlineCacheData != null) {

						try {
							String key = getOfflineKey(offlineCacheData);
							if (clientPreferences.contains(key)) {
								String jsonData = clientPreferences.getString(
										key, "[]");
								ArrayList<String> clientPreferenceData = new Gson()
										.fromJson(
												jsonData,
												new TypeToken<ArrayList<String>>() {

												}.getType());
								// The list is cleared and refilled in place rather than replaced,
								// so it still matches the key chosen by reference.
								offlineCacheData.clear();
								offlineCacheData.addAll(clientPreferenceData);
								// delete cached files older than seven days
								List<String> files = Arrays.asList(fileList());
								Date today = new Date();
								for (String file : files) {
									if (file.startsWith("cache::")) {
										File f = new File(getFilesDir()
												.getAbsolutePath() + "/" + file);
										Date d = new Date(
												f.lastModified());
										// Whole days between the file's last change and now,
										// rounded down. Because of abs, a timestamp in the future
										// counts the same way. Eight days and three hours gives 8,
										// which is over 7, so the file goes; exactly 7 days stays.
										long diff = Math.abs(d.getTime()
												- today.getTime())
												/ (1000 * 60 * 60 * 24);
										if (diff > 7) {
											deleteFile(file);
											offlineCacheData.remove(file);
										}
									}
								}
							}
						} catch(Exception e){
							// Any failure, including an out-of-memory error while parsing, deletes
							// every listed file and the stored key, so the next start begins
							// empty.
							reportException(e);
							removeOfflineData(offlineCacheData);
						}
						catch (VirtualMachineError e) {
							reportError(e);
							removeOfflineData(offlineCacheData);
						}
					}

					if (offlineQueueData != null) {

						try {
							String key = getOfflineKey(offlineQueueData);
							if (clientPreferences.contains(key)) {
								String jsonData = clientPreferences.getString(
										key, "[]");
								ArrayList<String> clientPreferenceData = new Gson()
										.fromJson(
												jsonData,
												new TypeToken<ArrayList<String>>() {

												}.getType());
								offlineQueueData.clear();
								offlineQueueData.addAll(clientPreferenceData);
								// drop queued files older than thirty days and
								// delete files that are no longer queued
								List<String> files = Arrays.asList(fileList());
								Date today = new Date();
								for (String file : files) {
									if (file.startsWith("queue::")) {
										File f = new File(getFilesDir()
												.getAbsolutePath() + "/" + file);
										Date d = new Date(
												f.lastModified());
										long diff = Math.abs(d.getTime()
												- today.getTime())
												/ (1000 * 60 * 60 * 24);
										// The stale entry is dropped from the list first, so the
										// check below also deletes its file in this same pass. Any
										// "queue::" file not listed is deleted as well.
										if (diff > 30) {
											offlineQueueData.remove(file);
										}
										if (!offlineQueueData.contains(file)) {
											deleteFile(file);
										}
									}
								}
								if (!offlineQueueData.isEmpty()) {
									if (isNetworkAvailable()) {

										if (queueDialog != null
												&& queueDialog.isShowing()) {
											// This return leaves the whole pool task. The pruned
											// lists are then not stored and the queue button is
											// not refreshed on this pass.
											return;
										}

										runOnUiThread(new Runnable() {
											@Override
											public void run() {
												final DialogInterface.OnClickListener click_yes = new DialogInterface.OnClickListener() {
													@Override
													public void onClick(
															DialogInterface v,
															int i) {
														showQueueDialog();
													}
												};
												final DialogInterface.OnClickListener click_no = new DialogInterface.OnClickListener() {
													@Override
													public void onClick(
															DialogInterface dialog,
															int which) {

													}
												};

												showConfirm(
														displayUtilities.getStringResource("You have tasks queued. Do you want to run them now?"),
														click_yes, click_no);
											}
										});
									}
									else {
										createNetworkTestTimer();
									}

									updateQueueButton();
								}
							}
						} catch(Exception e){
							reportException(e);
							removeOfflineData(offlineQueueData);
						}
						catch (VirtualMachineError e) {
							reportError(e);
							removeOfflineData(offlineQueueData);
						}
					}

					// Writes the pruned lists back so removed entries don't come back on the next
					// load.
					storeOfflineData();
				}

			}
		});
	}

	final void storeOfflineData() {

		// The two lists are saved in separate try blocks, so a failure on one does not drop the
		// other. apply() writes to disk in the background.
		try {
			String key = getOfflineKey(offlineCacheData);

			String jsonData = new Gson().toJson(offlineCacheData,
					new TypeToken<ArrayList<String>>() {
					}.getType());

			SharedPreferences.Editor systemEdit = clientPreferences.edit();
			systemEdit.putString(key, jsonData);
			systemEdit.apply();
		} catch(Exception e){
			reportException(e);
			removeOfflineData(offlineCacheData);
		}
		catch (VirtualMachineError e) {
			reportError(e);
			removeOfflineData(offlineCacheData);
		}

		try {
			String key = getOfflineKey(offlineQueueData);

			String jsonData = new Gson().toJson(offlineQueueData,
					new TypeToken<ArrayList<String>>() {
					}.getType());

			SharedPreferences.Editor systemEdit = clientPreferences.edit();
			systemEdit.putString(key, jsonData);
			systemEdit.apply();

			updateQueueButton();
		} catch(Exception e){
			reportException(e);
			removeOfflineData(offlineQueueData);
		}
		catch (VirtualMachineError e) {
			reportError(e);
			removeOfflineData(offlineQueueData);
		}
	}

	/**
	 * The list is picked by reference, not by content: only the offlineQueueData object itself
	 * gives the queue key, and any other list, a copy included, gives the cache key. With
	 * contentTitle "Notes" and userID "u1" the queue key is "Notes:u1:**offlineQueue**".
	 */
	final String getOfflineKey(ArrayList<String> offlineData) {
		return Content.getInstance().activeContent.contentTitle + ":"
				+ Content.getInstance().activeContent.userID
				+ (offlineData == offlineQueueData ? ":**offlineQueue**"
						: ":**offlineCache**");
	}

	final void removeOfflineData(ArrayList<String> offlineData) {

		for (String file : offlineData) {
			deleteFile(file);
		}
		offlineData.clear();

		// The key is taken after clear(). That is fine because the key depends only on which list
		// object is passed.
		String key = getOfflineKey(offlineData);

		SharedPreferences.Editor systemEdit = clientPreferences.edit();
		systemEdit.remove(key);
		systemEdit.apply();
	}

	final void updateQueueButton() {

		if (queueButton != null) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// The button is shown only when something is queued. The map's button mirrors
					// the same state.
					queueButton.setEnabled(!offlineQueueData.isEmpty());
					queueButton
							.setVisibility(queueButton.isEnabled() ? View.VISIBLE
									: View.GONE);

					if (isMapOpen()) {
						mapAdapter.queueButton.setEnabled(queueButton.isEnabled());
						mapAdapter.queueButton.setVisibility(
								mapAdapter.queueButton.isEnabled() ? View.VISIBLE
										: View.GONE);
					}
				}
			});
		}
	}

	final String getLanguageKeyOld() {
		return Content.getInstance().appTitle + ":"
				+ Content.getInstance().locale.getLanguage() + ":**languageCache**";
	}

	final String getLanguageKey() {
		return getInstance().getPackageName() + ":"
				+ Content.getInstance().locale.getLanguage() + ":**languageCache**";
	}

	final void retrieveLanguageCache() {

		runOnPoolThread(new Runnable() {
			@Override
			public void run() {

				if (languageCache != null) {

					languageCache.clear();
					try {
						String key = getLanguageKey();
						String keyOld = getLanguageKeyOld();
						// The package-name key wins. The appTitle-based key is read only when the
						// first is absent, and "{}" only when both are.
						String jsonData = clientPreferences.getString(key,
								clientPreferences.getString(keyOld, "{}"));
						Bundle savedLanguageCache = new Gson().fromJson(
								jsonData, new TypeToken<Bundle>() {
								}.getType());
						languageCache.putAll(savedLanguageCache);
					} catch (VirtualMachineError e) {
						reportError(e);
					}
					catch(Exception e){
						reportException(e);
					}

				}

			}
		});
	}

	final void storeLanguageCache() {

		String key = getLanguageKey();

		if (languageCache != null) {
			try {
				// An empty cache is not written, so any value stored earlier is kept.
				if (languageCache.size() > 0) {

					String jsonData = new Gson().toJson(languageCache,
							new TypeToken<Bundle>() {
							}.getType());

					SharedPreferences.Editor systemEdit = clientPreferences
							.edit();
					systemEdit.putString(key, jsonData);
					systemEdit.apply();

				}
			} catch (VirtualMachineError e) {
				reportError(e);
				removeLanguageCache();
			}
			catch(Exception e){
				reportException(e);
				removeLanguageCache();
			}
			finally {
				// The in-memory cache is emptied even after a successful save, so later lookups
				// need retrieveLanguageCache to reload it.
				languageCache.clear();
			}
		} else {
			// A null cache clears both stored keys.
			removeLanguageCache();
		}
	}

	final void removeLanguageCache() {

		if (languageCache != null) {
			languageCache.clear();
		}

		if (clientPreferences != null) {

			SharedPreferences.Editor systemEdit = clientPreferences.edit();
			// Both keys are removed, so the fallback read in retrieveLanguageCache cannot bring
			// back the appTitle-keyed entry.
			systemEdit.remove(getLanguageKeyOld());
			systemEdit.remove(getLanguageKey());
			systemEdit.apply();
		}
	}

	/**
	 * Teardown runs in a callback handed to stopSubApp, so it happens only once the sub app has
	 * stopped. super.onDestroy is called as soon as stopSubApp returns, whether or not the
	 * callback has run yet.
	 */
	@Override
	protected final void onDestroy() {

		/* Runs once the sub app has stopped */
		Runnable callback = new Runnable() {
			@Override
			public void run() {

			      Log.i(Content.getInstance().appTitle, "-------  destroying Controller");

            // Only the old language key is removed; apply writes it asynchronously.
            SharedPreferences.Editor systemEdit = clientPreferences.edit();
            systemEdit.remove(getLanguageKeyOld());
            systemEdit.apply();

            if (activeTasks != null) {
					// cancel(true) may interrupt a running task. Its result is ignored, and the
					// list is then cleared and dropped.
					for (WorkerTask task : activeTasks) {
					    /* returns false if cannot cancel */
						task.cancel(true);
					}
					activeTasks.clear();
					activeTasks = null;
				}
			    if (drawerHeaderWidget != null)
                    drawerHeaderWidget.destroy((AbstractContentHandler) Content.getInstance().activeContentHandler);
                if (drawerFooterWidget != null)
                    drawerFooterWidget.destroy((AbstractContentHandler) Content.getInstance().activeContentHandler);
                // The unsubscribe and token deletion calls block on network I/O, so they run on a
                // pool thread. The runnable reads gcmToken and gcmClient only when it runs.
                if (isGcmSupported) {
                    runOnPoolThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                GcmPubSub.getInstance(Controller.this).unsubscribe(gcmToken,
                                        "/topics/" + getPackageName());
                                InstanceID.getInstance(Controller.this).deleteToken(gcmClient, "GCM");
                                InstanceID.getInstance(Controller.this).deleteInstanceID();
                                GoogleCloudMessaging.getInstance(Controller.this).close();
                            } catch (IOException e) {
                                reportException(e);
							}
                        }
                    });
				    gcmToken = null;
                }
				geocoder = null;
				if (isMapOpen()) {
					mapAdapter.destroy();
				}
				mapAdapter = null;
				if (visionDialog != null) {
					visionDialog.stopCameraSource();
					visionDialog = null;
				}
				if (isLocationDialogOpen()) {
					locationDialog.destroy();
					locationDialog = null;
				}

				locationManager = null;
				sensorListener = null;
				sensorManager = null;
				if (offlineCacheData != null) {
					offlineCacheData.clear();
					offlineCacheData = null;
				}
				if (offlineQueueData != null) {
					offlineQueueData.clear();
					offlineQueueData = null;
				}
				clientPreferences = null;
				actionDialogLayoutListener = null;
				// Location updates can only be removed while the client is connected. The
				// callbacks are unregistered before disconnect so this activity gets no further
				// connection events.
				if (googleApiClient != null) {
					if (googleApiClient.isConnected()) {
	        if (googleApiClient.hasConnectedApi(LocationServices.API)) {
			      if (locationListener != null) {
				        LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, locationListener);

			        locationListener = null;
							locationRequest = null;
						}
		  			if (navigatingListener != null) {
	  	  			LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, navigatingListener);

		  	  		navigatingListener = null;
		  	  		navigatingRequest = null;
	  	  		}
	        }
	        if (googleApiClient.hasConnectedApi(Drive.API)) {
	        }
						googleApiClient.unregisterConnectionCallbacks(Controller.this);
						googleApiClient.unregisterConnectionFailedListener(Controller.this);
						googleApiClient.disconnect();
					}
					googleApiClient = null;
				}

				resetClickLock = null;

				// Views, dialogs and the speech engine must be touched on the UI thread, which the
				// callback may not be on. List dialogs go first, then this activity's own dialogs.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (activeLists != null) {
							for (AbstractList list : activeLists) {
								list.disposeDialogs();
							}
						}
						disposeDialogs();
						if (progressMonitor != null) {
                            if (progressMonitor.progressDialog != null) {
                                progressMonitor.progressDialog.cancel();
                                progressMonitor.progressDialog = null;
							}
							progressMonitor = null;
						}
						if (tts != null) {
							// stop ends the current utterance before shutdown releases the engine.
							tts.stop();
							tts.shutdown();
							tts = null;
							ttsTitle = null;
							ttsText = null;
							ttsLocale = null;
						}
						if (statusBar != null) {
							statusBar.removeAllViews();
							statusBar = null;
						}
						if (controllerPanel != null) {
							controllerPanel.removeAllViews();
							controllerPanel = null;
						}
						if (drawerPanel != null) {
							drawerPanel.removeAllViews();
							drawerPanel = null;

							disposeWebviews();
						}
						if (topBar != null) {
							topBar.dealloc();
							topBar = null;
						}
						if (canvas != null) {
							canvas.removeAllViews();
							canvas = null;
						}
						if (rootPanel != null) {
							rootPanel.removeAllViews();
							rootPanel = null;
						}

						// The eight buttons are unbound only when homeButton is set, so they are
						// expected to be created together.
						if (homeButton != null) {
							/* bottom and intermediate buttons */
							unbindDrawables(homeButton);
							unbindDrawables(queueButton);
							unbindDrawables(messageButton);
							unbindDrawables(backButton);
							unbindDrawables(returnButton);
							unbindDrawables(settingsButton);
							unbindDrawables(logonButton);
							unbindDrawables(overflowButton);
						}

						backButton = null;
						returnButton = null;
						homeButton = null;
						logonButton = null;
						messageButton = null;
						overflowButton = null;
						queueButton = null;
						settingsButton = null;

						scaleIn = null;
						scaleOut = null;

						moveUp = null;
						moveBackDown = null;
						moveDown = null;
						moveBackUp = null;
						slideIn = null;
						slideBackOut = null;
						fadeIn = null;
						fadeOut = null;
						stay = null;
						dualScreenFadeIn = null;

						canvasLayoutListener = null;
						actionDialogLayoutListener = null;

						informationIcon = null;
						warningIcon = null;
						confirmIcon = null;
						if (previousButtons != null) {
                            previousButtons.clear();
						}
						previousButtons = null;

						htmlImageGetter = null;
						htmlTagHandler = null;

						tintManager = null;
					}
				});

				if (bitmapCache != null) {
					bitmapCache.evictAll();
					bitmapCache = null;
				}
				// The language cache is stored before it is cleared, so its contents survive the
				// next start.
				if (languageCache != null) {
                    storeLanguageCache();
                    languageCache.clear();
					languageCache = null;
				}
				if (displayUtilities != null) {
					displayUtilities.dealloc();
					displayUtilities = null;
				}

				threadPool = null;
				threadPoolDelayed = null;

				// After System.out and System.err are set to null, any later print through them
				// throws NullPointerException, so this must stay the last step of the teardown.
				Thread.setDefaultUncaughtExceptionHandler(null);
				System.setOut(null);
				System.setErr(null);
			}
		};
		
		stopSubApp(callback);
		super.onDestroy();

	}

	@Override
	public final void onLowMemory() {
		Log.i(Content.getInstance().appTitle, "-------  running low on memory");

		if (isMapOpen()) {
			mapAdapter.lowMemory();
		}
		if (isLocationDialogOpen()) {
			locationDialog.lowMemory();
		}
		if (getActiveList() != null) {
			if (getActiveList().viewDialog != null) {
				// The view dialog's tag is cast to EntityViewPanel, so any tag set on that dialog
				// must be of that type.
				if (getActiveList().viewDialog.getTag() != null	&&
						((EntityViewPanel) getActiveList().viewDialog.getTag()).mapLite != null) {
					((EntityViewPanel) getActiveList().viewDialog.getTag()).mapLite.lowMemory();
				}
			}
            if (getActiveList().isNodeList) {
                if (((NodeList) getActiveList()).mapWidget != null) {
                    ((NodeList) getActiveList()).mapWidget.mapLite.lowMemory();
                }
			}
		}

		super.onLowMemory();
        reportException(new Exception("The app is running low on memory"));
	}

	@Override
	public final void onConnectionFailed(ConnectionResult connectionResult) {
		Log.i(Content.getInstance().appTitle, "-------  connection to GoogleApiClient failed (rc:" + connectionResult.getErrorCode() + ")");
		// apiClientResolvingError keeps a second failure from starting another resolution while
		// one is open. It is reset only in onConnected. startupError turns this handling off after
		// a startup error.
		if (!apiClientResolvingError) {
			if (!startupError) {
				apiClientResolvingError = true;
				apiClientResultCode = connectionResult.getErrorCode();

				// Open dialogs are dismissed first so the resolution screen or error dialog is not
				// left under them.
				disposeDialogs();

				if (connectionResult.hasResolution()) {
					try {
						// Request code 1 is also used by the error dialog in
						// showGooglePlayServicesError, so both results arrive under the same code.
						connectionResult.startResolutionForResult(this, GOOGLEAPICLIENT_RESOLVE_ERROR_REQUEST_CODE);
					} catch (IntentSender.SendIntentException e) {
                        reportException(e);
					}
				} else {
					showGooglePlayServicesError(apiClientResultCode);
				}
			}
		}
	}

    @Override
    public final void onConnected(final Bundle connectionHint) {
        if (!isFinishing()) {
            Log.i(Content.getInstance().appTitle, "-------  connected to GoogleApiClient");

            if (googleApiClient != null) {
                apiClientResolvingError = false;

                // When restoring with lists still alive, the sub app is resumed only if resuming
                // is set; otherwise nothing is restarted. Without live lists the sub app starts
                // fresh from the intent.
                if (restoring && !activeLists.isEmpty()) {
					if (resuming) {
						resumeSubApp();
                    }
				} else {
					startSubApp(getSubAppIndex(), getIntent());
                }

                if (isLocationPermitted()) {

                    // The balanced request delivers a fix every 60000 ms (one minute) to
                    // locationListener, which updates the shared content location.
                    LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient,
                                    locationRequest, locationListener);

                    // setAlwaysShow(true) makes the settings check show its dialog if location is
                    // off. The result is passed to checkLocationStates.
                    LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                            .addLocationRequest(LocationRequest.create()
                                    .setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY))
                            .setAlwaysShow(true);

                    PendingResult<LocationSettingsResult> result = LocationServices.SettingsApi
                            .checkLocationSettings(googleApiClient, builder.build());
                    result.setResultCallback(new ResultCallback<LocationSettingsResult>() {
                        @Override
                        public void onResult(@NonNull LocationSettingsResult result) {
                            checkLocationStates(result.getLocationSettingsStates());
						}
					});

					if (isMapOpen()) {
						mapAdapter.connect();
					}
					if (isLocationDialogOpen()) {
						locationDialog.connect();
					}

                    // Bottom bars are reconfigured on the UI thread. Only the active entity list
                    // that is navigating gets the high-accuracy listener.
                    runOnUiThread(new Runnable() {
						@Override
						public void run() {
							for (AbstractList list : getActiveLists()) {
								if (list != null && list.isEntityList) {
									EntityList el = (EntityList) list;
									el.configureBottomBar(el.locationsFound > 0);
                                    if (getActiveList() == list && el.navigating) {
                                        addLocationListeners(true);
									}
								}
							}
						}
					});

				}

				if (googleApiClient.hasConnectedApi(Drive.API)) {
				}

				if (Content.getInstance().activeContentHandler != null && Content.getInstance().
						activeContentHandler instanceof AbstractContentHandler) {
					((AbstractContentHandler) Content.getInstance().activeContentHandler).onConnected(connectionHint);
				}
				for (AbstractList list : getActiveLists()) {
					if (list != null) {
						list.connectWidgets();
					}
				}

				if (drawerHeaderWidget != null)
					drawerHeaderWidget.connect((AbstractContentHandler) Content.getInstance().activeContentHandler);
				if (drawerFooterWidget != null)
					drawerFooterWidget.connect((AbstractContentHandler) Content.getInstance().activeContentHandler);
			}
		}
	}

	@Override
	public final void onConnectionSuspended(int cause) {
		Log.i(Content.getInstance().appTitle, "-------  connection to GoogleApiClient suspended");

		if (googleApiClient != null && googleApiClient.isConnected()) {
			if (googleApiClient.hasConnectedApi(LocationServices.API)) {

				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						for (AbstractList list : getActiveLists()) {
							if (list != null && list.isEntityList) {
								EntityList el = (EntityList) list;
                                el.configureBottomBar(false);
								if (getActiveList() == list) {
									// Only the active list may hold the navigation listener, so
									// only it removes it.
									removeLocationListeners(el.navigating);
								}
							}
						}
					}
				});
				if (isMapOpen()) {
					mapAdapter.disconnect();
				}
				if (isLocationDialogOpen()) {
					locationDialog.disconnect();
				}

                LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient,
                        locationListener);
			    LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient,
                        navigatingListener);
			}
			if (googleApiClient.hasConnectedApi(Drive.API)) {
			}
			googleApiClient.disconnect();
		}

		reportException(new Exception("GoogleApiClient connection suspended: " + cause));
	}

	/* These can be called by anything at any time without raising an NPE */
	public final boolean hasLocationServices() {
		return googleApiClient != null && googleApiClient.hasConnectedApi(LocationServices.API); 
	}

	public final boolean hasDriveServices() {
		return googleApiClient != null && googleApiClient.hasConnectedApi(Drive.API); 
	}

	public final boolean hasInviteServices() {
		return googleApiClient != null && googleApiClient.hasConnectedApi(AppInvite.API); 
	}

    /**
     * Shows the Google Play services error dialog, or a warning if there is none.
     *
     * @param errorCode the error
     */
    final void showGooglePlayServicesError(final int errorCode) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Dialog errorDialog = GoogleApiAvailability.getInstance().getErrorDialog(
                        Controller.this, errorCode, GOOGLEAPICLIENT_RESOLVE_ERROR_REQUEST_CODE);
                if (errorDialog != null) {
                    if (!isFinishing()) {
                        errorDialog.show();
                    }
                } else {
                    showWarning(displayUtilities.getStringResource("Could not connect to Google services"));
                }
            }
        });
    }

	/**
	 * Collective mechanisms for add / removing location listeners (multiple)
	 *
     * @param navigate whether in nav mode
	 */
	final void addLocationListeners(boolean navigate) {
	    // googleApiClient must be non-null here, since it is not checked. Nothing happens unless
	    // navigate is true and fine location permission is granted. The base listener is added in
	    // onConnected, not here.
	    if (googleApiClient.isConnected() && navigate && ActivityCompat
                .checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient,
                    navigatingRequest, navigatingListener);
		}
	}

	final void removeLocationListeners(boolean navigate) {
	    // Null-safe through hasLocationServices. Only the navigation listener is removed, and only
	    // when navigate is true.
	    if (hasLocationServices() && googleApiClient.isConnected() && navigate) {
            LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient,
                    navigatingListener);
		}
	}

	/**
	 * Tags act as the icon state: "drawer" or "back". An empty tag means no icon has been set, so
	 * nothing animates; the same tag as the target also skips animation.
	 */
	final void updateBackButton() {
		if (topBar == null) {
			return;
		}

		final String currentIcon = (String) backButton.getTag();
		final String newIcon = showDrawerIcon() ? "drawer" : "back";
		final boolean isDrawerIcon = currentIcon.equals("drawer");
		final boolean isAnimating = !currentIcon.isEmpty()
				&& !currentIcon.equals(newIcon);

		if (isAnimating) {
			final ValueAnimator anim = ValueAnimator.ofFloat(0f, 1f);
			anim.setDuration(300L);

			final DrawerArrowDrawable drawerArrowDrawable = (DrawerArrowDrawable) backButton
					.getDrawable();

			anim.addListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationStart(Animator animation) {
					if (drawerArrowDrawable != null) {
						drawerArrowDrawable.setDirection(isDrawerIcon ? DrawerArrowDrawable.ARROW_DIRECTION_START
								: DrawerArrowDrawable.ARROW_DIRECTION_END);
					}
				}

				@Override
				public void onAnimationEnd(Animator animation) {
					// The activity may finish or drop the button during the 300 ms run, so the tag
					// and description are only updated if both are still there.
					if (!isFinishing() && backButton != null) {
						backButton.setContentDescription(isDrawerIcon ? "Drawer" : "Back");
						// The tag flips only when the animation ends. A call made while it runs
						// still sees the old tag and starts the same transition again.
						backButton.setTag(isDrawerIcon ? "back" : "drawer");
					}
				}
			});

			anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(ValueAnimator animation) {
					if (drawerArrowDrawable != null) {
						drawerArrowDrawable
								.setProgress(isDrawerIcon ? anim
										.getAnimatedFraction() : 1f
										- anim.getAnimatedFraction());
					}
				}
			});
			anim.start();
		}
	}

	/**
	 * In split screen with the map closed, up to two lists still show the drawer. Outside split
	 * screen, only a single list does. With the map open in split screen, it is always back.
	 */
	final boolean showDrawerIcon() {
		return activeLists != null
				&& ((!isMapOpen() && isSplitScreenMode && activeLists.size() <= 2) || (!isSplitScreenMode && activeLists
						.size() <= 1));
	}

	final void unbindDrawables(View view) {
		if (view != null) {
			// Detach background drawables from this view and all of its children.
			if (view.getBackground() != null) {
				// Clearing the callback before removing the background stops the drawable holding
				// a reference back to the view.
				view.getBackground().setCallback(null);
				view.setBackground(null);
			}
			if (view instanceof ViewGroup) {
				for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
					unbindDrawables(((ViewGroup) view).getChildAt(i));
				}
			}
		}
	}

	public final String getExceptionMessage(Exception e) {
		String exMsg = e.getMessage();
		// "Unspecified error for: X" keeps the text after the first colon, trimmed, maps it to a
		// task display name, and quotes it after the localized prefix.
		if (exMsg != null && exMsg.startsWith("Unspecified error for: ")) {
			exMsg = exMsg.substring(exMsg.indexOf(':') + 1).trim();
			exMsg = getActiveList().getTaskDisplayName(exMsg, null);
			exMsg = displayUtilities.getStringResource("Unspecified error for ") + "'" + exMsg + "'";
		} else {
			exMsg = Utilities.getExceptionMessage(e);
		}

		return exMsg;
	}

	final void reportError(VirtualMachineError e) {
		this.reportError(e, false);
	}

	final void reportError(VirtualMachineError e, boolean displayMessage) {
		if (!isFinishing()) {
			StringWriter stringWriter = new StringWriter();
			PrintWriter printWriter = new PrintWriter(stringWriter);
			e.printStackTrace(printWriter);
			this.logStackTrace(e.toString(), e.getMessage(),
					stringWriter.toString(), displayMessage);
		}
	}

	final void reportException(Exception e) {
		this.reportException(e, false);
	}

	final void reportException(Exception e, boolean displayMessage) {
		if (!isFinishing()) {
			// Network failures are not passed to the content handler. They are printed instead,
			// but they are still logged below.
			boolean isNetworkError = Utilities.getExceptionMessage(e).equals(
					"There is a problem connecting to the server or network. Please try again later.");

			if (Content.getInstance().activeContentHandler != null
					&& !isNetworkError) {
				Content.getInstance().activeContentHandler.onException(e);
			} else {
				e.printStackTrace();
			}

			StringWriter stringWriter = new StringWriter();
			PrintWriter printWriter = new PrintWriter(stringWriter);
			e.printStackTrace(printWriter);
			this.logStackTrace(e.toString(), e.getMessage(),
					stringWriter.toString(), displayMessage);
		}
	}

	final void logStackTrace(final String exName, final String exMessage,
			final String stackTrace, final boolean displayMessage) {
		try {
			// Dash reporting takes priority. The app server is used only when Dash is off, and
			// neither is used if both are unavailable.
			if (isSparkDashSupported) {
				JSONObject jsonObj = new JSONObject();
				jsonObj.put("name", exName);
				jsonObj.put("message", exMessage);
				jsonObj.put("stacktrace", stackTrace);
				postToDash("Exception", jsonObj);
			} else if (isAppServerDefined()) {
				Runnable r = new Runnable() {
					@Override
					public void run() {
						// Background priority applies only while logging. The pooled thread is
						// returned at default priority.
						Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

						try {
							NetworkHandler.getInstance().log(stackTrace);
						} catch (Exception e) {
							e.printStackTrace();
						}
						
						Process.setThreadPriority(Process.THREAD_PRIORITY_DEFAULT);
					}
				};

				this.runOnPoolThreadDelayed(r, 1000);
			}

			if (displayMessage) {
				StringBuilder sb = new StringBuilder();
				sb.append("appTitle: " + Content.getInstance().appTitle + '\n');
				sb.append("appVersion: " + Content.getInstance().appVersion
						+ '\n');
				sb.append("appBuild: " + Content.getInstance().appBuild + '\n');
				sb.append("appPackage: " + this.getPackageName() + '\n');
				if (Content.getInstance().activeContent != null) {
					sb.append("appHandler: "
							+ Content.getInstance().activeContent.contentHandlerName
							+ '\n');
				}
				sb.append("osVersion: " + Build.VERSION.RELEASE + '\n');
				sb.append("osSDK: " + Build.VERSION.SDK_INT + '\n');
				sb.append("osModel: " + Build.MODEL + '\n');
				sb.append("sparkVersion: " + "1.0" + '\n');
				sb.append("----------------------------------------------------------"
						+ '\n');
				sb.append("error: " + exMessage + '\n');
				sb.append("----------------------------------------------------------"
						+ '\n');
				sb.append(stackTrace);
				createChooser("Send error report", new String[] { "support@vendor.example" },
						"App Error Report", sb.toString(), "text/plain");
			}
		} catch (Exception eLogging) {
			eLogging.printStackTrace();
		}
	}

	final void createChooser(String title, String[] email, String subject,
			String text, String type) {
		ShareCompat.IntentBuilder builder = ShareCompat.IntentBuilder
				.from(this);

		builder.setEmailTo(email).setSubject(subject).setText(text)
				.setType(type).setChooserTitle(title).startChooser();
	}

	final void sendMessage(String[] clientIDs, String[] userIDs, String message) {
		// Nothing is sent unless Dash is supported. Empty IDs are skipped; the devices array holds
		// one object per recipient (client ID and user ID at the same index).
		if (!isFinishing() && isSparkDashSupported) {
			try {
				JSONArray jsonArray = new JSONArray();
				JSONObject jsonObj;
				int recipients = Math.max(clientIDs != null ? clientIDs.length : 0, userIDs != null ? userIDs.length : 0);
				for (int i = 0; i < recipients; i++) {
					jsonObj = new JSONObject();
					if (clientIDs != null && i < clientIDs.length && !clientIDs[i].isEmpty()) {
						jsonObj.put("clientID", clientIDs[i]);
					}
					if (userIDs != null && i < userIDs.length && !userIDs[i].isEmpty()) {
						jsonObj.put("userID", userIDs[i]);
					}
					jsonArray.put(jsonObj);
				}

				jsonObj = new JSONObject();
				jsonObj.put("devices", jsonArray);
				jsonObj.put("message", message);
				this.postToDash("Message", jsonObj);
			} catch (Exception e) {
				reportException(e);
			}
		}
	}

	final void sendStatus(String status) {
		if (!isFinishing() && isSparkDashSupported) {
			try {
				JSONObject jsonObj = new JSONObject();
				jsonObj.put("status", status);
				this.postToDash("Status", jsonObj);
			} catch (Exception e) {
				reportException(e);
			}
		}
	}

	final void sendEvent(JSONObject jsonObj) {
		if (!isFinishing() && isSparkDashSupported) {
			try {
				this.postToDash("Custom", jsonObj);
			} catch (Exception e) {
				reportException(e);
			}
		}
	}

	/**
	 * Missing content or location yields "" in place of the value. Latitude and longitude are then
	 * strings rather than numbers.
	 */
	final JSONObject createDashJSON() throws JSONException {

		JSONObject jsonObj = new JSONObject();
		jsonObj.put("appTitle", Content.getInstance().appTitle);
		jsonObj.put("appVersion", Content.getInstance().appVersion);
		jsonObj.put("appBuild", Content.getInstance().appBuild);
		jsonObj.put("appPackage", this.getPackageName());
		jsonObj.put(
				"appHandler",
				Content.getInstance().activeContent != null ? Content
						.getInstance().activeContent.contentHandlerName : "");

		jsonObj.put("osVersion", Build.VERSION.RELEASE);
		jsonObj.put("osSDK", Build.VERSION.SDK_INT);
		jsonObj.put("osModel", Build.MODEL);

		jsonObj.put("userID",
				Content.getInstance().activeContent != null ? Content
						.getInstance().activeContent.userID : "");
		jsonObj.put("clientID", Content.getInstance().clientID);
		jsonObj.put("latitude",
				lastKnownLocation != null ? lastKnownLocation.getLatitude()
						: "");
		jsonObj.put("longitude",
				lastKnownLocation != null ? lastKnownLocation.getLongitude()
						: "");
		jsonObj.put("sparkVersion", "1.0");

		return jsonObj;
	}

	final void postToDash(String eventName, JSONObject eventData) {
		if (!isFinishing() && eventName != null) {
			// The content handler sees every event, even when Dash reporting is off.
			if (Content.getInstance().activeContentHandler != null
					&& Content.getInstance().activeContentHandler instanceof AbstractContentHandler) {
				((AbstractContentHandler) Content.getInstance().activeContentHandler)
						.onEvent(eventName, eventData);
			}

			if (isSparkDashSupported) {
				try {
					final HashMap<String, String> propsMap = new HashMap<String, String>();
					propsMap.put("Content-Type", "application/json");
					propsMap.put("Accept", "application/json");
					propsMap.put("X-Spark-Token", sparkToken);
					final JSONObject jsonObj = createDashJSON();
					jsonObj.put("eventName", eventName);
					// A null payload is sent as an empty object, so eventData is always present.
					jsonObj.put("eventData", eventData == null ? new JSONObject()
							: eventData);

					final Runnable r = new Runnable() {
						@Override
						public void run() {
							try {
								String req;
								req = NetworkHandler.getInstance().postUrlContent(
												sparkDash + "/ServiceAdapterDash?service=beacon",
												null, jsonObj.toString(), propsMap);
								final JSONObject jsonRes = new JSONObject(req);
								// A response with no status counts as success. Only an explicit
								// value other than "200" is logged.
								final boolean successRes = jsonRes.optString("status", "200")
												.toLowerCase().equals("200");
								if (!successRes) {
									Log.e(Content.getInstance().appTitle,
											"Invalid response from SparkDash server - " + jsonRes.toString());
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					};

					// When location services exist but no fix is known yet, posting waits until
					// waitForLocation runs postWait. Every path posts after 200 ms on a pool
					// thread, never on the UI thread.
					if (hasLocationServices()) {
						if (lastKnownLocation == null) {
							final Runnable postWait = new Runnable() {
								public void run() {
									runOnPoolThreadDelayed(r, 200);
								}
							};

							this.waitForLocation(false, 500f, postWait, false);
						} else {
							this.runOnPoolThreadDelayed(r, 200);
						}
					} else {
						this.runOnPoolThreadDelayed(r, 200);
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

    @SuppressLint("NewApi")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(Content.getInstance().appTitle, "-------  onActivityResult");
        try {
            if (Content.getInstance().activeContentHandler != null && Content.getInstance().activeContentHandler instanceof AbstractContentHandler) {
                ((AbstractContentHandler)Content.getInstance().activeContentHandler).onActivityResult(requestCode, resultCode, data);
            }
        } catch (Exception e) {
            Log.e(Content.getInstance().appTitle, "onActivityResult error", e);
        }

        // The active content handler has already seen every result, and a failure there is only
        // logged, so the built-in handling below always runs as well.
        switch (requestCode) {
            case GOOGLEAPICLIENT_RESOLVE_ERROR_REQUEST_CODE: // handle api error
                // The branch is chosen by the stored apiClientResultCode, not by this resultCode.
                // Availability errors and sign-in errors both end in a dialog whose OK exits the
                // app. Any other stored code retries the connection only when the resolution came
                // back RESULT_OK.
                switch (apiClientResultCode) {
                    case ConnectionResult.SUCCESS:
                    case ConnectionResult.SERVICE_MISSING:
                    case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
                    case ConnectionResult.SERVICE_DISABLED:
                    case ConnectionResult.SERVICE_INVALID:
                    case ConnectionResult.SERVICE_UPDATING: {
                        String msg = isPlayServicesAvailable() ? displayUtilities.getStringResource("Google Play Services is now available. Please restart the app.") : displayUtilities.getStringResource("There was a problem installing Google Play Services. The app cannot run without it.");
                        DialogInterface.OnClickListener ok = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                doExit(Activity.RESULT_OK);
                            }
                        };
                        if (alert != null && alert.isShowing()) {
                            alert.cancel();
                        }
                        // Any alert still showing is cancelled before the field is replaced, so
                        // only one dialog is held and shown at a time.
                        alert = new AlertDialog.Builder(Controller.this).create();
                        alert.setTitle(displayUtilities.getStringResource("Google Play Services"));
                        alert.setMessage(msg);
                        alert.setCancelable(false);
                        alert.setButton(DialogInterface.BUTTON_POSITIVE, displayUtilities.getStringResource("OK"), ok);
                        // Showing a dialog while the activity is finishing can fail because its
                        // window is going away, so the dialog is only built in that case.
                        if (!isFinishing()) {
                            alert.show();
                        }
                        break;
                    }
                    case ConnectionResult.SIGN_IN_REQUIRED:
                    case ConnectionResult.SIGN_IN_FAILED: {
                        String m = displayUtilities.getStringResource("Unable to sign in your Google account. Be sure your technical support group has created an Android OAuth client ID for this app.");
                        DialogInterface.OnClickListener ok2 = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                doExit(Activity.RESULT_OK);
                            }
                        };
                        if (alert != null && alert.isShowing()) {
                            alert.cancel();
                        }
                        alert = new AlertDialog.Builder(Controller.this).create();
                        alert.setTitle(displayUtilities.getStringResource("Google Play Services"));
                        alert.setMessage(m);
                        alert.setCancelable(false);
                        alert.setButton(DialogInterface.BUTTON_POSITIVE, displayUtilities.getStringResource("OK"), ok2);
                        if (!isFinishing()) {
                            alert.show();
                        }
                        break;
                    }
                    default:
                        if (resultCode == RESULT_OK) {
                            // -1 marks that no connection error is pending, so a later failure
                            // starts a fresh resolution.
                            apiClientResolvingError = false;
                            apiClientResultCode = -1;
                            // Connects only when the client is idle, so a connection already in
                            // progress is not started twice.
                            if (!googleApiClient.isConnected() && !googleApiClient.isConnecting()) {
                                googleApiClient.connect();
                            }
                            showHome();
                        } else {
                            if (!isPlayServicesAvailable()) {
                                String msg2 = displayUtilities.getStringResource("There was a problem with Google Play Services. The app cannot run without it.");
                                DialogInterface.OnClickListener ok2 = new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        doExit(Activity.RESULT_OK);
                                    }
                                };
                                if (alert != null && alert.isShowing()) {
                                    alert.cancel();
                                }
                                alert = new AlertDialog.Builder(Controller.this).create();
                                alert.setTitle(displayUtilities.getStringResource("Google Play Services"));
                                alert.setMessage(msg2);
                                alert.setCancelable(false);
                                alert.setButton(DialogInterface.BUTTON_POSITIVE, displayUtilities.getStringResource("OK"), ok2);
                                if (!isFinishing()) {
                                    alert.show();
                                }
                            }
                        }
                }
                break;
            case TTS_ACTIVITY_REQUEST_CODE: {   // text-to-speech data check result
                if (resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {
                    // ** LOAD THE ENGINE FOR ADVANCED API #21 **
                    if (Build.VERSION.SDK_INT >= 21) {
                        final UtteranceProgressListener ttsProgressListener = new UtteranceProgressListener() {
                            public void onDone(String utteranceId) {
                                // Only the utterance id that doTTS gives to file synthesis starts
                                // playback. Other ids finish silently.
                                if (utteranceId.equals("textid")) {
                                    // The title is read before the pending request fields are
                                    // cleared, so the player still receives it.
                                    String title = ttsTitle;
                                    if (tts != null) {
                                        ttsTitle = null;
                                        ttsText = null;
                                        ttsLocale = null;
                                    }
                                    if (ttsShowPlayer) {
                                        hideProgressDialog();
                                        // Same file path that doTTS synthesizes into.
                                        String s = getExternalFilesDir("soundfiles") + "/speak.wav";
                                        playMedia(title, s, Attribute.Type.AUDIO, 0, true);
                                    }
                                }
                            }
                            public void onError(String utteranceId) {
                            }
                            public void onStart(String utteranceId) {
                            }
                        };
                        final TextToSpeech.OnInitListener ttsInitListener = new TextToSpeech.OnInitListener() {
                            public void onInit(int status) {
                                if (status == TextToSpeech.SUCCESS) {
                                    // The listener is attached only after a successful init, so it
                                    // is never set on an engine that failed to start.
                                    tts.setOnUtteranceProgressListener(ttsProgressListener);
                                    doTTS();
                                } else {
                                    showWarning(displayUtilities.getStringResource("Unable to start up the speech engine."));
                                }
                            }
                        };
                        // The engine is created once. On first use doTTS runs from onInit after a
                        // successful start, and later requests reuse the ready engine directly.
                        if (tts == null) {
                            tts = new TextToSpeech(Controller.this, ttsInitListener);
                        } else {
                            doTTS();
                        }
                    } else {
                        // ** LOAD THE ENGINE FOR VERSIONS < 21 **
                        final TextToSpeech.OnUtteranceCompletedListener ttsCompletedListener = new TextToSpeech.OnUtteranceCompletedListener() {
                            public void onUtteranceCompleted(String utteranceId) {
                                if (utteranceId.equals("textid")) {
                                    String title = ttsTitle;
                                    if (tts != null) {
                                        ttsTitle = null;
                                        ttsText = null;
                                        ttsLocale = null;
                                    }
                                    if (ttsShowPlayer) {
                                        hideProgressDialog();
                                        String s = getExternalFilesDir("soundfiles") + "/speak.wav";
                                        playMedia(title, s, Attribute.Type.AUDIO, 0, true);
                                    }
                                }
                            }
                        };
                        final TextToSpeech.OnInitListener ttsInitListener = new TextToSpeech.OnInitListener() {
                            public void onInit(int status) {
                                if (status == TextToSpeech.SUCCESS) {
                                    tts.setOnUtteranceCompletedListener(ttsCompletedListener);
                                    doTTS();
                                } else {
                                    showWarning(displayUtilities.getStringResource("Unable to start up the speech engine."));
                                }
                            }
                        };
                        if (tts == null) {
                            tts = new TextToSpeech(Controller.this, ttsInitListener);
                        } else {
                            doTTS();
                        }
                    }
                } else {
                    // Voice data is missing or failed the check, so the install screen is opened
                    // and nothing is spoken for this request.
                    Intent i = new Intent();
                    i.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
                    startActivity(i);
                }
                break;
            }
            case TASK_ACTIVITY_REQUEST_CODE: // handle return values of an entity task
                if (resultCode == RESULT_OK && data != null) {
                    @SuppressWarnings("unchecked")
                    Entity entity = (Entity)data.getSerializableExtra("entity");
                    @SuppressWarnings("unchecked")
                    Message message = (Message)data.getSerializableExtra("message");
                    @SuppressWarnings("unchecked")
                    String task = (String)data.getSerializableExtra("task");
                    @SuppressWarnings("unchecked")
                    // the task dialog's panels (views) stay in the app; they cannot go with the intent
                    ArrayList<EntityTaskPanel> fieldPanels = getActiveList() != null && getActiveList().taskDialog != null ? (ArrayList)getActiveList().taskDialog.getTag() : null;
                    final AbstractList list = getActiveList();
                    // The result carries a copy of the record: the list's own record with the same
                    // IDs takes the result.
                    if (entity != null && list != null) for (Entity item : list.items) if (item.getIDs().equals(entity.getIDs())) entity = item;
                    final Entity record = entity;
                    // Results are applied only when the active list is an entity list and both the
                    // entity and the message arrived.
                    if (entity != null && message != null && list != null && list.isEntityList) {
                        Content.getInstance().storeEntityMessageData(entity, message);
                        final EntityList entityList = (EntityList)list;
                        // Post-task work runs off the UI thread. The warning is posted back
                        // because dialogs must be shown on the UI thread.
                        runOnWorkerThread(new Runnable() {
                            @Override
                            public void run() {
                                // returnCode 1 means success and 3 means failure. Any other code
                                // takes no action here.
                                if (message.returnCode == Message.ReturnCode.Ok) {   // task was successful
                                    entityList.postTaskRun(task, record);
                                } else if (message.returnCode == Message.ReturnCode.Error) {
                                    entityList.postTaskFailure(task, record, fieldPanels);
                                    // A blank failure message is replaced with generic text that
                                    // names the task.
                                    if (message.returnMsg == null || message.returnMsg.trim().length() == 0) {
                                        message.returnMsg = displayUtilities.getStringResource("Unspecified task error for") + " '" + entityList.getTaskDisplayName(task, "") + "'";
                                    }
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            showWarning(message.returnMsg);
                                        }
                                    });
                                }
                            }
                        });
                    }
                }
                break;
            case CAMERA_REQUEST_CODE: { // photo result: keep photoUri only on success, then run the stored callback
                // On anything but RESULT_OK, photoUri is cleared before the callback reads it.
                photoUri = resultCode == Activity.RESULT_OK ? photoUri : null;
                // The callback stored in nonConfigurationMap runs only if it is a
                // SerializableRunnable.
                Object object = nonConfigurationMap.retrieve("callback");
                if (object != null && object instanceof SerializableRunnable) {
                    SerializableRunnable callback = (SerializableRunnable)object;
                    runOnUiThread(callback);
                }
                break;
            }
            case APP_UPDATE_REQUEST_CODE:  // download result: remove the download and ask for a restart
                // downloadID -1 means no download is pending. It is reset after removal so the
                // same download is not removed twice.
                if (NotificationHandler.downloadID != -1 && NotificationHandler.downloadManager != null) {
                    NotificationHandler.downloadManager.remove(NotificationHandler.downloadID);
                    NotificationHandler.downloadID = -1;
                }
                // Any result other than a cancel asks for a restart.
                if (resultCode != Activity.RESULT_CANCELED) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showInformation(displayUtilities.getStringResource("Please restart the app."));
                        }
                    });
                }
                break;
            case GALLERY_REQUEST_CODE:  // picked photos: copy each one to a temp file and keep its path
                // Cleared first. Unlike case 8, the callback below runs even when the pick was
                // cancelled, and it then sees photoUri as null.
                photoUri = null;
                if (resultCode == Activity.RESULT_OK && data != null) {
                    // ClipData carries multi-selection on API 19 and later. A single pick arrives
                    // through getData, and a missing URI leaves a null slot.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && data.getClipData() != null) {
                        ClipData clipdata = data.getClipData();
                        photoUri = new String[clipdata.getItemCount()];
                        for (int i = 0; i < clipdata.getItemCount(); i++) {
                            Uri item = clipdata.getItemAt(i).getUri();
                            if (item != null) {
                                photoUri[i] = item.toString();
                            }
                        }
                    } else {
                        photoUri = new String[1];
                        Uri item = data.getData();
                        if (item != null) {
                            photoUri[0] = item.toString();
                        }
                    }
                    for (int i = 0; i < photoUri.length; i++) {
                        Uri myUri = Uri.parse(photoUri[i]);
                        if (myUri != null) {
                            try {
                                File outputFile = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES).toString() + "/tempPhoto.jpg");
                                // An earlier copy is deleted so createNewFile can succeed. If it
                                // still returns false, the entry keeps its content URI string.
                                if (outputFile.exists()) {
                                    //noinspection ResultOfMethodCallIgnored
                                    outputFile.delete();
                                }
                                if (outputFile.createNewFile()) {
                                    InputStream inputStream = new BufferedInputStream(getContentResolver().openInputStream(myUri));
                                    OutputStream outputStream = new BufferedOutputStream(new FileOutputStream(outputFile));
                                    // n is the count actually read, so the last partial chunk is
                                    // written exactly. For example, 2500 bytes are written as
                                    // 1024, 1024 and 452.
                                    byte[] buffer = new byte[1024];
                                    int n;
                                    while ((n = inputStream.read(buffer)) != -1) {
                                        outputStream.write(buffer, 0, n);
                                    }
                                    outputStream.close();
                                    inputStream.close();
                                    // After a full copy the entry holds the local file path. If
                                    // the copy throws, the entry keeps the original URI string and
                                    // the error is reported.
                                    photoUri[i] = Uri.fromFile(outputFile).getPath();
                                }
                            } catch (Exception e) {
                                reportException(e);
                            }
                        }
                    }
                }
                {
                    Object object = nonConfigurationMap.retrieve("callback");
                    if (object != null && object instanceof SerializableRunnable) {
                        SerializableRunnable callback = (SerializableRunnable)object;
                        runOnUiThread(callback);
                    }
                }
                break;
            case FILE_PICK_REQUEST_CODE: { // picked files: collect uri, display name and size of each
                // All three are cleared so a cancelled pick leaves them null. In this case the
                // callback runs only on RESULT_OK.
                fileUri = null;
                fileName = null;
                fileSize = null;
                if (resultCode == Activity.RESULT_OK && data != null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && data.getClipData() != null) {
                        ClipData clipdata = data.getClipData();
                        // fileUri, fileName and fileSize are parallel arrays, and index i
                        // describes the same file in all three.
                        fileUri = new String[clipdata.getItemCount()];
                        this.fileName = new String[clipdata.getItemCount()];
                        this.fileSize = new String[clipdata.getItemCount()];
                        for (int i = 0; i < clipdata.getItemCount(); i++) {
                            Uri item = clipdata.getItemAt(i).getUri();
                            if (item != null) {
                                fileUri[i] = item.toString();
                            }
                        }
                    } else {
                        fileUri = new String[1];
                        this.fileName = new String[1];
                        this.fileSize = new String[1];
                        Uri item = data.getData();
                        if (item != null) {
                            fileUri[0] = item.toString();
                        }
                    }

                    for (int i=0; i<fileUri.length; i++) {
                        // Null slots are skipped and leave their name and size null.
                        if (fileUri[i] == null) {
                            continue;
                        }
                        Uri uri = Uri.parse(fileUri[i]);
                        if (uri != null) {
                            Cursor cursor = this.getContentResolver().query(uri, null, null, null, null, null);
                            try {
                                // If the provider returns no row, the name and size for that index
                                // stay null.
                                if (cursor != null && cursor.moveToFirst()) {
                                    this.fileName[i] = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                                    int sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE);
                                    // A provider may not know the size. The size is kept as a
                                    // string of bytes, and "Unknown" is stored when it is null.
                                    if (!cursor.isNull(sizeIndex)) {
                                        this.fileSize[i] = cursor.getString(sizeIndex);
                                    } else {
                                        this.fileSize[i] = "Unknown";
                                    }
                                }
                            } finally {
                                // The cursor is closed in finally, so it is released even when a
                                // column read throws.
                                if (cursor != null) {
                                    cursor.close();
                                }
                            }
                        }
                    }

                    Object object = nonConfigurationMap.retrieve("callback");
                    if (object != null && object instanceof SerializableRunnable) {
                        SerializableRunnable callback = (SerializableRunnable)object;
                        runOnUiThread(callback);
                    }
                }
                break;
            }
            // Only the URIs are filled here. The name and size arrays are allocated with null
            // entries, and nothing is cleared when the result is not OK.
            case FILE_CREATE_REQUEST_CODE:  // OPEN MULTIPLE/SINGLE FILE/etc
                if (resultCode == Activity.RESULT_OK && data != null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && data.getClipData() != null) {
                        ClipData clipdata = data.getClipData();
                        fileUri = new String[clipdata.getItemCount()];
                        this.fileName = new String[clipdata.getItemCount()];
                        this.fileSize = new String[clipdata.getItemCount()];
                        for (int i = 0; i < clipdata.getItemCount(); i++) {
                            Uri item = clipdata.getItemAt(i).getUri();
                            if (item != null) {
                                fileUri[i] = item.toString();
                            }
                        }
                    } else {
                        fileUri = new String[1];
                        this.fileName = new String[1];
                        this.fileSize = new String[1];
                        Uri item = data.getData();
                        if (item != null) {
                            fileUri[0] = item.toString();
                        }
                    }
                    Object object = nonConfigurationMap.retrieve("callback");
                    if (object != null && object instanceof SerializableRunnable) {
                        SerializableRunnable callback = (SerializableRunnable)object;
                        runOnUiThread(callback);
                    }
                }
                break;
            // Codes 21 to 26 are location settings resolutions. Each passes the returned states to
            // checkLocationStates whenever data is present.
            case LOCATION_SETTINGS_GEO_REQUEST_CODE: { // location settings check
                if (data != null) {
                    checkLocationStates(LocationSettingsStates.fromIntent(data));
                }
                break;
            }
            case LOCATION_SETTINGS_DIALOG_REQUEST_CODE: { // location settings for the location dialog
                if (data != null) {
                    checkLocationStates(LocationSettingsStates.fromIntent(data));
                }
                switch (resultCode) {
                    case RESULT_OK:
                        // The dialog is opened only if it is not already open and the activity is
                        // not finishing.
                        if (!isLocationDialogOpen() && !isFinishing()) {
                            locationDialog.show();
                        }
                        break;
                    case RESULT_CANCELED:
                        if (isLocationDialogOpen()) {
                            locationDialog.dismiss();
                        }
                        break;
                }
                break;
            }
            // Declining the required location settings shows a dialog that cannot be cancelled and
            // exits the app once it closes.
            case LOCATION_SETTINGS_MONITOR_REQUEST_CODE: { // required location settings (exit the app in this case)
                if (data != null) {
                    checkLocationStates(LocationSettingsStates.fromIntent(data));
                }
                switch (resultCode) {
                    case RESULT_OK:
                        break;
                    case RESULT_CANCELED:
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (alert != null && alert.isShowing()) {
                                    alert.cancel();
                                }
                                alert = new AlertDialog.Builder(Controller.this).create();
                                alert.setTitle(displayUtilities.getStringResource("Error"));
                                alert.setIcon(warningIcon);
                                alert.setMessage(displayUtilities.getStringResource("The app requires Google location services. Please enable it in Android settings. If you continue to get this message, try uninstalling the app and then re-install it."));
                                alert.setCancelable(false);
                                // cancel() also dismisses a dialog, so this exits the app however
                                // the alert closes, including when another branch replaces it
                                // through alert.cancel().
                                alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                    public void onDismiss(DialogInterface dialog) {
                                        doExit(Activity.RESULT_CANCELED);
                                    }
                                });
                                if (!isFinishing()) {
                                    alert.show();
                                }
                            }
                        });
                        break;
                }
                break;
            }
            case LOCATION_SETTINGS_MAP_REQUEST_CODE: { // mapping (stay in app if location isn't enabled)
                if (data != null) {
                    checkLocationStates(LocationSettingsStates.fromIntent(data));
                }
                switch (resultCode) {
                    case RESULT_OK:
                        showInformation(displayUtilities.getStringResource("Location services enabled. You can use the mapping features now. Please retry your last action."));
                        break;
                    case RESULT_CANCELED:
                        hideMapAdapter();
                        break;
                }
                break;
            }
            case LOCATION_SETTINGS_DISTANCE_REQUEST_CODE: { // SORT BY DISTANCE
                if (data != null) {
                    checkLocationStates(LocationSettingsStates.fromIntent(data));
                }
                switch (resultCode) {
                    case RESULT_OK:
                        showInformation(displayUtilities.getStringResource("Location services enabled. You can sort by distance now."));
                        // The distance button is clicked in code with its click sound muted, so
                        // the sort runs again without an audible tap, then sound is restored.
                        if (getActiveList().isEntityList) {
                            EntityList entityList = (EntityList)getActiveList();
                            entityList.distanceButton.setSoundEffectsEnabled(false);
                            entityList.distanceButton.performClick();
                            entityList.distanceButton.setSoundEffectsEnabled(true);
                        }
                        break;
                    case RESULT_CANCELED:
                        break;
                }
                break;
            }
            case LOCATION_SETTINGS_WAIT_REQUEST_CODE: { // location settings, retry the last action
                if (data != null) {
                    checkLocationStates(LocationSettingsStates.fromIntent(data));
                }
                switch (resultCode) {
                    case RESULT_OK:
                        showInformation(displayUtilities.getStringResource("Location services enabled. Please retry your last action."));
                        break;
                    case RESULT_CANCELED:
                        break;
                }
                break;
            }
        }

        // For any request code, a cancelled result that carries a non-empty "error" extra also
        // shows that text as a warning.
        if (resultCode == RESULT_CANCELED && data != null) {
            String error = data.getStringExtra("error");
            if (error != null && !error.isEmpty()) {
                showWarning(error);
            }
        }
        // super runs last, after this activity has handled the result.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @SuppressWarnings("all")
    final void doTTS() {
        // the request's language (the content's locale when none was given)
        if (ttsLocale != null) tts.setLanguage(ttsLocale);
        if (ttsShowPlayer) {
            showProgressDialog(displayUtilities.getStringResource("Converting text") + "...");
        }
        if (Build.VERSION.SDK_INT >= 21) {
            if (ttsShowPlayer) {
                File file = new File(getExternalFilesDir("soundfiles") + "/speak.wav");
                tts.synthesizeToFile(ttsText, null, file, "textid");
            } else {
                // QUEUE_FLUSH drops any speech still queued before speaking this text.
                tts.speak(ttsText, TextToSpeech.QUEUE_FLUSH, null, "texid");
            }
        } else {
            if (ttsShowPlayer) {
                String s = getExternalFilesDir("soundfiles") + "/speak.wav";
                tts.synthesizeToFile(ttsText.toString(), null, s);
            } else {
                tts.speak(ttsText.toString(), TextToSpeech.QUEUE_FLUSH, null);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissionsStr, @NonNull int[] grantResults) {
        // Codes 10, 12 and 14 take no action on the result. Code 11 refreshes the widgets of every
        // active list. Code 13 starts location monitoring or exits the app.
        switch (requestCode) {
            case PERMISSIONS_CAMERA_REQUEST_CODE:
                // An interrupted permission request delivers empty arrays, so a length check comes
                // before reading grantResults[0].
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                }
                break;
            case PERMISSIONS_WRITE_STORAGE_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                }
                break;
            case PERMISSIONS_ACCESS_LOCATION_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    for (AbstractList list : activeLists) {
                        list.updateWidgets();
                    }
                }
                break;
            case PERMISSIONS_MONITOR_LOCATION_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Uses the interval and distance stored in locationMonitorSeconds and
                    // locationMonitorMeters, because the permission result does not carry them.
                    startLocationMonitor(locationMonitorSeconds, locationMonitorMeters);
                } else {
                    // Location permission is required here. A denial or an interrupted request
                    // exits the app with RESULT_CANCELED.
                    doExit(Activity.RESULT_CANCELED);
                }
                break;
            case PERMISSIONS_VIBRATE_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {

        // clickLocked stops a second back press, or another locked click, from running while this
        // one is handled. The lock is always released at the end, whichever branch ran.
        if (!clickLocked) {

            lockClick(true);
            if (rootPanel != null && rootPanel.isDrawerOpen(Gravity.LEFT)) {
                closeDrawer();
            } else if (((getActiveList() == null || getActiveList().viewDialog == null) && activeActionDialog == null)
                    || !performReturnButton()) {
                // The return button is tried only while a view dialog or an action dialog is open;
                // if it is not enabled, handling falls through to the map and list steps below.
                if (isMapShowing()) {
                    if (mapAdapter.mapPanel.isOpen()) {
                        mapAdapter.mapPanel.closePane();
                    } else if (mapAdapter.compassMode) {
                        // Sound is turned off around the synthetic click so leaving compass mode
                        // with back makes no click sound.
                        mapAdapter.compassButton.setSoundEffectsEnabled(false);
                        mapAdapter.compassButton.performClick();
                        mapAdapter.compassButton.setSoundEffectsEnabled(true);
                    } else if (mapAdapter.streetMode) {
                        mapAdapter.hideStreetView();
                    } else if (mapAdapter.refreshing) {
                        mapAdapter.setRefreshing(false);
                    } else if (mapAdapter.showRouteSnackbar != null && mapAdapter.showRouteSnackbar.isShownOrQueued()) {
                        // Dismissing the route snackbar undoes the route display. Routes are
                        // removed, optimize mode is turned off, and the stats button and
                        // destination marker come back.
                        mapAdapter.showRouteSnackbar.dismiss();
                        mapAdapter.showRouteSnackbar = null;
                        if (mapAdapter.routeOverlay != null) {
                            mapAdapter.routeOverlay.removeRouteMultiple();
                            mapAdapter.routeOverlay.setOptimizeMode(false);
                        }
                        if (mapAdapter.statsButton != null) {
                            mapAdapter.statsButton.setEnabled(true);
                        }
                        if (mapAdapter.destinationCircleMarker != null) {
                            mapAdapter.destinationCircleMarker.setVisible(true);
                        }
                    } else if (Content.getInstance().activeContentHandler != null && Content.getInstance().activeContentHandler instanceof AbstractContentHandler && ((AbstractContentHandler) Content.getInstance().activeContentHandler).onBackPressed()) {

                    } else {
                        hideMapAdapter();
                    }
                } else {
                    if (Content.getInstance().activeContentHandler != null && Content.getInstance().activeContentHandler instanceof AbstractContentHandler && ((AbstractContentHandler) Content.getInstance().activeContentHandler).onBackPressed()) {

                    } else {
                        if (performReturnButton()) {

                        } else {
                            if (!activeLists.isEmpty()) {
                                // Web history inside an entity list is walked back before the list
                                // itself is left.
                                if (getActiveList().isEntityList && ((EntityList) getActiveList()).webContent != null && ((EntityList) getActiveList()).webContent.canGoBack()) {
                                    ((EntityList) getActiveList()).webContent.goBack();
                                } else {
                                    // Leaving the list only happens while the back button is
                                    // visible and enabled and the canvas has a child. Otherwise
                                    // the activity's default back behaviour applies.
                                    if (backButton.isEnabled() && backButton.getVisibility() == View.VISIBLE && canvas.getChildCount() > 0) {
                                        goBack();
                                    } else {
                                        super.onBackPressed();
                                    }
                                }
                            } else {
                                super.onBackPressed();
                            }
                        }
                    }
                }
            }
            lockClick(false);
        }
    }

    /**
     * Returns true only when an enabled return button was clicked.
     */
    private boolean performReturnButton() {
        boolean success = true;
        if (returnButton != null && returnButton.isEnabled()) {
            returnButton.setSoundEffectsEnabled(false);
            returnButton.performClick();
            // The click handler may clear returnButton, for example through restoreReturnButton,
            // so it is checked again before sound is restored.
            if (returnButton != null) {
                returnButton.setSoundEffectsEnabled(true);
            }
        } else {
            success = false;
        }
        return success;
    }

    /**
     * A null argument is ignored. The current button is pushed even when it is null, so a later
     * restore can bring back "no return button".
     */
    final void setReturnButton(View returnButton) {
        if (returnButton != null) {
            this.previousButtons.push(this.returnButton);
            this.returnButton = returnButton;
        }
    }

    final void restoreReturnButton() {
        // An empty stack leaves no return button rather than failing.
        returnButton = previousButtons.isEmpty() ? null : previousButtons.pop();
    }

    @Override
    public boolean onSearchRequested() {
        // The search key is consumed and opens the home view instead.
        showHome();
        return true;
    }

    final void openDrawer() {
        // The drawer is not opened while the root panel has no children.
        if (!isFinishing() && rootPanel != null && drawerPanel != null && !rootPanel.isDrawerOpen(Gravity.LEFT) && rootPanel.getChildCount() != 0)
            rootPanel.openDrawer(Gravity.LEFT);
    }

    final void closeDrawer() {
        if (!isFinishing() && rootPanel != null && drawerPanel != null && rootPanel.isDrawerOpen(Gravity.LEFT))
            rootPanel.closeDrawer(Gravity.LEFT);
    }

    final void goBack() {
        if (getActiveLists() != null && !getActiveLists().isEmpty()) {
            // In split-screen mode two lists are on screen at once, so going back needs more than
            // two; otherwise more than one. With exactly two lists in split-screen, or one
            // otherwise, the app exits once no tasks are queued.
            if (getActiveLists().size() > (isSplitScreenMode ? 2 : 1)) {
                doGoBack();
            } else {
                doIfNoQueuedTasks(new Runnable() {
                    @Override
                    public void run() {
                        doExit(-1);
                    }
                });
            }
        }
    }

    final void doReset() {
        // The flag is cleared first. An exception part way through then does not leave a reset
        // still pending.
        Content.getInstance().reset = false;
        try {
            // Logout uses the current user ID before Content is reset. A logout failure is
            // reported but does not stop the reset.
            Content.getInstance().activeContentHandler.logout(Content.getInstance().activeContent.userID);
        } catch (Exception e) {
            Content.getInstance().activeContentHandler.onException(e);
        }
        Content.getInstance().reset();
        removeOfflineData(offlineCacheData);
        removeOfflineData(offlineQueueData);
        // Preferences and the database are wiped before showHome and initSettings, so the home
        // view and settings are rebuilt from a cleared state.
        clientPreferences.edit().clear().apply();
        if (dbHelper != null) {
            deleteDatabase(dbHelper.getDatabaseName());
        }
        showHome();
        initSettings();
        Content.getInstance().activeContentHandler.onReset();
        showWarning(displayUtilities.getStringResource("This device was reset."));
    }

    final void showPasswordDialog(final String message, final Runnable action) {
        // Nothing is shown while the activity is finishing or when no logon is required.
        if (!isFinishing() && Content.getInstance().isLogonRequired()) {
            if (passwordDialog != null && passwordDialog.isShowing()) {
                passwordDialog.dismiss();
            }
            final String instructions = displayUtilities.getStringResource("Validate your password.  If you cancel, you'll be logged out.");
            final Field passwordField = new Field(null, "password", "Password", null, Attribute.Type.PASSWORD, 0, 0, true, false, true, false, null, null, null, null);
            final FieldPanel fieldPanel = new FieldPanel(new Field[]{passwordField}, true, false, "horizontal", instructions);
            final Runnable validate = new Runnable() {
                public void run() {
                    final String password = (String) passwordField.getValue();
                    // A blank password re-opens the dialog with a warning. The button press has
                    // already closed the current one.
                    if (password != null && !password.trim().isEmpty()) {
                        // Authentication runs off the UI thread. Dialog changes are posted back to
                        // the UI thread.
                        runOnWorkerThread(new Runnable() {
                            public void run() {
                                try {
                                    Content.getInstance().authenticate(Content.getInstance().activeContent.userID, password);
                                    runOnUiThread(new Runnable() {
                                        public void run() {
                                            // On success the reauthenticate flag is cleared and
                                            // the pending action runs on a worker thread.
                                            Content.getInstance().reauthenticate = false;
                                            if (passwordDialog != null && passwordDialog.isShowing()) {
                                                passwordDialog.dismiss();
                                            }
                                            if (action != null) {
                                                runOnWorkerThread(action);
                                            }
                                        }
                                    });
                                } catch (final Exception e) {
                                    // On failure the dialog is shown again with the same message
                                    // and action, so the user can retry until they cancel.
                                    reportException(e);
                                    runOnUiThread(new Runnable() {
                                        public void run() {
                                            showPasswordDialog(message, action);
                                            showWarning(e.getMessage());
                                        }
                                    });
                                }
                            }
                        });
                    } else {
                        showPasswordDialog(message, action);
                        showWarning(displayUtilities.getStringResource("Enter a valid password."));
                    }
                }
            };
            final DialogInterface.OnClickListener ok = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    validate.run();
                }
            };
            final DialogInterface.OnClickListener cancel = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Cancelling also ends reauthentication and logs the user out, as the
                    // instructions tell them.
                    Content.getInstance().reauthenticate = false;
                    // With more than one list open, the task dialog of the active entity list is
                    // cleared. If the active list is not an entity list, the previous list is
                    // used.
                    if (getActiveLists().size() > 1) {
                        AbstractList activeList = getActiveList();
                        if (activeList != null) {
                            if (activeList.isEntityList) {
                                activeList = (EntityList) activeList;
                            } else {
                                activeList = (EntityList) getPreviousList();
                            }
                            if (activeList != null && ((EntityList) activeList).taskDialog != null) {
                                ((EntityList) activeList).showTaskDialog("", null, false);
                            }
                        }
                    }
                    final Runnable postLogout = new Runnable() {
                        public void run() {
                            displayUtilities.updateActionButton(logonButton, "logon", "Login", false);
                        }
                    };
                    final Runnable logout = new Runnable() {
                        public void run() {
                            logOut();
                        }
                    };
                    // Logout runs on a worker thread. postLogout resets the logon button to its
                    // Login state.
                    runOnWorkerThread(logout, postLogout);
                }
            };
            ((TextView) passwordField.getComponent()).setImeActionLabel(displayUtilities.getStringResource("Send"), EditorInfo.IME_ACTION_SEND);
            ((TextView) passwordField.getComponent()).setImeOptions(EditorInfo.IME_ACTION_SEND);
            ((TextView) passwordField.getComponent()).setOnEditorActionListener(new TextView.OnEditorActionListener() {
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    boolean done = false;
                    if (actionId == EditorInfo.IME_ACTION_SEND) {
                        hideKeyboard(v.getWindowToken());
                        // The keyboard is hidden first, and validation runs 300 ms later on the UI
                        // thread.
                        runOnUiThreadDelayed(validate, 300);
                        done = true;
                    }
                    return done;
                }
            });
            // The message and action are held while the dialog is up and cleared when it is
            // dismissed.
            passwordDialogMessage = message;
            passwordDialogRunnable = action;
            if (passwordDialog != null && passwordDialog.isShowing()) {
                passwordDialog.cancel();
            }
            passwordDialog = new AlertDialog.Builder(this).create();
            passwordDialog.setView(fieldPanel);
            // The dialog cannot be closed by back or an outside touch. Only Send, which may
            // re-open it, or Cancel, which logs out, closes it.
            passwordDialog.setCanceledOnTouchOutside(false);
            passwordDialog.setTitle(displayUtilities.getStringResource("Re-enter your password"));
            passwordDialog.setMessage(message == null || message.trim().isEmpty() ? null : message);
            passwordDialog.setButton(DialogInterface.BUTTON_POSITIVE, displayUtilities.getStringResource("Send"), ok);
            passwordDialog.setButton(DialogInterface.BUTTON_NEGATIVE, displayUtilities.getStringResource("Cancel"), cancel);
            passwordDialog.setCancelable(false);
            passwordDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                public void onDismiss(DialogInterface view) {
                    // Cleanup is skipped while the activity is finishing.
                    if (!isFinishing()) {
                        passwordField.dealloc();
                        fieldPanel.dealloc();
                        passwordDialogMessage = null;
                        passwordDialogRunnable = null;
                        passwordDialog = null;
                    }
                }
            });
            if (!isFinishing()) {
                passwordDialog.show();
            }
        }
    }

    final void showMessageSelector() {
        runOnWorkerThread(new Runnable() {
            public void run() {
                final ArrayList<String> clientArray = new ArrayList<>();
                final ArrayList<String> userArray = new ArrayList<>();
                final ArrayList<String> colorArray = new ArrayList<>();
                try {
                    ArrayList<MapAdapter.Device> devices = getDevices(lastKnownLocation);
                    if (devices != null && devices.size() > 0) {
                        for (MapAdapter.Device device : devices) {
                            // Devices without a client ID or user ID are left out, as are this
                            // client and the current user. The three lists stay aligned by index.
                            if (device.clientID != null && !device.clientID.isEmpty() && device.userID != null && !device.userID.isEmpty() && !Content.getInstance().clientID.equals(device.clientID) && !Content.getInstance().activeContent.userID.equals(device.userID)) {
                                clientArray.add(device.clientID);
                                userArray.add(device.userID);
                                colorArray.add(device.color);
                            }
                        }
                    }
                } catch (Exception e) {
                    // A lookup failure is only logged and then treated as having no other devices.
                    Log.e(Content.getInstance().appTitle, "getDevices error", e);
                }
                runOnUiThread(new Runnable() {
                    public void run() {
                        if (userArray.size() > 0) {
                            TableRow.LayoutParams twrap_wrap = new TableRow.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            TableLayout.LayoutParams tfill = new TableLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            int padding = DisplayUtilities.getPixelsFromDips(8);
                            TableLayout panel = new TableLayout(Controller.this);
                            panel.setGravity(Gravity.CENTER);
                            panel.setOrientation(LinearLayout.VERTICAL);
                            final ArrayList<AppCompatCheckBox> selections = new ArrayList<>();
                            AppCompatCheckBox check;
                            AppCompatImageView icon;
                            AppCompatTextView userID;
                            TableRow row;
                            String user;
                            for (int i = 0; i < clientArray.size(); i++) {
                                user = userArray.get(i);
                                icon = new AppCompatImageView(Controller.this);
                                icon.setImageBitmap(MapOverlays.getDeviceImage("", colorArray.get(i)));
                                icon.setScaleType(ImageView.ScaleType.CENTER);
                                icon.setAdjustViewBounds(true);
                                check = new AppCompatCheckBox(Controller.this);
                                check.setText("");
                                check.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                                // selections shares its index with clientArray and userArray, and
                                // doit depends on that.
                                selections.add(check);
                                userID = new AppCompatTextView(Controller.this);
                                userID.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
                                userID.setText(user);
                                userID.setGravity(Gravity.LEFT);
                                userID.setPadding(padding, padding, padding, padding);
                                row = new TableRow(Controller.this);
                                row.setGravity(Gravity.CENTER);
                                row.setOrientation(TableRow.HORIZONTAL);
                                row.setGravity(Gravity.CENTER);
                                row.addView(icon, twrap_wrap);
                                row.addView(userID, twrap_wrap);
                                row.addView(check, twrap_wrap);
                                panel.addView(row, tfill);
                            }
                            if (panel.getChildCount() > 0) {
                                ScrollView scroller = new ScrollView(Controller.this);
                                scroller.addView(panel, fill_wrap);
                                DialogInterface.OnClickListener doit = new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface v, int which) {
                                        // Checked boxes are counted first so the arrays can be
                                        // sized exactly. For example, with three devices where the
                                        // first and third are checked, count is 2 and the arrays
                                        // hold entries 0 and 2 in order.
                                        int count = 0;
                                        for (AppCompatCheckBox check : selections) {
                                            if (check.isChecked()) {
                                                count++;
                                            }
                                        }
                                        // Nothing is sent when no recipient is checked.
                                        if (!isFinishing() && count != 0) {
                                            final String[] clientIDs = new String[count];
                                            final String[] userIDs = new String[count];
                                            count = 0;
                                            for (int i = 0; i < selections.size(); i++) {
                                                final boolean checked = selections.get(i).isChecked();
                                                if (checked) {
                                                    clientIDs[count] = clientArray.get(i);
                                                    userIDs[count] = userArray.get(i);
                                                    count++;
                                                }
                                            }
                                            showMessageDialog(clientIDs, userIDs, null, null);
                                        }
                                    }
                                };
                                final AlertDialog.Builder selectorBuilder = new AlertDialog.Builder(Controller.this).setTitle(displayUtilities.getStringResource("Select message recipients")).setView(scroller).setPositiveButton(displayUtilities.getStringResource("OK"), doit);
                                // Only one selector is shown at a time. The previous one is
                                // cancelled and the field is cleared on dismiss.
                                if (messageSelector != null && messageSelector.isShowing()) {
                                    messageSelector.cancel();
                                }
                                messageSelector = selectorBuilder.create();
                                messageSelector.setCancelable(true);
                                messageSelector.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                    public void onDismiss(DialogInterface dialog) {
                                        messageSelector = null;
                                    }
                                });
                                if (!isFinishing()) {
                                    messageSelector.show();
                                }
                            } else {
                                showInformation(displayUtilities.getStringResource("There are no other devices online."));
                            }
                        } else {
                            showInformation(displayUtilities.getStringResource("There are no other devices online."));
                        }
                    }
                });
            }
        });
    }

    final void showMessageDialog(final String[] clientIDs, final String[] userIDs, String message, String fromMessage) {
        if (messageDialog != null && messageDialog.isShowing()) {
            messageDialog.dismiss();
        }
        messageDialogClientID = clientIDs;
        messageDialogUserID = userIDs;
        messageDialogMessageFrom = fromMessage;
        // Without recipients the dialog is read-only: the message field is hidden and only Close
        // is offered.
        final boolean hasToUser = userIDs != null && userIDs.length > 0;
        final boolean hasFromMessage = fromMessage != null && !fromMessage.isEmpty();
        if (hasFromMessage) {
            // The quoted incoming message is wrapped in gray italic font markup.
            fromMessage = "<font color=gray size=-1><i>\"" + fromMessage + "\"</i></font>";
        }
        final Field messageFrom = new Field(null, "messageFrom", "", null, Attribute.Type.TEXT, 0, 0, false, false, true, false, fromMessage, null, null, null);
        messageFrom.setVisible(fromMessage != null && !fromMessage.trim().isEmpty());
        // The label reads "Response" when replying to a received message.
        messageDialogField = new Field(null, "message", hasFromMessage ? "Response" : "Message", null, Attribute.Type.TEXT, 0, 0, true, false, hasToUser, false, message, null, null, null);
        ((AppCompatEditText) messageDialogField.getComponent()).setSingleLine(false);
        final FieldPanel fieldPanel = new FieldPanel(new Field[]{messageFrom, messageDialogField}, true, false, "horizontal", null);
        final Runnable send = new Runnable() {
            public void run() {
                final String messageText = (String) messageDialogField.getValue();
                // A blank message only shows a warning, and the dialog has already closed.
                if (messageText != null && !messageText.trim().isEmpty()) {
                    runOnPoolThread(new Runnable() {
                        public void run() {
                            // Sending runs on a pool thread. A missing network is reported on the
                            // UI thread and nothing is sent.
                            if (isNetworkAvailable()) {
                                sendMessage(clientIDs, userIDs, messageText);
                            } else {
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        showWarning(displayUtilities.getStringResource("Network is not available to send message."));
                                    }
                                });
                            }
                        }
                    });
                } else {
                    showWarning(displayUtilities.getStringResource("No message entered."));
                }
            }
        };
        final DialogInterface.OnClickListener ok = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface v, int which) {
                send.run();
            }
        };
        ((AppCompatEditText) messageDialogField.getComponent()).setImeActionLabel(displayUtilities.getStringResource(hasFromMessage ? "Reply" : "Send"), EditorInfo.IME_ACTION_SEND);
        ((AppCompatEditText) messageDialogField.getComponent()).setImeOptions(EditorInfo.IME_ACTION_SEND);
        ((AppCompatEditText) messageDialogField.getComponent()).setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean done = false;
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    hideKeyboard(v.getWindowToken());
                    runOnUiThreadDelayed(send, 300);
                    done = true;
                }
                return done;
            }
        });
        AlertDialog.Builder messageDialogBuilder = new AlertDialog.Builder(Controller.this).setView(fieldPanel);
        // The list brackets are stripped and the last separator becomes " and ". For example,
        // [ann, bob, cy] gives "ann, bob and cy", and a single user gives just that name.
        String userList = hasToUser ? Arrays.asList(userIDs).toString().replace("[", "").replace("]", "") : "";
        if (!hasToUser || userList.isEmpty()) {
            messageDialogBuilder.setTitle(displayUtilities.getStringResource("Message"));
            messageDialogBuilder.setNegativeButton(displayUtilities.getStringResource("Close"), null);
            messageDialogField.setVisible(false);
        } else {
            int index = userList.lastIndexOf(", ");
            if (index > -1) {
                userList = userList.substring(0, index) + displayUtilities.getStringResource(" and ") + userList.substring(index + 2);
            }
            // The title starts with "Message from " when replying and "Message to " otherwise,
            // followed by the names.
            messageDialogBuilder.setTitle(displayUtilities.getStringResource(hasFromMessage ? "Message from " : "Message to ") + userList);
            messageDialogBuilder.setPositiveButton(displayUtilities.getStringResource(hasFromMessage ? "Reply" : "Send"), ok);
            messageDialogBuilder.setNegativeButton(displayUtilities.getStringResource("Cancel"), null);
        }
        if (messageDialog != null && messageDialog.isShowing()) {
            messageDialog.cancel();
        }
        messageDialog = messageDialogBuilder.create();
        messageDialog.setCancelable(true);
        // Dismissal releases the field and panel and clears the stored recipients and sender text.
        messageDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface view) {
                if (messageDialogField != null) {
                    messageDialogField.dealloc();
                    messageDialogField = null;
                }
                fieldPanel.dealloc();
                messageDialogClientID = null;
                messageDialogUserID = null;
                messageDialogMessageFrom = null;
                messageDialog = null;
            }
        });
        if (!isFinishing()) {
            messageDialog.show();
        }
    }

    /**
     * The prompt appears only when tasks are queued and the network is available. "Yes" opens the
     * queue dialog and does not run the runnable. "No", or no prompt at all, runs it. A null
     * runnable is allowed.
     */
    private void doIfNoQueuedTasks(final Runnable runnable) {
        if (!this.offlineQueueData.isEmpty() && isNetworkAvailable()) {
            DialogInterface.OnClickListener yes = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface v, int i) {
                    showQueueDialog();
                }
            };
            DialogInterface.OnClickListener no = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (runnable != null) {
                        runnable.run();
                    }
                }
            };
            showConfirm(this.displayUtilities.getStringResource("You have tasks queued. Do you want to run them before closing?"), yes, no);
        } else {
            if (runnable != null) {
                runnable.run();
            }
        }
    }

    private void doExit(int resultCode) {
        // Finishes with an empty Intent as result data, not null.
        setResult(resultCode, new Intent());
        finish();
    }

    private void doGoBack() {
        if (!(isFinishing() || this.canvas == null)) {
            // Running tasks are cancelled with interruption, and the list is emptied before the
            // transition starts.
            for (WorkerTask task1 : this.activeTasks) {
                task1.cancel(true);
            }
            this.activeTasks.clear();
            hideProgressDialog();
            final AbstractList currentList = getActiveList();
            final AbstractList previousList = getPreviousList();
            View currentCanvas = this.canvas.getChildAt(this.canvas.getChildCount() - 1);
            // ViewGroup.getChildAt returns null for an index out of range, so with only one child
            // previousCanvas is null and the views are left as they are.
            View previousCanvas = this.canvas.getChildAt(this.canvas.getChildCount() - 2);
            this.canvas.setInAnimation(this.stay);
            this.canvas.setOutAnimation(this.slideBackOut);
            // The same slideBackOut instance is reused on every back step, so this listener is
            // removed again when the animation ends; otherwise it would fire on later transitions.
            this.canvas.getOutAnimation().setAnimationListener(new Animation.AnimationListener() {
                public void onAnimationStart(Animation animation) {

                }

                public void onAnimationRepeat(Animation animation) {

                }

                public void onAnimationEnd(Animation animation) {
                    if (!(isFinishing())) {
                        canvas.getOutAnimation().setAnimationListener(null);
                        if (isSplitScreenMode) {
                            // In split screen an entity list is shown alongside the list before
                            // it, so both are released; any other list releases only itself.
                            if (currentList.isEntityList) {
                                currentList.dealloc();
                                previousList.dealloc();
                            } else {
                                currentList.dealloc();
                            }
                        } else {
                            currentList.dealloc();
                            if (!(previousList == null || !previousList.isNodeList)) {
                                if (previousList.emptyText != null) {
                                    previousList.emptyText = null;
                                }
                                if (previousList.dualPanelSwitcher != null) {
                                    previousList.dualPanelSwitcher.removeAllViews();
                                    previousList.dualPanelSwitcher = null;
                                }
                            }
                        }
                        // When the map is showing, its buttons take over the top bar. Otherwise
                        // the new top list sets the label and back button, or home is shown when
                        // no lists remain.
                        if (isMapShowing()) {
                            topBar.setExtraButtons(new AppCompatImageView[] {mapAdapter.refreshButton, mapAdapter.compassButton, mapAdapter.overflowButton});
                            topBar.showActions(true);
                        } else if (!(activeLists.isEmpty())) {
                            EntityList entityList;
                            AbstractList lastList = getActiveList();
                            if (lastList != null) {
                                if (lastList.hidden) {
                                    lastList.dealloc();
                                } else if (lastList.isEntityList) {
                                    entityList = (EntityList) lastList;
                                    if (entityList.navigating) {
                                        addLocationListeners(true);
                                    }
                                }
                                if (lastList.floatingActionButton != null && lastList.floatingActionButton.getVisibility() == View.VISIBLE && lastList.floatingActionButton.isHidden() && lastList.floatingActionButton.isAttached()) {
                                    lastList.floatingActionButton.moveButton(true);
                                }
                            }
                            setTopBarLabel();
                            updateBackButton();
                        } else {
                            showHome();
                        }
                        resetFocus();
                    }
                }
            });
            // The previous child is displayed before the current one is removed, which starts the
            // out animation on the current view; removing first would shift the indices and lose
            // the outgoing view.
            if (previousCanvas != null) {
                this.canvas.setDisplayedChild(this.canvas.indexOfChild(previousCanvas));
            }
            if (currentCanvas != null) {
                this.canvas.removeViewAt(this.canvas.indexOfChild(currentCanvas));
            }
        }
    }

    final void setTopBarLabel() {
        if (!(isFinishing() || getActiveList() == null || this.topBar == null || getActiveList() == null)) {
            String title = getActiveList().listTitle;
            // In split screen an entity list shows a breadcrumb. For example, "Orders" followed by
            // "Order 12" becomes "Orders" + breadCrumbArrow + "Order 12".
            if (this.isSplitScreenMode && getActiveList().isEntityList && getPreviousList() != null) {
                title = getPreviousList().listTitle + AbstractList.breadCrumbArrow + title;
            }
            this.topBar.setLabel(title);
            this.topBar.showHistory(true);
        }
    }

    final void showStatusSelector() {
        if (!(this.statuses == null || this.statuses.length == 0)) {
            AlertDialog.Builder selectorBuilder = new AlertDialog.Builder(this).setTitle(this.displayUtilities.getStringResource("Select your status")).setItems(this.statuses, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface v, int index) {
                    setStatus(statuses[index]);
                }
            }).setNeutralButton(this.displayUtilities.getStringResource("Clear"), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface v, int index) {
                    setStatus(null);
                }
            }).setNegativeButton(this.displayUtilities.getStringResource("Cancel"), null);
            // An open selector is cancelled before it is replaced, so only one is ever showing.
            // The dismiss listener clears the field once a dialog closes.
            if (this.statusSelector != null && this.statusSelector.isShowing()) {
                this.statusSelector.cancel();
            }
            this.statusSelector = selectorBuilder.create();
            this.statusSelector.setCancelable(true);
            this.statusSelector.setOnDismissListener(new DialogInterface.OnDismissListener() {
                public void onDismiss(DialogInterface dialog) {
                    statusSelector = null;
                }
            });
            if (!(isFinishing())) {
                this.statusSelector.show();
            }
        }
    }

    final void setStatus(String status) {
        // A null or empty status fades the bar out over 400 ms and then empties it. The content
        // handler and sendStatus still receive the status in that case, which may be null.
        if (status == null || status.isEmpty()) {
            this.statusBar.animate().alpha(0.0f).withLayer().setDuration(400).setListener(new AnimatorListenerAdapter() {
                public void onAnimationEnd(Animator animation) {
                    if (!(isFinishing())) {
                        statusBar.setVisibility(View.GONE);
                        statusBar.removeAllViews();
                    }
                }
            }).start();
        } else {
            AppCompatTextView statusText = new AppCompatTextView(this);
            statusText.setText(status);
            statusText.setTextSize(2, 15.0f);
            statusText.setTextColor(this.displayUtilities.appColorLight);
            statusText.setAllCaps(true);
            this.statusBar.removeAllViews();
            this.statusBar.addView(statusText);
            this.statusBar.setAlpha(0.0f);
            this.statusBar.setVisibility(View.VISIBLE);
            // setListener(null) clears the fade-out listener left on the view's animator, which
            // would otherwise hide the bar and remove the new text when this fade-in ends.
            this.statusBar.animate().alpha(1.0f).withLayer().setDuration(400).setListener(null).setStartDelay(300).start();
        }
        if (!(Content.getInstance().activeContentHandler == null || !(Content.getInstance().activeContentHandler instanceof AbstractContentHandler))) {
            ((AbstractContentHandler) Content.getInstance().activeContentHandler).onStatusChange(status);
        }
        sendStatus(status);
    }

    final void setStatuses(String[] statuses) {
        this.statuses = statuses;
    }

    final void resetFocus() {
        View focused = getCurrentFocus();
        if (focused != null) {
            focused.clearFocus();
        }
    }

    final void setScreenOrientation(int orientation) {
        setRequestedOrientation(orientation);
    }

    final void resetScreenOrientation() {
        setRequestedOrientation(this.appScreenOrientation);
    }

    final void toggleImmersive(Window window) {
        if (Build.VERSION.SDK_INT >= 19) {
            // The flags are read from this activity's window and written to the given window. XOR
            // flips each bit, so a second call on the same window restores the first state.
            int uiOptions = getWindow().getDecorView().getSystemUiVisibility();
            int newUiOptions = uiOptions;
            newUiOptions = newUiOptions ^ 4;
            newUiOptions ^= 2;
            newUiOptions ^= 256;
            newUiOptions ^= 1024;
            newUiOptions ^= 512;
            window.getDecorView().setSystemUiVisibility(newUiOptions ^ 4096);
        }
    }

    final void allowImmersive(final Dialog dialog) {
        if (Build.VERSION.SDK_INT >= 19) {
            // The flag is set before the dialog is shown and cleared once it is showing.
            // updateViewLayout then applies the changed attributes to the window that is already
            // attached.
            dialog.getWindow().setFlags(8, 8);
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                public void onShow(DialogInterface d) {
                    if (!(isFinishing() || dialog == null || !dialog.isShowing())) {
                        dialog.getWindow().clearFlags(8);
                        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                        wm.updateViewLayout(dialog.getWindow().getDecorView(), dialog.getWindow().getAttributes());
                        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                        lp.copyFrom(dialog.getWindow().getAttributes());
                        lp.width = -1;
                        lp.height = -1;
                        dialog.getWindow().setAttributes(lp);
                        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
                        dialog.getWindow().setSoftInputMode(48);
                        if (Build.VERSION.SDK_INT >= 19) {
                            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                        }
                    }
                }
            });
            // Restores translucent status on the dialog window, because onShow cleared it.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                public void onDismiss(DialogInterface d) {
                    if (Build.VERSION.SDK_INT >= 19) {
                        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                    }
                }
            });
        }
    }

    final void runTaskIntent(Entity entity, String task, ArrayList<EntityTaskPanel> fieldPanels) {
        if (!(entity == null || task == null)) {
            // Everything from index 9 on is taken as a fully qualified class name. A task shorter
            // than 9 characters throws StringIndexOutOfBoundsException, which propagates to the
            // caller.
            final String taskIntent = task.substring(9);
            try {
                Class<?> taskIntentClass = Class.forName(taskIntent);
                Content content = Content.getInstance();
                EntitySchema entitySchema = content.getEntitySchema(entity.entityName);
                // Without a schema for the entity, no activity is started and no warning is shown.
                if (entitySchema != null) {
                    Message message = new Message(entity.entityName, content.clientID, content.clientModel, content.app, content.activeContent.userID, content.location, content.locale, content.activeContent.token);
                    message.serviceAction = Message.Action.Run;
                    message.serviceName = task;
                    // The schema IDs come first, then the entity's IDs that are not already
                    // present, in order. For example, schema [A, B] and entity [B, C] give [A, B,
                    // C]. Duplicates within the schema list are kept.
                    message.entityIDs.addAll(entitySchema.IDs);
                    for (int i = 0; i < entity.entityIDs.size(); i++) {
                        String id = entity.entityIDs.get(i);
                        if (!message.entityIDs.contains(id)) {
                            message.entityIDs.add(id);
                        }
                    }
                    message.entityData.putAll(entity.entityData);
                    Intent intent = new Intent(this, taskIntentClass);
                    intent.putExtra("entity", entity);
                    intent.putExtra("message", message);
                    intent.putExtra("task", task);
                    startActivityForResult(intent, TASK_ACTIVITY_REQUEST_CODE);
                }
            } catch (ClassNotFoundException e2) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        showWarning(new StringBuilder().append(displayUtilities.getStringResource("Task intent class not found for")).append(" '").append(taskIntent).append("'.").toString());
                    }
                });
            }
        }
    }

    /**
     * Sets active content in runtime
     *
     * @param position the index of the content
     */
    private void setActiveContent(int position) throws Exception {
        // A content handler is created when the content item names no class (Content keeps the
        // previous item's handler then): a local handler if isLocalHandler is true, otherwise the
        // default one.
        Content.getInstance().setActiveContent(position);
        if (Content.getInstance().activeContentHandler == null || !Content.getInstance().handlerIsResident) {
            if (Content.getInstance().isLocalHandler()) {
                Content.getInstance().activeContentHandler = new ContentHandlerLocal();
            } else {
                Content.getInstance().activeContentHandler = new ContentHandlerDefault();
            }
        }
        if (this.topBar != null) {
            // Top bar changes are posted with runOnUiThread rather than applied directly; on the
            // UI thread they run at once.
            runOnUiThread(new Runnable() {
                public void run() {
                    topBar.showBack(true);
                    topBar.setLabel(Content.getInstance().activeContent.contentTitle);
                    topBar.showHistory(false);
                    topBar.showNavigation(true);
                }
            });
        }
        Content.getInstance().setHomeEntityNames();
        // Security is updated here only when no logon is required.
        if (!Content.getInstance().isLogonRequired()) {
            Content.getInstance().updateSecurity();
        }
    }

    private void initDrawer() {
        if (!(isFinishing() || this.rootPanel == null)) {
            // The old drawer panel is removed before the new one is added, so the root never holds
            // two drawer panels.
            if (this.drawerPanel != null) {
                this.rootPanel.removeView(this.drawerPanel);
            }
            this.drawerPanel = getDrawerPanel();
            DrawerLayout.LayoutParams params = new DrawerLayout.LayoutParams(-1, -1, 3);
            this.rootPanel.addView(this.drawerPanel, params);
        }
    }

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
                    AppCompatTextView errorView = new AppCompatTextView(getInstance());
                    view = errorView;
                    errorView.setText(message);
                } else {
                    itemText.setText(text);

                    String source = Content.getInstance().contentItems.get(position).contentImage;
                    if (source == null || source.isEmpty()) {
                        message = getInstance().displayUtilities.getStringResource("The image specified in the content.xml for content item at {0} was not defined", new Object[]{position});
                        AppCompatTextView errorView = new AppCompatTextView(getInstance());
                        view = errorView;
                        errorView.setText(message);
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
                // A plain http page can be altered on the way, so it gets no native bridge
                if (!h.toLowerCase().startsWith("http://"))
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
                // A plain http page can be altered on the way, so it gets no native bridge
                if (!f.toLowerCase().startsWith("http://"))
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

	private void stopSubApp(Runnable callback) {
		if (Content.getInstance().activeContentHandler != null && Content.getInstance().activeContent != null) {
			Log.i(Content.getInstance().appTitle, "-------  stopping " + Content.getInstance().activeContent.contentHandlerName);
			if (Content.getInstance().activeContentHandler instanceof AbstractContentHandler) {
				if (drawerHeaderWidget != null) {
					drawerHeaderWidget.destroy( (AbstractContentHandler)Content.getInstance().activeContentHandler);
					drawerHeaderWidget = null;
				}
				if (drawerFooterWidget != null) {
					drawerFooterWidget.destroy( (AbstractContentHandler)Content.getInstance().activeContentHandler);
					drawerFooterWidget = null;
				}
			}

			if (isMonitoringLocation) {
				stopLocationMonitor();
			}
			// The progress dialog appears only when an app server is defined, and it is hidden on
			// the UI thread.
			if (isAppServerDefined())
				showProgressDialog(displayUtilities.getStringResource("Stopping") + "...", true, false);

			// Only one of these runs, and logOut already stores offline data itself. Either way
			// the offline data is stored exactly once.
			boolean loggedOn = Content.getInstance().isLogonRequired() && Content.getInstance().isLogonValid();
			if (loggedOn)
				logOut();
			else
				storeOfflineData();

			try {
				Content.getInstance().activeContentHandler.stop();
				// The handler is stopped and Content reset before activeContent is cleared below.
				// An exception here is reported, and the shutdown continues.
				Content.getInstance().reset();
			} catch (Exception e) {
				reportException(e);
			}

			postToDash("Stop", null);

			if (isAppServerDefined())
				runOnUiThread(new Runnable() { @Override public void run() { hideProgressDialog(); }});

			if (dbHelper != null)
				dbHelper.close();

			Content.getInstance().activeContent = null;
			startupDone = false;

			// The callback runs only if a sub app was active; otherwise nothing here runs at all.
			if (callback != null)
				callback.run();
		}
	}

	final boolean isPackageInstalled(String packagename) {
		boolean found = false;

		if ( (packagename != null && packagename.length() != 0)) {
			PackageManager pm = getPackageManager();
			List<PackageInfo> packs = pm.getInstalledPackages(0);
			// This returns false for a null or empty name and true if any installed package
			// matches exactly.
			for(PackageInfo p : packs){
				if(packagename.equals(p.packageName) )
					found = true;
			}
		}

		return found;
	}

	final void startLocationMonitor(int seconds, int meters) {
		Log.i(Content.getInstance().appTitle, "-------  start LocationMonitor");
		// Any running monitor is stopped first, so only one service runs, using the new interval
		// and distance.
		stopLocationMonitor(); 
		Intent locationMonitor = new Intent(this, LocationMonitor.class); 
		locationMonitor.putExtra("seconds", seconds);
		locationMonitor.putExtra("meters", meters);
		startService(locationMonitor); 
		locationMonitorSeconds = seconds; 
		locationMonitorMeters = meters;
	}

	final void stopLocationMonitor() {
		Log.i(Content.getInstance().appTitle, "-------  stop LocationMonitor");
		Intent locationMonitor = new Intent(this, LocationMonitor.class);
		stopService(locationMonitor); 
	}

    public static Controller getInstance() {
        return instance;
    }

    final void showHome() {
		if (isFinishing())
			return;
		if (canvas == null)
			return;
		if (activeLists == null)
			return;

        ArrayList<Entity> contentHomeEntities = new ArrayList<>();

		int i;
        
        // Lists are released newest first. If any remain in activeLists afterwards, only the first
        // one is refreshed below instead of rebuilding home.
        for (i = activeLists.size() - 1; i > -1; i--)
        	activeLists.get(i).dealloc();
        	
		// release map, so that we can rebuild it
		if (isMapOpen())
			mapAdapter.destroy();
  
        canvas.removeAllViews();
        
        if (activeLists.size() == 0) {
	        try {
				if (Content.getInstance().isLocalHandler()) {
					// If contentHomeEntities is empty, get(0) throws, and the outer handler
					// reports it as a configuration error.
					Entity homeEntity = Content.getInstance().activeContent.contentHomeEntities.get(0);
					String homeEntityName = homeEntity != null ? homeEntity.entityName : null;
					Content.getInstance().homeEntityNames.clear();

					SQLiteDatabase db = getDBHelper().getReadableDatabase();
					Cursor rows = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' ORDER BY UPPER(name)", null);
					if (rows.getCount() > 0) {
						rows.moveToFirst();
						while (!rows.isAfterLast()) {
							String tableName = rows.getString(0);
							if (!tableName.equals("android_metadata")) {
								try {
									String realTableName = tableName;
									String realTableCount = "-1";

									// the stored name may carry a count after the first ':'
									Cursor row = db.rawQuery("SELECT name FROM " + tableName + " WHERE name IS NOT NULL", null);
									if (row.getCount() > 0) {
										row.moveToFirst();
										if (row.getCount() > 0) {
											String item = row.getString(0);
											// The stored name has the form "name:count". For
											// example, "Orders:12" gives the name "Orders" and the
											// count "12". Without a ':' the whole value is the
											// name and the count stays "-1". The loop index i is
											// reused here, which is fine because its loop has
											// already finished.
											i = item.indexOf(':');
											if  (i > -1) {
												realTableName = item.substring(0, i);
												realTableCount = item.substring(i+1);
											} else
												realTableName = item;
										}
									}
									row.close();

									// Tables named "unknown", or whose stored name is the text
									// "null", are dropped rather than listed.
									if (tableName.equalsIgnoreCase("unknown") || realTableName.equalsIgnoreCase("null")) {
										String cmd = "drop table if exists " + tableName + ";";
										db.execSQL(cmd);
									} else {
										// Only tables whose stored name differs from the table
										// name become home entries. A table with no non-null name
										// row keeps realTableName equal to tableName and is
										// skipped.
										if (!realTableName.equals(tableName) && homeEntityName != null) {
											((ContentHandlerLocal) Content.getInstance().activeContentHandler).createHomeEntitySchema(realTableName);

											EntitySchema entitySchema = Content.getInstance().getEntitySchema(homeEntityName);
											if (entitySchema != null) {
												String image = entitySchema.nodeImages.get(realTableName);
												// With no image configured for this node, it falls
												// back to the first configured home entity's image.
												if (image == null) {
													ArrayList<Entity> homeEntities = Content.getInstance().activeContent.contentHomeEntities;
													image = homeEntities.get(0).getImage();
												}
												Entity node = new Entity(realTableName, null);
												node.setImage(image);
												// If the count text is not an integer, parseInt
												// throws NumberFormatException. The SQLiteException
												// handler below does not catch it, so it ends the
												// whole home build in the outer handler.
												node.setCount(Integer.parseInt(realTableCount));
												contentHomeEntities.add(node);
												Content.getInstance().homeEntityNames.add(realTableName);
											}
										}
									}

								} catch (SQLiteException e) {
									// On an SQLite error the table's rows are deleted but the
									// table stays. The warning is posted to the UI thread because
									// this code may not be running there.
									db.delete(tableName, null, null);

									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											showWarning("'" + tableName + "' " + displayUtilities.getStringResource("was deleted due to an internal error. Please reload it."));
										}
									});

								}
							}
							rows.moveToNext();
						}
					}

					rows.close();
					SQLiteDatabase.releaseMemory();

					Collections.sort(contentHomeEntities, ((ContentHandlerLocal)Content.getInstance().activeContentHandler).getHomeComparator());
				}

	        	NodeList nodeList = new NodeList(null);
	        	nodeList.listTitle = Content.getInstance().activeContent.contentTitle;
	        	nodeList.headerContent = Content.getInstance().activeContent.contentHeader;
	        	nodeList.footerContent = Content.getInstance().activeContent.contentFooter;
				nodeList.buildList(Content.getInstance().isLocalHandler() ? contentHomeEntities : Content.getInstance().activeContent.contentHomeEntities);
				// For a remote handler the list stays hidden until updateHome has fetched counts
				// on the worker thread and made it visible.
				nodeList.getListBox().setVisibility(Content.getInstance().isLocalHandler() ? View.VISIBLE : View.INVISIBLE);
				nodeList.showList();

				if (Content.getInstance().isLogonRequired() && !Content.getInstance().isLogonValid())
					doShowLogon();
				else {
					topBar.showBack(true);
					topBar.setLabel(Content.getInstance().activeContent.contentTitle);
					topBar.showHistory(true);
					topBar.showNavigation(true);
					if (!Content.getInstance().isLocalHandler())
						runOnWorkerThread(new Runnable() { @Override public void run() { updateHome(); }});
					else
						nodeList.updateWidgets();
				}

		        // Navigation history is reset only after a full rebuild, never in the refresh
		        // branch.
		        previousButtons.clear();
		        returnButton = null;

			} catch (Exception e) {
			    reportException(e);
				showError(Html.fromHtml(displayUtilities.getStringResource("Error during build of home items from configuration:") + "<p>" + Utilities.getExceptionMessage(e)).toString());
			}
			finally {
				// Clicks are unlocked even when the build fails, so the screen cannot stay locked.
				lockClick(false);
			}
        }
        else {
        	((NodeList)activeLists.get(0)).updateWidgets();
        	topBar.showBack(true);
        	topBar.setLabel(Content.getInstance().activeContent.contentTitle);
        	topBar.showNavigation(true);
        	updateBackButton();

        	lockClick(false);
        }
    }

    final void updateHome() {
		try {
			ArrayList<Entity> nodes = null;
			// With no home entities the service call is skipped, but the UI update below still
			// runs.
			if (!Content.getInstance().activeContent.contentHomeEntities.isEmpty()) {
				Message message = new Message("", Content.getInstance().clientID, Content.getInstance().clientModel, 
						Content.getInstance().app, Content.getInstance().activeContent.userID, Content.getInstance().location, Content.getInstance().locale, Content.getInstance().activeContent.token);
				message.serviceAction = Message.Action.Count;
				nodes = Content.getInstance().activeContent.contentHomeEntities;
				for (Entity node : nodes) {
					if (node == null)
						continue;
					if (Content.getInstance().getEntitySchema(node.entityName) != null
							&& Content.getInstance().getIDs(node.entityName).size() > 0) {
						message.entityData.put(node.entityName, Content.getInstance().getIDs(node.entityName).get(0));
						// Each entity with a schema and at least one ID sends its first ID, with
						// -1 as the node placeholder.
						message.entityNodes.put(node.entityName, -1);
					}
				}
				message = Content.getInstance().activeContentHandler.service(message);
				// Counts and choice preloading are applied only when returnCode is 9. Otherwise
				// the nodes keep their previous counts.
				if (message.returnCode == Message.ReturnCode.RecordFound) {
					for (Entity node : nodes) {
						if (node == null)
							continue;
						if (Content.getInstance().getEntitySchema(node.entityName) == null)
							continue;

						// An entity missing from the reply gets a count of -1.
						if (message.entityNodes.containsKey(node.entityName))
							node.setCount(message.entityNodes.get(node.entityName));
						else
							node.setCount(-1);

						if (Content.getInstance().activeContentHandler != null && Content.getInstance().activeContentHandler instanceof AbstractContentHandler) {
							// Failures while loading choice lists or conditions are ignored, so
							// one entity cannot stop the others from loading.
							try {
								((AbstractContentHandler)Content.getInstance().activeContentHandler).getChoiceLists(node.entityName);
							} catch (Exception e1) {
							}
							try {
								((AbstractContentHandler)Content.getInstance().activeContentHandler).getConditions(node.entityName);
							} catch (Exception e1) {
							}
							// Preload the choices of all selection attributes
							EntitySchema entitySchema = Content.getInstance().getEntitySchema(node.entityName);
							if (entitySchema != null) {
								HashMap<String, AttributeSchema> entityAttributes = entitySchema.attributes;
								for(Map.Entry<String, AttributeSchema> entry : entityAttributes.entrySet()) {
									AttributeSchema attributeSchema = entry.getValue();
									if (attributeSchema != null) {
										if (Attribute.isSelectionAttribute(attributeSchema.getType()))
											Content.getInstance().getChoices(node.entityName, attributeSchema.getName());
									}
								}
							}
						}
					}
				}
			}

			// Always update the ui, even if no records are expected
			runOnUiThread(new Runnable() {
				@Override 
				public void run() {
					// This assumes the home list is at index 0 of activeLists. It runs on the UI
					// thread because it touches views.
					NodeList nodeList = (NodeList)activeLists.get(0);
					nodeList.buildList(Content.getInstance().activeContent.contentHomeEntities);
					nodeList.listBox.setVisibility(Content.getInstance().activeContent.contentHomeEntities.isEmpty() ? View.INVISIBLE : View.VISIBLE);
					nodeList.listBox.getAdapter().notifyDataSetChanged();
					nodeList.updateWidgets();
				}
			});
		} catch (final Exception e) { 
		    reportException(e);
		    runOnUiThread(new Runnable() { @Override public void run() { showWarning(Utilities.getExceptionMessage(e)); }});
		}
	}

	final void doShowLogon() {
		if (!activeLists.isEmpty()) {
			if (activeLists.get(0).isNodeList) {
				NodeList nodeList = (NodeList)activeLists.get(0);
				nodeList.createLogonDialog();
				nodeList.showLogonDialog(false);
			}
		}
	}

    final void doShowLogout() {

		DialogInterface.OnClickListener doLogout = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Runnable postLogout = new Runnable() { @Override public void run() { displayUtilities.updateActionButton(logonButton, "logon", "Login", false); }};
				Runnable logout = new Runnable() { @Override public void run() { logOut(); }};
				// Logout runs off the UI thread; the logon button is reset afterwards by
				// postLogout.
				runOnWorkerThread(logout, postLogout);
			}
		};

		DialogInterface.OnClickListener doNothing = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		};

		// Any showing dialog is cancelled before a new one replaces it. The dismiss listener
		// clears the field so a stale dialog is never reused.
		if (alert != null && alert.isShowing())
			alert.cancel();
		alert = new AlertDialog.Builder(this).create();
		alert.setTitle(displayUtilities.getStringResource("Confirm Logout"));
		alert.setMessage(displayUtilities.getStringResource("Do you want to logout?"));
		alert.setButton(DialogInterface.BUTTON_POSITIVE, displayUtilities.getStringResource("Yes"), doLogout);
		alert.setButton(DialogInterface.BUTTON_NEGATIVE, displayUtilities.getStringResource("No"), doNothing);
		alert.setCancelable(false);
		alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override public void onDismiss(DialogInterface view) { alert = null; }
		});
		if (!isFinishing())
			alert.show();
	}

	final void logon() {
		postToDash("Logon", null);
		retrieveOfflineData();
	}

    final void logOut() {
		if (Content.getInstance().activeContentHandler != null && Content.getInstance().activeContent != null) {
			try {
				postToDash("Logout", null);
				storeOfflineData();

				Content.getInstance().activeContentHandler.logout(Content.getInstance().activeContent.userID);

				Content.getInstance().reset();
				// After the reset, the home entities go back to the base set configured before
				// logon.
				Content.getInstance().activeContent.contentHomeEntities = Content.getInstance().activeContent.contentHomeEntitiesBase;

				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						canvas.setInAnimation(fadeIn);
						canvas.setOutAnimation(stay);

						int i;
						// Index 0, the home list, and the first canvas child are kept; everything
						// above them is released.
						for (i = activeLists.size() - 1; i > 0; i--)
							activeLists.get(i).dealloc();
						for (i = canvas.getChildCount() - 1; i > 0; i--)
							canvas.removeViewAt(i);

						if (!activeLists.isEmpty()) {
							NodeList nodeList = (NodeList) activeLists.get(0);
							nodeList.listBox.setVisibility(View.INVISIBLE);
						}

						setTopBarLabel();
						updateBackButton();
					}
				});

				// If notifications were turned on, then remove them
				NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				// Pending notifications are cleared on every logout.
				mNotificationManager.cancelAll();
			} catch (Exception e) {
				reportException(e);
			}
		}
    }

    final void initSettings() {
    	// Nothing is done without preferences, active content, its settings list and its title,
    	// because the title is part of every key.
    	if (clientPreferences != null && Content.getInstance().activeContent != null && Content.getInstance().activeContent.contentHomeSettings != null && Content.getInstance().activeContent.contentTitle != null) {
	    	String settingsKey;
	    	boolean nullFound = false;
	    	String value;
	    	SharedPreferences.Editor preferencesEdit = clientPreferences.edit();
	
	    	ArrayList<Attribute> settingsAttrs = Content.getInstance().activeContent.contentHomeSettings;
	    	for (Attribute attribute: settingsAttrs) {
	    		String key = attribute.name;
	
	     		// For example, title "Shop" and setting "server" give the key
	     		// "Shop:**settings**:server".
	     		settingsKey = Content.getInstance().activeContent.contentTitle + ":**settings**:" + key;
				// A stored value wins over the configured default. The default is written back
				// when nothing is stored, and a null result removes the key.
				value = clientPreferences.getString(settingsKey, attribute.value);
				if (value != null)
					preferencesEdit.putString(settingsKey, value);
				else
					preferencesEdit.remove(settingsKey);
				if (attribute.required && TextUtils.isEmpty(value))
					nullFound = true;	// a required setting has no value yet
	    	}
			
			preferencesEdit.apply();
			
			// The settings screen opens if any required setting is still empty after defaults are
			// applied.
			if (nullFound)
				showSettings();
    	}

	}

    final void showSettings() {
        hideProgressDialog();
        final ArrayList<Field> preferencesFields = getPreferenceFields();
        final ArrayList<Attribute> settingsAttrs = Content.getInstance().activeContent.contentHomeSettings;
        // The form lists the content's own settings first and the local preferences after them, in
        // one array sized for both. The second loop continues from the index the first one leaves
        // off at.
        final Field[] fields = new Field[preferencesFields.size() + settingsAttrs.size()];
        int i = 0;
        for (final Attribute attr : settingsAttrs) {
            final String value = clientPreferences.getString(Content.getInstance().activeContent.contentTitle + ":**settings**:" + attr.name, attr.value);
            fields[i] = new Field(null, attr.name, attr.label, attr.instruction, attr.type, attr.length, attr.decimals,
                    attr.editable, attr.required, attr.visible, attr.monitored, value, attr.choices, attr.calculation, attr.pattern);
            i ++;
        }
        for (final Field field : preferencesFields) fields[i++] = field;
        final String settingsInstructions = displayUtilities.getStringResource("Change the settings, then tap Save");
        // With no list open, a temporary NodeList hosts the dialog. closeList records this so
        // cancel can deallocate that list again.
        final boolean closeList = getActiveList() == null;
        if (closeList) activeLists.add(new NodeList(null));
        final FieldPanel fieldPanel = new FieldPanel(fields, true, false, "horizontal", settingsInstructions);
        // An open logon dialog is hidden while settings are shown. Cancel recreates and re-shows
        // it, based on this flag captured now.
        final boolean logonDialogOpen = getActiveList().isNodeList && ((NodeList) getActiveList()).logonDialog != null;
        if (logonDialogOpen) getActiveList().showActionDialog(false, null, ((NodeList) getActiveList()).logonDialog,false);
        final Runnable cancel = new Runnable() {
            public void run() {
                // A null settingsDialog means the dialog was already dismissed, so a second cancel
                // does nothing.
                if (settingsDialog != null && getActiveList() != null) {
                    getActiveList().showActionDialog(false, null, settingsDialog,false);
                    // Clearing the dialog, its tag and the field panel waits 500 ms. It is skipped
                    // if the activity is finishing by then.
                    runOnUiThreadDelayed(new Runnable() {
                        public void run() {
                            if (!isFinishing() && settingsDialog != null) {
                                settingsDialog.setTag(null);
                                settingsDialog = null;
                                fieldPanel.dealloc();
                                if (getActiveList() != null) {
                                    if (logonDialogOpen) {
                                        ((NodeList) getActiveList()).createLogonDialog();
                                        ((NodeList) getActiveList()).showLogonDialog(false);
                                    }
                                    if (closeList) getActiveList().dealloc();
                                }
                            }
                        }
                    }, 500L);
                }
            }
        };
        final Runnable execute = new Runnable() {
            public void run() {
                if (settingsDialog != null) {
                    try {
                        final HashMap<String, Object> settings = new HashMap<>();
                        for (final Field field : fields) {
                            // Only content settings go to the content handler. Fields whose names
                            // carry the "**preferences**:" prefix, and special field types, are
                            // left out.
                            if (!Attribute.isSpecialAttribute(field.fieldType) && !field.fieldName.startsWith("**preferences**:"))
                                settings.put(field.fieldName, field.getValue());
                        }
                        // The handler runs before anything is written to SharedPreferences. If it
                        // throws, no setting or preference is saved, the warning is shown and the
                        // dialog stays open.
                        Content.getInstance().activeContentHandler.settings(settings);
                        // This is read before the edit is applied so a change in clustering can be
                        // detected after saving.
                        final boolean isClusterMarkersPre = clientPreferences.getBoolean("**preferences**:clusterMarkers", true);
                        final SharedPreferences.Editor preferencesEdit = clientPreferences.edit();
                        for (final Field field : fields) {
                            if (!Attribute.isSpecialAttribute(field.fieldType)) {
                                final int type = field.fieldType;
                                String key = field.fieldName;
                                final Object value =  field.getValue();
                                // Content settings are always stored as strings under the
                                // per-content key. A null value removes the key, so the attribute
                                // default returns next time.
                                if (!key.startsWith("**preferences**:")) {
                                    key = Content.getInstance().activeContent.contentTitle + ":**settings**:" + key;
                                    if (value != null) preferencesEdit.putString(key, value.toString());
                                    else preferencesEdit.remove(key);
                                } else if (value != null) {
                                    // Checkable preferences are stored as booleans because they
                                    // are read back with getBoolean. A string stored under the
                                    // same key would make getBoolean throw ClassCastException.
                                    if (Attribute.isCheckableAttribute(type)) preferencesEdit.putBoolean(key, Boolean.parseBoolean(value.toString()));
                                    else preferencesEdit.putString(key, value.toString());
                                    // After choosing a navigation app that is not installed, the
                                    // user is offered its store page. Declining changes nothing;
                                    // the choice stays saved either way.
                                    if (key.equals("**preferences**:navigation")) {
                                        runOnUiThread(new Runnable() {
                                            public void run() {
                                                // These cases must match the choice names listed for
                                                // the navigation field in getPreferenceFields. A
                                                // value with no matching case shows nothing.
                                                switch (value.toString()) {
                                                    case "Google": 
                                                        if (!isAppInstalled("com.google.android.apps.maps")) {
                                                            final DialogInterface.OnClickListener yes = new DialogInterface.OnClickListener() {
                                                                public void onClick(DialogInterface dialog, int id) {
                                                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.apps.maps")));
                                                                }
                                                            };
                                                            showConfirm(displayUtilities.getStringResource("Google Navigation was not found. Do you want to install it?"), yes, null);
                                                        }
                                                        break;
                                                    case "Waze": 
                                                        if (!isAppInstalled("com.waze")) {
                                                            final DialogInterface.OnClickListener yes = new DialogInterface.OnClickListener() {
                                                                public void onClick(DialogInterface dialog, int id) {
                                                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.waze")));
                                                                }
                                                            };
                                                            showConfirm(displayUtilities.getStringResource("Waze was not found. Do you want to install it?"), yes, null);
                                                        }
                                                        break;
                                                    case "Navigon": 
                                                        if (!isAppInstalled("com.navigon.navigator_one")) {
                                                            final DialogInterface.OnClickListener yes = new DialogInterface.OnClickListener() {
                                                                public void onClick(DialogInterface dialog, int id) {
                                                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.navigon.navigator_one")));
                                                                }
                                                            };
                                                            showConfirm(displayUtilities.getStringResource("Navigon was not found. Do you want to install it?"), yes, null);
                                                        }
                                                        break;
                                                    case "TomTom": 
                                                        if (!isAppInstalled("com.tomtom.mydrive")) {
                                                            final DialogInterface.OnClickListener yes = new DialogInterface.OnClickListener() {
                                                                public void onClick(DialogInterface dialog, int id) {
                                                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.tomtom.mydrive")));
                                                                }
                                                            };
                                                            showConfirm(displayUtilities.getStringResource("TomTom was not found. Do you want to install it?"), yes, null);
                                                        }
                                                        break;
                                                    case "MapFactor": 
                                                        if (!isAppInstalled("com.mapfactor.navigator")) {
                                                            final DialogInterface.OnClickListener yes = new DialogInterface.OnClickListener() {
                                                                public void onClick(DialogInterface dialog, int id) {
                                                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.mapfactor.navigator")));
                                                                }
                                                            };
                                                            showConfirm(displayUtilities.getStringResource("MapFactor was not found. Do you want to install it?"), yes, null);
                                                        }
                                                        break;
                                                    case "MAPS.ME": 
                                                        if (!isAppInstalled("com.mapswithme.maps.pro")) {
                                                            final DialogInterface.OnClickListener yes = new DialogInterface.OnClickListener() {
                                                                public void onClick(DialogInterface dialog, int id) {
                                                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.mapswithme.maps.pro")));
                                                                }
                                                            };
                                                            showConfirm(displayUtilities.getStringResource("Maps.me was not found. Do you want to install it?"), yes, null);
                                                        }
                                                        break;
                                                    case "Navmii": 
                                                        if (!isAppInstalled("com.navfree.android.OSM.USA")) {
                                                            final DialogInterface.OnClickListener yes = new DialogInterface.OnClickListener() {
                                                                public void onClick(DialogInterface dialog, int id) {
                                                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.navfree.android.OSM.USA")));
                                                                }
                                                            };
                                                            showConfirm(displayUtilities.getStringResource("Navmii was not found. Do you want to install it?"), yes, null);
                                                        }
                                                        break;
                                                    case "OsmAnd": 
                                                        if (!isAppInstalled("net.osmand")) {
                                                            final DialogInterface.OnClickListener yes = new DialogInterface.OnClickListener() {
                                                                public void onClick(DialogInterface dialog, int id) {
                                                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=net.osmand")));
                                                                }
                                                            };
                                                            showConfirm(displayUtilities.getStringResource("OsmAnd was not found. Do you want to install it?"), yes, null);
                                                        }
                                                        break;
                                                    case "Sygic": 
                                                        if (!isAppInstalled("com.sygic.incar")) {
                                                            final DialogInterface.OnClickListener yes = new DialogInterface.OnClickListener() {
                                                                public void onClick(DialogInterface dialog, int id) {
                                                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.sygic.incar")));
                                                                }
                                                            };
                                                            showConfirm(displayUtilities.getStringResource("Sygic was not found. Do you want to install it?"), yes, null);
                                                        }
                                                        break;
                                                    case "HERE": 
                                                        if (!isAppInstalled("com.here.app.maps")) {
                                                            final DialogInterface.OnClickListener yes = new DialogInterface.OnClickListener() {
                                                                public void onClick(DialogInterface dialog, int id) {
                                                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.here.app.maps")));
                                                                }
                                                            };
                                                            showConfirm(displayUtilities.getStringResource("HERE was not found. Do you want to install it?"), yes, null);
                                                        }
                                                        break;
                                                }
                                            }
                                        });
                                    }
                                } else preferencesEdit.remove(key);
                            }
                        }
                        // apply() writes to disk asynchronously, but the in-memory values are
                        // updated at once. The getBoolean calls below therefore see the new
                        // values.
                        preferencesEdit.apply();
                        // Destination line and pulsing circles are applied to the open map right
                        // away. Clustering is not; the user is only told to reopen the map.
                        if (isMapOpen()) {
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    if (mapAdapter.destinationLine != null) mapAdapter.destinationLine.setVisible(clientPreferences.getBoolean("**preferences**:destinationLine", true));
                                    if (mapAdapter.circleAnimator != null) {
                                        if (clientPreferences.getBoolean("**preferences**:pulsatingCircles", true)) {
                                            if (!mapAdapter.circleAnimator.isRunning()) mapAdapter.circleAnimator.start();
                                        } else if (mapAdapter.circleAnimator.isRunning()) mapAdapter.circleAnimator.end();
                                    }
                                    final boolean isClusterMarkersPost = clientPreferences.getBoolean("**preferences**:clusterMarkers", true);
                                    if (isClusterMarkersPre != isClusterMarkersPost) showInformation(displayUtilities.getStringResource("Close and re-open map to see cluster changes."));
                                }
                            });
                        }
                        // When translation is off, the language cache is removed after saving.
                        if (!clientPreferences.getBoolean("**preferences**:translate", false)) removeLanguageCache();
                        runOnUiThread(new Runnable() {
                            public void run() {
                                // Every open list picks up the unit and count preferences, then is
                                // redrawn. Imperial defaults to true, so lists show imperial units
                                // until the preference is turned off.
                                for (AbstractList list : activeLists) {
                                    ((AbstractListAdapter) list.listBox.getAdapter()).showingMetric = !Controller.getInstance().clientPreferences.getBoolean("**preferences**:imperial", true);
                                    ((AbstractListAdapter) list.listBox.getAdapter()).showCounts = clientPreferences.getBoolean("**preferences**:showCounts", true);
                                    list.listBox.invalidateViews();
                                }
                                // The dialog closes only after a successful save. On an exception,
                                // cancel is not run and the entered values stay on screen.
                                cancel.run();
                            }
                        });
                    } catch (final Exception exc) {
                        reportException(exc);
                        runOnUiThread(new Runnable() {
                            public void run() {
                                showWarning(Utilities.getExceptionMessage(exc));
                            }
                        });
                    }
                }
            }
        };
        // The dialog must be assigned before the buttons are created and shown. execute and cancel
        // both do nothing while settingsDialog is null.
        settingsDialog = new AbstractList.ActionDialog(this);
        final ViewGroup buttonPanel = getActiveList().createActionDialogButtons(execute, cancel, displayUtilities.getStringResource("Save"), settingsDialog, false);
        // 1 is LinearLayout.VERTICAL: the field panel sits above the button row.
        settingsDialog.setOrientation(1);
        // The field panel takes the remaining height with weight 1, and the buttons keep their own
        // height.
        settingsDialog.addView(fieldPanel, AbstractList.fill_fill1);
        settingsDialog.addView(buttonPanel, AbstractList.fill_wrap);
        settingsDialog.setBackgroundColor(DisplayUtilities.grayBackground);
        // The tag holds the field panel until cancel clears it together with settingsDialog.
        settingsDialog.setTag(fieldPanel);
        getActiveList().showActionDialog(true, displayUtilities.getStringResource("Settings"), settingsDialog,false);
        // The content handler's hook runs after the dialog is shown and receives the fields built
        // above.
        if (Content.getInstance().activeContentHandler instanceof AbstractContentHandler) ((AbstractContentHandler) Content.getInstance().activeContentHandler).onShowSettings(fieldPanel.getFieldsMap());
    }

    /**
     * Builds the local preference fields, each prefilled from SharedPreferences. The default
     * passed here must equal the default used wherever the same key is read elsewhere. For
     * example, clusterMarkers, showCounts, destinationLine and pulsatingCircles default to true;
     * translate defaults to false.
     */
    final ArrayList<Field> getPreferenceFields() {
        final ArrayList<Field> preferences = new ArrayList<>();
        // Divider names carry no "**preferences**:" prefix, so the save loop does not treat them
        // as preferences.
        final Field divPref = new Field(null, "preferencesDiv", "Preferences", null, Attribute.Type.DIVIDER, 0, 0, false, false, true, false, null, null, null, null);
        preferences.add(divPref);
        final boolean showCountsValue = clientPreferences.getBoolean("**preferences**:showCounts", true);
        final Field showCounts = new Field(null, "**preferences**:showCounts", "Show Record Counts", "Show record counts in lists.", Attribute.Type.BOOLEAN, 0, 0, true, false, true, false, Boolean.toString(showCountsValue), null, null, null);
        preferences.add(showCounts);
        // Dual screen is offered only when the app both allows split screen and supports
        // landscape.
        if (allowSplitScreen && isLandscapeSupported) {
            final boolean dualScreenLandscapeValue = clientPreferences.getBoolean("**preferences**:dualScreenLandscape", true);
            final Field dualScreenLandscape = new Field(null, "**preferences**:dualScreenLandscape", "Dual Screen in Landscape", "Show split screen when in landscape orientation.", Attribute.Type.BOOLEAN, 0, 0, true, false, true, false, Boolean.toString(dualScreenLandscapeValue), null, null, null);
            preferences.add(dualScreenLandscape);
        }
        // Translation is offered only with a non-empty license key and a default language other
        // than English. The label names the device's display language, for example "Auto Translate
        // to Deutsch".
        if (apiLicenseKey != null && !apiLicenseKey.isEmpty() && !Locale.getDefault().getLanguage().equalsIgnoreCase("en")) {
            final boolean translateValue = clientPreferences.getBoolean("**preferences**:translate", false);
            final Field translate = new Field(null, "**preferences**:translate", "Auto Translate to " + Locale.getDefault().getDisplayLanguage(), "Auto translate labels and messages. Use of this feature may slow down the app the first time translations are done.", Attribute.Type.BOOLEAN, 0, 0, true, false, true, false, Boolean.toString(translateValue), null, null, null);
            preferences.add(translate);
        }
        // All map preferences appear only when both mapping and location are supported. Without
        // them, the map keys keep whatever value is already stored or their defaults.
        if (isMappingSupported && isLocationSupported) {
            final Field divMap = new Field(null, "mapDiv", "Maps", null, Attribute.Type.DIVIDER, 0, 0, false, false, true, false, null, null, null, null);
            preferences.add(divMap);
            final boolean imperialValue = clientPreferences.getBoolean("**preferences**:imperial", true);
            final Field imperial = new Field(null, "**preferences**:imperial", "Imperial Units", "Use Imperial units instead of Metric for distance.", Attribute.Type.BOOLEAN, 0, 0, true, false, true, false, Boolean.toString(imperialValue), null, null, null);
            preferences.add(imperial);
            final boolean clusterMarkersValue = clientPreferences.getBoolean("**preferences**:clusterMarkers", true);
            final Field clusterMarkers = new Field(null, "**preferences**:clusterMarkers", "Cluster Map Markers", "Cluster the map markers when zoomed out.", Attribute.Type.BOOLEAN, 0, 0, true, false, true, false, Boolean.toString(clusterMarkersValue), null, null, null);
            preferences.add(clusterMarkers);
            final boolean destinationLineValue = clientPreferences.getBoolean("**preferences**:destinationLine", true);
            final Field destinationLine = new Field(null, "**preferences**:destinationLine", "Show Line to Destination", "Show red line from your location to destination.", Attribute.Type.BOOLEAN, 0, 0, true, false, true, false, Boolean.toString(destinationLineValue), null, null, null);
            preferences.add(destinationLine);
            final boolean pulsatingCirclesValue = clientPreferences.getBoolean("**preferences**:pulsatingCircles", true);
            final Field pulsatingCircles = new Field(null, "**preferences**:pulsatingCircles", "Show Pulsating Circles", "Show blue circles radiating out from your location.", Attribute.Type.BOOLEAN, 0, 0, true, false, true, false, Boolean.toString(pulsatingCirclesValue), null, null, null);
            preferences.add(pulsatingCircles);
            final boolean fitOnMapValue = clientPreferences.getBoolean("**preferences**:fitOnMap", false);
            final Field fitOnMap = new Field(null, "**preferences**:fitOnMap", "Fit All on Map", "Zoom map to fit all markers when opening the map.", Attribute.Type.BOOLEAN, 0, 0, true, false, true, false, Boolean.toString(fitOnMapValue), null, null, null);
            preferences.add(fitOnMap);
            final boolean showNearestOnMapValue = clientPreferences.getBoolean("**preferences**:showNearestOnMap", true);
            final Field showNearestOnMap = new Field(null, "**preferences**:showNearestOnMap", "Show Nearest on Map", "Center on nearest marker when opening the map.", Attribute.Type.BOOLEAN, 0, 0, true, false, true, false, Boolean.toString(showNearestOnMapValue), null, null, null);
            preferences.add(showNearestOnMap);
            // Navigation is stored as a string and defaults to "Google". Each name in the choices
            // string must match a case in the save handler's switch, or no install prompt is shown
            // for it.
            final String navigationValue = clientPreferences.getString("**preferences**:navigation", "Google");
            final Field navigation = new Field(null, "**preferences**:navigation", "Navigation", "Select the app to use for turn-by-turn navigation.", Attribute.Type.CHOICE, 0, 0, true, false, true, false, navigationValue, "Google | Waze | Navigon | Navmii | OsmAnd | Sygic | MapFactor | MAPS.ME | HERE", null, null);
            preferences.add(navigation);
        }
        return preferences;
    }

  final void showQueueDialog() {
    hideProgressDialog();
    // Computed once and captured by the adapter and layout below.
    final int pixels8Dip = DisplayUtilities.getPixelsFromDips(8), pixels12Dip = DisplayUtilities.getPixelsFromDips(12), pixels18Dip = DisplayUtilities.getPixelsFromDips(18);
    // These lists run parallel to offlineQueueData: index i in each describes the file at index i.
    // Every read below relies on them staying the same length.
    ArrayList<Entity> entityArray = new ArrayList<>();
    ArrayList<String> taskArray = new ArrayList<>(), taskTitleArray = new ArrayList<>(), taskDataArray = new ArrayList<>(), taskTimestampArray = new ArrayList<>(), entityTitleArray = new ArrayList<>();
    ArrayList<AppCompatCheckBox> checkboxArray = new ArrayList<>();
    ArrayList<Boolean> completedArray = new ArrayList<>(), deletedArray = new ArrayList<>();
    if(!offlineQueueData.isEmpty())
      for(Iterator<String> iter = offlineQueueData.iterator(); iter.hasNext();) {
        String file = iter.next();
        Parcel parcel = Parcel.obtain();
        try {
          byte[] data = Utilities.getBytes(openFileInput(file));
          parcel.unmarshall(data, 0, data.length);
          parcel.setDataPosition(0);
          Bundle taskBundle = parcel.readBundle();
          Entity selectedEntity = (Entity)taskBundle.getSerializable("selectedEntity");
          String task = taskBundle.getString("task"), taskTimestamp = taskBundle.getString("taskTimestamp"), taskTitle = taskBundle.getString("taskTitle"), taskData = taskBundle.getString("taskData"), entityTitle = taskBundle.getString("entityTitle");
          entityArray.add(selectedEntity);
          taskArray.add(task);
          taskTimestampArray.add(taskTimestamp);
          taskTitleArray.add(taskTitle);
          taskDataArray.add(taskData);
          entityTitleArray.add(entityTitle);
          StringBuilder html = new StringBuilder();
          html.append("<html><body>");
          html.append("<b>").append(taskTitle).append("</b>");
          html.append("<br><u><font color=gray>").append(taskTimestamp).append("</font></u>");
          html.append("<br><i>").append(entityTitle).append("</i>");
          html.append("</body></html>");
          // These checkboxes are never attached to a view. They hold each row's text, checked and
          // enabled state, and getView copies from them into the recycled row views.
          AppCompatCheckBox checkbox = new AppCompatCheckBox(this);
          checkbox.setText(Html.fromHtml(html.toString()));
          checkboxArray.add(checkbox);
          completedArray.add(FALSE);
          deletedArray.add(FALSE);
        }
        catch(Exception e) {
          reportException(e);
          iter.remove();
          updateQueueButton();
        }
        finally {
          parcel.recycle();
        }
      }
    AppCompatTextView viewMeasurer = new AppCompatTextView(this);
    viewMeasurer.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17.0f);
    int maxWidth = 0;
    // Widest title at 17sp plus 8dip padding on each side; null titles are skipped.
    for(int i = 0; i < taskTitleArray.size(); i++)
      if(taskTitleArray.get(i) != null)
        maxWidth = Math.max(maxWidth, (int)(viewMeasurer.getPaint().measureText(taskTitleArray.get(i)) + pixels8Dip * 2));
    // The density is cast to int before multiplying, so with density 2.75 the cap is 2 * 400 =
    // 800px rather than 1100px. The 18dip is added after capping.
    maxWidth = pixels18Dip + Math.min(maxWidth, (int)DisplayUtilities.metrics.density * 400);
    final int maxWidthx = maxWidth;
    final BaseAdapter adapter = new BaseAdapter() {
      @Override
      public int getCount() {
        return offlineQueueData.size();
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
        final AppCompatCheckBox item;
        if(convertView != null && convertView instanceof AppCompatCheckBox)
          item = (AppCompatCheckBox)convertView;
        else {
          item = new AppCompatCheckBox(Controller.this);
          item.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17.0f);
          item.setCompoundDrawablePadding(pixels12Dip);
          item.setPadding(pixels18Dip, pixels8Dip, pixels18Dip, pixels8Dip);
        }
        // Row state is reloaded from the model checkbox every time, because the same view may have
        // shown another position.
        item.setText(checkboxArray.get(position).getText());
        item.setChecked(checkboxArray.get(position).isChecked());
        item.setEnabled(checkboxArray.get(position).isEnabled());
        item.setVisibility(checkboxArray.get(position).getVisibility());
        item.setMaxWidth(maxWidthx);
        // The listener is replaced on every bind so a recycled view writes back to its current
        // position. Submit and Delete read the checked state from the model checkbox.
        item.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
          @Override
          public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            checkboxArray.get(position).setChecked(isChecked);
          }
        });
        return item;
      }
    };
    final ListView list = new ListView(this);
    list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
    list.setClickable(true);
    list.setAdapter(adapter);
    RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    layout.addRule(RelativeLayout.ALIGN_TOP);
    layout.addRule(RelativeLayout.CENTER_IN_PARENT);
    layout.addRule(RelativeLayout.ALIGN_BOTTOM);
    RelativeLayout panel = new RelativeLayout(this);
    panel.addView(list, layout);
    panel.setPadding(pixels8Dip, 0, 0, 0);
    // Runs on a pool thread. Only rows that are checked and not yet completed or deleted are run;
    // a missing network shows a message instead.
    final Runnable submitRunnable = new Runnable() {
      @Override
      public void run() {
        if(!isFinishing())
          if(isNetworkAvailable())
            for(int i = 0; i < offlineQueueData.size(); i++) {
              final Entity entity = entityArray.get(i);
              if(entity != null) {
                final String task = taskArray.get(i), taskTimestamp = taskTimestampArray.get(i), taskTitle = taskTitleArray.get(i), taskData = taskDataArray.get(i), entityTitle = entityTitleArray.get(i);
                final AppCompatCheckBox checkbox = checkboxArray.get(i);
                final Boolean completed = completedArray.get(i), deleted = deletedArray.get(i);
                final int ix = i;
                // Runs synchronously on the same pool thread; only the UI updates are posted to
                // the main thread.
                Runnable execute = new Runnable() {
                  @Override
                  public void run() {
                    try {
                      if(checkbox.isChecked() && !completed && !deleted) {
                        // Prefer the live instance with the same IDs from the map or a matching
                        // open list, falling back to the queued copy.
                        Entity entityX = entity;
                        String entityIDs = entity.getIDs();
                        if(isMapShowing()) {
                          for(Entity item : mapAdapter.items)
                            if(item.getIDs().equals(entityIDs)) {
                              entityX = item;
                              break;
                            }
                        }
                        else
                          for(AbstractList list : activeLists)
                            if(list.parentEntity != null && list.parentEntity.entityName.equals(entity.entityName)) {
                              for(Entity item : list.items)
                                if(item.getIDs().equals(entityIDs)) {
                                  entityX = item;
                                  break;
                                }
                            }
                        boolean success;
                        // The assignment keeps the outcome for the dashboard event below, which is
                        // posted for failures too.
                        if(success = entityX != null && Content.getInstance().runTask(entityX, task)) {
                          if(isMapShowing())
                            mapAdapter.entityList.postTaskRunCleanup(entityX);
                          else
                            for(AbstractList list : activeLists)
                              if(list.parentEntity != null && list.parentEntity.entityName.equals(entityX.entityName)) {
                                if(list.isEntityList) {
                                  EntityList entityList = (EntityList)list;
                                  entityList.postTaskRunCleanup(entityX);
                                }
                                else {
                                  ((NodeList)list).getNodes(true);
                                  if(getPreviousList() != null && getPreviousList().isEntityList && Content.getInstance().refresh)
                                    ((EntityList)getPreviousList()).refreshList();
                                }
                              }
                          runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                              // Marking the row completed makes Delete and a second Finish skip
                              // it, and lets onDismiss remove its file.
                              completedArray.set(ix, TRUE);
                              deletedArray.set(ix, FALSE);
                              StringBuilder html = new StringBuilder();
                              html.append("<html><body>");
                              html.append("<b>").append(taskTitle).append("</b>");
                              html.append("<br><u><font color=gray>").append(taskTimestamp).append("</font></u>");
                              html.append("<br><i>").append(entityTitle).append("</i>");
                              html.append("<br>").append("<font color=#00897b>").append(displayUtilities.getStringResource("Task completed successfully")).append("</font>");
                              html.append("</body></html>");
                              checkbox.setText(Html.fromHtml(html.toString()));
                              // Disabled so a finished task cannot be checked and run again.
                              checkbox.setEnabled(false);
                              checkbox.invalidate();
                            }
                          });
                        }
                        if(isSparkDashSupported)
                          try {
                            JSONObject eventData = new JSONObject();
                            eventData.put("task", task);
                            eventData.put("status", success ? "ok" : "error");
                            eventData.put("message", Content.getInstance().message);
                            eventData.put("data", taskData);
                            postToDash("Task", eventData);
                          }
                          catch(Exception e) {
                            reportException(e);
                          }
                      }
                    }
                    catch(Exception e) {
                      reportException(e);
                      runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                          // On an exception the row stays uncompleted, so its file is kept and the
                          // task can be retried later.
                          completedArray.set(ix, FALSE);
                          deletedArray.set(ix, FALSE);
                          StringBuilder html = new StringBuilder();
                          html.append("<html><body>");
                          html.append("<b>").append(taskTitle).append("</b>");
                          html.append("<br><u><font color=gray>").append(taskTimestamp).append("</font></u>");
                          html.append("<br><i>").append(entityTitle).append("</i>");
                          html.append("<br>").append("<font color=#e84e40>").append(displayUtilities.getStringResource("Task error:")).append(" ").append(Utilities.getExceptionMessage(e)).append("</font>");
                          html.append("</body></html>");
                          checkbox.setText(Html.fromHtml(html.toString()));
                          checkbox.invalidate();
                        }
                      });
                    }
                    finally {
                      runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                          // The visible rows only pick up the model checkbox changes when they are
                          // rebound.
                          list.invalidateViews();
                        }
                      });
                    }
                  }
                };
                execute.run();
                // Called from the pool thread after each queued entity.
                hideProgressDialog();
              }
            }
          else
            runOnUiThread(new Runnable() {
              @Override
              public void run() {
                showInformation(displayUtilities.getStringResource("The network or server is unavailable to run queued tasks."));
              }
            });
      }
    };
    // Deleting only marks the rows. The files are removed in onDismiss, so nothing is lost until
    // the dialog closes.
    final Runnable deleteRunnable = new Runnable() {
      @Override
      public void run() {
        if(!isFinishing()) {
          for(int i = 0; i < offlineQueueData.size(); i++) {
            AppCompatCheckBox checkbox = checkboxArray.get(i);
            Boolean completed = completedArray.get(i), deleted = deletedArray.get(i);
            if(checkbox.isChecked() && !completed && !deleted) {
              String taskTitle = taskTitleArray.get(i), taskTimestamp = taskTimestampArray.get(i), entityTitle = entityTitleArray.get(i);
              completedArray.set(i, FALSE);
              deletedArray.set(i, TRUE);
              StringBuilder html = new StringBuilder();
              html.append("<html><body>");
              html.append("<b>").append(taskTitle).append("</b>");
              html.append("<br><u><font color=gray>").append(taskTimestamp).append("</font></u>");
              html.append("<br><i>").append(entityTitle).append("</i>");
              html.append("<br>").append("<font color=maroon>").append(displayUtilities.getStringResource("Task deleted")).append("</font>");
              html.append("</body></html>");
              //noinspection WrongConstant
              checkbox.setPaintFlags(checkbox.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
              checkbox.setText(Html.fromHtml(html.toString()));
              checkbox.setEnabled(false);
              checkbox.invalidate();
            }
          }
          // Rebinds the rows so they show the marked text and disabled state.
          list.invalidateViews();
        }
      }
    };
    // AlertDialog buttons dismiss the dialog after their listener runs. Finish and Delete get View
    // listeners in onShow so they leave it open; Close keeps this listener and dismisses.
    final DialogInterface.OnClickListener doNothing = new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        //intentionally empty; the button click listeners are replaced once the dialog is shown
      }
    };
    // The old dialog's dismiss listener still runs and cleans up its own rows.
    if(queueDialog != null && queueDialog.isShowing())
      queueDialog.cancel();
    queueDialog = new AlertDialog.Builder(this).create();
    queueDialog.setTitle(displayUtilities.getStringResource("Queued Tasks"));
    queueDialog.setView(panel);
    // Back and outside touches cannot close it, so leaving always goes through Close and the
    // cleanup in onDismiss.
    queueDialog.setCancelable(false);
    queueDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
      @Override
      public void onDismiss(DialogInterface view) {
        if(!isFinishing())
          if(!offlineQueueData.isEmpty()) {
            // i counts original positions; removal goes through the iterator, so the status lists
            // stay indexed as they were built.
            int i = 0;
            for(Iterator<String> iter = offlineQueueData.iterator(); iter.hasNext();) {
              String file = iter.next();
              Boolean completed = completedArray.get(i);
              Boolean deleted = deletedArray.get(i);
              if(completed || deleted) {
                deleteFile(file);
                iter.remove();
              }
              i++;
            }
            // Persists the shortened queue after completed and deleted entries are removed.
            storeOfflineData();
            queueDialog = null;
          }
      }
    });
    queueDialog.setButton(DialogInterface.BUTTON_POSITIVE, displayUtilities.getStringResource("Finish"), doNothing); //listener overridden below
    queueDialog.setButton(DialogInterface.BUTTON_NEUTRAL, displayUtilities.getStringResource("Close"), doNothing);
    queueDialog.setButton(DialogInterface.BUTTON_NEGATIVE, displayUtilities.getStringResource("Delete"), doNothing); //listener overridden below
    queueDialog.setOnShowListener(new DialogInterface.OnShowListener() {
      @Override
      public void onShow(DialogInterface dialog) {
        // Buttons only exist once the dialog is shown, so their listeners are swapped here.
        if(!isFinishing() && queueDialog != null && queueDialog.isShowing()) {
          queueDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
              // The progress dialog goes up before the background run, which hides it.
              showProgressDialog(displayUtilities.translateText("Running") + "...");
              runOnPoolThread(submitRunnable);
            }
          });
          queueDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
              deleteRunnable.run();
            }
          });
        }
      }
    });
    if(!isFinishing())
      queueDialog.show();
  }

  /**
   * CRLF must be replaced first, so that "a\r\nb" becomes "a<p/>b". Replacing LF first would give
   * "a<br/><br/>b". Null yields an empty span.
   */
  final Spanned convertText(String text) {
    return text == null ? Html.fromHtml("<html></html>") : Html.fromHtml(text.replaceAll(CRLF, "<p/>").replaceAll(CR, "<br/>").replaceAll(LF, "<br/>"), htmlImageGetter, htmlTagHandler);
  }

  final void showSnackbar(CharSequence msg, int duration) {
    // No action; the color -1 is unused without action text.
    showSnackbar(msg, duration, null, -1, null);
  }

  final void showSnackbar(CharSequence msg, int duration, CharSequence actionText, int actionTextColor, View.OnClickListener actionListener) {
    // The message is parsed as HTML. Null or blank messages are ignored, as is any call while
    // finishing.
    if(!isFinishing() && msg != null && !msg.toString().trim().isEmpty())
      Snackbar.make(canvas, Html.fromHtml(msg.toString()), duration).setAction(actionText, actionListener).setActionTextColor(actionTextColor).show();
  }

  final void showInformation(String msg) {
    if(!isFinishing() && msg != null && !msg.trim().isEmpty()) {
      hideProgressDialog();
      // Only one alert is kept. Cancelling the previous one runs its cancel listener.
      if(alert != null && alert.isShowing())
        alert.cancel();
      alert = new AlertDialog.Builder(this).create();
      alert.setTitle(displayUtilities.getStringResource("Information"));
      alert.setIcon(informationIcon);
      alert.setMessage(convertText(msg));
      alert.setCancelable(true);
      alert.setCanceledOnTouchOutside(true);
      // resetClickLock runs on back press or an outside touch.
      alert.setOnCancelListener(resetClickLock);
      if(!isFinishing())
        alert.show();
    }
  }

  final void showWarning(String msg) {
    if(!isFinishing() && msg != null && !msg.trim().isEmpty()) {
      hideProgressDialog();
      if(alert != null && alert.isShowing())
        alert.cancel();
      alert = new AlertDialog.Builder(this).create();
      alert.setTitle(displayUtilities.getStringResource("Warning"));
      alert.setIcon(warningIcon);
      alert.setMessage(convertText(msg));
      alert.setCancelable(true);
      alert.setCanceledOnTouchOutside(true);
      alert.setOnCancelListener(resetClickLock);
      if(!isFinishing())
        alert.show();
    }
  }

  final void showError(String msg) {
    if(!isFinishing() && msg != null && !msg.trim().isEmpty()) {
      hideProgressDialog();
      if(alert != null && alert.isShowing())
        alert.cancel();
      alert = new AlertDialog.Builder(this).create();
      alert.setTitle(displayUtilities.getStringResource("Error"));
      alert.setIcon(warningIcon);
      alert.setMessage(convertText(msg));
      alert.setCancelable(true);
      alert.setCanceledOnTouchOutside(true);
      alert.setOnCancelListener(resetClickLock);
      if(!isFinishing())
        alert.show();
    }
  }

  /**
   * Unlike the other alerts, a blank message is still shown and is not converted from HTML.
   */
  final void showConfirm(String msg, DialogInterface.OnClickListener yes, DialogInterface.OnClickListener no) {
    if(alert != null && alert.isShowing())
      alert.cancel();
    alert = new AlertDialog.Builder(this).create();
    alert.setTitle(displayUtilities.getStringResource("Confirm"));
    alert.setIcon(confirmIcon);
    alert.setMessage(msg);
    alert.setButton(DialogInterface.BUTTON_POSITIVE, displayUtilities.getStringResource("Yes"), yes);
    alert.setButton(DialogInterface.BUTTON_NEGATIVE, displayUtilities.getStringResource("No"), no);
    // Not cancellable, so the user must answer Yes or No. The field is cleared when the dialog is
    // dismissed.
    alert.setCancelable(false);
    alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
      @Override
      public void onDismiss(DialogInterface view) {
        alert = null;
      }
    });
    if(!isFinishing())
      alert.show();
  }

  final void showDialog(String title, View content) {
    if(!isFinishing()) {
      hideProgressDialog();
      if(dialog != null && dialog.isShowing())
        dialog.cancel();
      dialog = new AppCompatDialog(this);
      dialog.setTitle(title);
      // Content fills the dialog in both directions.
      dialog.setContentView(content, AbstractList.fill_fill);
      dialog.setCancelable(true);
      dialog.setCanceledOnTouchOutside(true);
      dialog.setOnCancelListener(resetClickLock);
      if(!isFinishing())
        dialog.show();
    }
  }

  final void hideDialog() {
    if(!isFinishing()) {
      hideProgressDialog();
      if(!isFinishing()) {
        dialog.dismiss();
        // Replacing the content detaches the previous view from this dialog, so the same view can
        // be passed to showDialog again.
        dialog.setContentView(new AppCompatTextView(this));
        dialog = null;
      }
    }
  }

  final void showWebDialog(String title, String content, WebViewClient client, Runnable dismissRunnable, boolean useBrowserForExternalLinks, boolean enableZoom, boolean showZoomControls) {
    // Null or empty content shows nothing and leaves any current web dialog open.
    if(!isFinishing() && content != null && content.length() != 0) {
      hideProgressDialog();
      if(webDialog != null)
        webDialog.dismiss();
      webDialog = new WebDialog(this, title, content, client, dismissRunnable, useBrowserForExternalLinks, enableZoom, showZoomControls);
      if(!isFinishing())
        webDialog.show();
    }
  }

  final void showLocationDialog(Field field) {
    if(!isFinishing())
      if(!isLocationPermitted())
        showPermissionFailure(displayUtilities.getStringResource("Location services are not available to show the location dialog. Please enable them in Android settings and app permissions, then restart the app."));
      else {
        hideProgressDialog();
        if(isLocationDialogOpen())
          locationDialog.dismiss();
        locationDialog = new LocationDialog(this, field);
        // The dialog's own location request is checked against the device settings before it is
        // used.
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
            .addLocationRequest(locationDialog.locationRequest)
            .setAlwaysShow(true);
        checkLocationSettings(googleApiClient, builder, LOCATION_SETTINGS_DIALOG_REQUEST_CODE);
      }
  }

    /**
     * Any progress dialog and any earlier coordinate dialog are closed first, so only one is open.
     */
    final void showWGS84Dialog(Field field) {
        if (!isFinishing()) {
            hideProgressDialog();
            if (wgs84Dialog != null) wgs84Dialog.dismiss();
            wgs84Dialog = new WGS84Dialog(this, field);
            if (!isFinishing()) wgs84Dialog.show();
        }
    }

    final void showMediaDialog(String title, String content,
                               int type, int position,
                               boolean startPlayer) {
        if (!isFinishing()) {
            // Null, empty or whitespace-only content opens nothing and leaves any current dialog
            // as it is.
            if ((content != null && !content.trim().isEmpty())) {
                hideProgressDialog();
                if (mediaDialog != null) mediaDialog.dismiss();
                mediaDialog = new MediaDialog(this, title, content, type, position, startPlayer);
                if (!isFinishing()) mediaDialog.show();
            }
        }
    }

    final void showProgressDialog(String message) {
        showProgressDialog(message, true, true);
    }

    /**
     * When noProgress is true, an indeterminate wait dialog is shown. Otherwise a progress dialog
     * is shown with its maximum and count set from the new dialog's own fields. Any earlier dialog
     * of the same kind is dismissed first, so at most one of each is open.
     */
    final void showProgressDialog(final String message, final boolean noProgress, final boolean cancelable) {
        if (!isFinishing()) {
            progressMonitor.setProgressMessage(message);
            if (!noProgress) {
                if (progressMonitor.progressDialog != null) progressMonitor.progressDialog.dismiss();
                progressMonitor.progressDialog = progressMonitor.new ProgressMonitorDialog(this);
                progressMonitor.progressDialog.setMax(progressMonitor.progressDialog.progressMax);
                progressMonitor.progressDialog.setProgress(progressMonitor.progressDialog.progressCount);
                // Showing a dialog on a finishing activity can throw, so this is checked again
                // just before show.
                if (!isFinishing() && progressMonitor.progressDialog != null) {
                    progressMonitor.cancelable = cancelable;
                    progressMonitor.progressDialog.show();
                }
            } else {
                if (progressMonitor.waitDialog != null) progressMonitor.waitDialog.dismiss();
                progressMonitor.waitDialog = progressMonitor.new WaitDialog(this);
                if (!isFinishing()) {
                    progressMonitor.cancelable = cancelable;
                    progressMonitor.waitDialog.show();
                }
            }
        }
    }

    /**
     * Closes at most one dialog, the progress dialog if there is one, otherwise the wait dialog.
     * If both exist, the wait dialog stays open until the next call.
     */
    final void hideProgressDialog() {
        if (!isFinishing()) {
            try {
                if (progressMonitor.progressDialog != null) {
                    progressMonitor.progressDialog.dismiss();
                    progressMonitor.progressDialog = null;
                } else if (progressMonitor.waitDialog != null) {
                    progressMonitor.waitDialog.dismiss();
                    progressMonitor.waitDialog = null;
                }
            } catch (Exception e) {
                reportException(e);
            }
        }
    }

    /**
     * Each web view's client is detached before destroy so no client callbacks arrive during
     * teardown. The field is then nulled so a destroyed view is never reused.
     */
    private void disposeWebviews() {
        if (info != null) {
            info.setWebViewClient(null);
            info.removeAllViews();
            info.destroy();
            info = null;
        }
        if (appHeader != null) {
            appHeader.setWebViewClient(null);
            appHeader.removeAllViews();
            appHeader.destroy();
            appHeader = null;
        }
        if (appFooter != null) {
            appFooter.setWebViewClient(null);
            appFooter.removeAllViews();
            appFooter.destroy();
            appFooter = null;
        }
    }

    /**
     * Only dialogs that are currently showing are cancelled and cleared. A created but hidden
     * dialog keeps its reference.
     */
    private void disposeDialogs() {
        if (dialog != null && dialog.isShowing()) {
            dialog.cancel();
            dialog = null;
        }
        if (alert != null && alert.isShowing()) {
            alert.cancel();
            alert = null;
        }
        if (webDialog != null && webDialog.isShowing()) {
            webDialog.cancel();
            webDialog = null;
        }
        if (mediaDialog != null && mediaDialog.isShowing()) {
            mediaDialog.cancel();
            mediaDialog = null;
        }
        if (menuDialog != null && menuDialog.isShowing()) {
            menuDialog.dismiss();
            menuDialog = null;
        }
        if (locationDialog != null && locationDialog.isShowing()) {
            locationDialog.cancel();
            locationDialog = null;
        }
        if (queueDialog != null && queueDialog.isShowing()) {
            queueDialog.cancel();
            queueDialog = null;
        }
        if (networkDialog != null && networkDialog.isShowing()) {
            networkDialog.cancel();
            networkDialog = null;
        }
        // Password and message dialogs also clear the state kept for them. The message dialog's
        // field is deallocated, so a later message dialog must set up a new one.
        if (passwordDialog != null && passwordDialog.isShowing()) {
            passwordDialog.cancel();
            passwordDialog = null;
            passwordDialogMessage = null;
            passwordDialogRunnable = null;
        }
        if (messageDialog != null && messageDialog.isShowing()) {
            messageDialog.cancel();
            messageDialog = null;
            messageDialogClientID = null;
            messageDialogUserID = null;
            messageDialogMessageFrom = null;
            if (messageDialogField != null) {
                messageDialogField.dealloc();
                messageDialogField = null;
            }
        }
        if (messageSelector != null && messageSelector.isShowing()) {
            messageSelector.cancel();
            messageSelector = null;
        }
        if (statusSelector != null && statusSelector.isShowing()) {
            statusSelector.cancel();
            statusSelector = null;
        }
        if (visionDialog != null && visionDialog.isShowing()) {
            visionDialog.cancel();
            visionDialog = null;
        }
        // Progress and wait dialogs are closed last, and only one of them per call.
        hideProgressDialog();
    }

    final boolean isAppInstalled(String packageName) {
        final PackageManager pm = getPackageManager();
        boolean app_installed;
        try {
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            app_installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            app_installed = false;
        }
        return app_installed;
    }

    final boolean isAppServerDefined() {
        return Content.getInstance().isAppServerDefined();
    }

    final boolean isPhoneAvailable() {
        TelephonyManager tel = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        int phoneType = tel.getPhoneType();
        // PHONE_TYPE_NONE means the device has no telephony radio.
        return phoneType != TelephonyManager.PHONE_TYPE_NONE;
    }

    final boolean isCameraAvailable() {
        PackageManager pm = getPackageManager();
        // FEATURE_CAMERA covers only a camera facing away from the screen. A device with just a
        // front camera returns false.
        return pm.hasSystemFeature(PackageManager.FEATURE_CAMERA);

    }

    final boolean isNfcAvailable() {
        boolean result = false;
        NfcManager manager = (NfcManager) getSystemService(NFC_SERVICE);
        NfcAdapter adapter = manager.getDefaultAdapter();
        // NFC that is present but switched off counts as unavailable.
        if (adapter != null && adapter.isEnabled()) result = true;
        return result;
    }

    final boolean isPlayServicesAvailable() {
        int playServicesStatus = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
        // Any status other than SUCCESS returns false, including an out-of-date or disabled Play
        // services.
        return playServicesStatus == ConnectionResult.SUCCESS;
    }

    /**
     * sensorManager must be set before any of the sensor checks is called.
     */
    final boolean isRotationSensorAvailable() {
        return (sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR) != null);
    }

    final boolean isGravitySensorAvailable() {
        return (sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY) != null);
    }

    final boolean isMagneticSensorAvailable() {
        return (sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD) != null);
    }

    /**
     * Returns true only when fine location is already granted. Otherwise it starts an asynchronous
     * request with code 11 and returns false straight away, so callers must wait for the
     * permission result before trying again. Without location services it returns false and asks
     * for nothing.
     */
    public final boolean isLocationPermitted() {
        boolean result = false;
        if (hasLocationServices()) {
            if (ActivityCompat.checkSelfPermission(this, ACCESS_FINE_LOCATION) != PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, ACCESS_FINE_LOCATION)) {
                    // Shown on the UI thread so this method can be called from any thread.
                    runOnUiThread(new Runnable() {
                                      @Override
                                      public void run() {
                                          DialogInterface.OnClickListener ok =
                                                  new DialogInterface.OnClickListener() {
                                                      @Override
                                                      public void onClick(DialogInterface dialog, int which) {
                                                      }
                                                  };
                                          // Only one permission alert exists at a time. Cancelling
                                          // a showing one still fires its dismiss listener, so
                                          // that earlier request is also made.
                                          if (alert != null && alert.isShowing()) alert.cancel();
                                          alert = new AlertDialog.Builder(Controller.this).create();
                                          alert.setTitle(displayUtilities.getStringResource("Location Permission"));
                                          alert.setIcon(warningIcon);
                                          alert.setMessage(displayUtilities.getStringResource("The app needs to use location services and cannot function properly without it. Please allow it when requested."));
                                          // Back and outside taps cannot close the alert, so the
                                          // user has to press OK before the system prompt appears.
                                          alert.setCancelable(false);
                                          alert.setButton(AlertDialog.BUTTON_POSITIVE,
                                                          displayUtilities.getStringResource("OK"), ok);
                                          // The permission request is made when this alert closes,
                                          // not from the OK button. Any dismissal fires it,
                                          // including a cancel from disposeDialogs or from another
                                          // permission alert replacing this one.
                                          alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                              @Override
                                              public void onDismiss(DialogInterface dialog) {
                                                  ActivityCompat.requestPermissions(getInstance(),
                                                                                    new String[]{ACCESS_FINE_LOCATION},
                                                                                    PERMISSIONS_ACCESS_LOCATION_REQUEST_CODE);
                                              }
                                          });
                                          if (!isFinishing()) alert.show();
                                      }
                                  }
                    );
                } else {
                    ActivityCompat.requestPermissions(this, new String[]{ACCESS_FINE_LOCATION}, PERMISSIONS_ACCESS_LOCATION_REQUEST_CODE);
                }
            } else {
                result = true;
            }
        }
        return result;
    }

    /**
     * Same flow as the location check, using request code 10. Returns false without asking when
     * isCameraSupported is false.
     */
    public final boolean isCameraPermitted() {
        boolean result = false;
        if (isCameraSupported) {
            if (ActivityCompat.checkSelfPermission(this, CAMERA) != PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, CAMERA)) {
                    runOnUiThread(new Runnable() {
                                      @Override
                                      public void run() {
                                          DialogInterface.OnClickListener ok =
                                                  new DialogInterface.OnClickListener() {
                                                      @Override
                                                      public void onClick(DialogInterface dialog, int which) {
                                                      }
                                                  };
                                          if (alert != null && alert.isShowing()) alert.cancel();
                                          alert = new AlertDialog.Builder(Controller.this).create();
                                          alert.setTitle(displayUtilities.getStringResource("Camera Permission"));
                                          alert.setIcon(warningIcon);
                                          alert.setMessage(displayUtilities.getStringResource("The app needs to use your camera and cannot function properly without it. Please allow it when requested."));
                                          alert.setCancelable(false);
                                          alert.setButton(AlertDialog.BUTTON_POSITIVE,
                                                          displayUtilities.getStringResource("OK"), ok);
                                          alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                              @Override
                                              public void onDismiss(DialogInterface dialog) {
                                                  ActivityCompat.requestPermissions(getInstance(),
                                                                                    new String[]{CAMERA},
                                                                                    PERMISSIONS_CAMERA_REQUEST_CODE);
                                              }
                                          });
                                          if (!isFinishing()) alert.show();
                                      }
                                  }
                    );
                } else {
                    ActivityCompat.requestPermissions(this, new String[]{CAMERA}, PERMISSIONS_CAMERA_REQUEST_CODE);
                }
            } else {
                result = true;
            }
        }
        return result;
    }

    /**
     * Same flow as the location check, using request code 12. Returns false without asking when
     * isStorageSupported is false.
     */
    public final boolean isStoragePermitted() {
        boolean result = false;
        if (isStorageSupported) {
            if (ActivityCompat.checkSelfPermission(this, WRITE_EXTERNAL_STORAGE) != PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, WRITE_EXTERNAL_STORAGE)) {
                    runOnUiThread(new Runnable() {
                                      @Override
                                      public void run() {
                                          DialogInterface.OnClickListener ok =
                                                  new DialogInterface.OnClickListener() {
                                                      @Override
                                                      public void onClick(DialogInterface dialog, int which) {
                                                      }
                                                  };
                                          if (alert != null && alert.isShowing()) alert.cancel();
                                          alert = new AlertDialog.Builder(Controller.this).create();
                                          alert.setTitle(displayUtilities.getStringResource("Storage Permission"));
                                          alert.setIcon(warningIcon);
                                          alert.setMessage(displayUtilities.getStringResource("The app needs to use external storage and cannot function properly without it. Please allow it when requested."));
                                          alert.setCancelable(false);
                                          alert.setButton(AlertDialog.BUTTON_POSITIVE,
                                                          displayUtilities.getStringResource("OK"), ok);
                                          alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                              @Override
                                              public void onDismiss(DialogInterface dialog) {
                                                  ActivityCompat.requestPermissions(getInstance(),
                                                                                    new String[]{WRITE_EXTERNAL_STORAGE},
                                                                                    PERMISSIONS_WRITE_STORAGE_REQUEST_CODE);
                                              }
                                          });
                                          if (!isFinishing()) alert.show();
                                      }
                                  }
                    );
                } else {
                    ActivityCompat.requestPermissions(this, new String[]{WRITE_EXTERNAL_STORAGE}, PERMISSIONS_WRITE_STORAGE_REQUEST_CODE);
                }
            } else {
                result = true;
            }
        }
        return result;
    }

    /**
     * Asks with request code 14 and no rationale dialog. Like the other permission checks, it
     * returns false while the request is pending.
     */
    public final boolean isVibratePermitted() {
        boolean result = false;
        if (isVibrateSupported) {
            if (ActivityCompat.checkSelfPermission(this, VIBRATE) != PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{VIBRATE}, PERMISSIONS_VIBRATE_REQUEST_CODE);
            } else {
                result = true;
            }
        }
        return result;
    }

    final boolean isPluggedIn() {
        boolean result = true;
        // A null receiver returns the last sticky battery broadcast without registering anything,
        // so nothing has to be unregistered.
        Intent intent = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        assert intent != null;
        // Only AC, USB or wireless count as plugged in. A value of 0 on battery, or -1 when the
        // extra is missing, gives false.
        int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
        if (plugged != BatteryManager.BATTERY_PLUGGED_AC &&
            plugged != BatteryManager.BATTERY_PLUGGED_USB &&
            plugged != BatteryManager.BATTERY_PLUGGED_WIRELESS)
            result = false;
        return result;
    }

    /**
     * Checks the device location settings against the builder's request. On success it refreshes
     * whatever screen the request code names. If the user must change a setting, the system prompt
     * is started under the same request code, so the result returns to the activity with that
     * code.
     */
    final void checkLocationSettings(final GoogleApiClient googleApiClient, final LocationSettingsRequest.Builder builder, final int requestCode) {
        if (hasLocationServices()) {
            PendingResult<LocationSettingsResult> result =
                    LocationServices.SettingsApi.checkLocationSettings(googleApiClient, builder.build());
            result.setResultCallback(new ResultCallback<LocationSettingsResult>() {
                @Override
                public void onResult(@NonNull LocationSettingsResult result) {
                    // The result arrives asynchronously and may come after the activity has
                    // started finishing.
                    if (!isFinishing()) {
                        checkLocationStates(result.getLocationSettingsStates());
                        final Status status = result.getStatus();
                        switch (status.getStatusCode()) {
                            case LocationSettingsStatusCodes.SUCCESS:
                                // 21: entity list bottom bars, 22: location dialog, 25: compass
                                switch (requestCode) {
                                    case LOCATION_SETTINGS_GEO_REQUEST_CODE:
                                        for (AbstractList list : getActiveLists()) {
                                            if (list != null && list.isEntityList) {
                                                EntityList activeList = (EntityList) list;
                                                activeList.configureBottomBar(activeList.locationsFound > 0);
                                            }
                                        }
                                        break;
                                    case LOCATION_SETTINGS_DIALOG_REQUEST_CODE:
                                        if (isLocationDialogOpen() && !isFinishing())
                                            locationDialog.show();
                                        break;
                                    case LOCATION_SETTINGS_DISTANCE_REQUEST_CODE:
                                        if (getActiveList() != null && getActiveList().isEntityList) {
                                            EntityList entities = (EntityList) getActiveList();
                                            // Location listeners are added before the compass
                                            // buttons redraw and the list re-sorts, so both use
                                            // live location.
                                            getInstance().addLocationListeners(true);
                                            for (AppCompatImageView imageView : entities.compassButtons) {
                                                imageView.invalidate();
                                            }
                                            entities.resort();
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                                try {
                                    if (status.hasResolution())
                                        status.startResolutionForResult(Controller.this, requestCode);
                                    else reportLocationSettingsUnavailable();
                                } catch (IntentSender.SendIntentException e) {
                                    reportException(e);
                                }
                                break;
                            case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                                // Only these request codes report unavailable settings. Any other
                                // code fails silently here, and so do status codes not listed in
                                // this switch.
                                switch (requestCode) {
                                    case LOCATION_SETTINGS_GEO_REQUEST_CODE:
                                    case LOCATION_SETTINGS_DIALOG_REQUEST_CODE:
                                    case LOCATION_SETTINGS_MONITOR_REQUEST_CODE:
                                    case LOCATION_SETTINGS_DISTANCE_REQUEST_CODE:
                                    case LOCATION_SETTINGS_WAIT_REQUEST_CODE:
                                        reportLocationSettingsUnavailable();
                                        break;
                                    default:
                                        break;
                                }
                                break;
                        }
                    }
                }
            });
        }
    }

    /**
     * Posted to the UI thread because it is called from Play services result callbacks. An open
     * location dialog is closed first so the failure message is not left behind it.
     */
    final void reportLocationSettingsUnavailable() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isLocationDialogOpen()) locationDialog.dismiss();
                showLocationFailure(displayUtilities.getStringResource("The app requires Google location services. Please enable them in Android settings. If you continue to get this message, try uninstalling the app and then re-install it."));
            }
        });
    }

    final void checkLocationStates(LocationSettingsStates states) {
    }

    /**
     * Prefers the cached fix from waitForLocation over the fused provider. Returns null when there
     * is no cached fix and no client, and may also be null when the provider has no fix yet.
     */
    public final Location getLastKnownLocation() {
        Location location;
        if (lastKnownLocation != null)
            location = lastKnownLocation;
        else if (googleApiClient != null)
            location = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
        else
            location = null;
        return location;
    }

    /**
     * Waits for one fix more accurate than the accuracy argument, then runs the location callback
     * once. With doWait set, a progress dialog is shown during the wait, and a failure message is
     * shown if no fix arrives within 30 seconds. Without doWait, a timeout is silent.
     */
    final void waitForLocation(final boolean gpsWanted, final float accuracy, final Runnable location, final boolean doWait) {
        if (!isFinishing() && isLocationPermitted()) {
            final Timer locationTimer = new Timer();
            final LocationRequest mLocationRequest = LocationRequest
                    .create()
                    .setPriority(gpsWanted ? LocationRequest.PRIORITY_HIGH_ACCURACY : LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY)
                    .setInterval(1000);
            final LocationListener locationListener = new LocationListener() {
                boolean locationObtained = false;

                @Override
                public void onLocationChanged(android.location.Location mostRecent) {
                    // Every update is cached, even one too inaccurate to end the wait, so
                    // getLastKnownLocation may return a rough fix.
                    lastKnownLocation = mostRecent;
                    // The comparison is strict. With accuracy 20, a fix reported at 20 metres does
                    // not count and one at 19.5 does.
                    if (!isFinishing() && mostRecent != null && mostRecent.getAccuracy() < accuracy &&
                        !locationObtained) {
                        // Updates already queued can still arrive before removal takes effect.
                        // This flag keeps the callback from running a second time.
                        locationObtained = true;
                        locationTimer.purge();
                        // Cancelling the timer stops the 30-second task, so a successful fix never
                        // also shows the failure message.
                        locationTimer.cancel();
                        if (googleApiClient != null && googleApiClient.isConnected())
                            LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this);

                        if (location != null) location.run();
                        if (doWait) runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                hideProgressDialog();
                            }
                        });
                    }
                }
            };
            final String msg = displayUtilities.getStringResource("The app could not determine your location. Please make sure location services are enabled and permitted in settings.");
            LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(mLocationRequest).setAlwaysShow(true);
            PendingResult<LocationSettingsResult> result = LocationServices.SettingsApi.checkLocationSettings(googleApiClient, builder.build());
            result.setResultCallback(new ResultCallback<LocationSettingsResult>() {
                @Override
                public void onResult(@NonNull LocationSettingsResult result) {
                    if (!isFinishing() && googleApiClient != null) {
                        checkLocationStates(result.getLocationSettingsStates());
                        switch (result.getStatus().getStatusCode()) {
                            case LocationSettingsStatusCodes.SUCCESS:
                                if (googleApiClient.isConnected()) {
                                    try {
                                        LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, mLocationRequest, locationListener);
                                        if (doWait) runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                showProgressDialog(displayUtilities.getStringResource("Getting location") + "...");
                                            }
                                        });
                                        // Runs on the timer's own thread. That is why UI work here
                                        // is posted with runOnUiThread.
                                        locationTimer.schedule(new TimerTask() {
                                            @Override
                                            public void run() {
                                                if (hasLocationServices() && googleApiClient.isConnected())
                                                    LocationServices.FusedLocationApi
                                                            .removeLocationUpdates(googleApiClient, locationListener);
                                                if (doWait) runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        showLocationFailure(msg);
                                                    }
                                                });
                                            }
                                        }, 30000);
                                    } catch (SecurityException e) {
                                        reportException(e);
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                showLocationFailure(msg);
                                            }
                                        });
                                    }
                                } else {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            showLocationFailure(msg);
                                        }
                                    });
                                }
                                break;
                            // The system settings prompt reports back under request code 26. This
                            // wait does not resume by itself.
                            case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                                try {
                                    if (result.getStatus().hasResolution())
                                        result.getStatus().startResolutionForResult(Controller.this, LOCATION_SETTINGS_WAIT_REQUEST_CODE);
                                    else reportLocationSettingsUnavailable();
                                } catch (IntentSender.SendIntentException e) {
                                    reportException(e);
                                }
                                break;
                            // Unlike the timeout, this failure is shown whatever doWait is.
                            case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        showLocationFailure(msg);
                                    }
                                });
                                break;
                        }
                    }
                }
            });
        }
    }

    public final void showLocationFailure(final String message) {
        if (!this.isFinishing()) {
            this.hideProgressDialog();
            DialogInterface.OnClickListener ok = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface v, int i) {
                    Controller.this.startActivity(new Intent("android.settings.LOCATION_SOURCE_SETTINGS"));
                }
            };
            DialogInterface.OnClickListener cancel = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            };
            // Only one dialog is kept in alert, so a showing one is cancelled before the field is
            // replaced.
            if (this.alert != null && this.alert.isShowing()) {
                this.alert.cancel();
            }

            this.alert = (new AlertDialog.Builder(this)).create();
            this.alert.setTitle(this.displayUtilities.getStringResource("Location Settings"));
            this.alert.setMessage(message);
            // -1 and -2 are BUTTON_POSITIVE and BUTTON_NEGATIVE.
            this.alert.setButton(-1, this.displayUtilities.getStringResource("OK"), ok);
            this.alert.setButton(-2, this.displayUtilities.getStringResource("Cancel"), cancel);
            // The user must pick a button. The dismiss listener still runs after either one.
            this.alert.setCancelable(false);
            this.alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
                public void onDismiss(DialogInterface view) {
                    // Dismissing this dialog also releases the click lock, whatever set it.
                    Controller.this.clickLocked = false;
                    Controller.this.alert = null;
                }
            });
            // The activity may have started finishing since the first check, and showing a dialog
            // on a finishing activity can throw.
            if (!this.isFinishing()) {
                this.alert.show();
            }
        }

    }

    public final void showPermissionFailure(final String message) {
        if (!this.isFinishing()) {
            this.hideProgressDialog();
            DialogInterface.OnClickListener settings = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface v, int i) {
                    Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
                    // A package URI opens this app's own details page in system settings.
                    intent.setData(Uri.fromParts("package", Controller.this.getPackageName(), null));
                    Controller.this.startActivity(intent);
                }
            };
            DialogInterface.OnClickListener cancel = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            };
            if (this.alert != null && this.alert.isShowing()) {
                this.alert.cancel();
            }

            this.alert = (new AlertDialog.Builder(this)).create();
            this.alert.setTitle(this.displayUtilities.getStringResource("App Permissions"));
            this.alert.setMessage(message);
            this.alert.setButton(-1, this.displayUtilities.getStringResource("OK"), settings);
            this.alert.setButton(-2, this.displayUtilities.getStringResource("Cancel"), cancel);
            // Unlike the location dialog, this one can be cancelled, and its dismiss listener does
            // not touch the click lock.
            this.alert.setCancelable(true);
            this.alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
                public void onDismiss(DialogInterface view) {
                    Controller.this.alert = null;
                }
            });
            if (!this.isFinishing()) {
                this.alert.show();
            }
        }

    }

    /**
     * activeLists works as a stack whose last element is the active list. Returns null when it is
     * empty.
     */
    final AbstractList getActiveList() {
        return this.activeLists != null && !this.activeLists.isEmpty() ? this.activeLists.get(this.activeLists.size() - 1) : null;
    }

    /**
     * The element below the top. Returns null with fewer than two lists.
     */
    final AbstractList getPreviousList() {
        return this.activeLists != null && this.activeLists.size() > 1 ? this.activeLists.get(this.activeLists.size() - 2) : null;
    }

    final ArrayList<AbstractList> getActiveLists() {
        return this.activeLists;
    }

    final AppBar getTopBar() {
        return this.topBar;
    }

    /**
     * Locking takes effect at once, but unlocking waits 600 ms on a pool thread, so taps arriving
     * during a transition still see the lock.
     */
    final void lockClick(boolean lock) {
        if (lock) {
            this.clickLocked = true;
        } else {
            getInstance().runOnPoolThreadDelayed(new Runnable() {
                public void run() {
                    Controller.this.clickLocked = false;
                }
            }, 600L);
        }

    }

    final void setProgressVisible(boolean visible) {
        if (this.topBar != null) {
            this.topBar.setProgressVisible(visible);
        }

    }

    /**
     * Tries the device Geocoder first and falls back to the web geocoding service only when no
     * address was found, the API is supported and the network is up. Returns null if both give
     * nothing. Geocoder errors are logged and swallowed, while errors from the web request or JSON
     * parsing propagate.
     */
    final String getFormattedAddressFromLatLon(double latitude, double longitude) throws Exception {
        String addressFound = null;
        if (Geocoder.isPresent() && this.geocoder != null) {
            try {
                List<Address> addresses = this.geocoder.getFromLocation(latitude, longitude, 1);
                if (addresses != null && !addresses.isEmpty()) {
                    Address address = addresses.get(0);
                    StringBuilder sb = new StringBuilder();

                    // getMaxAddressLineIndex() is the last index in use, so it is included
                    for (int i = 0; i <= address.getMaxAddressLineIndex(); ++i) {
                        sb.append(address.getAddressLine(i));
                        // The separator goes only between lines. With a max index of 2 this gives
                        // "line0, line1, line2".
                        if (i + 1 <= address.getMaxAddressLineIndex()) {
                            sb.append(", ");
                        }
                    }

                    // With getMaxAddressLineIndex() of -1 the loop does not run, so this yields ""
                    // rather than null, and the web fallback below is skipped.
                    addressFound = sb.toString();
                }
            } catch (Exception e) {
                Log.i(Content.getInstance().appTitle, "Geocoder could not get address for lat/lon: " + latitude + "," + longitude + " (" + e.getMessage() + ")");
            }
        } else {
            Log.i(Content.getInstance().appTitle, "Geocoder not available... using Google geocoding API");
        }

        // Fall back to the web geocoding service
        if (addressFound == null && this.isApiSupported && this.isNetworkAvailable()) {
            String url = "https://maps.google.com/maps/api/geocode/json?sensor=true&latlng=" + this.latFormat.format(latitude) + "," + this.lonFormat.format(longitude) + "&key=" + this.apiLicenseKey;
            String response = NetworkHandler.getInstance().getUrlContent(url, null, null);
            JSONObject json = new JSONObject(response);
            String status = json.getString("status");
            // Any other status, such as ZERO_RESULTS, is only logged, and the method returns null.
            if (status.equals("OK")) {
                JSONArray results = json.getJSONArray("results");
                if (results.length() > 0) {
                    addressFound = results.getJSONObject(0).getString("formatted_address");
                }
            } else {
                Log.i(Content.getInstance().appTitle, "Google Maps could not get address for lat/lon: " + latitude + "," + longitude + " (" + status + ")");
            }
        }

        return addressFound;
    }

    /**
     * When Geocoder is present, the result is created before the lookup, so it is never null on
     * that path. The web fallback below then never runs, even if the lookup fails or finds
     * nothing, and the caller gets an Address with only latitude and longitude set.
     */
    final Address getAddressFromLatLon(double latitude, double longitude) throws Exception {
        Address addressFound = null;
        if (Geocoder.isPresent() && this.geocoder != null) {
            addressFound = new Address(Content.getInstance().locale);
            addressFound.setLatitude(latitude);
            addressFound.setLongitude(longitude);

            try {
                // Up to three results are merged, each field taken from the first result that has
                // it.
                List<Address> addresses = this.geocoder.getFromLocation(latitude, longitude, 3);
                if (addresses != null && !addresses.isEmpty()) {
                    // Take each field from the first result that has it
                    for (Address address : addresses) {
                        if (addressFound.getCountryName() == null && address.getCountryName() != null) {
                            addressFound.setCountryName(address.getCountryName());
                        }

                        if (addressFound.getCountryCode() == null && address.getCountryCode() != null) {
                            addressFound.setCountryCode(address.getCountryCode());
                        }

                        if (addressFound.getAdminArea() == null && address.getAdminArea() != null) {
                            addressFound.setAdminArea(address.getAdminArea());
                        }

                        if (addressFound.getSubAdminArea() == null && address.getSubAdminArea() != null) {
                            addressFound.setSubAdminArea(address.getSubAdminArea());
                        }

                        if (addressFound.getLocality() == null && address.getLocality() != null) {
                            addressFound.setLocality(address.getLocality());
                        }

                        if (addressFound.getPostalCode() == null && address.getPostalCode() != null) {
                            addressFound.setPostalCode(address.getPostalCode());
                        }
                    }
                }
            } catch (Exception e) {
                Log.i(Content.getInstance().appTitle, "Geocoder could not get address for lat/lon: " + latitude + "," + longitude + " (" + e.getMessage() + ")");
            }
        } else {
            Log.i(Content.getInstance().appTitle, "Geocoder not available... using Google geocoding API");
        }

        if (addressFound == null && this.isApiSupported && this.isNetworkAvailable()) {
            addressFound = new Address(Content.getInstance().locale);
            addressFound.setLatitude(latitude);
            addressFound.setLongitude(longitude);
            // Restricts the web results to postal_code entries.
            String resultTypes = "postal_code";
            String url = "https://maps.google.com/maps/api/geocode/json?sensor=true&result_type=" + resultTypes + "&latlng=" + this.latFormat.format(latitude) + "," + this.lonFormat.format(longitude) + "&key=" + this.apiLicenseKey;
            String response = NetworkHandler.getInstance().getUrlContent(url, null, null);
            JSONObject json = new JSONObject(response);
            String status = json.getString("status");
            if (status.equals("OK")) {
                JSONArray results = json.getJSONArray("results");
                if (results.length() > 0) {
                    JSONArray addressComponents = results.getJSONObject(0).getJSONArray("address_components");

                    for (int i = 0; i < addressComponents.length(); ++i) {
                        JSONObject component = addressComponents.getJSONObject(i);
                        // The types array is matched as serialized JSON text by substring, so a
                        // type that contains one of these names also matches. A later component
                        // overwrites a field set by an earlier one.
                        String types = component.getJSONArray("types").toString();
                        if (types.contains("country")) {
                            addressFound.setCountryName(component.getString("long_name"));
                            // For the country component, short_name holds the country code.
                            addressFound.setCountryCode(component.getString("short_name"));
                        }

                        if (types.contains("administrative_area_level_1")) {
                            addressFound.setAdminArea(component.getString("long_name"));
                        }

                        if (types.contains("administrative_area_level_2")) {
                            addressFound.setSubAdminArea(component.getString("long_name"));
                        }

                        if (types.contains("locality")) {
                            addressFound.setLocality(component.getString("long_name"));
                        }

                        if (types.contains("postal_code")) {
                            addressFound.setPostalCode(component.getString("long_name"));
                        }
                    }
                }
            } else {
                Log.i(Content.getInstance().appTitle, "Google Maps could not get address for lat/lon: " + latitude + "," + longitude + " (" + status + ")");
            }
        }

        return addressFound;
    }

    /**
     * Returns "lat, lon" or null. A null or blank address returns null without showing progress.
     * throwException only covers a non-OK web status; network and JSON errors propagate either
     * way.
     */
    public final String getLatLonFromAddress(String address, boolean throwException, boolean showProgress) throws Exception {
        String latLonFound = null;
        if (address != null && !address.trim().isEmpty()) {
            if (showProgress) {
                // The progress indicator is changed on the UI thread, because this method may be
                // called from another thread.
                getInstance().runOnUiThread(new Runnable() {
                    public void run() {
                        getInstance().setProgressVisible(true);
                    }
                });
            }

            if (Geocoder.isPresent() && this.geocoder != null) {
                try {
                    List<Address> addresses = this.geocoder.getFromLocationName(address, 1);
                    if (addresses != null && !addresses.isEmpty()) {
                        Address addr = addresses.get(0);
                        double lat = addr.getLatitude();
                        double lon = addr.getLongitude();
                        // Uses Java's double formatting, e.g. 40.0 and -74.5 give "40.0, -74.5".
                        latLonFound = lat + ", " + lon;
                    }
                } catch (Exception e) {
                    Log.i(Content.getInstance().appTitle, "Geocoder could not get lat/lon for address: " + address + " (" + e.getMessage() + ")");
                }
            } else {
                Log.i(Content.getInstance().appTitle, "Geocoder not available... using Google geocoding API");
            }

            if (latLonFound == null && this.isApiSupported && this.isNetworkAvailable()) {
                // The address is URL-encoded as UTF-8, so spaces become "+".
                String url = "https://maps.google.com/maps/api/geocode/json?sensor=true&address=" + URLEncoder.encode(address, "UTF-8") + "&key=" + this.apiLicenseKey;
                String response = NetworkHandler.getInstance().getUrlContent(url, null, null);
                JSONObject json = new JSONObject(response);
                String status = json.getString("status");
                if (status.equals("OK")) {
                    JSONArray results = json.getJSONArray("results");
                    if (results.length() > 0) {
                        JSONObject addr = results.getJSONObject(0);
                        JSONObject location = addr.getJSONObject("geometry").getJSONObject("location");
                        double lat = location.getDouble("lat");
                        double lon = location.getDouble("lng");
                        latLonFound = lat + ", " + lon;
                    }
                } else {
                    Log.i(Content.getInstance().appTitle, "Google Maps could not get lat/lon for address: " + address + " (" + status + ")");
                    if (throwException) {
                        throw new Exception(this.displayUtilities.getStringResource("Could not get coordinates for address: ") + address);
                    }
                }
            }

            if (showProgress) {
                getInstance().runOnUiThread(new Runnable() {
                    public void run() {
                        getInstance().setProgressVisible(false);
                    }
                });
            }
        }

        return latLonFound;
    }

    /**
     * Does nothing when the entity's schema is unknown. Warns instead of opening the map when the
     * entity has no location.
     */
    final void showOnMap(Entity entity, boolean compassMode) {
        if (!this.isFinishing() && entity != null) {
            String title = Content.getInstance().getEntityTitle(entity, true);
            String latLon = entity.getLocation();
            EntitySchema entitySchema = Content.getInstance().getEntitySchema(entity.entityName);
            if (entitySchema != null) {
                String[] listValues = Content.getInstance().getEntityListValues(entity, true);
                String locationField = listValues.length > 1 ? listValues[1] : null;
                if (latLon == null) {
                    this.showWarning(this.displayUtilities.getStringResource("Location information is not available. Please try again."));
                } else {
                    this.showOnMap(title, entity, compassMode);
                }
            }
        }

    }

    final void showOnMap(final String title, Entity entity, boolean compassMode) {
        final Entity[] entities = new Entity[]{entity};
        this.showOnMap(title, entities, compassMode);
    }

    final void showOnMap(final String title, final Entity[] entities, final boolean compassMode) {
        if (entities != null) {
            Runnable mapCreate = new Runnable() {
                public void run() {
                    Controller.this.mapAdapter.init(title, entities, compassMode);
                }
            };
            // Passing false means not restoring, so the location permission check runs.
            this.showMapAdapter(false, mapCreate);
        }

    }

    final void showOnMap(final String title, final EntityList list, final boolean compassMode) {
        if (list != null) {
            Runnable mapCreate = new Runnable() {
                public void run() {
                    Controller.this.mapAdapter.init(title, list, compassMode);
                }
            };
            this.showMapAdapter(false, mapCreate);
        }

    }

    /**
     * Does nothing when the map is already open. When restoring, the permission check is skipped.
     * Priority 100 is PRIORITY_HIGH_ACCURACY, and setAlwaysShow(true) makes Play services offer
     * its own dialog to turn location on.
     */
    final void showMapAdapter(final boolean restoring, final Runnable mapCreate) {
        if (!this.isMapOpen()) {
            if (!restoring && !this.isLocationPermitted()) {
                this.showPermissionFailure(this.displayUtilities.getStringResource("Location services are not available to show the map. Please enable Location in app permissions."));
            } else {
                LocationRequest locationRequest = LocationRequest.create().setPriority(100);
                LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest).setAlwaysShow(true);
                PendingResult<LocationSettingsResult> result = LocationServices.SettingsApi.checkLocationSettings(this.googleApiClient, builder.build());
                result.setResultCallback(new ResultCallback<LocationSettingsResult>() {
                    public void onResult(LocationSettingsResult result) {
                        // The callback can arrive after the activity has started finishing.
                        if (!Controller.this.isFinishing()) {
                            Controller.this.checkLocationStates(result.getLocationSettingsStates());
                            // These are the LocationSettingsStatusCodes values: 0 success, 6
                            // resolution required, 8502 settings change unavailable. Any other
                            // code is ignored.
                            switch (result.getStatus().getStatusCode()) {
                                // Location settings are satisfied
                                case 0:
                                    // The click lock set here is released by the delayed unlock
                                    // below, which is scheduled right away, not when the map
                                    // opens. If the entity list lacks a bottom bar or map button,
                                    // the map is not opened at all.
                                    if (!Controller.this.isFinishing() && Controller.this.getActiveList() != null) {
                                        Controller.this.lockClick(true);
                                        if (Controller.this.getActiveList().isEntityList) {
                                            EntityList entityList = (EntityList) Controller.this.getActiveList();
                                            if (entityList.bottomBar != null && entityList.mapButton != null) {
                                                if (entityList.viewDialog == null) {
                                                    // The map button slides up by the bottom bar's
                                                    // height before the map opens. hideMapAdapter slides
                                                    // it back down by the same height under the same
                                                    // conditions, so the two moves must stay paired.
                                                    entityList.mapButton.animate().withLayer().translationYBy(-entityList.bottomBar.getHeight()).setListener(new AnimatorListenerAdapter() {
                                                        public void onAnimationEnd(Animator animation) {
                                                            if (!Controller.this.isFinishing()) {
                                                                Controller.this.doOpenMap(mapCreate);
                                                            }
                                                        }
                                                    }).start();
                                                } else {
                                                    Controller.this.doOpenMap(mapCreate);
                                                }
                                            }
                                        } else {
                                            Controller.this.doOpenMap(mapCreate);
                                        }
                                    }

                                    Controller.this.lockClick(false);
                                    return;
                                // The user can fix the settings through a system dialog
                                case 6:
                                    try {
                                        if (result.getStatus().hasResolution()) {
                                            // The system dialog's outcome comes back to this
                                            // activity through onActivityResult with request code
                                            // 24.
                                            result.getStatus().startResolutionForResult(Controller.this, LOCATION_SETTINGS_MAP_REQUEST_CODE);
                                        }
                                    } catch (IntentSender.SendIntentException e) {
                                        Controller.this.reportException(e);
                                    }
                                    break;
                                // The settings cannot be changed from here
                                case 8502:
                                    // The dialog is posted to the UI thread.
                                    Controller.this.runOnUiThread(new Runnable() {
                                        public void run() {
                                            Controller.this.showLocationFailure(Controller.this.displayUtilities.getStringResource("Location services and Network access must be available to show the map. Please enable them in settings or turn off Airplane Mode if on."));
                                        }
                                    });
                            }
                        }

                    }
                });
            }
        }

    }

    /**
     * mapCreate runs first, because it is what builds mapAdapter.mapPanel.
     */
    private final void doOpenMap(Runnable mapCreate) {
        if (!this.isFinishing()) {
            if (mapCreate != null) {
                mapCreate.run();
            }

            if (this.mapAdapter != null && this.mapAdapter.mapPanel != null) {
                if (this.getActiveList() != null && this.getActiveList().isEntityList) {
                    EntityList entityList = (EntityList) this.getActiveList();
                    // The list's location listeners stop while the map is shown. hideMapAdapter
                    // adds them back when the list is navigating.
                    this.removeLocationListeners(entityList.navigating);
                }

                this.canvas.setOutAnimation(this.stay);
                this.canvas.setInAnimation(this.fadeIn);
                // A view that already has a parent cannot be added again, so any earlier copy is
                // removed first. The panel is then appended as the last child.
                this.canvas.removeView(this.mapAdapter.mapPanel);
                this.canvas.addView(this.mapAdapter.mapPanel, fill_fill);
                this.canvas.showNext();
                // 1 is LOCK_MODE_LOCKED_CLOSED, so the drawer cannot open over the map.
                // hideMapAdapter sets 0, unlocked.
                this.rootPanel.setDrawerLockMode(1);
                this.lockClick(false);
            }
        }

    }

    /**
     * The list shows at once while the map fades out over it. Cleanup waits 700 ms so the map
     * panel is not removed while the transition runs.
     */
    public final void hideMapAdapter() {
        this.setProgressVisible(false);
        this.canvas.setInAnimation(this.stay);
        this.canvas.setOutAnimation(this.fadeOut);
        this.canvas.showPrevious();
        this.runOnUiThreadDelayed(new Runnable() {
            public void run() {
                if (!Controller.this.isFinishing()) {
                    Controller.this.mapAdapter.pause();
                    if (Controller.this.mapAdapter.mapPanel != null) {
                        Controller.this.canvas.removeView(Controller.this.mapAdapter.mapPanel);
                    }

                    if (Controller.this.topBar != null) {
                        if (Controller.this.topBar.extraButtons != null) {
                            Controller.this.topBar.showActions(false, null);
                        }

                        Controller.this.topBar.showNavigation(true);
                    }

                    Controller.this.resetFocus();
                    if (Controller.this.getActiveList() != null && Controller.this.getActiveList().isEntityList) {
                        EntityList entityList = (EntityList) Controller.this.getActiveList();
                        // A list that was hidden while the map was open is deallocated instead of
                        // restored.
                        if (!entityList.hidden) {
                            if (entityList.bottomBar != null && entityList.mapButton != null && entityList.viewDialog == null) {
                                entityList.mapButton.animate().withLayer().translationYBy(entityList.bottomBar.getHeight()).setListener(null).start();
                            }

                            if (entityList.navigating) {
                                Controller.this.addLocationListeners(true);
                            }
                        } else {
                            entityList.dealloc();
                        }
                    }

                    Controller.this.updateBackButton();
                    Controller.this.setTopBarLabel();
                    Controller.this.lockClick(false);
                    Controller.this.rootPanel.setDrawerLockMode(0);
                    // The adapter is destroyed last, after it is paused and its panel is removed
                    // from the canvas.
                    Controller.this.mapAdapter.destroy();
                }

            }
        }, 700L);
    }

/**
 * Open Map Settings dialog.
 * @param googleMap map to update
 * @param preferenceKey preference key
 */
	final void showMapTypeDialog(final GoogleMap googleMap, final String preferenceKey)
	{
		// open map type dialog
		mapMode = clientPreferences.getInt(preferenceKey, GoogleMap.MAP_TYPE_NORMAL);

		// avoid duplicate dialogs re-entering our method
		if (alert != null && alert.isShowing())
		{
			// Cancelling fires the old dialog's dismiss listener, which sets alert to null before
			// the new dialog is assigned.
			alert.cancel();
		}

		// bring up map settings dialog
		alert = new AlertDialog.Builder(this).create();
		alert.setTitle(displayUtilities.getStringResource("Map Type"));
		alert.setCanceledOnTouchOutside(true);
		alert.setCancelable(true);
		alert.setOnDismissListener(new DialogInterface.OnDismissListener()
		{
			@Override
			public void onDismiss(final DialogInterface view)
			{
				alert = null;
			}
		});

		// setup map types panel
		final String[] modeNames = {displayUtilities.getStringResource("Normal"), displayUtilities.getStringResource("Hybrid"), displayUtilities.getStringResource("Satellite"), displayUtilities.getStringResource("Terrain")};
		final Integer[] modeIDs = {GoogleMap.MAP_TYPE_NORMAL, GoogleMap.MAP_TYPE_HYBRID, GoogleMap.MAP_TYPE_SATELLITE, GoogleMap.MAP_TYPE_TERRAIN};
		final RadioGroup group = new RadioGroup(this);
		group.setOrientation(LinearLayout.VERTICAL);
		group.setGravity(Gravity.CENTER_HORIZONTAL);
		group.setGravity(Gravity.CENTER_VERTICAL);
		group.setPadding(0, 0, 0, 0);
		int checked = 0;
		for (int i = 0; i < modeNames.length; i++)
		{
			final AppCompatRadioButton b = new AppCompatRadioButton(this);
			b.setText(modeNames[i]);
			// Unit 2 is TypedValue.COMPLEX_UNIT_SP, so the text is 20sp and follows the user's
			// font scale.
			b.setTextSize(2, 20);
			b.setContentDescription(String.valueOf(modeIDs[i]));
			b.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(final View v)
				{
					// The content description carries the map type ID as text, set from modeIDs
					// above. It must stay a plain integer string, or this parse throws.
					mapMode = Integer.parseInt(b.getContentDescription().toString());
					googleMap.setMapType(mapMode);

					// save map mode
					final SharedPreferences.Editor edit = clientPreferences.edit();
					edit.putInt(preferenceKey, mapMode);
					edit.apply();
					// Dismissing fires the dismiss listener, which clears alert, so this must come
					// after the preference is saved.
					alert.dismiss();
				}
			});

			// A real ID is needed before group.check can select this button.
			b.setId(View.generateViewId());
			// The saved value is matched against each button's ID. If none matches, checked stays
			// 0, which no generated view ID equals, so no button shows as checked.
			if (clientPreferences.getInt(preferenceKey, GoogleMap.MAP_TYPE_NORMAL) == Integer.parseInt(b.getContentDescription().toString()))
			{
				checked = b.getId();
			}
			group.addView(b, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		}
		group.check(checked);
		group.setGravity(Gravity.CENTER);
		group.setPadding(0, DisplayUtilities.getPixelsFromDips(24), 0, 0);

		// add buttons
		final LinearLayout panel = new LinearLayout(this);
		panel.setOrientation(LinearLayout.HORIZONTAL);
		// Weighted spaces on both sides center the fixed-width radio group.
		panel.addView(new Space(this), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		panel.addView(group, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		panel.addView(new Space(this), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		final DialogInterface.OnClickListener cancel = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(final DialogInterface dialog, final int which)
			{
				// do nothing
			}
		};
		alert.setButton(DialogInterface.BUTTON_NEGATIVE, displayUtilities.getStringResource("Cancel"), cancel);
		alert.setView(panel);
		alert.setCancelable(true);
		alert.setOnDismissListener(new DialogInterface.OnDismissListener()
		{
			@Override
			public void onDismiss(final DialogInterface view)
			{
				alert = null;
			}
		});
		// A dialog shown on a finishing activity has no valid window, so it is skipped.
		if (!isFinishing())
		{
			alert.show();
		}
	}

/**
 * Start navigation App with destination.
 *
 * @param destination "lat,lon" coordinates
 * @param label       list header
 */
	final void startNavigation(final String destination, final String label)
	{
		if (destination != null)
		{
			// Spaces are stripped and the value is split at the first comma, so "48.85, 2.35"
			// gives lat 48.85 and lon 2.35. A string without a comma makes substring throw, and
			// non-numeric parts make parseDouble throw.
			final String s = destination.replace(" ", "");
			final int index = s.indexOf(",");
			final double lat = Double.parseDouble(s.substring(0, index));
			final double lon = Double.parseDouble(s.substring(index + 1));
			this.startNavigation(lat, lon, label);
		}
	}

/**
 * Start navigation App with destination.
 *
 * @param lat   destination latitude
 * @param lon   destination longitude
 * @param title list header
 */
	final void startNavigation(final Double lat, final Double lon, final String title)
	{
		final String s = Uri.encode(title); // used as marker name by OsmAnd
		// A missing preference falls back to Google. An unrecognized value reaches the default
		// branch.
		switch (clientPreferences.getString("**preferences**:navigation", "Google"))
		{
			case "Google":
				try
				{
					// URL for Google Maps: "google.navigation:ll=lat,lon&mode=d"
					final String destination = lat.toString() + "," + lon.toString();
					final String uri = "google.navigation:ll=" + destination + "&mode=d";
					final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
					startActivity(intent);
				}
				catch (final ActivityNotFoundException ignore1)
				{
					final DialogInterface.OnClickListener yes = new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(final DialogInterface dialog, final int which)
						{
							startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.apps.maps")));
						}
					};
					// The prompt opens the store listing for the missing app. Declining does
					// nothing.
					showConfirm(displayUtilities.getStringResource("Google Navigation was not found. Do you want to install it?"), yes, null);
				}
				break;
			case "Waze":
				try
				{
					// URL for Waze: "waze://?ll=lat,lon&navigate=yes"
					final String destination = latFormat.format(lat) + "," + lonFormat.format(lon);
					final String uri = "waze://?ll=" + destination + "&navigate=yes";
					final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
					startActivity(intent);
				}
				catch (final ActivityNotFoundException ignore2)
				{
					final DialogInterface.OnClickListener yes = new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(final DialogInterface dialog, final int which)
						{
							startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.waze")));
						}
					};
					showConfirm(displayUtilities.getStringResource("Waze was not found. Do you want to install it?"), yes, null);
				}
				break;
			case "Navigon":
				try
				{
					final Intent intent = new Intent("android.intent.action.navigon.START_PUBLIC");
					// Navigon takes float extras, which keep about seven significant digits. For
					// example, 12.3456789 arrives as 12.345679.
					intent.putExtra("latitude", Float.parseFloat(Double.toString(lat)));
					intent.putExtra("longitude", Float.parseFloat(Double.toString(lon)));
					startActivity(intent);
				}
				catch (final ActivityNotFoundException ignore3)
				{
					final DialogInterface.OnClickListener yes = new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(final DialogInterface dialog, final int which)
						{
							startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.navigon.navigator_one")));
						}
					};
					showConfirm(displayUtilities.getStringResource("Navigon was not found. Do you want to install it?"), yes, null);
				}
				break;
			case "TomTom":
				try
				{
					// URL for TomTom: "geo:lat,lon?navigate=yes"
					final String uri = this.getGeoUri(s, lat, lon);
					final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
					// Setting the package sends the geo intent only to this app. If the app is
					// absent, ActivityNotFoundException leads to the install prompt instead of
					// another geo handler.
					intent.setPackage("com.tomtom.mydrive");
					startActivity(intent);
				}
				catch (final ActivityNotFoundException ignore4)
				{
					final DialogInterface.OnClickListener yes = new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(final DialogInterface dialog, final int which)
						{
							startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.tomtom.mydrive")));
						}
					};
					showConfirm(displayUtilities.getStringResource("TomTom was not found. Do you want to install it?"), yes, null);
				}
				break;
			case "MapFactor":
				try
				{
					// URL for MapFactor: "geo:lat,lon?navigate=yes"
					final String uri = this.getGeoUri(s, lat, lon);
					final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
					intent.setPackage("com.mapfactor.navigator");
					startActivity(intent);
				}
				catch (final ActivityNotFoundException ignore5)
				{
					final DialogInterface.OnClickListener yes = new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(final DialogInterface dialog, final int which)
						{
							startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.mapfactor.navigator")));
						}
					};
					showConfirm(displayUtilities.getStringResource("MapFactor was not found. Do you want to install it?"), yes, null);
				}
				break;
			case "OsmAnd":
				try
				{
					// OsmAnd marker API: "osmand.api://add_map_marker?lat=...&lon=...&name=..."
					final String lt = String.valueOf(lat);
					final String ln = String.valueOf(lon);
					final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("osmand.api://add_map_marker?lat=" + lt + "&lon=" + ln + "&name=" + s));
					startActivity(intent);
				}
				catch (final ActivityNotFoundException ignore6)
				{
					final DialogInterface.OnClickListener yes = new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(final DialogInterface dialog, final int which)
						{
							startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=net.osmand")));
						}
					};
					showConfirm(displayUtilities.getStringResource("OsmAnd was not found. Do you want to install it?"), yes, null);
				}
				break;
			case "Sygic":
				try
				{
					// URL for Sygic: "com.sygic.aura://coordinate|lat|lon|drive"
					final String destination = lat.toString() + "|" + lon.toString() + "|drive";
					final String uri = "com.sygic.aura://coordinate|" + destination;
					final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
					startActivity(intent);
				}
				catch (final ActivityNotFoundException ignore7)
				{
					final DialogInterface.OnClickListener yes = new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(final DialogInterface dialog, final int which)
						{
							startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.sygic.incar")));
						}
					};
					showConfirm(displayUtilities.getStringResource("Sygic was not found. Do you want to install it?"), yes, null);
				}
				break;
			case "Navmii":
				try
				{
					// URL for Navmii: "geo:lat,lon?navigate=yes"
					final String uri = this.getGeoUri(s, lat, lon);
					final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
					intent.setPackage("com.navfree.android.OSM.USA");
					startActivity(intent);
				}
				catch (final ActivityNotFoundException ignore8)
				{
					final DialogInterface.OnClickListener yes = new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(final DialogInterface dialog, final int which)
						{
							startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.navfree.android.OSM.USA")));
						}
					};
					showConfirm(displayUtilities.getStringResource("Navmii was not found. Do you want to install it?"), yes, null);
				}
				break;
			case "MAPS.ME":
				try
				{
					// URL for MAPS.ME: "geo:lat,lon?navigate=yes"
					final String uri = this.getGeoUri(s, lat, lon);
					final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
					intent.setPackage("com.mapswithme.maps.pro");
					startActivity(intent);
				}
				catch (final ActivityNotFoundException ignore9)
				{
					final DialogInterface.OnClickListener yes = new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(final DialogInterface dialog, final int which)
						{
							startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.mapswithme.maps.pro")));
						}
					};
					showConfirm(displayUtilities.getStringResource("MAPS.ME was not found. Do you want to install it?"), yes, null);
				}
				break;
			case "HERE":
				try
				{
					// URL for HERE: "geo:lat,lon?navigate=yes"
					final String uri = this.getGeoUri(s, lat, lon);
					final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
					intent.setPackage("com.here.app.maps");
					startActivity(intent);
				}
				catch (final ActivityNotFoundException ignore9)
				{
					final DialogInterface.OnClickListener yes = new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(final DialogInterface dialog, final int which)
						{
							startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.here.app.maps")));
						}
					};
					showConfirm(displayUtilities.getStringResource("HERE was not found. Do you want to install it?"), yes, null);
				}
				break;
			default:
				showInformation(displayUtilities.getStringResource("Select a navigation app in Settings."));
		}
	}

	// geo URI that asks the app to navigate; the title is not used
	private final String getGeoUri(final String title, final Double lat, final Double lon)
	{
		return "geo:" + lat.toString() + "," + lon.toString() + "?navigate=yes";
	}

/**
 * Display list history.
 *
 * @param item action bar layout
 */
	final void showHistory(final LinearLayout item)
	{
		if (item != null)
		{
			final int indent = DisplayUtilities.getPixelsFromDips(8);

			// display menu - filter out display list
			final int size = activeLists.size() - 1;
			// icon size
			final int dim = 22;
			final Drawable homeIcon = displayUtilities.getDrawableFromSVG("action/home", null, false, dim, dim, "#ffffff", 255);
			final Drawable navigateIcon = displayUtilities.getDrawableFromSVG("list/chevron", null, false, dim, dim, "#ffffff", 255);
			final Drawable folderIcon = displayUtilities.getDrawableFromSVG("list/folder", null, false, dim, dim, "#ffffff", 255);
			final ArrayList<String> titleArray = new ArrayList<>(size);
			final ArrayList<Drawable> iconArray = new ArrayList<>(size);
			for (int i = 0; i < size; i++)
			{
				// The menu runs from newest to oldest. When i == size - 1 the entry is
				// activeLists.get(0), the first list opened, which gets the home icon unless it is
				// an entity list.
				final AbstractList list = activeLists.get(size - 1 - i);
				if (!list.hidden) // skip hidden lists
				{
					titleArray.add(list.listTitle);
					iconArray.add(list.isEntityList ? folderIcon : i == size - 1 ? homeIcon : navigateIcon);
				}
			}
			menuDialog = topBar.new PopdownMenu(this, item, titleArray, iconArray);
			menuDialog.list.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				@Override
				public void onItemClick(final AdapterView<?> parent, final View v, final int position, final long id)
				{
					// dismiss menu dialog
					if (menuDialog != null)
					{
						menuDialog.dismiss();
					}
					if (!Controller.this.isFinishing() && canvas != null)
					{
						// The revealed view fades in. "stay" is a zero-distance translation, so
						// the outgoing view leaves without moving.
						canvas.setInAnimation(fadeIn);
						canvas.setOutAnimation(stay);

						// close the lists above the selected one
						for (int i = 0; i < (position + (isSplitScreenMode ? 0 : 1)); i++)
						{
							final AbstractList currentList = getActiveList();
							final AbstractList previousList = getPreviousList();

							// Both children are captured before the removal. The previous one is
							// looked up again by indexOfChild because removing the top child can
							// shift indexes.
							final View currentCanvas = canvas.getChildAt(canvas.getChildCount() - 1);
							final View previousCanvas = canvas.getChildAt(canvas.getChildCount() - 2);
							if (currentCanvas != null)
							{
								canvas.removeViewAt(canvas.indexOfChild(currentCanvas));
							}
							if (previousCanvas != null)
							{
								// The view beneath is shown after the top view is removed.
								canvas.setDisplayedChild(canvas.indexOfChild(previousCanvas));
							}

							// release the closed list
							if (currentList != null && previousList != null)
							{
								if (isSplitScreenMode)
								{
									if (currentList.isEntityList)
									{
										currentList.dealloc();
										previousList.dealloc();
									}
									else
									{
										currentList.dealloc();
									}
								}
								else // not splitScreen
								{
									currentList.dealloc();
									if (previousList != null && previousList.isNodeList)
									{
										if (previousList.emptyText != null)
										{
											previousList.emptyText = null;
										}
										if (previousList.dualPanelSwitcher != null)
										{
											previousList.dualPanelSwitcher.removeAllViews();
											previousList.dualPanelSwitcher = null;
										}
									}
								}
							}
							if (isSplitScreenMode)
							{
								// This second increment of the loop counter makes split screen
								// advance by two per pass.
								i++;
							}
						}

						if (!activeLists.isEmpty())
						{
							// bring back Floating Action Buttons and show result only for active List
							final AbstractList lastList = getActiveList();
							if (lastList != null)
							{
								// A hidden list left on top is released rather than shown.
								if (lastList.hidden)
								{
									lastList.dealloc();
								}
								else if (lastList.isEntityList)
								{
									final EntityList entityList = (EntityList) lastList;
									if (entityList.navigating)
									{
										// Location updates resume when the revealed entity list
										// was navigating.
										addLocationListeners(true);
									}
								}
								// The floating button returns only if it is meant to be visible
								// but currently moved away.
								if ((lastList.floatingActionButton.getVisibility() == View.VISIBLE) && lastList.floatingActionButton.isHidden())
								{
									lastList.floatingActionButton.moveButton(true);
								}
							}
						}

						// update top bar label and back button
						setTopBarLabel();
						updateBackButton();
					}
				}
			});

			// set top-level menu position
			menuDialog.showAsDropDown(item, topBar.backPanel.getWidth() - (indent / 2), -item.getHeight() + indent);
		}
	}

/**
 * Display overflow menu.
 *
 * @param item action bar layout
 */
	final void showOverflow(final LinearLayout item)
	{
		if (item != null)
		{
			final int indent = DisplayUtilities.getPixelsFromDips(8);

			// prepare menu items
			final Drawable settingsIcon = displayUtilities.getOverflowIcon("settings");
			// The icon is picked from the logon state when the menu is built. The click handler
			// checks the state again before choosing between logon and logout.
			final Drawable logonIcon = displayUtilities.getOverflowIcon(!Content.getInstance().isLogonValid() ? "logon" : "logout");
			final Drawable messageIcon = displayUtilities.getOverflowIcon("message");
			final Drawable statusIcon = displayUtilities.getOverflowIcon("status");
			final Drawable drawerIcon = displayUtilities.getOverflowIcon("drawer");

			// display menu
			final ArrayList<String> titleArray = new ArrayList<>(5);
			final ArrayList<Drawable> iconArray = new ArrayList<>(5);
			if (isPortraitMode)
			{
				if (Content.getInstance().isLogonRequired())
				{
					titleArray.add(displayUtilities.getStringResource(!Content.getInstance().isLogonValid() ? "Login" : "Logout"));
					iconArray.add(logonIcon);
				}
				if (Content.getInstance().areSettingsDefined())
				{
					titleArray.add(displayUtilities.getStringResource("Settings"));
					iconArray.add(settingsIcon);
				}
				if (Content.getInstance().isLogonRequired() && Content.getInstance().isLogonValid() && isSparkDashSupported)
				{
					titleArray.add(displayUtilities.getStringResource("Message"));
					iconArray.add(messageIcon);
				}
			}
			// Status appears in both orientations, but only when statuses exist and a valid logon
			// is present on a supported dash.
			if (statuses != null && statuses.length > 0 && (Content.getInstance().isLogonRequired() && Content.getInstance().isLogonValid() && isSparkDashSupported))
			{
				titleArray.add(displayUtilities.getStringResource("Status"));
				iconArray.add(statusIcon);
			}
			// Drawer is always the last item and the only one shown in every mode.
			titleArray.add(displayUtilities.getStringResource("Drawer"));
			iconArray.add(drawerIcon);
			menuDialog = topBar.new PopdownMenu(this, item, titleArray, iconArray);
			menuDialog.list.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				@Override
				public void onItemClick(final AdapterView<?> parent, final View v, final int position, final long id)
				{
					// dismiss menu dialog
					if (menuDialog != null)
					{
						menuDialog.dismiss();
					}
					// Clicks are matched by Drawable identity, not by position, because the set
					// and order of items depend on orientation and logon state. This relies on the
					// five icons being distinct objects.
					if (iconArray.get(position) == messageIcon)
					{
						if (Content.getInstance().isLogonValid())
						{
							showMessageSelector();
						}
						else
						{
							doShowLogon();
						}
					}
					else if (iconArray.get(position) == statusIcon)
					{
						showStatusSelector();
					}
					else if (iconArray.get(position) == settingsIcon)
					{
						showSettings();
					}
					else if (iconArray.get(position) == logonIcon)
					{
						if (!Content.getInstance().isLogonValid())
						{
							doShowLogon();
						}
						else
						{
							doShowLogout();
						}
					}
					else if (iconArray.get(position) == drawerIcon)
					{
						openDrawer();
					}
				}
			});

			// set top-level menu position
			menuDialog.showAsDropDown(item, item.getWidth() - menuDialog.maxWidth - indent, -item.getHeight() + indent);
		}
	}

/**
 * Hide keyboard.
 */
	final void hideKeyboard(final IBinder windowToken)
	{
		final InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Hiding is attempted only while an input is accepting text.
		if (imm.isAcceptingText())
		{
			imm.hideSoftInputFromWindow(windowToken, InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

/**
 * Test if keyboard is open.
 *
 * @return true if open
 */
	final boolean isKeyboardOpen()
	{
		final InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
		return imm.isAcceptingText();
	}

/**
 * Run pending finalizers.
 */
	final void freeMemory()
	{
		// This only runs finalizers already pending. It does not itself start a garbage
		// collection.
		System.runFinalization();
	}

	// return object state
	public final boolean isMapOpen()
	{
		// The map counts as open only when both the adapter and its map view exist.
		return this.mapAdapter != null && this.mapAdapter.mapView != null;
	}

	public final boolean isMapShowing()
	{
		// canvas must be set whenever a map is open. This returns true only when the map panel is
		// the current view.
		return this.isMapOpen() && canvas.getCurrentView() == this.mapAdapter.mapPanel;
	}

	// location dialog on the stack
	final boolean isLocationDialogOpen()
	{
		return locationDialog != null;
	}

	public final GoogleApiClient getGoogleApiClient()
	{
		return this.googleApiClient;
	}

	public final LruCache<String, Bitmap> getBitmapCache()
	{
		return bitmapCache;
	}

/** speech process: store the request and check the TTS data first (request code 2) */
	final void speakText(final String title, final String text, final Locale language, final boolean showPlayer)
	{
		ttsTitle = title;
		ttsText = text;
		// A null language falls back to the content's locale.
		ttsLocale = (language != null) ? language : Content.getInstance().locale;
		ttsShowPlayer = showPlayer;
		final Intent checkIntent = new Intent();
		checkIntent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
		// The tts fields hold this request until the check result with code 2 arrives. A second
		// call before then overwrites them.
		startActivityForResult(checkIntent, TTS_ACTIVITY_REQUEST_CODE);
	}

	/**
	 * This class runs a task in the background and publishes any
	 * results back to the UI.
	 */
	final class WorkerTask extends AsyncTask<Runnable, Object, Runnable> {
		private static final long serialVersionUID = 5L;
		boolean showProgressDialog=false;
		String message=null;
		boolean indeterminate=true;
		boolean cancelable=false;
		Runnable cancelTask=null;
		boolean finished=false;

		public WorkerTask(boolean showProgressDialog, String message,
								 boolean indeterminate, boolean cancelable) {
			this.showProgressDialog = showProgressDialog;
			// A null or blank message falls back to the progress monitor's generic text.
			this.message = message==null || message.trim().isEmpty() ? progressMonitor.progressWorking : message;
			this.indeterminate = indeterminate;
			this.cancelable = cancelable;

			// Name the calling thread.
			Thread.currentThread().setName("SparkWorkerThread");
		}

		@Override
		protected void onPreExecute() {
			if(!isFinishing()) {
				finished = false;
				// Clear the shared cancel flag so a cancel from an earlier task does not stop this
				// one.
				Controller.getInstance().progressMonitor.cancelled = false;
				Controller.getInstance().activeTasks.add(this);
				if(showProgressDialog) {
					//Use a handler to delay showing the progress for a bit
					Controller.getInstance().runOnUiThreadDelayed(new Runnable() {
						@Override
						public void run() {
							if(!finished) {
								Controller.getInstance().showProgressDialog(message, indeterminate, cancelable);
							}
						}}, 500);
				}
			}
		}

		@SuppressWarnings("unchecked")
		@Override
		protected Runnable doInBackground(Runnable... args) {
			// The arguments are ordered background task, UI task, cancel task, and at least two
			// must be passed. runOnWorkerThread always passes three. The third is not read here;
			// cancellation uses the cancelTask field.
			final Runnable backgroundTask = args[0];
			final Runnable uiTask = args[1];

			// Skip the work if the activity is finishing.
			if(!isFinishing()) {
				// Run the background task.
				if(backgroundTask != null) {
					backgroundTask.run();
				}
			}

			// Return the UI result or null.
			return uiTask;
		}

		@Override
		protected void onPostExecute(Runnable result) {
			// Both the UI task and cleanup run only while the activity is not finishing.
			if(!isFinishing()) {
				// Execute any UI task.
				if (result != null) {
					result.run();
				}

				//Cleanup
				cleanup();
			}
		}

		@Override
		protected void onCancelled() {
			// When cancelled, onPostExecute is not called, so the UI task never runs. Only
			// cancelTask runs, followed by cleanup.
			if(cancelTask!=null) {
				cancelTask.run();
			}

			//Cleanup
			cleanup();
		}

		private void cleanup() {
			// This must be set before the delayed dialog runnable fires, so a finished task never
			// shows a dialog.
			finished = true;
			Controller.getInstance().activeTasks.remove(this);
			// The hide is posted to the UI thread because cleanup can run from either callback.
			Controller.getInstance().runOnUiThread(new Runnable(){
				@Override
				public void run() {
					Controller.getInstance().hideProgressDialog();
				}});
		}
	}

	/**
	 * This Spark-specific 'TagHandler' implementation adds strikethrough
	 * tags to the tags supported by the default HTML Document.
	 */
	static class TagHandler implements Html.TagHandler {
		public TagHandler() {
			// Nothing to do
		}

		@Override
		public void handleTag(final boolean open_tag, String tag, Editable output,
							  final XMLReader xmlReader) {
			if(open_tag) {
				// strike, s and del are treated alike. Every other tag is left to the default
				// handling.
				if(tag.equalsIgnoreCase("strike") || tag.equalsIgnoreCase("s") || tag.equalsIgnoreCase("del")) {
					start(output, new Strikethrough());
				}
			}
			else {
				if(tag.equalsIgnoreCase("strike") || tag.equalsIgnoreCase("s") || tag.equalsIgnoreCase("del")) {
					end(output, Strikethrough.class, new StrikethroughSpan());
				}
			}
		}

		private void start(Editable text, Object mark) {
			int len = text.length();
			// A zero-length SPAN_MARK_MARK at the current end marks where the struck text begins,
			// and it stays at that offset as more text is appended.
			text.setSpan(mark, len, len, Spanned.SPAN_MARK_MARK);
		}

		private void end(Editable text, Class<?> kind, Object repl) {
			int len = text.length();
			Object obj = getLast(text, kind);
			// Strikethrough spans from the most recent open mark up to the current end of the
			// text.
			int where = text.getSpanStart(obj);

			text.removeSpan(obj);

			// When nothing lies between the open and close tags, only the mark is removed and no
			// span is added.
			if (where != len) {
				text.setSpan(repl, where, len, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}

		private Object getLast(Spanned text, Class<?> kind) {
			/*
			 * This knows that the last returned object from getSpans()
			 * will be the most recently added.
			 */
			Object[] objs = text.getSpans(0, text.length(), kind);
			// Returns null when no open mark of that kind exists.
			return objs.length==0 ? null : objs[objs.length-1];
		}

		/**
		 * Marks the start of an open strikethrough tag.
		 */
		private class Strikethrough { }
	}

	/**
	 * This custom {@code ImageGetter} loads the images of HTML text from the
	 * in-memory cache or, when the network is available, through the
	 * {@code displayUtilities}.
	 */
	final class ImageGetter implements Html.ImageGetter {
		Bitmap notFound;
		Drawable blank;

		public ImageGetter() {
			Bitmap bm;

			// This is a placeholder while images load.
			bm = Controller.getInstance().displayUtilities.getBitmap("empty_icon",
					false);
			blank = new BitmapDrawable(DisplayUtilities.resources, bm);

			// This is shown when an image cannot be loaded.
			notFound = Controller.getInstance().displayUtilities.getBitmapFromSVG(
					"misc/image_not_found", null, false, 27, 32);
		}

		@SuppressWarnings({ "deprecation", "NewApi" })
		@Override
		public Drawable getDrawable(String source) {
			Drawable drawable;
			Bitmap bitmap;

			try {
				// Cleanup
				if (source == null || source.trim().isEmpty()) {
					return blank;
				}

				// Look for bitmap in in-memory cache.
				bitmap = Controller.getInstance().bitmapCache.get(source);
				if (bitmap == null) {
					// Load the bitmap through the network.
					if (Controller.this.isNetworkAvailable()) {
						bitmap = Controller.getInstance().displayUtilities.getBitmap(source, true,
								true);
					}
					// Show image not found icon.
					else {
						// Without a network the placeholder is used, and the image is not cached.
						bitmap = notFound;
					}
				}

				//Get image bounds
				int bmWidth = bitmap.getWidth();

				//Resize image based on screen width or height (whichever is smallest)
				int maxWidth = DisplayUtilities.metrics.widthPixels;
				// Only images wider than the screen width are scaled. Smaller ones keep their own
				// size.
				if(bmWidth>maxWidth) {
					float width = bitmap.getWidth();
					float height = bitmap.getHeight();
					// The target width is the screen width in portrait or the height in landscape,
					// minus 84 dips. For example, a 1200x800 bitmap with a target of 1080 px and
					// 84 dips at density 3 (252 px) gives 828 px, factor 0.69, and a result of
					// 828x552.
					float dimen = Controller.getInstance().isPortraitMode ? DisplayUtilities.metrics.widthPixels : DisplayUtilities.metrics.heightPixels;
					dimen -= DisplayUtilities.getPixelsFromDips(84);
					float factor = dimen / width;
					bitmap = Bitmap.createScaledBitmap(bitmap, (int) (factor * width), (int) (factor * height), true);
					// The notFound placeholder is never cached, so a later call for the same
					// source tries the network again.
					if(bitmap!=notFound) {
						String name = Controller.getInstance().displayUtilities.getImageCacheName(source, 0, 0, 0);
						Controller.getInstance().bitmapCache.put(name, bitmap);
					}
				}

				// Setup image.
				drawable = Controller.getInstance().displayUtilities.getDrawable(bitmap);
				int width = drawable.getIntrinsicWidth();
				int height = drawable.getIntrinsicHeight();
				drawable.setBounds(0, 0, width, height);
			} catch (Exception e) {
				reportException(e);
				return blank;
			} catch (OutOfMemoryError e) {
				Controller.getInstance().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Display the message in an error dialog.
						Controller.getInstance().showError(Controller.getInstance().displayUtilities
								.getStringResource("There is not enough memory to load images"));
					}
				});
				return blank;
			}

			return drawable;
		}
	}

	/**
	 * Plays the media content (audio or video) which was identified in an SPARK block.
	 *
	 * @param title       The title that is used when the audio player is minimized.
	 * @param content     The URL or filename of the media content to be played.
	 * @param type        The type of the media content.
	 * @param position    The position at which to start play back.
	 * @param startPlayer Whether to automatically start playing once the audio is queued up.
	 */
	final void playMedia(final String title, final String content, final int type,
								final int position, final boolean startPlayer) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Controller.this.showMediaDialog(title, content, type, position, startPlayer);
			}
		});
	}

	/**
	 * Gets the devices of other users from the SparkDash server.
	 */
	@SuppressWarnings("unchecked")
	final ArrayList<MapAdapter.Device> getDevices(Location location) throws Exception {
		ArrayList<MapAdapter.Device> devices = null;

		// Returns null when SparkDash is not supported, when the location is null, or when any
		// error occurs. A valid response with no matching devices gives an empty list.
		if (this.isSparkDashSupported && location!=null) {
			String response;
			HashMap<String, String> propsMapPost = null;

			//For SPARK server
			try {
				//Build the request for server
                propsMapPost = new HashMap<>();
				propsMapPost.put("Content-Type", "application/json");
				propsMapPost.put("Accept", "application/json");
				propsMapPost.put("X-Spark-Token", sparkToken);

				//Call the server
				response = NetworkHandler.getInstance().postUrlContent(sparkDash + "/ServiceAdapterDash?service=devices", null, createDashJSON().toString(), propsMapPost);
				
				//Convert to JSON
				JSONObject jsonObj = new JSONObject(response);
				
				//Parse response
				boolean valid = jsonObj.optString("status", "200").toLowerCase().equals("200");
				if(valid) {
					JSONArray jsonArray = jsonObj.getJSONArray("data");
					devices = new ArrayList<>(jsonArray.length());
					JSONObject json;
					String appPackage;
					for(int i=0; i<jsonArray.length(); i++) {
						//Get the next JSONObject (device)
						json = jsonArray.getJSONObject(i);
												
						//Make sure that no application package is specified OR it matches this client
						appPackage = json.optString("appPackage");
						// The appPackage variable is reused below for the appHandler field. In
						// each case an empty value matches any client or handler.
						if(appPackage.isEmpty() || appPackage.equals(Controller.this.getPackageName())) {
							//Make sure that no application handler is specified OR it matches this content
							appPackage = json.optString("appHandler");
							if(appPackage.isEmpty() || appPackage.equals(Content.getInstance().activeContent.contentHandlerName)) {
								//Get fields
								String clientID = json.optString("clientID");
								String userID = json.optString("userID");
								String latitude = json.optString("latitude");
								String longitude = json.optString("longitude");
								String status = json.optString("status");
								String color = json.optString("color");
								// A missing lifecycle defaults to LoggedOn.
								int lifecycle = json.optInt("lifecycle", MapAdapter.DeviceState.LoggedOn.value);
								
								//Ok
								if(!userID.isEmpty() && !userID.equals(clientID)) {
									if (lifecycle >= MapAdapter.DeviceState.LoggedOut.value) {
										//Create the device
										MapAdapter.Device device = new MapAdapter.Device();
										device.clientID = clientID;
										device.userID = userID;

										//Confirm
										try {
											//Get actual
											double lat = Double.parseDouble(latitude);
											double lng = Double.parseDouble(longitude);

											//Store the location as "latitude,longitude"
											device.location = lat + "," + lng;
											device.status = status;

											//Find the color to use
											if(color.isEmpty()) {
												for (MapAdapter.DeviceState state : MapAdapter.DeviceState.values()) {
													if (state.value == lifecycle) {
														color = state.color;
														break;
													}
												}

												//Still empty
												if (color.isEmpty()) {
													color = MapAdapter.DeviceState.LoggedOut.color;
												}
											}
											device.color = color;
										} catch (NumberFormatException e) {
											Log.e(Content.getInstance().appTitle, "Invalid latitude,longitude for "+userID+": '"+latitude+","+longitude+"'");
										}
										
										//Add device
										devices.add(device);
									}
								}
							}
						}
					}

					//Sort the devices
					Collections.sort(devices);
				}
				else {
					Log.e(Content.getInstance().appTitle, "Invalid response from SparkDash server: "+response);
				}
			}
			catch (Exception e) {
				reportException(e);
				devices = null;
			}
		}

		//Return what we found (if anything)
		return devices;
	}

	/**
	 * This specialized method is used by specific GUI controls to allow the user
	 * to enable location settings at the device level.
	 */
	final void enableLocationSettings() {
		// Ask to "Enable your WiFi" and "Use GPS Satellites" if necessary.
		Intent myIntent = new Intent(
				Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		startActivity(myIntent);
	}

	/**
	 * Shows the file picker.
	 *
	 * @param callback the callback to run after files are picked
	 * @param mimeTypes the MIME types to pick, or null or empty for any
	 * @param multiple whether several files may be picked
	 */
	@SuppressLint("InlinedApi")
	final void pickFile(final SerializableRunnable callback, final String[] mimeTypes,
						final boolean multiple) {
		// Clear earlier results so the callback never sees a previous pick.
		this.fileUri = null;
		this.fileName = null;
		this.fileSize = null;

		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("*/*");
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes == null || mimeTypes.length<=0 ? new String[]{"*/*"} : mimeTypes);
		intent.putExtra(Intent.EXTRA_LOCAL_ONLY, false);
		// EXTRA_ALLOW_MULTIPLE is only honoured from KitKat on.
		if(multiple && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
		}
		// All pickers share the "callback" key, so starting another picker before a result arrives
		// replaces this callback.
		this.nonConfigurationMap.put("callback", callback);

		startActivityForResult(intent, FILE_PICK_REQUEST_CODE);
	}

	/**
	 * Shows the save file picker.
	 *
	 * @param callback the callback to run after the file is created
	 * @param mimeType the MIME type of the file, or null or empty for any
	 * @param fileName the suggested file name
	 */
	final void createFile(final SerializableRunnable callback,
						  final String mimeType, final String fileName) {
		Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
		intent.setType(mimeType==null || mimeType.isEmpty() ? "*/*" : mimeType);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.putExtra(Intent.EXTRA_TITLE, fileName);
		this.nonConfigurationMap.put("callback", callback);

		startActivityForResult(intent, FILE_CREATE_REQUEST_CODE);
	}

	/**
	 * Shows the scanner for barcodes.
	 *
	 * @param callback the callback to run after scanning
	 * @param regex a regular expression to find after scanning
	 */
	final void scanBarcode(SerializableRunnable callback, String regex) {
		if(this.isCameraAvailable()) {
			if(this.isCameraPermitted()) {
				this.visionTextFound = null;
				// Mode 1 is passed for barcodes; scanText passes 2. Any earlier result is cleared
				// first.
				this.visionDialog = new VisionDialog(callback, VisionDialog.BARCODE, regex);
				if (!isFinishing()) {
					this.visionDialog.show();
				}
			}
		}
		else {
			//Display the dialog
			showWarning(this.displayUtilities.getStringResource("No rear facing camera to scan for barcodes."));
		}
	}

	/**
	 * Shows the scanner for text.
	 *
	 * @param callback the callback to run after scanning
	 * @param regex a regular expression to find after scanning
	 */
	final void scanText(SerializableRunnable callback, String regex) {
		if(this.isCameraAvailable()) {
			if(this.isCameraPermitted()) {
				this.visionTextFound = null;
				this.visionDialog = new VisionDialog(callback, VisionDialog.OCR, regex);
				if (!isFinishing()) {
					this.visionDialog.show();
				}
			}
		}
		else {
			//Display the dialog
			showWarning(this.displayUtilities.getStringResource("No rear facing camera to scan for text."));
		}
	}

	/**
	 * Launches the Camera to take a photo.
	 *
	 * @param callback the callback to run after a photo is captured
	 */
	final void takePhoto(SerializableRunnable callback) {
		this.photoUri = null;
		if(this.isCameraAvailable()) {
			if(this.isCameraPermitted()) {
				//Ensure there is a place to save the image
				File dir = this.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);
				if(!dir.exists()) {
					dir.mkdir();
				}

				//Create the File where the photo should go
				try {
					File photoFile = File.createTempFile("tempPhoto", ".jpg", dir);
					// Start an intent to get a photo
					if (photoFile != null) {
						// The path is stored before the camera is launched, so the result handler
						// can find the file the camera writes.
						this.photoUri = new String[]{photoFile.getAbsolutePath()};
						Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
						// The authority must match a FileProvider declared for the app, or
						// getUriForFile throws.
						intent.putExtra(MediaStore.EXTRA_OUTPUT,
								FileProvider.getUriForFile(this, "spark.fileprovider", photoFile));

						// The callback is stored only when a camera app can handle the intent.
						if (intent.resolveActivity(getPackageManager()) != null) {
							this.nonConfigurationMap.put("callback", callback);
							startActivityForResult(intent, CAMERA_REQUEST_CODE);
						}
						else {
							showWarning(this.displayUtilities
									.getStringResource("There is no camera app for a photo."));
						}
					}
					else {
						showWarning(this.displayUtilities
								.getStringResource("Unable to store a photo."));
					}
				}
				catch (IOException e) {
					showWarning(this.displayUtilities
							.getStringResource("Unable to create file to store a photo."));
					reportException(e);
				}
			}
		}
		else {
			//Display the dialog
			showWarning(this.displayUtilities.getStringResource("No rear facing camera to take a photo."));
		}
	}

	/**
	 * Shows the photo picker.
	 *
	 * @param callback the callback to run after photos are picked
	 * @param multiple whether several photos may be picked
	 */
	final void pickPhoto(final SerializableRunnable callback, final boolean multiple) {
		this.photoUri = null;

		//Start an intent to pick a photo or select one of the installed app's for selecting images.
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType("image/*");
		intent.putExtra(Intent.EXTRA_LOCAL_ONLY, false);
		if(multiple && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
		}
		this.nonConfigurationMap.put("callback", callback);
		startActivityForResult(intent, GALLERY_REQUEST_CODE);
	}

	/**
	 * Sets the fill, duration and interpolation of a transition animation.
	 *
	 * @param anim The animation to animate.
	 */
	final void setTransitionParameters(Animation anim) {
		if(anim != null) {
			anim.setFillEnabled(true);
			anim.setFillBefore(true);
			anim.setFillAfter(true);
			// The shared stay animation is compared by identity. It keeps the fill settings but
			// gets no duration or easing.
			if(anim != this.stay) {
				// Only moving animations get a duration and easing.
				anim.setDuration(500);
				anim.setInterpolator(interpolator);
			}
		}
	}

	/**
	 * Run the specified task on the UI thread after the specified delay in 
	 * milli-seconds.
	 *
	 * @param task The runnable object to run on the UI thread.
	 * @param delay The time to wait after which to run the task on the UI thread.
	 */
	final void runOnUiThreadDelayed(Runnable task, long delay) {
		// Only run if not shut-down or in the process of shutting down.
		if(!this.isFinishing() && this.rootPanel!=null) {
			// rootPanel's handler posts the task, so nothing runs before the layout is set or once
			// the activity is finishing.
			this.rootPanel.postDelayed(task, delay);
		}
	}

	/**
	 * This is just a conservative wrapper around the ThreadPool in use.
	 * If the ThreadPool is no longer around or ready, then the command
	 * is not executed.
	 *
	 * @param task The runnable task to run in the thread-pool.
	 */
	final void runOnPoolThread(Runnable task) {
		// Tasks are silently dropped when the activity is finishing or the pool is gone or shut
		// down.
		if(!this.isFinishing() && this.threadPool!=null && !this.threadPool.isShutdown()) {
			this.threadPool.execute(task);
		}
	}

	/**
	 * This is just a conservative wrapper around the delayed ThreadPool in use.
	 * If the ThreadPool is no longer around or ready, then the command
	 * is not executed.
	 *
	 * @param task The runnable task to run in the thread-pool.
	 * @param delay The time in milli-seconds to wait after which to run the task in the thread-pool.
	 */
	final void runOnPoolThreadDelayed(Runnable task, long delay) {
		if(!this.isFinishing() && this.threadPoolDelayed!=null && !this.threadPoolDelayed.isShutdown()) {
			this.threadPoolDelayed.schedule(task, delay, TimeUnit.MILLISECONDS);
		}
	}

	/**
	 * Runs the specified background task.
	 *
	 * @param task The background task to run on a thread pool.
	 */
	final void runOnWorkerThread(Runnable task) {
		this.runOnWorkerThread(task, null);
	}

	/**
	 * Runs the specified background task and then a single task on the foreground
	 * (UI) thread.
	 *
	 * @param backgroundTask The runnable task to run in a separate thread.
	 * @param uiTask The runnable task to run on the UI, or null for none.
	 */
	final void runOnWorkerThread(Runnable backgroundTask, Runnable uiTask) {
		this.runOnWorkerThread(backgroundTask, uiTask, null, true, null, true, true);
	}

	/**
	 * Runs the specified background task and then a single task on the foreground
	 * (UI) thread.
	 *
	 * @param backgroundTask The runnable task to run in a separate thread.
	 * @param uiTask The runnable task to run on the UI, or null for none.
	 * @param cancelTask The runnable task to run when cancellation occurs.
	 */
	final void runOnWorkerThread(Runnable backgroundTask, Runnable uiTask, Runnable cancelTask) {
		this.runOnWorkerThread(backgroundTask, uiTask, cancelTask, true, null, true, true);
	}

	/**
	 * Runs the specified background task and then a single task on the foreground
	 * (UI) thread.
	 *
	 * @param backgroundTask The runnable task to run in a separate thread.
	 * @param uiTask The runnable task to run on the UI, or null for none.
	 * @param cancelTask The runnable task to run when cancellation occurs.
	 * @param showProgressDialog Whether to show the progress dialog when running.
	 * @param message The message to indicate what is happening.
	 * @param indeterminate Whether the progress is indeterminate.
	 * @param cancelable Whether the task should be allowed to be cancelled.
	 */
	final void runOnWorkerThread(Runnable backgroundTask, Runnable uiTask,
			Runnable cancelTask, boolean showProgressDialog, String message,
			boolean indeterminate, boolean cancelable) {
		if(!this.isFinishing()) {
			WorkerTask task = new WorkerTask(showProgressDialog, message,
					indeterminate, cancelable);
			task.cancelTask = cancelTask;
			// cancelTask is passed both as a field and as the third argument. Only the field is
			// used on cancellation.
			task.execute(backgroundTask, uiTask, cancelTask);
		}
	}

	/**
	 * Returns the helper for the database of this application package,
	 * renaming a database with the old name first.
	 * 
	 * @return An instance of a DBHelper that can query and update the database.
	 */
	public final DBHelper getDBHelper() {
		//Rename a database that uses the old name
		String oldDBName = (Content.getInstance().appTitle+" "+Content.getInstance().activeContent.contentTitle).replace(' ', '_');
		String newDBName = this.getPackageName()+".db";
		File oldDB = this.getDatabasePath(oldDBName);
		if(oldDB.exists()) {
			oldDB.renameTo(new File(oldDB.getParent(), newDBName));
		}

		//All is done
		if(this.dbHelper==null) {
			// One helper is created per activity and reused afterwards.
			this.dbHelper = new DBHelper(this, newDBName);
		}

		//Return the existing (perhaps renamed) DBHelper
		return this.dbHelper;
	}

	/**
	 * Return a unique ID for this specific device
	 */
	protected String getDeviceUUID() {
		String androidId = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);

		UUID uuid;
		try {
			//Use the Android ID unless it is the known broken value,
			//in which case fall back on a random UUID
			if (!"9774d56d682e549c".equals(androidId)) {
				// A name-based UUID gives the same value every time for the same Android ID. The
				// random fallback differs on each call.
				uuid = UUID.nameUUIDFromBytes(androidId.getBytes("utf8"));
			} else {
				uuid = UUID.randomUUID();
			}
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}

		//Return the string version
		return uuid.toString();
	}
}
