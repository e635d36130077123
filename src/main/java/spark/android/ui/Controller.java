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

public final class Controller extends AppCompatActivity implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    private static class NonConfigurationMap extends HashMap<String, Object> {

        private static final long serialVersionUID = 1L;

        public NonConfigurationMap(int initialCapacity) {
            super(initialCapacity);
        }

        /**
         * Retrieve and remove the object from the map.
         *
         * @param key Key to retrieve.
         * @return Object value.
         */
        final Object retrieve(String key) {
            // Each value can be taken only once. A second retrieve for the same key returns null,
            // as does a key that was never stored.
            Object valueFromMap = get(key);
            remove(key);
            return valueFromMap;
        }
    }

    public static class DBHelper extends SQLiteOpenHelper {
        public DBHelper(Context host, String databaseName) {
            // Passing null selects the default cursor factory. At version 1, with empty onCreate
            // and onUpgrade, this helper creates and migrates no tables itself.
            super(host, databaseName, null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }

        /**
         * Compute and return a table name from the hexadecimal character codes of an entity name.
         * @param entityName Name of entity.
         * @return Return table name, or "unknown" if the entity name is null or empty.
         */
        public final String getDatabaseTableName(String entityName) {
            String databaseTableName;
            if (entityName == null || entityName.isEmpty()) {
                // The fallback has no leading underscore, so it never equals a generated name,
                // which always starts and ends with "_".
                databaseTableName = "unknown";
            } else {
                StringBuilder tableName = new StringBuilder();
                tableName.append("_");
                for (int i = 0; i < entityName.length(); i++) {
                    int code = (int) entityName.charAt(i);
                    // Hex digits are not zero-padded, so a character below 0x10 adds one digit and
                    // one above 0xFF adds three or four. For example, "ab" (0x61, 0x62) becomes
                    // "_6162_".
                    String code16 = Integer.toHexString(code);
                    tableName.append(code16);
                }
                tableName.append("_");
                databaseTableName = tableName.toString();
            }
            return databaseTableName;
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
    static final LinearLayout.LayoutParams fill_fill = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
    static final LinearLayout.LayoutParams fill_fill1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
    static final LinearLayout.LayoutParams wrap_wrap = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    static final LinearLayout.LayoutParams wrap_wrap1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
    static final AccelerateDecelerateInterpolator interpolator = new AccelerateDecelerateInterpolator();
    static final String LF = String.valueOf('\n');
    static final String CR = String.valueOf('\r');
    static final String CRLF = CR + LF;

    static Controller instance;

    boolean isMonitoringLocation;
    public boolean isStorageSupported;
    public boolean isCameraSupported;
    public boolean isTablet;
    public boolean isTabletX;
    public boolean isVibrateSupported;
    public boolean isLocationSupported;
    public boolean isGcmSupported;
    public boolean isAppInviteSupported;
    public boolean isDriveSupported;
    public boolean isDriveAppFolderUsed;
    public boolean isLandscapeSupported;
    public boolean isPortraitMode;
    public boolean isLandscapeMode;
    public boolean isMappingSupported;
    public boolean isSplitScreenMode;
    public boolean isSparkDashSupported;
    public boolean isApiSupported;
    boolean allowSplitScreen;
    String sparkLicense;
    String sparkDash;
    String apiLicenseKey;
    String gcmClient;
    String gcmToken;
    int launcherColumns = 1;
    boolean launcherTitles = false;
    int launcherItems = 0;
    String sparkToken = "";

    @SuppressWarnings("WeakerAccess")
    public transient String[] photoUri;
    @SuppressWarnings("WeakerAccess")
    public transient String[] fileUri;
    @SuppressWarnings("WeakerAccess")
    public transient String[] fileName;
    @SuppressWarnings("WeakerAccess")
    public transient String[] fileSize;
    transient String[] statuses;
    ArrayList<String> offlineCacheData = new ArrayList<>();
    ArrayList<String> offlineQueueData = new ArrayList<>();
    ArrayList<WorkerTask> activeTasks = new ArrayList<>();
    ArrayList<AbstractList> activeLists = new ArrayList<>();

    LruCache<String, Bitmap> bitmapCache;
    int bitmapCacheSize;
    Bundle languageCache;

    long progressMax = -1L;
    float headingCompass = 0f;
    float pitchCompass = 0f;
    /**
     * Stays at medium until the rotation vector sensor or onAccuracyChanged reports an accuracy.
     */
    int accuracyCompass = SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM;

    transient WebView info;
    transient LinearLayout statusBar;
    transient AppBar topBar;
    transient ViewAnimator canvas;
    transient LinearLayout controllerPanel;
    transient RelativeLayout drawerPanel;
    transient DrawerLayout rootPanel;
    transient WebView appHeader;
    transient WebView appFooter;
    transient CharSequence appLabel;
    transient DisplayUtilities displayUtilities;
    transient NonConfigurationMap nonConfigurationMap;
    transient SharedPreferences clientPreferences;
    transient Dialog dialog;
    transient Drawable warningIcon;
    transient Drawable informationIcon;
    transient Drawable confirmIcon;
    transient WebDialog webDialog;
    transient AbstractList.ActionDialog settingsDialog;
    transient AlertDialog networkDialog;
    transient AlertDialog passwordDialog;
    transient String passwordDialogMessage;
    transient Runnable passwordDialogRunnable;
    transient MediaDialog mediaDialog;
    transient AppBar.PopdownMenu menuDialog;
    transient ProgressMonitor progressMonitor;
    transient DBHelper dbHelper;
    transient WGS84Dialog wgs84Dialog;
    transient Location lastKnownLocation;
    transient MapAdapter mapAdapter;
    transient SensorManager sensorManager;
    transient GoogleApiClient googleApiClient;
    transient LocationManager locationManager;
    transient Geocoder geocoder;
    transient LocationDialog locationDialog;
    transient TextToSpeech tts;
    transient boolean ttsShowPlayer;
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
    transient AlertDialog alert;
    transient SystemBarTintManager tintManager;
    transient VisionDialog visionDialog;
    public transient String visionTextFound;
    Timer networkTestTimer;

    ExecutorService threadPool;
    ScheduledExecutorService threadPoolDelayed;
    transient View returnButton;
    transient AppCompatImageView homeButton;
    transient AppCompatImageView backButton;
    transient AppCompatImageView overflowButton;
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

    transient boolean apiClientResolvingError = false;
    transient int apiClientResultCode = -1;
    /**
     * Balanced power with a 60000 ms (one minute) interval. A smallest displacement of 0 means
     * updates are paced by time alone, not by distance.
     */
    transient LocationRequest locationRequest = LocationRequest.create().setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY).setInterval(locationInterval).setSmallestDisplacement(0f);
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
    transient TranslateAnimation moveBackDown = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f);
    transient TranslateAnimation moveDown = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
    transient TranslateAnimation moveBackUp = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -1.0f);
    transient TranslateAnimation slideIn = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
    transient TranslateAnimation slideBackOut = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
    transient TranslateAnimation stay = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
    transient AlphaAnimation fadeIn = new AlphaAnimation(0.0f, 1.0f);
    transient AlphaAnimation fadeOut = new AlphaAnimation(1.0f, 0.0f);
    transient AlphaAnimation dualScreenFadeIn = new AlphaAnimation(0.0f, 1.0f);
    transient ScaleAnimation scaleIn;
    transient ScaleAnimation scaleOut;

    boolean clickLocked = false;
    boolean googlePlayError = false;
    boolean startupError = false;
    boolean startupDone = false;
    boolean restoring = false;
    boolean resuming = false;

    final long NETWORK_TEST_DELAY = 3000000;

    private int locationMonitorSeconds = 0;
    private int locationMonitorMeters = 0;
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
    int mapMode = 0;
    private transient WidgetInterface drawerHeaderWidget;
    private transient WidgetInterface drawerFooterWidget;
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

}
