// Stand-in for Google Play services (not served here): an image for a marker icon.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor
{
    final Bitmap bitmap;

    BitmapDescriptor(Bitmap bitmap)
    {
        this.bitmap = bitmap;
    }

    @Override
    public String toString()
    {
        return "BitmapDescriptor{" + (bitmap != null ? bitmap.getWidth() + "x" + bitmap.getHeight() : "null") + "}";
    }
}
