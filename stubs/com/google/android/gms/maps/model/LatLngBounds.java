// Stand-in for Google Play services (not served here): a latitude/longitude rectangle, which may cross the 180th meridian.
package com.google.android.gms.maps.model;

/**
 * Lacks the public class's including(LatLng) and static builder() methods, so bounds can grow only
 * through LatLngBounds.Builder.
 */
public final class LatLngBounds
{
    public final LatLng southwest;
    public final LatLng northeast;

    /** When southwest.longitude > northeast.longitude the bounds cross the 180th meridian. */
    public LatLngBounds(LatLng southwest, LatLng northeast)
    {
        if (southwest == null || northeast == null)
            throw new NullPointerException("southwest and northeast must not be null");
        if (northeast.latitude < southwest.latitude)
            throw new IllegalArgumentException("southern latitude exceeds northern latitude ("
                    + southwest.latitude + " > " + northeast.latitude + ")");
        this.southwest = southwest;
        this.northeast = northeast;
    }

    public boolean contains(LatLng point)
    {
        return point.latitude >= southwest.latitude && point.latitude <= northeast.latitude
                && containsLongitude(southwest.longitude, northeast.longitude, point.longitude);
    }

    public LatLng getCenter()
    {
        double latitude = (southwest.latitude + northeast.latitude) / 2.0;
        double west = southwest.longitude;
        double east = northeast.longitude;
        double longitude = west <= east ? (west + east) / 2.0 : (west + east + 360.0) / 2.0;
        return new LatLng(latitude, longitude);
    }

    static boolean containsLongitude(double west, double east, double lng)
    {
        return west <= east ? lng >= west && lng <= east : lng >= west || lng <= east;
    }

    /** Degrees travelled going east from 'from' to 'to', in [0, 360). */
    static double degreesEast(double from, double to)
    {
        return ((to - from) % 360.0 + 360.0) % 360.0;
    }

    @Override
    public boolean equals(Object o)
    {
        return o instanceof LatLngBounds && southwest.equals(((LatLngBounds) o).southwest) && northeast.equals(((LatLngBounds) o).northeast);
    }

    @Override
    public int hashCode()
    {
        return southwest.hashCode() * 31 + northeast.hashCode();
    }

    @Override
    public String toString()
    {
        return "LatLngBounds{southwest=" + southwest + ", northeast=" + northeast + "}";
    }

    public static final class Builder
    {
        private double south = Double.POSITIVE_INFINITY;
        private double north = Double.NEGATIVE_INFINITY;
        private double west = Double.NaN;
        private double east = Double.NaN;

        public Builder()
        {
        }

        public Builder include(LatLng point)
        {
            south = Math.min(south, point.latitude);
            north = Math.max(north, point.latitude);
            double lng = point.longitude;
            if (Double.isNaN(west))
            {
                west = lng;
                east = lng;
            }
            else if (!containsLongitude(west, east, lng))
            {
                if (degreesEast(lng, west) < degreesEast(east, lng))
                    west = lng;
                else
                    east = lng;
            }
            return this;
        }

        public LatLngBounds build()
        {
            if (Double.isNaN(west))
                throw new IllegalStateException("no included points");
            return new LatLngBounds(new LatLng(south, west), new LatLng(north, east));
        }
    }
}
