// Stand-in for Google Play services (not served here): the values a new marker starts with.
package com.google.android.gms.maps.model;

/**
 * Starts with the public class's defaults (image anchored at its bottom centre, info window at its
 * top centre, visible) but has no alpha or rotation option.
 */
public final class MarkerOptions
{
    private LatLng position;
    private String title;
    private String snippet;
    private BitmapDescriptor icon;
    private float anchorU = 0.5f;
    private float anchorV = 1.0f;
    private float infoWindowAnchorU = 0.5f;
    private float infoWindowAnchorV = 0f;
    /**
     * Stored but never read back: unlike the public class, this stub has no isDraggable getter.
     */
    private boolean draggable;
    private boolean flat;
    private boolean visible = true;
    private float zIndex;

    public MarkerOptions()
    {
    }

    public MarkerOptions position(LatLng position)
    {
        if (position == null)
            throw new IllegalArgumentException("latlng cannot be null - a position is required.");
        this.position = position;
        return this;
    }

    public MarkerOptions title(String title)
    {
        this.title = title;
        return this;
    }

    public MarkerOptions snippet(String snippet)
    {
        this.snippet = snippet;
        return this;
    }

    /** Null: the default marker image. */
    public MarkerOptions icon(BitmapDescriptor icon)
    {
        this.icon = icon;
        return this;
    }

    /** The point of the image (fractions of its width and height) that sits on the position. */
    public MarkerOptions anchor(float u, float v)
    {
        anchorU = u;
        anchorV = v;
        return this;
    }

    public MarkerOptions infoWindowAnchor(float u, float v)
    {
        infoWindowAnchorU = u;
        infoWindowAnchorV = v;
        return this;
    }

    public MarkerOptions draggable(boolean draggable)
    {
        this.draggable = draggable;
        return this;
    }

    public MarkerOptions flat(boolean flat)
    {
        this.flat = flat;
        return this;
    }

    public MarkerOptions visible(boolean visible)
    {
        this.visible = visible;
        return this;
    }

    public MarkerOptions zIndex(float zIndex)
    {
        this.zIndex = zIndex;
        return this;
    }

    public LatLng getPosition()
    {
        return position;
    }

    public String getTitle()
    {
        return title;
    }

    public String getSnippet()
    {
        return snippet;
    }

    public BitmapDescriptor getIcon()
    {
        return icon;
    }

    public float getAnchorU()
    {
        return anchorU;
    }

    public float getAnchorV()
    {
        return anchorV;
    }

    public float getInfoWindowAnchorU()
    {
        return infoWindowAnchorU;
    }

    public float getInfoWindowAnchorV()
    {
        return infoWindowAnchorV;
    }

    public boolean isFlat()
    {
        return flat;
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
