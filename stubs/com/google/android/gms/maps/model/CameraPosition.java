// Stand-in for Google Play services (not served here): where the map camera looks (target, zoom, tilt, bearing).
package com.google.android.gms.maps.model;

public final class CameraPosition
{
    public final LatLng target;
    public final float zoom;
    public final float tilt;
    public final float bearing;

    /**
     * Keeps tilt and bearing exactly as given, whereas the public class rejects a tilt outside 0
     * to 90 and brings bearing into [0, 360).
     */
    public CameraPosition(LatLng target, float zoom, float tilt, float bearing)
    {
        if (target == null)
            throw new NullPointerException("camera target must not be null");
        this.target = target;
        this.zoom = zoom;
        this.tilt = tilt;
        this.bearing = bearing;
    }

    /** A builder starting from all the values of camera. */
    public static Builder builder(CameraPosition camera)
    {
        return new Builder(camera);
    }

    @Override
    public boolean equals(Object o)
    {
        if (!(o instanceof CameraPosition))
            return false;
        CameraPosition other = (CameraPosition) o;
        return target.equals(other.target) && Float.floatToIntBits(zoom) == Float.floatToIntBits(other.zoom)
                && Float.floatToIntBits(tilt) == Float.floatToIntBits(other.tilt)
                && Float.floatToIntBits(bearing) == Float.floatToIntBits(other.bearing);
    }

    @Override
    public int hashCode()
    {
        return ((target.hashCode() * 31 + Float.floatToIntBits(zoom)) * 31 + Float.floatToIntBits(tilt)) * 31 + Float.floatToIntBits(bearing);
    }

    @Override
    public String toString()
    {
        return "CameraPosition{target=" + target + ", zoom=" + zoom + ", tilt=" + tilt + ", bearing=" + bearing + "}";
    }

    /**
     * Has no tilt setter, unlike the public Builder, so a built camera's tilt is 0 or the one
     * copied through builder(camera).
     */
    public static final class Builder
    {
        private LatLng target;
        private float zoom;
        private float tilt;
        private float bearing;

        public Builder()
        {
        }

        public Builder(CameraPosition previous)
        {
            target = previous.target;
            zoom = previous.zoom;
            tilt = previous.tilt;
            bearing = previous.bearing;
        }

        public Builder target(LatLng target)
        {
            this.target = target;
            return this;
        }

        public Builder zoom(float zoom)
        {
            this.zoom = zoom;
            return this;
        }

        public Builder bearing(float bearing)
        {
            this.bearing = bearing;
            return this;
        }

        public CameraPosition build()
        {
            return new CameraPosition(target, zoom, tilt, bearing);
        }
    }
}
