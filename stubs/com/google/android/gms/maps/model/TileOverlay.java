// Stand-in for Google Play services (not served here): a tile layer of a map (no tile layers are drawn here).
package com.google.android.gms.maps.model;

public class TileOverlay
{
    private boolean visible = true;
    private boolean removed;

    protected TileOverlay()
    {
    }

    /** Called once, when remove() takes the layer off its map. */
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

    public boolean isVisible()
    {
        return visible;
    }

    public void setVisible(boolean visible)
    {
        this.visible = visible;
    }
}
