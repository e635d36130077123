// Stand-in for Google Play services (not served here): how often and how precisely location fixes are wanted.
package com.google.android.gms.location;

public final class LocationRequest
{
    public static final int PRIORITY_HIGH_ACCURACY = 100;
    public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;

    private int priority = PRIORITY_BALANCED_POWER_ACCURACY;
    private long interval = 60L * 60L * 1000L;
    private long fastestInterval = interval;
    private boolean fastestIntervalSet;
    private float smallestDisplacement;

    public LocationRequest()
    {
    }

    public static LocationRequest create()
    {
        return new LocationRequest();
    }

    public LocationRequest setPriority(int priority)
    {
        this.priority = priority;
        return this;
    }

    /** Milliseconds between fixes; the fastest interval follows it until set on its own. */
    public LocationRequest setInterval(long millis)
    {
        if (millis < 0)
            throw new IllegalArgumentException("invalid interval: " + millis);
        interval = millis;
        if (!fastestIntervalSet)
            fastestInterval = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis)
    {
        if (millis < 0)
            throw new IllegalArgumentException("invalid interval: " + millis);
        fastestInterval = millis;
        fastestIntervalSet = true;
        return this;
    }

    /** Metres the device must move before the next fix. */
    public LocationRequest setSmallestDisplacement(float metres)
    {
        if (metres < 0)
            throw new IllegalArgumentException("invalid displacement: " + metres);
        smallestDisplacement = metres;
        return this;
    }

    public long getInterval()
    {
        return interval;
    }

    public float getSmallestDisplacement()
    {
        return smallestDisplacement;
    }

    @Override
    public String toString()
    {
        return "LocationRequest{priority=" + priority + ", interval=" + interval + "ms, fastest=" + fastestInterval
                + "ms, displacement=" + smallestDisplacement + "m}";
    }
}
