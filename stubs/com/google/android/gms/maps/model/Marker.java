// Stand-in for Google Play services (not served here): a marker on a GoogleMap, changeable until removed.
package com.google.android.gms.maps.model;

/**
 * Made by GoogleMap.addMarker, which overrides the protected hooks to learn of removal and of the
 * info window being shown (only one marker of a map shows it at a time).
 */
public class Marker
{
    private static int nextId;

    private final String id;
    private LatLng position;
    private String title;
    private String snippet;
    private BitmapDescriptor icon;
    private boolean visible;
    private float zIndex;
    private boolean infoWindowShown;
    private boolean removed;
    private Object tag;

    protected Marker(MarkerOptions options)
    {
        if (options.getPosition() == null)
            throw new IllegalArgumentException("latlng cannot be null - a position is required.");
        synchronized (Marker.class)
        {
            id = "m" + nextId++;
        }
        position = options.getPosition();
        title = options.getTitle();
        snippet = options.getSnippet();
        icon = options.getIcon();
        visible = options.isVisible();
        zIndex = options.getZIndex();
    }

    /** Called once, when remove() takes the marker off its map. */
    protected void onRemoved()
    {
    }

    /** Called when showInfoWindow() opens this marker's info window. */
    protected void onInfoWindowShown()
    {
    }

    public String getId()
    {
        return id;
    }

    public void remove()
    {
        if (removed)
            return;
        removed = true;
        infoWindowShown = false;
        onRemoved();
    }

    public LatLng getPosition()
    {
        return position;
    }

    public void setPosition(LatLng position)
    {
        if (position == null)
            throw new IllegalArgumentException("latlng cannot be null - a position is required.");
        this.position = position;
    }

    public String getTitle()
    {
        return title;
    }

    public void setTitle(String title)
    {
        this.title = title;
    }

    public String getSnippet()
    {
        return snippet;
    }

    public void setSnippet(String snippet)
    {
        this.snippet = snippet;
    }

    public void setIcon(BitmapDescriptor icon)
    {
        this.icon = icon;
    }

    public boolean isVisible()
    {
        return visible;
    }

    /** Hiding the marker also closes its info window. */
    public void setVisible(boolean visible)
    {
        this.visible = visible;
        if (!visible)
            infoWindowShown = false;
    }

    public float getZIndex()
    {
        return zIndex;
    }

    public void setZIndex(float zIndex)
    {
        this.zIndex = zIndex;
    }

    public Object getTag()
    {
        return tag;
    }

    public void setTag(Object tag)
    {
        this.tag = tag;
    }

    /** Opens the info window of a visible marker that is still on its map; any other marker's closes. */
    public void showInfoWindow()
    {
        if (removed || !visible)
            return;
        infoWindowShown = true;
        onInfoWindowShown();
    }

    public void hideInfoWindow()
    {
        infoWindowShown = false;
    }

    public boolean isInfoWindowShown()
    {
        return infoWindowShown;
    }

    @Override
    public String toString()
    {
        return "Marker{" + id + ", position=" + position + ", title=" + title + ", snippet=" + snippet + ", visible=" + visible
                + (removed ? ", removed" : "") + "}";
    }
}
