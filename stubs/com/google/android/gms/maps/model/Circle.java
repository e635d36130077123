// Stand-in for Google Play services (not served here): a circle on a GoogleMap, changeable until removed.
package com.google.android.gms.maps.model;

/** Made by GoogleMap.addCircle, which overrides onRemoved to learn of removal. */
public class Circle
{
    /**
     * Holds no stroke colour, id or tag, which the public Circle offers through getStrokeColor,
     * getId and getTag.
     */
    private LatLng center;
    private double radius;
    private int fillColor;
    private float strokeWidth;
    private boolean visible;
    private float zIndex;
    private boolean removed;

    protected Circle(CircleOptions options)
    {
        if (options.getCenter() == null)
            throw new NullPointerException("center must not be null.");
        center = options.getCenter();
        radius = options.getRadius();
        fillColor = options.getFillColor();
        strokeWidth = options.getStrokeWidth();
        visible = options.isVisible();
        zIndex = options.getZIndex();
    }

    /** Called once, when remove() takes the circle off its map. */
    protected void onRemoved()
    {
    }

    public void remove()
    {
        if (removed)
            return;
        removed = true;
        onRemoved();
    }

    public LatLng getCenter()
    {
        return center;
    }

    public void setCenter(LatLng center)
    {
        if (center == null)
            throw new NullPointerException("center must not be null.");
        this.center = center;
    }

    public double getRadius()
    {
        return radius;
    }

    public void setRadius(double radius)
    {
        this.radius = radius;
    }

    public int getFillColor()
    {
        return fillColor;
    }

    public void setFillColor(int color)
    {
        fillColor = color;
    }

    public float getStrokeWidth()
    {
        return strokeWidth;
    }

    public void setStrokeWidth(float width)
    {
        strokeWidth = width;
    }

    public boolean isVisible()
    {
        return visible;
    }

    public void setVisible(boolean visible)
    {
        this.visible = visible;
    }

    public float getZIndex()
    {
        return zIndex;
    }

    public void setZIndex(float zIndex)
    {
        this.zIndex = zIndex;
    }

    @Override
    public String toString()
    {
        return "Circle{center=" + center + ", radius=" + radius + ", visible=" + visible + (removed ? ", removed" : "") + "}";
    }
}
