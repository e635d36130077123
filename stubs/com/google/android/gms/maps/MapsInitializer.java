// Stand-in for Google Play services (not served here): readies the maps API before MapView or BitmapDescriptorFactory are used.
package com.google.android.gms.maps;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;

public final class MapsInitializer
{
    private MapsInitializer()
    {
    }

    /** Nothing needs loading here: answers ConnectionResult.SUCCESS (0). */
    public static synchronized int initialize(Context context)
    {
        if (context == null)
            throw new NullPointerException("Context is null");
        return ConnectionResult.SUCCESS;
    }
}
