// Stand-in for Google Play services (not served here): the outcome of a connection attempt or availability check.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.IntentSender;

/**
 * Unlike the library's class, this stub is not Parcelable and lacks isSuccess, getResolution and
 * getErrorMessage, so callers can only read the code and start the resolution.
 */
public final class ConnectionResult
{
    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;
    public static final int SERVICE_VERSION_UPDATE_REQUIRED = 2;
    public static final int SERVICE_DISABLED = 3;
    public static final int SIGN_IN_REQUIRED = 4;
    public static final int SERVICE_INVALID = 9;
    public static final int SIGN_IN_FAILED = 17;
    public static final int SERVICE_UPDATING = 18;

    private final int errorCode;
    private final PendingIntent resolution;

    public ConnectionResult(int errorCode)
    {
        this(errorCode, null);
    }

    public ConnectionResult(int errorCode, PendingIntent resolution)
    {
        this.errorCode = errorCode;
        this.resolution = resolution;
    }

    public int getErrorCode()
    {
        return errorCode;
    }

    public boolean hasResolution()
    {
        return errorCode != SUCCESS && resolution != null;
    }

    /** Starts the resolution's activity; the answer comes back to activity.onActivityResult with requestCode. */
    public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException
    {
        if (hasResolution())
            activity.startIntentSenderForResult(resolution.getIntentSender(), requestCode, null, 0, 0, 0);
    }

    @Override
    public String toString()
    {
        return "ConnectionResult{errorCode=" + errorCode + ", resolution=" + resolution + "}";
    }
}
