// Stand-in for Google Play services (not served here): the barcode detector; what it is handed (Detector.feed) goes to its processor.
package com.google.android.gms.vision.barcode;

import android.content.Context;

import com.google.android.gms.vision.Detector;

public final class BarcodeDetector extends Detector<Barcode>
{
    private BarcodeDetector()
    {
    }

    public static class Builder
    {
        public Builder(Context context)
        {
            if (context == null)
                throw new NullPointerException("context must not be null");
        }

        public BarcodeDetector build()
        {
            return new BarcodeDetector();
        }
    }
}
