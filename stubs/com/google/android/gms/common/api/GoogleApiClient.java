// Stand-in for Google Play services (not served here): the client that connects to the APIs it was built with.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * connect() marks the client connecting and posts onConnected(null) to the registered callbacks on
 * the main looper; from then until disconnect() the client is connected and hasConnectedApi answers
 * true for the APIs given to its Builder. Connecting never fails here, so failure listeners are kept
 * but never called.
 */
public class GoogleApiClient
{
    public interface ConnectionCallbacks
    {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener
    {
        void onConnectionFailed(ConnectionResult result);
    }

    /** Context of the newest Builder (application context), used when a caller passes no client. */
    private static volatile Context lastBuilderContext;

    private final Context context;
    private final Set<Api<?>> apis;
    private final Set<Scope> scopes;
    /** Null: the device's default account. */
    private final String accountName;
    private final Set<ConnectionCallbacks> connectionCallbacks = new LinkedHashSet<ConnectionCallbacks>();
    private final Set<OnConnectionFailedListener> failedListeners = new LinkedHashSet<OnConnectionFailedListener>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean connecting;
    private boolean connected;
    /** Incremented by connect and disconnect, so a pending connection of an older attempt is dropped. */
    private int attempt;

    private GoogleApiClient(Builder builder)
    {
        context = builder.context;
        apis = Collections.unmodifiableSet(new LinkedHashSet<Api<?>>(builder.apis));
        scopes = Collections.unmodifiableSet(new LinkedHashSet<Scope>(builder.scopes));
        accountName = builder.accountName;
        connectionCallbacks.addAll(builder.connectionCallbacks);
        failedListeners.addAll(builder.failedListeners);
    }

    /**
     * Stand-in only (not in the real API): the application context of the newest Builder, or null
     * if none was made. Lets the location stand-in work when a caller passes a null client.
     */
    public static Context getLastBuilderContext()
    {
        return lastBuilderContext;
    }

    public Context getContext()
    {
        return context;
    }

    public void connect()
    {
        final int thisAttempt;
        synchronized (this)
        {
            if (connected || connecting)
                return;
            connecting = true;
            thisAttempt = ++attempt;
        }
        mainHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                List<ConnectionCallbacks> callbacks;
                synchronized (GoogleApiClient.this)
                {
                    if (!connecting || attempt != thisAttempt)
                        return;
                    connecting = false;
                    connected = true;
                    callbacks = new ArrayList<ConnectionCallbacks>(connectionCallbacks);
                }
                for (ConnectionCallbacks callback : callbacks)
                {
                    // A callback may disconnect the client; the others are then not told.
                    if (!isConnected())
                        break;
                    callback.onConnected(null);
                }
            }
        });
    }

    public synchronized void disconnect()
    {
        connected = false;
        connecting = false;
        attempt++;
    }

    public synchronized boolean isConnected()
    {
        return connected;
    }

    public synchronized boolean isConnecting()
    {
        return connecting;
    }

    /** True only while connected, and only for an API given to the Builder. */
    public synchronized boolean hasConnectedApi(Api<?> api)
    {
        return connected && apis.contains(api);
    }

    /** Registers callbacks; if the client is already connected they get onConnected soon, on the main looper. */
    public void registerConnectionCallbacks(final ConnectionCallbacks callbacks)
    {
        boolean added;
        synchronized (this)
        {
            added = connectionCallbacks.add(callbacks);
        }
        if (added && isConnected())
        {
            mainHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    boolean stillWanted;
                    synchronized (GoogleApiClient.this)
                    {
                        stillWanted = connected && connectionCallbacks.contains(callbacks);
                    }
                    if (stillWanted)
                        callbacks.onConnected(null);
                }
            });
        }
    }

    public synchronized void unregisterConnectionCallbacks(ConnectionCallbacks callbacks)
    {
        connectionCallbacks.remove(callbacks);
    }

    public synchronized void registerConnectionFailedListener(OnConnectionFailedListener listener)
    {
        failedListeners.add(listener);
    }

    public synchronized void unregisterConnectionFailedListener(OnConnectionFailedListener listener)
    {
        failedListeners.remove(listener);
    }

    @Override
    public String toString()
    {
        return "GoogleApiClient{apis=" + apis + ", scopes=" + scopes + ", account=" + (accountName != null ? accountName : "default")
                + ", connected=" + connected + ", connecting=" + connecting + "}";
    }

    public static final class Builder
    {
        private final Context context;
        private final Set<Api<?>> apis = new LinkedHashSet<Api<?>>();
        private final Set<Scope> scopes = new LinkedHashSet<Scope>();
        private final List<ConnectionCallbacks> connectionCallbacks = new ArrayList<ConnectionCallbacks>();
        private final List<OnConnectionFailedListener> failedListeners = new ArrayList<OnConnectionFailedListener>();
        /** Null: the device's default account. */
        private String accountName;

        public Builder(Context context)
        {
            if (context == null)
                throw new NullPointerException("Context must not be null");
            this.context = context;
            Context application = context.getApplicationContext();
            lastBuilderContext = application != null ? application : context;
        }

        public Builder addApi(Api<?> api)
        {
            if (api == null)
                throw new NullPointerException("Api must not be null");
            apis.add(api);
            return this;
        }

        public Builder addScope(Scope scope)
        {
            if (scope == null)
                throw new NullPointerException("Scope must not be null");
            scopes.add(scope);
            return this;
        }

        public Builder setAccountName(String accountName)
        {
            this.accountName = accountName;
            return this;
        }

        public Builder useDefaultAccount()
        {
            this.accountName = null;
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks)
        {
            if (callbacks == null)
                throw new NullPointerException("Listener must not be null");
            connectionCallbacks.add(callbacks);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener)
        {
            if (listener == null)
                throw new NullPointerException("Listener must not be null");
            failedListeners.add(listener);
            return this;
        }

        public GoogleApiClient build()
        {
            if (apis.isEmpty())
                throw new IllegalStateException("must call addApi() to add at least one API");
            return new GoogleApiClient(this);
        }
    }
}
