package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * Stands in for a Google Maps camera move: either a camera position or bounds with padding.
 */
public class CameraUpdate {
    /**
     * These fields are public here; the real CameraUpdate exposes none.
     */
    public final CameraPosition position;
    public final LatLngBounds bounds;
    public final int padding;

    CameraUpdate(CameraPosition position, LatLngBounds bounds, int padding) {
        this.position = position;
        this.bounds = bounds;
        this.padding = padding;
    }
}
