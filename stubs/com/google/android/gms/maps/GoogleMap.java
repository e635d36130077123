// Stand-in for Google Play services (not served here): the map of a MapView; keeps its markers, lines, circles, camera, listeners and settings, and draws nothing.
package com.google.android.gms.maps;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Use it on the main thread. Camera moves take effect at once; the camera-change and then the
 * camera-idle listener are told afterwards, posted to the main looper (several moves before that
 * make one notice, with the camera as it is then). Nothing is drawn and no touch reaches the map,
 * so the click, long-click, info-window and my-location-button listeners are kept but not called.
 */
public final class GoogleMap
{
    /**
     * Unlike the Maps SDK, no MAP_TYPE_NONE (0) is defined here, and setMapType below keeps any
     * int as given, with no check.
     */
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_TERRAIN = 3;
    public static final int MAP_TYPE_HYBRID = 4;

    static final float MIN_ZOOM = 2f;
    static final float MAX_ZOOM = 21f;

    public interface InfoWindowAdapter
    {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface OnCameraChangeListener
    {
        void onCameraChange(CameraPosition position);
    }

    public interface OnCameraIdleListener
    {
        void onCameraIdle();
    }

    public interface OnMarkerClickListener
    {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener
    {
        void onInfoWindowClick(Marker marker);
    }

    /**
     * Declared only: unlike the Maps SDK, this class has no setOnMarkerDragListener, so no drag
     * listener can be registered and no drag is ever reported.
     */
    public interface OnMarkerDragListener
    {
        void onMarkerDragStart(Marker marker);

        void onMarkerDrag(Marker marker);

        void onMarkerDragEnd(Marker marker);
    }

    public interface OnMapClickListener
    {
        void onMapClick(LatLng point);
    }

    public interface OnMyLocationButtonClickListener
    {
        boolean onMyLocationButtonClick();
    }

    private final View view;
    private final UiSettings uiSettings;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<Marker> markers = new ArrayList<Marker>();
    private final List<Polyline> polylines = new ArrayList<Polyline>();
    private final List<Circle> circles = new ArrayList<Circle>();
    private CameraPosition camera;
    private boolean cameraNoticePending;
    private int mapType = MAP_TYPE_NORMAL;
    /**
     * These four flags are only stored; the Maps SDK reads them back through isTrafficEnabled,
     * isBuildingsEnabled, isIndoorEnabled and isMyLocationEnabled, but nothing here returns them.
     */
    private boolean trafficEnabled;
    private boolean buildingsEnabled = true;
    private boolean indoorEnabled = true;
    private boolean myLocationEnabled;
    private InfoWindowAdapter infoWindowAdapter;
    private OnCameraChangeListener onCameraChangeListener;
    private OnCameraIdleListener onCameraIdleListener;
    private OnMarkerClickListener onMarkerClickListener;
    private OnInfoWindowClickListener onInfoWindowClickListener;
    private OnMapClickListener onMapClickListener;
    private OnMyLocationButtonClickListener onMyLocationButtonClickListener;

    /** view gives the size and density for projections and for fitting bounds. */
    GoogleMap(View view, GoogleMapOptions options)
    {
        this.view = view;
        uiSettings = new UiSettings(options);
        camera = clamp(options.camera != null ? options.camera : new CameraPosition(new LatLng(0, 0), MIN_ZOOM, 0f, 0f));
    }

    // Shapes

    public Marker addMarker(MarkerOptions options)
    {
        Marker marker = new Marker(options)
        {
            @Override
            protected void onRemoved()
            {
                markers.remove(this);
            }

            @Override
            protected void onInfoWindowShown()
            {
                for (Marker other : new ArrayList<Marker>(markers))
                    if (other != this)
                        other.hideInfoWindow();
            }
        };
        markers.add(marker);
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options)
    {
        Polyline polyline = new Polyline(options)
        {
            @Override
            protected void onRemoved()
            {
                polylines.remove(this);
            }
        };
        polylines.add(polyline);
        return polyline;
    }

    public Circle addCircle(CircleOptions options)
    {
        Circle circle = new Circle(options)
        {
            @Override
            protected void onRemoved()
            {
                circles.remove(this);
            }
        };
        circles.add(circle);
        return circle;
    }

    /** Removes every marker, line and circle; settings, camera and listeners stay. */
    public void clear()
    {
        for (Marker marker : new ArrayList<Marker>(markers))
            marker.remove();
        for (Polyline polyline : new ArrayList<Polyline>(polylines))
            polyline.remove();
        for (Circle circle : new ArrayList<Circle>(circles))
            circle.remove();
    }

    // Camera

    public CameraPosition getCameraPosition()
    {
        return camera;
    }

    public void moveCamera(CameraUpdate update)
    {
        camera = clamp(update.move.apply(camera, this));
        noticeCameraMove();
    }

    /** Ends where moveCamera would; no frames in between. */
    public void animateCamera(CameraUpdate update)
    {
        moveCamera(update);
    }

    public Projection getProjection()
    {
        return new Projection(camera.target, camera.zoom, viewWidth(), viewHeight(), viewDensity());
    }

    private static CameraPosition clamp(CameraPosition position)
    {
        float zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, position.zoom));
        // Tilt is held only to 0..90 at every zoom; for example, 80 at zoom 3 stays 80, while the
        // Maps SDK caps tilt lower, more so at low zoom levels.
        float tilt = Math.max(0f, Math.min(90f, position.tilt));
        float bearing = ((position.bearing % 360f) + 360f) % 360f;
        if (zoom == position.zoom && tilt == position.tilt && bearing == position.bearing)
            return position;
        return new CameraPosition(position.target, zoom, tilt, bearing);
    }

    private void noticeCameraMove()
    {
        if (cameraNoticePending)
            return;
        cameraNoticePending = true;
        mainHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                cameraNoticePending = false;
                OnCameraChangeListener change = onCameraChangeListener;
                if (change != null)
                    change.onCameraChange(camera);
                OnCameraIdleListener idle = onCameraIdleListener;
                if (idle != null)
                    idle.onCameraIdle();
            }
        });
    }

    int viewWidth()
    {
        return view != null ? view.getWidth() : 0;
    }

    int viewHeight()
    {
        return view != null ? view.getHeight() : 0;
    }

    float viewDensity()
    {
        return view != null ? view.getResources().getDisplayMetrics().density : 1f;
    }

    // Settings

    public UiSettings getUiSettings()
    {
        return uiSettings;
    }

    public int getMapType()
    {
        return mapType;
    }

    public void setMapType(int type)
    {
        mapType = type;
    }

    public void setTrafficEnabled(boolean enabled)
    {
        trafficEnabled = enabled;
    }

    public void setBuildingsEnabled(boolean enabled)
    {
        buildingsEnabled = enabled;
    }

    /** Answers whether the setting was applied (always, here). */
    public boolean setIndoorEnabled(boolean enabled)
    {
        indoorEnabled = enabled;
        return true;
    }

    /** Turning it on needs ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION, else SecurityException. */
    public void setMyLocationEnabled(boolean enabled)
    {
        if (enabled && view != null)
        {
            Context context = view.getContext();
            if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    && context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                throw new SecurityException("my location requires permission ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION");
        }
        myLocationEnabled = enabled;
    }

    // Listeners (null removes)

    public void setInfoWindowAdapter(InfoWindowAdapter adapter)
    {
        infoWindowAdapter = adapter;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener)
    {
        onCameraChangeListener = listener;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener)
    {
        onCameraIdleListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener)
    {
        onMarkerClickListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener)
    {
        onInfoWindowClickListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener)
    {
        onMapClickListener = listener;
    }

    public void setOnMyLocationButtonClickListener(OnMyLocationButtonClickListener listener)
    {
        onMyLocationButtonClickListener = listener;
    }

    @Override
    public String toString()
    {
        return "GoogleMap{camera=" + camera + ", type=" + mapType + ", " + markers.size() + " markers, " + polylines.size()
                + " lines, " + circles.size() + " circles}";
    }
}
