// Stand-in for Google Play services (not served here): makes the camera moves a GoogleMap applies.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory
{
    private CameraUpdateFactory()
    {
    }

    /** Centres on latLng; zoom, tilt and bearing stay. */
    public static CameraUpdate newLatLng(final LatLng latLng)
    {
        return new CameraUpdate(new CameraUpdate.Move()
        {
            @Override
            public CameraPosition apply(CameraPosition current, GoogleMap map)
            {
                return CameraPosition.builder(current).target(latLng).build();
            }
        });
    }

    public static CameraUpdate newLatLngZoom(final LatLng latLng, final float zoom)
    {
        return new CameraUpdate(new CameraUpdate.Move()
        {
            @Override
            public CameraPosition apply(CameraPosition current, GoogleMap map)
            {
                return CameraPosition.builder(current).target(latLng).zoom(zoom).build();
            }
        });
    }

    public static CameraUpdate newCameraPosition(final CameraPosition camera)
    {
        return new CameraUpdate(new CameraUpdate.Move()
        {
            @Override
            public CameraPosition apply(CameraPosition current, GoogleMap map)
            {
                return camera;
            }
        });
    }

    /**
     * Centres on the bounds with the largest zoom that shows them whole inside the view less padding
     * pixels on each side; tilt and bearing become 0. Before the view has a size (or when the padding
     * leaves no room) the zoom stays as it is.
     */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding)
    {
        return new CameraUpdate(new CameraUpdate.Move()
        {
            @Override
            public CameraPosition apply(CameraPosition current, GoogleMap map)
            {
                float zoom = current.zoom;
                double roomX = map.viewWidth() - 2.0 * padding;
                double roomY = map.viewHeight() - 2.0 * padding;
                if (roomX > 0 && roomY > 0)
                {
                    double west = bounds.southwest.longitude;
                    double east = bounds.northeast.longitude;
                    double spanX = (((east - west) % 360.0 + 360.0) % 360.0) / 360.0;
                    double spanY = Projection.y(bounds.southwest.latitude) - Projection.y(bounds.northeast.latitude);
                    double unit = 256.0 * map.viewDensity();
                    double zoomX = spanX > 0 ? log2(roomX / (unit * spanX)) : Double.POSITIVE_INFINITY;
                    double zoomY = spanY > 0 ? log2(roomY / (unit * spanY)) : Double.POSITIVE_INFINITY;
                    zoom = (float) Math.min(GoogleMap.MAX_ZOOM, Math.min(zoomX, zoomY));
                }
                return new CameraPosition(bounds.getCenter(), zoom, 0f, 0f);
            }
        });
    }

    private static double log2(double value)
    {
        return Math.log(value) / Math.log(2.0);
    }
}
