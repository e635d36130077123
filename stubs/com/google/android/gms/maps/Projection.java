// Stand-in for Google Play services (not served here): converts between screen pixels and LatLng for one camera position (Web Mercator, bearing and tilt ignored).
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

/**
 * A snapshot: it keeps the camera target and zoom and the view size of the moment it was made, so
 * it may be used from any thread. The world is 256 dp wide at zoom 0 and doubles with each level.
 */
public final class Projection
{
    /** Latitude where the square Mercator world ends. */
    static final double MAX_LATITUDE = 85.05112877980659;

    private final LatLng target;
    private final double worldSize;
    private final int width;
    private final int height;

    Projection(LatLng target, float zoom, int width, int height, float density)
    {
        this.target = target;
        this.worldSize = 256.0 * density * Math.pow(2.0, zoom);
        this.width = Math.max(0, width);
        this.height = Math.max(0, height);
    }

    public LatLng fromScreenLocation(Point point)
    {
        double x = x(target.longitude) + (point.x - width / 2.0) / worldSize;
        double y = y(target.latitude) + (point.y - height / 2.0) / worldSize;
        return new LatLng(latitude(Math.max(0.0, Math.min(1.0, y))), (x - 0.5) * 360.0);
    }

    public VisibleRegion getVisibleRegion()
    {
        LatLng farLeft = fromScreenLocation(new Point(0, 0));
        LatLng farRight = fromScreenLocation(new Point(width, 0));
        LatLng nearLeft = fromScreenLocation(new Point(0, height));
        LatLng nearRight = fromScreenLocation(new Point(width, height));
        double west = farLeft.longitude;
        double east = farRight.longitude;
        if (width >= worldSize)
        {
            west = -180.0;
            east = Math.nextDown(180.0);
        }
        LatLngBounds bounds = new LatLngBounds(new LatLng(nearLeft.latitude, west), new LatLng(farLeft.latitude, east));
        return new VisibleRegion(nearLeft, nearRight, farLeft, farRight, bounds);
    }

    /** Longitude as a fraction of the world's width, 0 at -180. */
    static double x(double longitude)
    {
        return longitude / 360.0 + 0.5;
    }

    /** Latitude as a fraction of the world's height, 0 at the north edge. */
    static double y(double latitude)
    {
        double sin = Math.sin(Math.toRadians(Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude))));
        return 0.5 - Math.log((1.0 + sin) / (1.0 - sin)) / (4.0 * Math.PI);
    }

    static double latitude(double y)
    {
        return Math.toDegrees(2.0 * Math.atan(Math.exp((0.5 - y) * 2.0 * Math.PI)) - Math.PI / 2.0);
    }

    @Override
    public String toString()
    {
        return "Projection{target=" + target + ", world=" + worldSize + "px, view=" + width + "x" + height + "}";
    }
}
