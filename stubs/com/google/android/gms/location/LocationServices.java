// Stand-in for Google Play services (not served here): the location API token, fused location (on Android's LocationManager) and the settings check.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class LocationServices
{
    public static final Api<Api.ApiOptions.NoOptions> API = new Api<Api.ApiOptions.NoOptions>("LocationServices.API");

    /**
     * Hands on to Android's LocationManager: each listener gets the fixes of every enabled provider
     * but the passive one, with the request's interval and smallest displacement, on the main looper.
     */
    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocation();

    /** Answers SUCCESS when the gps or network provider is enabled, else SETTINGS_CHANGE_UNAVAILABLE. */
    public static final SettingsApi SettingsApi = new Settings();

    private LocationServices()
    {
    }

    /** The client's context, or with no client the newest GoogleApiClient.Builder's; null if neither exists. */
    static LocationManager locationManager(GoogleApiClient client)
    {
        Context context = client != null ? client.getContext() : GoogleApiClient.getLastBuilderContext();
        return context != null ? (LocationManager) context.getSystemService(Context.LOCATION_SERVICE) : null;
    }

    static PendingResult<Status> success()
    {
        return new PendingResult<Status>(new Status(LocationSettingsStatusCodes.SUCCESS));
    }

    private static final class FusedLocation implements FusedLocationProviderApi
    {
        private final Map<LocationListener, Forwarder> forwarders = new HashMap<LocationListener, Forwarder>();

        /** The newest last known fix of the enabled providers, or null. */
        @Override
        public Location getLastLocation(GoogleApiClient client)
        {
            LocationManager manager = locationManager(client);
            if (manager == null)
                return null;
            Location newest = null;
            for (String provider : manager.getProviders(true))
            {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null && (newest == null || location.getTime() > newest.getTime()))
                    newest = location;
            }
            return newest;
        }

        /** Replaces an earlier request of the same listener. Throws SecurityException without location permission. */
        @Override
        public PendingResult<Status> requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener)
        {
            if (request == null || listener == null)
                throw new NullPointerException("request and listener must not be null");
            removeLocationUpdates(client, listener);
            LocationManager manager = locationManager(client);
            if (manager != null)
            {
                Forwarder forwarder = new Forwarder(manager, listener);
                List<String> providers = new ArrayList<String>(manager.getProviders(true));
                providers.remove(LocationManager.PASSIVE_PROVIDER);
                for (String provider : providers)
                    manager.requestLocationUpdates(provider, request.getInterval(), request.getSmallestDisplacement(), forwarder, Looper.getMainLooper());
                synchronized (forwarders)
                {
                    forwarders.put(listener, forwarder);
                }
            }
            return success();
        }

        /** Does nothing for a listener that is not registered. */
        @Override
        public PendingResult<Status> removeLocationUpdates(GoogleApiClient client, LocationListener listener)
        {
            Forwarder forwarder;
            synchronized (forwarders)
            {
                forwarder = forwarders.remove(listener);
            }
            if (forwarder != null)
                forwarder.manager.removeUpdates(forwarder);
            return success();
        }
    }

    private static final class Forwarder implements android.location.LocationListener
    {
        final LocationManager manager;
        final LocationListener listener;

        Forwarder(LocationManager manager, LocationListener listener)
        {
            this.manager = manager;
            this.listener = listener;
        }

        @Override
        public void onLocationChanged(Location location)
        {
            listener.onLocationChanged(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras)
        {
        }

        @Override
        public void onProviderEnabled(String provider)
        {
        }

        @Override
        public void onProviderDisabled(String provider)
        {
        }
    }

    private static final class Settings implements SettingsApi
    {
        /** Looks at the providers now; the answer reaches the callback later, on the main looper. */
        @Override
        public PendingResult<LocationSettingsResult> checkLocationSettings(GoogleApiClient client, LocationSettingsRequest request)
        {
            LocationManager manager = locationManager(client);
            boolean gps = manager != null && manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            boolean network = manager != null && manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            int code = gps || network ? LocationSettingsStatusCodes.SUCCESS : LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE;
            return new PendingResult<LocationSettingsResult>(new LocationSettingsResult(new Status(code), new LocationSettingsStates(gps, network)));
        }
    }
}
