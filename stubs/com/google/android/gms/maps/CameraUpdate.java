// Stand-in for Google Play services (not served here): a camera move made by CameraUpdateFactory, applied by GoogleMap.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate
{
    /** Gives the camera after the move, from the camera before it and the map (for its view size). */
    interface Move
    {
        CameraPosition apply(CameraPosition current, GoogleMap map);
    }

    final Move move;

    CameraUpdate(Move move)
    {
        this.move = move;
    }
}
