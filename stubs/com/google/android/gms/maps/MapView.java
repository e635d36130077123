// Stand-in for Google Play services (not served here): a plain FrameLayout holding one GoogleMap, which it hands over asynchronously.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

/**
 * Draws nothing of the map itself; children added to it are shown as in any FrameLayout. The
 * lifecycle calls are taken; onSaveInstanceState/onCreate keep the camera across a re-creation.
 */
public class MapView extends FrameLayout
{
    private static final String CAMERA_KEY = "com.google.android.gms.maps.MapView.camera";

    private final GoogleMap map;
    private boolean destroyed;

    public MapView(Context context)
    {
        this(context, null);
    }

    public MapView(Context context, GoogleMapOptions options)
    {
        super(context);
        map = new GoogleMap(this, options != null ? options : new GoogleMapOptions());
    }

    /** Posts callback.onMapReady(map) to the main looper, unless the view is destroyed by then. */
    public void getMapAsync(final OnMapReadyCallback callback)
    {
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                if (!destroyed)
                    callback.onMapReady(map);
            }
        });
    }

    public void onCreate(Bundle savedInstanceState)
    {
        double[] saved = savedInstanceState != null ? savedInstanceState.getDoubleArray(CAMERA_KEY) : null;
        if (saved != null && saved.length == 5)
            map.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(new LatLng(saved[0], saved[1]),
                    (float) saved[2], (float) saved[3], (float) saved[4])));
    }

    public void onResume()
    {
    }

    public void onPause()
    {
    }

    public void onDestroy()
    {
        destroyed = true;
    }

    public void onLowMemory()
    {
    }

    public void onSaveInstanceState(Bundle outState)
    {
        CameraPosition camera = map.getCameraPosition();
        outState.putDoubleArray(CAMERA_KEY, new double[]{camera.target.latitude, camera.target.longitude, camera.zoom, camera.tilt, camera.bearing});
    }
}
