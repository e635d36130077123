// Stand-in for Google Play services (not served here): the settings a MapView's map starts with.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

/** Unset flags (null) keep the map's defaults. */
public final class GoogleMapOptions
{
    /**
     * Unlike the SDK's GoogleMapOptions, there are no getters such as getCamera or getLiteMode,
     * and no mapType option; the map reads these package fields directly.
     */
    CameraPosition camera;
    boolean liteMode;
    boolean zOrderOnTop;
    Boolean compassEnabled;
    Boolean mapToolbarEnabled;
    Boolean rotateGesturesEnabled;
    Boolean scrollGesturesEnabled;
    Boolean tiltGesturesEnabled;
    Boolean zoomControlsEnabled;
    Boolean zoomGesturesEnabled;

    public GoogleMapOptions()
    {
    }

    public GoogleMapOptions camera(CameraPosition camera)
    {
        this.camera = camera;
        return this;
    }

    public GoogleMapOptions liteMode(boolean enabled)
    {
        liteMode = enabled;
        return this;
    }

    public GoogleMapOptions zOrderOnTop(boolean onTop)
    {
        zOrderOnTop = onTop;
        return this;
    }

    public GoogleMapOptions compassEnabled(boolean enabled)
    {
        compassEnabled = enabled;
        return this;
    }

    public GoogleMapOptions mapToolbarEnabled(boolean enabled)
    {
        mapToolbarEnabled = enabled;
        return this;
    }

    public GoogleMapOptions rotateGesturesEnabled(boolean enabled)
    {
        rotateGesturesEnabled = enabled;
        return this;
    }

    public GoogleMapOptions scrollGesturesEnabled(boolean enabled)
    {
        scrollGesturesEnabled = enabled;
        return this;
    }

    public GoogleMapOptions tiltGesturesEnabled(boolean enabled)
    {
        tiltGesturesEnabled = enabled;
        return this;
    }

    public GoogleMapOptions zoomControlsEnabled(boolean enabled)
    {
        zoomControlsEnabled = enabled;
        return this;
    }

    public GoogleMapOptions zoomGesturesEnabled(boolean enabled)
    {
        zoomGesturesEnabled = enabled;
        return this;
    }
}
