// Stand-in for Google Play services (not served here): the values a new circle starts with.
package com.google.android.gms.maps.model;

/**
 * Starts with the public class's defaults (10 px stroke, transparent fill, visible) but has no
 * strokeColor or clickable option.
 */
public final class CircleOptions
{
    private LatLng center;
    private double radius;
    private int fillColor;
    private float strokeWidth = 10f;
    private boolean visible = true;
    private float zIndex;

    public CircleOptions()
    {
    }

    public CircleOptions center(LatLng center)
    {
        this.center = center;
        return this;
    }

    /** Metres. */
    public CircleOptions radius(double radius)
    {
        this.radius = radius;
        return this;
    }

    public CircleOptions fillColor(int color)
    {
        fillColor = color;
        return this;
    }

    public CircleOptions strokeWidth(float width)
    {
        strokeWidth = width;
        return this;
    }

    public CircleOptions visible(boolean visible)
    {
        this.visible = visible;
        return this;
    }

    public CircleOptions zIndex(float zIndex)
    {
        this.zIndex = zIndex;
        return this;
    }

    public LatLng getCenter()
    {
        return center;
    }

    public double getRadius()
    {
        return radius;
    }

    public int getFillColor()
    {
        return fillColor;
    }

    public float getStrokeWidth()
    {
        return strokeWidth;
    }

    public boolean isVisible()
    {
        return visible;
    }

    public float getZIndex()
    {
        return zIndex;
    }
}
