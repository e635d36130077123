// Stand-in for Google Play services (not served here): which location providers were usable at a settings check.
package com.google.android.gms.location;

import android.content.Intent;

public final class LocationSettingsStates
{
    private final boolean gpsUsable;
    private final boolean networkLocationUsable;

    public LocationSettingsStates(boolean gpsUsable, boolean networkLocationUsable)
    {
        this.gpsUsable = gpsUsable;
        this.networkLocationUsable = networkLocationUsable;
    }

    /** No resolution activity exists here to put states into an Intent, so there are none to read: null. */
    public static LocationSettingsStates fromIntent(Intent intent)
    {
        return null;
    }

    @Override
    public String toString()
    {
        return "LocationSettingsStates{gps=" + gpsUsable + ", network=" + networkLocationUsable + "}";
    }
}
