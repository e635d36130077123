/*
 * Lets the user pick a point on a Google map and writes it into a Field, either as lat/lon text or
 * as a reverse-geocoded address. The point comes from one of two sources: the device's fused
 * location, or the map center under a drawn reticle. onCreate builds the views and starts the
 * asynchronous map load. onMapReady then configures the map, places the camera from the field
 * value or the last known location, registers location updates and resumes the MapView. The shared
 * flag useMyLocation decides whether location updates or camera moves set centerPoint, and the
 * Select button writes centerPoint to the field. onStop calls destroy, which unregisters updates
 * and releases the map.
 */
package spark.android.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.AppCompatTextView;
import android.text.Html;
import android.text.Spanned;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import java.io.Serializable;
import java.util.Date;

import spark.client.core.Attribute;
import spark.common.core.Utilities;

/*
    The LocationDialog uses the Google Maps Android API, which requires Google Play services to access the API.
 */
public final class LocationDialog extends AlertDialog implements Serializable, OnMapReadyCallback
{
    private static final long serialVersionUID = 1L;
    static final char plusMinus = '\u00b1';
    /**
     * High-accuracy fused updates every 1000 ms; connect() registers them with locationListener.
     */
    final LocationRequest locationRequest = LocationRequest.create().setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY).setInterval(1000);
    /**
     * Read from the field in onCreate. For an ADDRESS field it is replaced by lat/lon text when
     * lookup succeeds. Null or blank means the dialog starts by following the device location.
     */
    String fieldValue;
    /**
     * Mode flag shared by the listeners. When true, location fixes drive the selection; when
     * false, the map center does. A drag on the map panel clears it, and myLocationButtonListener
     * sets it again.
     */
    boolean useMyLocation = true;
    /**
     * The currently selected point, null until setLocation first runs. setFieldValue writes
     * nothing while it is null. pause overwrites it with the camera target, and resume moves the
     * camera back to it.
     */
    transient LatLng centerPoint;
    int smallPadding, largePadding;
    /**
     * The preference defaults to imperial, so metres are used only when it is explicitly false.
     */
    final boolean showingMetric = !Controller.getInstance().clientPreferences.getBoolean("**preferences**:imperial", true);
    /**
     * Shown in the stats panel until setLocation produces coordinate text.
     */
    final Spanned inactive = Html.fromHtml("<html><body><b><font color=#8C0000 size=-1>"+
            Controller.getInstance().displayUtilities.getStringResource("GPS Inactive")+"</font></b></body></html>");
    final CharSequence templateText = "<html><b>^1</b>^2</html>";
    /**
     * Accuracy suffix such as "±^1 m", with feet when showingMetric is false; ^1 is a placeholder.
     */
    final CharSequence templateAccuracy = "<br><font size=10px color=gray>"+ plusMinus +"^1&nbsp;"+(showingMetric ? "m" : "ft")+"</font>";
    /**
     * Transient view and map references are not serialized and are null in a deserialized
     * instance.
     */
    transient Field field;
    transient AppCompatTextView stats;
    transient GoogleMap map;
    transient LocationListener locationListener;
    transient MapView mapView;
    transient ReticleOverlay reticleOverlay;
    transient GoogleMap.OnCameraChangeListener cameraChangeListener;
    transient GoogleMap.OnMyLocationButtonClickListener myLocationButtonListener;
    transient AlertDialog alertDialog;

    /**
     * If location services are missing, shows a centered toast and cancels the dialog at once; the
     * paddings are still computed first.
     */
    public LocationDialog(Context context, Field field)
    {
        super(context);
        this.field = field;
        smallPadding = DisplayUtilities.getPixelsFromDips(8f);
        largePadding = DisplayUtilities.getPixelsFromDips(16f);
        if (!Controller.getInstance().hasLocationServices())
        {
            Toast msg = Toast.makeText(context, Controller.getInstance().displayUtilities.getStringResource("Location services are not available"), Toast.LENGTH_LONG);
            msg.setGravity(Gravity.CENTER, 0, 0);
            msg.show();
            this.cancel();
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Maps must be initialized before the MapView is built and before CameraUpdateFactory is
        // used.
        MapsInitializer.initialize(Controller.getInstance());
        fieldValue = (String)field.getValue();
        // An ADDRESS field's value is turned into lat/lon text for the map. If lookup
        // fails, fieldValue keeps the raw address text.
        if (fieldValue != null && !fieldValue.trim().isEmpty() && field.fieldType == Attribute.Type.ADDRESS)
        {
            try
            {
                fieldValue = Controller.getInstance().getLatLonFromAddress(fieldValue, false, true);
            }
            catch (Exception e) {}
        }
        // For example, a null or "   " value starts in follow mode, while any lat/lon or
        // unresolved address text starts in manual mode.
        useMyLocation = fieldValue == null || fieldValue.trim().isEmpty();
        // Track the map center (under the reticle) as the selected point unless following my location
        cameraChangeListener = new GoogleMap.OnCameraChangeListener()
        {
            @Override
            public void onCameraChange(CameraPosition position)
            {
                // While following, camera moves leave the selection alone. The zoom is saved on
                // every camera change either way.
                if (!useMyLocation)
                    setPoint(position.target);
                saveZoomLevel();
            }
        };
        // Follow location updates while centered on my location
        locationListener = new LocationListener()
        {
            @Override
            public void onLocationChanged(Location location)
            {
                // Fixes arriving in manual mode, or null fixes, are ignored.
                if (useMyLocation && location != null)
                    setLocation(location);
            }
        };
        myLocationButtonListener = new GoogleMap.OnMyLocationButtonClickListener()
        {
            @Override
            public boolean onMyLocationButtonClick()
            {
                useMyLocation = true;
                // Returning false lets the map's default behavior of centering on the device
                // location proceed.
                return false;
            }
        };
        reticleOverlay = new ReticleOverlay();
        GoogleMapOptions mapOptions = new GoogleMapOptions().compassEnabled(true).rotateGesturesEnabled(true)
            .scrollGesturesEnabled(true).tiltGesturesEnabled(false).zoomControlsEnabled(true)
            .zoomGesturesEnabled(true).zOrderOnTop(false);
        mapView = new MapView(Controller.getInstance(), mapOptions);
        // An empty bundle is passed, so no saved map state is restored here.
        mapView.onCreate(new Bundle());
        // onMapReady runs later, so map stays null until then and code that touches it must check.
        mapView.getMapAsync(this);
        // -1 is MATCH_PARENT; the same convention is used for the other layout params below.
        mapView.setLayoutParams(new FrameLayout.LayoutParams(-1, -1, Gravity.CENTER));
        mapView.addView(reticleOverlay);
        // Show an information panel over the map
        stats = new AppCompatTextView(Controller.getInstance());
        stats.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
        stats.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17f);
        stats.setEnabled(true);
        stats.setGravity(Gravity.CENTER);
        stats.setFocusable(false);
        stats.setText(inactive);
        stats.setPadding(largePadding, smallPadding, largePadding, smallPadding);
        stats.setClickable(false);
        BorderedLayout statsPanel = new BorderedLayout(Controller.getInstance(), Color.LTGRAY);
        statsPanel.setGravity(Gravity.CENTER);
        statsPanel.setOrientation(LinearLayout.HORIZONTAL);
        statsPanel.setBackgroundColor(DisplayUtilities.colorTranslucent);
        // -2 is WRAP_CONTENT, so the panel hugs the text horizontally.
        statsPanel.addView(stats, new LinearLayout.LayoutParams(-2, -1));
        LinearLayout statsPanelFiller = new LinearLayout(Controller.getInstance());
        statsPanelFiller.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        statsPanelFiller.setOrientation(LinearLayout.VERTICAL);
        statsPanelFiller.setHorizontalGravity(Gravity.CENTER);
        statsPanelFiller.addView(statsPanel, new LinearLayout.LayoutParams(-2, -2));
        statsPanelFiller.setPadding(0, DisplayUtilities.getPixelsFromDips(12f), 0, 0);
        // Create toolbar buttons
        View typeButtonPanel = Controller.getInstance().displayUtilities.createToolbarButton("layer", new Runnable()
        {
            @Override
            public void run()
            {
                // The preference key passed here is the one onMapReady reads to pick the map type.
                Controller.getInstance().showMapTypeDialog(map, "**preferences**:locationDialogType");
            }
        });
        View myLocationButtonPanel = Controller.getInstance().displayUtilities.createToolbarButton("my_location", new Runnable()
        {
            @Override
            public void run()
            {
                // Skips the move when the activity is finishing, or when the map view or map is
                // not available.
                if (!Controller.getInstance().isFinishing() && mapView != null && map != null)
                {
                    Location myLocation = getMyLocation();
                    if (myLocation != null)
                        map.animateCamera(CameraUpdateFactory.newLatLng(new LatLng(myLocation.getLatitude(), myLocation.getLongitude())));
                }
            }
        });
        LinearLayout toolbarPanel = new LinearLayout(Controller.getInstance());
        toolbarPanel.setHorizontalGravity(Gravity.CENTER);
        toolbarPanel.setVerticalGravity(Gravity.BOTTOM);
        toolbarPanel.setOrientation(LinearLayout.HORIZONTAL);
        toolbarPanel.addView(typeButtonPanel, AbstractList.wrap_wrap);
        toolbarPanel.addView(myLocationButtonPanel, AbstractList.wrap_wrap);
        toolbarPanel.setPadding(0, 0, 0, largePadding);
        toolbarPanel.setVisibility(View.VISIBLE);
        // The stats strip sits at the top of the map and the toolbar fills it with its buttons at
        // the bottom; both are overlays inside the MapView.
        mapView.addView(statsPanelFiller, new LinearLayout.LayoutParams(-1, -2));
        mapView.addView(toolbarPanel, new LinearLayout.LayoutParams(-1, -1));
        // Map panel; panning the map stops following my location
        FrameLayout mapPanel = new FrameLayout(Controller.getInstance())
        {
            @Override
            public boolean dispatchTouchEvent(MotionEvent ev)
            {
                // Only a drag switches to manual selection; a plain tap keeps following. The event
                // still reaches the map through super.
                if (ev.getAction() == MotionEvent.ACTION_MOVE)
                    useMyLocation = false;
                return super.dispatchTouchEvent(ev);
            }
        };
        mapPanel.addView(mapView, new FrameLayout.LayoutParams(-1, -1, Gravity.CENTER));
        // Buttons methods
        DialogInterface.OnClickListener okAction = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // Select writes centerPoint to the field; Cancel below only dismisses.
                setFieldValue();
            }
        };
        DialogInterface.OnClickListener cancelAction = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
            }
        };
        DialogInterface.OnClickListener clearAction = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialogInterface, int i)
            {
                // Clear empties the field regardless of any point chosen.
                field.setValue(null);
            }
        };
        setButton(DialogInterface.BUTTON_POSITIVE, Controller.getInstance().displayUtilities.getStringResource("Select"), okAction);
        setButton(DialogInterface.BUTTON_NEGATIVE, Controller.getInstance().displayUtilities.getStringResource("Cancel"), cancelAction);
        setButton(DialogInterface.BUTTON_NEUTRAL, Controller.getInstance().displayUtilities.getStringResource("Clear"), clearAction);
        // Instructions
        AppCompatTextView instructions = new AppCompatTextView(Controller.getInstance());
        instructions.setGravity(Gravity.CENTER);
        instructions.setTextColor(Color.GRAY);
        instructions.setBackgroundColor(Color.WHITE);
        instructions.setPadding(largePadding, smallPadding, largePadding, smallPadding);
        instructions.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f);
        instructions.setText(Controller.getInstance().displayUtilities.getStringResource("Center on your location or pan the map reticle to select a different location."));
        // Dialog
        LinearLayout content = new LinearLayout(Controller.getInstance());
        content.setOrientation(LinearLayout.VERTICAL);
        content.setHorizontalGravity(Gravity.CENTER);
        content.setVerticalGravity(Gravity.TOP);
        content.setClickable(false);
        content.addView(instructions, new LinearLayout.LayoutParams(-1, -2));
        // Weight 1 gives the map all the height left below the instructions.
        content.addView(mapPanel, new LinearLayout.LayoutParams(-1, -1, 1.0f));
        // No dimming, so the screen behind the dialog stays visible.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        setTitle(field.fieldLabel);
        setOwnerActivity(Controller.getInstance());
        setCancelable(true);
        // Touches outside do not dismiss, so a stray touch while panning does not lose the
        // selection; Back still cancels.
        setCanceledOnTouchOutside(false);
        setOnDismissListener(new OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface dialog)
            {
                // Skipped while the activity is finishing, in which case the controller reference
                // is left as is.
                if (!Controller.getInstance().isFinishing())
                {
                    saveZoomLevel();
                    Controller.getInstance().locationDialog = null;
                }
            }
        });
        setView(content);
        // The content is set before super.onCreate, which builds the AlertDialog layout from it.
        super.onCreate(savedInstanceState);
    }
    @Override
    public void onMapReady(GoogleMap googleMap)
    {
        map = googleMap;
        // Uses the stored map type, falling back to a normal map.
        map.setMapType(Controller.getInstance().clientPreferences.getInt("**preferences**:locationDialogType", GoogleMap.MAP_TYPE_NORMAL));
        map.getUiSettings().setAllGesturesEnabled(true);
        map.getUiSettings().setTiltGesturesEnabled(false);
        map.getUiSettings().setCompassEnabled(true);
        // The built-in my-location button is hidden; the toolbar's my_location button moves the
        // camera instead.
        map.getUiSettings().setMyLocationButtonEnabled(false);
        map.getUiSettings().setZoomControlsEnabled(true);
        map.setTrafficEnabled(false);
        map.setIndoorEnabled(true);
        map.setBuildingsEnabled(true);
        map.setOnMyLocationButtonClickListener(myLocationButtonListener);
        // The location dot needs fine-location permission, which is checked at this point because
        // it can be revoked.
        if (ActivityCompat.checkSelfPermission(Controller.getInstance(), android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
            map.setMyLocationEnabled(true);
        LatLng point = null;
        if (!useMyLocation)
        {
            double[] fieldLocation = Utilities.getLatLon(fieldValue);
            // A coordinate exactly equal to 0 counts as no value. For example, "0, 12.5" gives no
            // point, and the camera stays where it is.
            if (fieldLocation[0] != 0 && fieldLocation[1] != 0)
                point = new LatLng(fieldLocation[0], fieldLocation[1]);
        }
        else
        {
            Location lastLocation = getMyLocation();
            if (lastLocation != null)
                point = new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude());
        }
        if (point != null)
        {
            // Building from the current position keeps bearing and tilt while replacing the target
            // and the zoom. The zoom is the saved value, or 15 by default.
            map.moveCamera(CameraUpdateFactory.newCameraPosition(CameraPosition.builder(map.getCameraPosition()).target(point)
                    .zoom(Controller.getInstance().clientPreferences.getFloat("**preferences**:locationDialogZoom", 15f)).build()));
            // Sets stats and centerPoint right away, without waiting for a camera callback.
            setPoint(point);
        }
        map.setOnCameraChangeListener(cameraChangeListener);
        // connect starts the updates; resume then keeps the screen on when plugged in and
        // recenters on centerPoint if it is set.
        connect();
        resume();
        // Expands the dialog window to full width and height.
        getWindow().setLayout(-1, -1);
    }
    /**
     * Wraps a map point in a Location stamped with the current time, so map-center picks and
     * device fixes share the setLocation path. Null is ignored.
     */
    final void setPoint(LatLng point)
    {
        if (point != null)
        {
            Location location = new Location("");
            location.setLatitude(point.latitude);
            location.setLongitude(point.longitude);
            location.setTime(new Date().getTime());
            setLocation(location);
        }
    }
    final void setLocation(Location location)
    {
        // field becomes null once setFieldValue has stored a LOCATION or WGS84 value or a geocoded
        // address, so later callbacks change nothing.
        if (location != null && field != null)
        {
            String s;
            // LOCATION shows standardized lat/lon text. Every other type shows the WGS84
            // conversion.
            if (field.fieldType == Attribute.Type.LOCATION)
                s = Utilities.standardizeLatLon(location.getLatitude()+","+location.getLongitude());
            else
                s = Utilities.convertLatLonToWGS84(location.getLatitude()+","+location.getLongitude());
            // Blank or null conversion text leaves the previous stats text, but centerPoint below
            // is still updated.
            if (s != null && !s.trim().isEmpty())
                stats.setText(s);
            centerPoint = new LatLng(location.getLatitude(), location.getLongitude());
        }
    }
    /**
     * Saved on every camera change and on dismiss. onMapReady and connect read it back as the
     * starting zoom.
     */
    final void saveZoomLevel()
    {
        // The map may not be ready yet if the dialog is dismissed early
        if (map == null)
            return;
        SharedPreferences.Editor edit = Controller.getInstance().clientPreferences.edit();
        edit.putFloat("**preferences**:locationDialogZoom", map.getCameraPosition().zoom);
        edit.apply();
    }
    final void setFieldValue()
    {
        // With no point chosen, Select leaves the field's existing value.
        if (centerPoint == null)
            return;
        switch (field.fieldType)
        {
            case Attribute.Type.ADDRESS:
                // Reverse geocode on a worker thread
                Controller.getInstance().runOnWorkerThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            final String address = Controller.getInstance().getFormattedAddressFromLatLon(centerPoint.latitude, centerPoint.longitude);
                            Controller.getInstance().runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    field.setValue(address);
                                    field.setError(null);
                                    // Dropping the field reference makes later setLocation calls
                                    // no-ops.
                                    field = null;
                                }
                            });
                        }
                        catch (Exception e)
                        {
                            // On failure, placeholder text goes straight into the edit component.
                            // The field value is not set and the field reference is kept.
                            Controller.getInstance().runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    ((AppCompatEditText)field.fieldComponent).setText(Controller.getInstance().displayUtilities.getStringResource("** address not found **"));
                                }
                            });
                        }
                    }
                });
                break;
            case Attribute.Type.LOCATION:
            // LOCATION and WGS84 store standardized "lat, lon" text. Any other type is ignored.
            case Attribute.Type.WGS84:
                // For example, a center of 45.5,-122.6 is passed as "45.5, -122.6" for
                // standardizing. Field types other than these three fall through the switch, so
                // nothing is written.
                String latLon = Utilities.standardizeLatLon(centerPoint.latitude+", "+centerPoint.longitude);
                field.setValue(latLon);
                field.setError(null);
                // Later setLocation calls then see a null field and change nothing.
                field = null;
                break;
        }
    }
    final void resume()
    {
        if (mapView != null)
        {
            // The screen is kept awake only while the device is plugged in.
            mapView.setKeepScreenOn(Controller.getInstance().isPluggedIn());
            mapView.onResume();
            if (centerPoint != null)
            {
                // Returns the camera to the point recorded by pause or chosen before.
                map.moveCamera(CameraUpdateFactory.newLatLng(centerPoint));
            }
        }
    }
    /**
     * Lets the screen sleep, pauses the map and records the camera center. Recording the center
     * also replaces the point Select would write.
     */
    final void pause()
    {
        if (mapView != null)
        {
            mapView.setKeepScreenOn(false);
            mapView.onPause();
            // The map check covers a pause that comes before onMapReady.
            if (map != null)
                centerPoint = map.getCameraPosition().target;
        }
    }
    /**
     * Registers for updates only when the API client is connected, the listener still exists and
     * fine-location permission is granted. Otherwise it does nothing.
     */
    final void connect()
    {
        // If we are authorized, start following updates
        if (Controller.getInstance().getGoogleApiClient().isConnected() && locationListener != null && ActivityCompat.checkSelfPermission(Controller.getInstance(), android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
        {
            LocationServices.FusedLocationApi.requestLocationUpdates(Controller.getInstance().googleApiClient, locationRequest, locationListener);
            Runnable gotLocation = new Runnable()
            {
                @Override
                public void run()
                {
                    if (useMyLocation)
                    {
                        Location lastLocation = getMyLocation();
                        if (lastLocation != null)
                        {
                            // While still following, recenters on the last fix at the saved zoom,
                            // keeping bearing and tilt. Without a fix, only the zoom is applied.
                            map.moveCamera(CameraUpdateFactory.newCameraPosition(CameraPosition.builder(map.getCameraPosition()).target(
                                    new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude()))
                                    .zoom(Controller.getInstance().clientPreferences.getFloat("**preferences**:locationDialogZoom", 15f)).build()));
                        }
                        else
                            map.moveCamera(CameraUpdateFactory.newCameraPosition(CameraPosition.builder(map.getCameraPosition())
                                    .zoom(Controller.getInstance().clientPreferences.getFloat("**preferences**:locationDialogZoom", 15f)).build()));
                    }
                }
            };
            // gotLocation is handed to the controller's waitForLocation along with these
            // arguments.
            Controller.getInstance().waitForLocation(true, 300f, gotLocation, true);
        }
    }
    /**
     * Unregisters updates only if location services exist, the client is connected and the
     * listener is still set.
     */
    final void disconnect()
    {
        // Remove the location listener if installed
        if (Controller.getInstance().hasLocationServices() && Controller.getInstance().getGoogleApiClient().isConnected() && locationListener != null)
            LocationServices.FusedLocationApi.removeLocationUpdates(Controller.getInstance().googleApiClient, locationListener);
    }
    final void saveInstanceState(Bundle outState)
    {
        if (mapView != null)
            mapView.onSaveInstanceState(outState);
        // Stores the field name under "dialogField" after the map view's own state.
        outState.putString("dialogField", field.fieldName);
    }
    final void lowMemory()
    {
        if (mapView != null)
            mapView.onLowMemory();
    }
    /**
     * Runs disconnect first, because it needs locationListener, which is nulled at the end of this
     * method.
     */
    final void destroy()
    {
        disconnect();
        if (mapView != null)
        {
            if (map != null)
            {
                map.clear();
                map.setInfoWindowAdapter(null);
                map.setOnCameraChangeListener(null);
                map.setOnMarkerClickListener(null);
                map.setOnInfoWindowClickListener(null);
            }
            // mapView.onDestroy runs whether or not the map became ready.
            mapView.onDestroy();
            mapView.removeAllViews();
            // A null mapView turns later resume, pause, lowMemory and saveInstanceState calls into
            // no-ops and blocks the toolbar recenter.
            mapView = null;
        }
        cameraChangeListener = null;
        locationListener = null;
        myLocationButtonListener = null;
        reticleOverlay = null;
        // Clears the controller's reference as the dismiss listener does, here even while the
        // activity is finishing.
        Controller.getInstance().locationDialog = null;
    }
    @Override
    public void onStop()
    {
        // Teardown happens whenever the dialog stops, before the base class handles onStop.
        destroy();
        super.onStop();
    }
    /**
     * Returns null without fine-location permission, and also whatever the fused provider returns
     * when it has no fix.
     */
    final Location getMyLocation()
    {
        Location myLocation = null;
        if (ActivityCompat.checkSelfPermission(Controller.getInstance(), android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
            myLocation = LocationServices.FusedLocationApi.getLastLocation(Controller.getInstance().googleApiClient);
        return myLocation;
    }
    // Map reticle view
    static class ReticleOverlay extends View
    {
        Paint paint = new Paint();
        /**
         * Sizes are converted from dips: rings at 10 and 30 dp, with arms out to 65 dp from the
         * center.
         */
        int innerRadius = DisplayUtilities.getPixelsFromDips(10f);
        int outerRadius = DisplayUtilities.getPixelsFromDips(30f);
        int armLength = DisplayUtilities.getPixelsFromDips(65f);
        int strokeThin = DisplayUtilities.getPixelsFromDips(1f);
        int strokeThick = DisplayUtilities.getPixelsFromDips(2f);
        public ReticleOverlay()
        {
            super(Controller.getInstance());
            paint.setAntiAlias(true);
            paint.setDither(true);
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(android.graphics.Color.RED);
            // The alpha is set after setColor because setColor replaces the alpha with the color's
            // own value. 180 of 255 gives a semi-transparent red.
            paint.setAlpha(180);
        }
        @Override
        public void onDraw(Canvas canvas)
        {
            super.onDraw(canvas);
            int cx = getWidth()/2;
            int cy = getHeight()/2;
            // Thick strokes draw both rings and four arms running from the outer ring out to
            // armLength.
            paint.setStrokeWidth(strokeThick);
            canvas.drawCircle(cx, cy, innerRadius, paint);
            canvas.drawCircle(cx, cy, outerRadius, paint);
            canvas.drawLine(cx, cy-armLength, cx, cy-outerRadius, paint);
            canvas.drawLine(outerRadius+cx, cy, armLength+cx, cy, paint);
            canvas.drawLine(cx, armLength+cy, cx, outerRadius+cy, paint);
            canvas.drawLine(cx-outerRadius, cy, cx-armLength, cy, paint);
            // Thin spokes join the inner ring to the outer ring, leaving the exact center
            // unobstructed inside the inner circle.
            paint.setStrokeWidth(strokeThin);
            canvas.drawLine(cx, cy-innerRadius, cx, cy-outerRadius, paint);
            canvas.drawLine(innerRadius+cx, cy, outerRadius+cx, cy, paint);
            canvas.drawLine(cx, innerRadius+cy, cx, outerRadius+cy, paint);
            canvas.drawLine(cx-innerRadius, cy, cx-outerRadius, cy, paint);
        }
    }
}
