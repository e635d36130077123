// Stand-in for Google Play services (not served here): a token naming one API a GoogleApiClient can use.
package com.google.android.gms.common.api;

public final class Api<O extends Api.ApiOptions>
{
    /** Options an API takes; the APIs here take none. */
    public interface ApiOptions
    {
        interface NoOptions extends ApiOptions
        {
        }
    }

    private final String name;

    public Api(String name)
    {
        this.name = name;
    }

    public String getName()
    {
        return name;
    }

    @Override
    public String toString()
    {
        return name;
    }
}
