package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/**
 * Stands in for the Google Maps marker image factory.
 */
public class BitmapDescriptorFactory {

    public static BitmapDescriptor fromBitmap(Bitmap image) {
        return new BitmapDescriptor(image, 0);
    }

    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(null, resourceId);
    }
}
