// Stand-in for Google Play services (not served here): a line on a GoogleMap, changeable until removed.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/** Made by GoogleMap.addPolyline, which overrides onRemoved to learn of removal. */
public class Polyline
{
    private List<LatLng> points;
    private float width;
    private int color;
    private float zIndex;
    private boolean visible;
    private boolean removed;

    protected Polyline(PolylineOptions options)
    {
        points = new ArrayList<LatLng>(options.getPoints());
        width = options.getWidth();
        color = options.getColor();
        zIndex = options.getZIndex();
        visible = options.isVisible();
    }

    /** Called once, when remove() takes the line off its map. */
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

    /** A copy of the line's points. */
    public List<LatLng> getPoints()
    {
        return new ArrayList<LatLng>(points);
    }

    public void setPoints(List<LatLng> points)
    {
        this.points = new ArrayList<LatLng>(points);
    }

    public float getWidth()
    {
        return width;
    }

    public void setWidth(float width)
    {
        this.width = width;
    }

    public int getColor()
    {
        return color;
    }

    public void setColor(int color)
    {
        this.color = color;
    }

    public float getZIndex()
    {
        return zIndex;
    }

    public void setZIndex(float zIndex)
    {
        this.zIndex = zIndex;
    }

    public boolean isVisible()
    {
        return visible;
    }

    public void setVisible(boolean visible)
    {
        this.visible = visible;
    }

    @Override
    public String toString()
    {
        return "Polyline{" + points.size() + " points, visible=" + visible + (removed ? ", removed" : "") + "}";
    }
}
