// Stand-in for Google Play services (not served here): the result of an API call, carrying its Status.
package com.google.android.gms.common.api;

public interface Result
{
    Status getStatus();
}
