package com.google.android.gms.maps;

/**
 * Stands in for the Google Maps callback that hands over a ready map.
 */
public interface OnMapReadyCallback {
    void onMapReady(GoogleMap map);
}
