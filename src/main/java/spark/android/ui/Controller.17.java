package spark.android.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.animation.AlphaAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.ViewAnimator;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import spark.client.core.Content;
import spark.client.core.Entity;
import spark.client.core.EntitySchema;

public final class Controller extends AppCompatActivity implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {
    /**
     * -1 is MATCH_PARENT for both width and height.
     */
    static final LinearLayout.LayoutParams fill_fill = new LinearLayout.LayoutParams(-1, -1);
    String apiLicenseKey;
    transient AppBar topBar;
    transient DisplayUtilities displayUtilities;
    transient DrawerLayout rootPanel;
    transient ViewAnimator canvas;
    transient AlertDialog alert;
    transient MapAdapter mapAdapter;
    transient Geocoder geocoder;
    transient GoogleApiClient googleApiClient;
    public boolean isApiSupported;
    ArrayList<AbstractList> activeLists = new ArrayList<>();
    /**
     * Type 1 is RELATIVE_TO_SELF with zero distance, so the view holds still while the other view
     * fades over it.
     */
    transient TranslateAnimation stay = new TranslateAnimation(1, 0.0F, 1, 0.0F, 1, 0.0F, 1, 0.0F);
    transient AlphaAnimation fadeIn = new AlphaAnimation(0.0F, 1.0F);
    transient AlphaAnimation fadeOut = new AlphaAnimation(1.0F, 0.0F);
    boolean clickLocked = false;
    final DecimalFormat latFormat;
    final DecimalFormat lonFormat;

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
                                            result.getStatus().startResolutionForResult(Controller.this, 24);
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

}
