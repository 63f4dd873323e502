package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/**
 * Stands in for a Google Maps marker image: a bitmap or a drawable resource id.
 */
public class BitmapDescriptor {
    /**
     * These fields are public here; the real descriptor exposes none.
     */
    public final Bitmap bitmap;
    public final int resourceId;

    BitmapDescriptor(Bitmap bitmap, int resourceId) {
        this.bitmap = bitmap;
        this.resourceId = resourceId;
    }
}
