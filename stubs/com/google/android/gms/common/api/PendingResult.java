// Stand-in for Google Play services (not served here): a result handed to its callback later, on the main thread.
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

public class PendingResult<R extends Result>
{
    private final R result;
    private boolean consumed;

    public PendingResult(R result)
    {
        this.result = result;
    }

    /** Calls callback.onResult once, posted to the main looper; a second callback is refused as in the real API. */
    public void setResultCallback(final ResultCallback<? super R> callback)
    {
        synchronized (this)
        {
            if (consumed)
                throw new IllegalStateException("Result has already been consumed.");
            consumed = true;
        }
        if (callback == null)
            return;
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                callback.onResult(result);
            }
        });
    }
}
