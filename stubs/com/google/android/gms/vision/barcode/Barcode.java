// Stand-in for Google Play services (not served here): one barcode found in a frame.
package com.google.android.gms.vision.barcode;

import android.graphics.Point;
import android.graphics.Rect;

public class Barcode
{
    /** The value as it is shown to a user. */
    public String displayValue;
    /** Corners in frame coordinates. */
    public Point[] cornerPoints;

    public Barcode()
    {
    }

    /** The smallest rectangle holding the corner points (empty when there are none). */
    public Rect getBoundingBox()
    {
        if (cornerPoints == null || cornerPoints.length == 0)
            return new Rect();
        int left = Integer.MAX_VALUE, top = Integer.MAX_VALUE, right = Integer.MIN_VALUE, bottom = Integer.MIN_VALUE;
        for (Point point : cornerPoints)
        {
            left = Math.min(left, point.x);
            top = Math.min(top, point.y);
            right = Math.max(right, point.x);
            bottom = Math.max(bottom, point.y);
        }
        return new Rect(left, top, right, bottom);
    }
}
