// Stand-in for Google Play services (not served here): the availability check, which always finds the services present.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;

public class GoogleApiAvailability
{
    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    GoogleApiAvailability()
    {
    }

    public static GoogleApiAvailability getInstance()
    {
        return INSTANCE;
    }

    /** The stand-in is part of the app, so the services are always there. */
    public int isGooglePlayServicesAvailable(Context context)
    {
        return ConnectionResult.SUCCESS;
    }

    /** No services app to repair, so there is no dialog: callers show their own message. */
    public Dialog getErrorDialog(Activity activity, int errorCode, int requestCode)
    {
        return null;
    }
}
