// Stand-in for Google Play services (not served here): which controls and gestures a GoogleMap offers (kept, nothing is drawn).
package com.google.android.gms.maps;

/**
 * Stores control and gesture flags, taking any GoogleMapOptions values that are set; unlike the
 * public class it has no isXxxEnabled getters and fewer setters, so a flag cannot be read back.
 */
public final class UiSettings
{
    private boolean compassEnabled = true;
    private boolean myLocationButtonEnabled = true;
    private boolean zoomControlsEnabled = true;
    private boolean mapToolbarEnabled = true;
    private boolean rotateGesturesEnabled = true;
    private boolean scrollGesturesEnabled = true;
    private boolean tiltGesturesEnabled = true;
    private boolean zoomGesturesEnabled = true;

    UiSettings(GoogleMapOptions options)
    {
        if (options.compassEnabled != null)
            compassEnabled = options.compassEnabled;
        if (options.zoomControlsEnabled != null)
            zoomControlsEnabled = options.zoomControlsEnabled;
        if (options.mapToolbarEnabled != null)
            mapToolbarEnabled = options.mapToolbarEnabled;
        if (options.rotateGesturesEnabled != null)
            rotateGesturesEnabled = options.rotateGesturesEnabled;
        if (options.scrollGesturesEnabled != null)
            scrollGesturesEnabled = options.scrollGesturesEnabled;
        if (options.tiltGesturesEnabled != null)
            tiltGesturesEnabled = options.tiltGesturesEnabled;
        if (options.zoomGesturesEnabled != null)
            zoomGesturesEnabled = options.zoomGesturesEnabled;
    }

    /** Rotate, scroll, tilt and zoom gestures together. */
    public void setAllGesturesEnabled(boolean enabled)
    {
        rotateGesturesEnabled = enabled;
        scrollGesturesEnabled = enabled;
        tiltGesturesEnabled = enabled;
        zoomGesturesEnabled = enabled;
    }

    public void setCompassEnabled(boolean enabled)
    {
        compassEnabled = enabled;
    }

    public void setMyLocationButtonEnabled(boolean enabled)
    {
        myLocationButtonEnabled = enabled;
    }

    public void setZoomControlsEnabled(boolean enabled)
    {
        zoomControlsEnabled = enabled;
    }

    public void setTiltGesturesEnabled(boolean enabled)
    {
        tiltGesturesEnabled = enabled;
    }

}
