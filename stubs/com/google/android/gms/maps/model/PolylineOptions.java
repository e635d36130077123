// Stand-in for Google Play services (not served here): the values a new polyline starts with.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Starts with the public class's defaults (10 px wide, opaque black, visible, not clickable) but
 * has no geodesic, pattern, joint-type or cap options.
 */
public final class PolylineOptions
{
    private final List<LatLng> points = new ArrayList<LatLng>();
    private float width = 10f;
    private int color = 0xff000000;
    private float zIndex;
    private boolean visible = true;
    private boolean clickable;

    public PolylineOptions()
    {
    }

    public PolylineOptions add(LatLng... points)
    {
        Collections.addAll(this.points, points);
        return this;
    }

    public PolylineOptions addAll(Iterable<LatLng> points)
    {
        for (LatLng point : points)
            this.points.add(point);
        return this;
    }

    /** Pixels. */
    public PolylineOptions width(float width)
    {
        this.width = width;
        return this;
    }

    public PolylineOptions color(int color)
    {
        this.color = color;
        return this;
    }

    public PolylineOptions zIndex(float zIndex)
    {
        this.zIndex = zIndex;
        return this;
    }

    public PolylineOptions visible(boolean visible)
    {
        this.visible = visible;
        return this;
    }

    public PolylineOptions clickable(boolean clickable)
    {
        this.clickable = clickable;
        return this;
    }

    public List<LatLng> getPoints()
    {
        return points;
    }

    public float getWidth()
    {
        return width;
    }

    public int getColor()
    {
        return color;
    }

    public float getZIndex()
    {
        return zIndex;
    }

    public boolean isVisible()
    {
        return visible;
    }

    public boolean isClickable()
    {
        return clickable;
    }

}
