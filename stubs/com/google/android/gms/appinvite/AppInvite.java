// Stand-in for Google Play services (not served here): the App Invite API token for a GoogleApiClient.
package com.google.android.gms.appinvite;

import com.google.android.gms.common.api.Api;

public final class AppInvite
{
    public static final Api<Api.ApiOptions.NoOptions> API = new Api<Api.ApiOptions.NoOptions>("AppInvite.API");

    private AppInvite()
    {
    }
}
