package spark.android.ui;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.hardware.SensorManager;
import android.location.Geocoder;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.LruCache;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.gcm.GcmPubSub;
import com.google.android.gms.iid.InstanceID;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import org.json.JSONObject;
import org.w3c.dom.Document;
import spark.client.core.Content;
import spark.common.core.License;

public final class Controller extends AppCompatActivity implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener
{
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
     * Holds objects carried across a configuration change, keyed by name.
     */
    private static class NonConfigurationMap extends HashMap<String, Object>
    {
		private static final long serialVersionUID = 1L;
		
		public NonConfigurationMap(int objectCount) { super(objectCount); }
        
		/**
		 * Get-and-remove, so each retained object is handed to only one new activity instance;
		 * returns null when the key was never stored.
		 */
		final Object retrieve(String key) 
		{
			Object returnValue = this.get(key);
			super.remove(key);
			return returnValue;
		}
    }

    static Controller instance;
    boolean restoring = false;  // true when the Activity restarts from a serialized/persisted state

    transient NonConfigurationMap nonConfigurationMap;
    transient LocationManager locationManager;
    transient SensorManager sensorManager;
    transient MapAdapter mapAdapter;
    transient Geocoder geocoder;
    transient ImageGetter htmlImageGetter;
    transient TagHandler htmlTagHandler;
    transient Drawable informationIcon, warningIcon, confirmIcon;
    transient CharSequence appLabel;
    transient int appScreenOrientation;
    transient DisplayUtilities displayUtilities;

    transient AlertDialog alert;
    transient ProgressMonitor progressMonitor;
    transient SharedPreferences clientPreferences;

    public boolean isPortraitMode, isLandscapeMode, isApiSupported, isMappingSupported, isCameraSupported, isLocationSupported,
                   isVibrateSupported, isStorageSupported, isLandscapeSupported, isTabletX, isTablet, isSparkDashSupported, isGcmSupported;

    int bitmapCacheSize;
    LruCache<String, Bitmap> bitmapCache;
    Bundle languageCache;
    int launcherColumns = 1;  // number of columns shown in the Launcher grid
    boolean launcherTitles = false;  // if true, show titles over the icons in the Launcher grid
    int launcherItems = 0;  // number of content items selected and shown in the content grid
    boolean allowSplitScreen;  // true to allow Split-screen mode (much overhead to manage)
    String apiLicenseKey;
    String sparkLicense, sparkDash, sparkToken = "";
    String gcmClient, gcmToken;

    // data fields used for handling Google API client
    transient boolean apiClientResolvingError = false;
    transient int apiClientResultCode = -1;
    boolean startupError = false;  boolean startupDone = false;
    boolean googlePlayError = false;
    transient String[] statuses;  // list of content status labels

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
                      maxSize = (int)(Math.min(maxMemory / 8, 10) * 1024 * 1024);  // use up to 10 MB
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
}
