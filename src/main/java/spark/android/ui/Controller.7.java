package spark.android.ui;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.hardware.SensorManager;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatImageView;
import android.util.Log;
import android.util.LruCache;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ViewAnimator;

import com.google.android.gms.appinvite.AppInvite;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.gcm.GcmPubSub;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.readystatesoftware.systembartint.SystemBarTintManager;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Stack;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;
import spark.client.core.Content;
import spark.common.core.Utilities;

/**
 * Main activity. It also serves as the Play services client's connection and failure callback.
 */
public final class Controller extends AppCompatActivity implements GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener {

	/** Text to speech engine and its current utterance */
	transient TextToSpeech tts;
	transient CharSequence ttsText;
	transient String ttsTitle;
	transient Locale ttsLocale;
	
	/** The root component of the UI */
	transient DrawerLayout rootPanel;
	
	/** Panels of the UI */
	transient LinearLayout statusBar;
	transient LinearLayout controllerPanel;
	transient RelativeLayout drawerPanel;
	
	/** Navigation buttons */
	transient AppCompatImageView backButton;
	transient AppCompatImageView queueButton;
	transient AppCompatImageView messageButton;
	transient AppCompatImageView homeButton;
	transient AppCompatImageView overflowButton;
	transient View returnButton;
	transient AppCompatImageView logonButton;
	transient AppCompatImageView settingsButton;
	transient ProgressMonitor progressMonitor;
	
	private transient WidgetInterface drawerFooterWidget;
	private transient WidgetInterface drawerHeaderWidget;
	
	/** The top bar (Toolbar) */
	transient AppBar topBar;
	transient ViewAnimator canvas;

	transient SystemBarTintManager tintManager;
	transient DisplayUtilities displayUtilities;

	/** A cache for offline storage */
	ArrayList<String> offlineCacheData = new ArrayList<>();
	ArrayList<String> offlineQueueData = new ArrayList<>();

	transient MapAdapter mapAdapter;

	/** Running worker tasks */
	ArrayList<WorkerTask> activeTasks = new ArrayList<>();
	/** A collection of all instantiated Lists */
	ArrayList<AbstractList> activeLists = new ArrayList<>();

	/** Client for Google Play services */
	transient GoogleApiClient googleApiClient;
	/** Set while a connection failure is being handled */
	transient boolean apiClientResolvingError = false;
	/** Error code of the last failed connection */
	transient int apiClientResultCode = -1;

	/** Geocoding support */
	transient Geocoder geocoder;

	transient VisionDialog visionDialog;

	transient LocationDialog locationDialog;

	/** Cache for bitmaps */
	LruCache<String, Bitmap> bitmapCache;

	transient SensorManager sensorManager;

	transient LocationManager locationManager;

	/** Fused location requests and listeners */
	transient LocationRequest locationRequest = LocationRequest.create().setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY).setInterval(60000).setSmallestDisplacement(0);
	/**
	 * Null fixes are ignored. Otherwise the fix is turned into a "lat, lon" string, for example
	 * "52.5, 13.4", before standardizing, and is kept as lastKnownLocation.
	 */
	transient LocationListener locationListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			if (location != null) {
			    double lat = location.getLatitude();
			    double lon = location.getLongitude();
				Content.getInstance().location = Utilities.standardizeLatLon(lat + ", " + lon);
				lastKnownLocation = location;
			}
		}
	};

	/**
	 * High-accuracy request, used only while navigating through addLocationListeners.
	 */
	transient LocationRequest navigatingRequest = LocationRequest.create().setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY).setInterval(navigatingInterval).setSmallestDisplacement(navigatingMinDistance);

	/** Animations */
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
	 * Reverse of slideIn: leaves to the right by its own width.
	 */
	transient TranslateAnimation slideBackOut = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
	/**
	 * Zero offset on both axes, so the view stays put for the length of the animation.
	 */
	transient TranslateAnimation stay = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
	transient AlphaAnimation fadeIn = new AlphaAnimation(0.0f, 1.0f);
	transient AlphaAnimation fadeOut = new AlphaAnimation(1.0f, 0.0f);
	transient AlphaAnimation dualScreenFadeIn = new AlphaAnimation(0.0f, 1.0f);
	transient ScaleAnimation scaleIn;
	transient ScaleAnimation scaleOut;

	/** Thread pools */
	ExecutorService threadPool;
	ScheduledExecutorService threadPoolDelayed;
	
	transient SharedPreferences clientPreferences;
	/** Language cache */
	Bundle languageCache;

	/** Whether Google Cloud Messaging is supported */
    public boolean isGcmSupported;
	/** GCM instance token (android notifications) */
	String gcmToken;
	/** GCM authorized entity of the token */
	String gcmClient;

	/** Suppresses the Google services error handling after a startup error */
	boolean startupError = false;

	boolean restoring = false;

	boolean resuming = false;

    /** Previous view buttons for backtracking */
    Stack<View> previousButtons;

	/** Resets the click lock when a dialog is cancelled */
	DialogInterface.OnCancelListener resetClickLock;

	/** Dialog icons */
	transient Drawable informationIcon;
	transient Drawable warningIcon;
	transient Drawable confirmIcon;

	/** Html tag handling and image loading */
	transient TagHandler htmlTagHandler;
	transient ImageGetter htmlImageGetter;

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
						connectionResult.startResolutionForResult(this, 1);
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
                        Controller.this, errorCode, 1);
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

}
