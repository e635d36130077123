// Stand-in for Google Play services (not served here): one block of recognised text in a frame.
package com.google.android.gms.vision.text;

import android.graphics.Rect;

public class TextBlock
{
    private final String value;
    private final Rect boundingBox;

    /** boundingBox is in frame coordinates. */
    public TextBlock(String value, Rect boundingBox)
    {
        this.value = value;
        this.boundingBox = boundingBox != null ? new Rect(boundingBox) : new Rect();
    }

    public String getValue()
    {
        return value;
    }

    public Rect getBoundingBox()
    {
        return new Rect(boundingBox);
    }
}
