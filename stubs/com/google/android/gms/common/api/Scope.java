// Stand-in for Google Play services (not served here): an OAuth scope asked for by a GoogleApiClient.
package com.google.android.gms.common.api;

public final class Scope
{
    private final String scopeUri;

    public Scope(String scopeUri)
    {
        if (scopeUri == null || scopeUri.trim().isEmpty())
            throw new IllegalArgumentException("scopeUri must not be empty");
        this.scopeUri = scopeUri;
    }

    @Override
    public boolean equals(Object o)
    {
        return o instanceof Scope && scopeUri.equals(((Scope) o).scopeUri);
    }

    @Override
    public int hashCode()
    {
        return scopeUri.hashCode();
    }

    @Override
    public String toString()
    {
        return scopeUri;
    }
}
