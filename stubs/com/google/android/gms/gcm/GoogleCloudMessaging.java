// Stand-in for Google Play services (not served here): the push messaging client (push delivery is not rebuilt).
package com.google.android.gms.gcm;

import android.content.Context;

public class GoogleCloudMessaging
{
    private static GoogleCloudMessaging instance;

    private GoogleCloudMessaging()
    {
    }

    public static synchronized GoogleCloudMessaging getInstance(Context context)
    {
        if (instance == null)
            instance = new GoogleCloudMessaging();
        return instance;
    }

    /** Lets the client go; the next getInstance makes a new one. */
    public void close()
    {
        synchronized (GoogleCloudMessaging.class)
        {
            if (instance == this)
                instance = null;
        }
    }
}
