package spark.android.ui;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.os.BatteryManager;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatImageView;
import android.telephony.TelephonyManager;
import android.webkit.WebView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStates;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import java.util.Timer;
import java.util.TimerTask;
import spark.client.core.Content;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.VIBRATE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;

public final class Controller
        extends AppCompatActivity
        implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    /**
     * When one of these flags is false, the matching permission check returns false and never
     * prompts.
     */
    public boolean isCameraSupported, isStorageSupported, isVibrateSupported;
    transient SensorManager sensorManager;
    transient Dialog dialog;
    transient WebDialog webDialog;
    transient MediaDialog mediaDialog;
    transient LocationDialog locationDialog;
    transient AppBar.PopdownMenu menuDialog;
    transient AlertDialog networkDialog, alert, messageSelector, statusSelector, queueDialog, passwordDialog;
    transient AlertDialog messageDialog;
    transient VisionDialog visionDialog;
    transient Field messageDialogField;
    transient Runnable passwordDialogRunnable;
    transient String[] messageDialogClientID, messageDialogUserID;
    transient String messageDialogMessageFrom;

    transient String passwordDialogMessage;
    transient WebView info, appHeader, appFooter;
    transient Location lastKnownLocation;
    transient GoogleApiClient googleApiClient;
    transient Drawable warningIcon;
    transient DisplayUtilities displayUtilities;
    transient ProgressMonitor progressMonitor;
    transient WGS84Dialog wgs84Dialog;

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
                                                                                    11);
                                              }
                                          });
                                          if (!isFinishing()) alert.show();
                                      }
                                  }
                    );
                } else {
                    ActivityCompat.requestPermissions(this, new String[]{ACCESS_FINE_LOCATION}, 11);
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
                                                                                    10);
                                              }
                                          });
                                          if (!isFinishing()) alert.show();
                                      }
                                  }
                    );
                } else {
                    ActivityCompat.requestPermissions(this, new String[]{CAMERA}, 10);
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
                                                                                    12);
                                              }
                                          });
                                          if (!isFinishing()) alert.show();
                                      }
                                  }
                    );
                } else {
                    ActivityCompat.requestPermissions(this, new String[]{WRITE_EXTERNAL_STORAGE}, 12);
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
                ActivityCompat.requestPermissions(this, new String[]{VIBRATE}, 14);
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
                                    case 21:
                                        for (AbstractList list : getActiveLists()) {
                                            if (list != null && list.isEntityList) {
                                                EntityList activeList = (EntityList) list;
                                                activeList.configureBottomBar(activeList.locationsFound > 0);
                                            }
                                        }
                                        break;
                                    case 22:
                                        if (isLocationDialogOpen() && !isFinishing())
                                            locationDialog.show();
                                        break;
                                    case 25:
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
                                    case 21:
                                    case 22:
                                    case 23:
                                    case 25:
                                    case 26:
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
                                        result.getStatus().startResolutionForResult(Controller.this, 26);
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


}
