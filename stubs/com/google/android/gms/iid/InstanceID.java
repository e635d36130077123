// Stand-in for Google Play services (not served here): the app instance's id and the tokens made from it.
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.io.IOException;
import java.util.UUID;

/**
 * The id is a random UUID kept in the app's SharedPreferences until deleteInstanceID; a token is made
 * from the id, the sender and the scope, so it stays the same until the id is deleted. No server
 * knows these tokens: push delivery is not rebuilt.
 */
public class InstanceID
{
    private static final String PREFERENCES = "com.google.android.gms.iid.InstanceID";
    private static final String ID_KEY = "id";
    private static InstanceID instance;

    private final SharedPreferences preferences;

    private InstanceID(Context context)
    {
        preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public static synchronized InstanceID getInstance(Context context)
    {
        if (instance == null)
        {
            Context application = context.getApplicationContext();
            instance = new InstanceID(application != null ? application : context);
        }
        return instance;
    }

    /** Made on first use. */
    public synchronized String getId()
    {
        String id = preferences.getString(ID_KEY, null);
        if (id == null)
        {
            id = UUID.randomUUID().toString();
            preferences.edit().putString(ID_KEY, id).commit();
        }
        return id;
    }

    public String getToken(String authorizedEntity, String scope, Bundle extras) throws IOException
    {
        if (authorizedEntity == null || authorizedEntity.isEmpty() || scope == null || scope.isEmpty())
            throw new IOException("INVALID_PARAMETERS");
        return getId() + ":" + scope + ":" + authorizedEntity;
    }

    /** Tokens are derived from the id and not stored, so there is nothing to forget per token. */
    public void deleteToken(String authorizedEntity, String scope) throws IOException
    {
        if (authorizedEntity == null || authorizedEntity.isEmpty() || scope == null || scope.isEmpty())
            throw new IOException("INVALID_PARAMETERS");
    }

    /** Forgets the id; the next getId or getToken makes a new one, so earlier tokens are not given again. */
    public synchronized void deleteInstanceID() throws IOException
    {
        preferences.edit().remove(ID_KEY).commit();
    }
}
