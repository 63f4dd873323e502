package com.google.android.gms.maps;

import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for a Google map: it draws nothing, and keeps the markers, lines and camera given to it.
 */
public class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;

    public final List<MarkerOptions> markers = new ArrayList<MarkerOptions>();
    public final List<PolylineOptions> polylines = new ArrayList<PolylineOptions>();
    public CameraUpdate camera;
    public int mapType;
    public boolean myLocationEnabled;

    public void setMapType(int type) {
        mapType = type;
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public void clear() {
        markers.clear();
        polylines.clear();
    }

    /**
     * These return nothing, while the real addMarker and addPolyline return the added Marker or
     * Polyline.
     */
    public void addMarker(MarkerOptions marker) {
        markers.add(marker);
    }

    public void addPolyline(PolylineOptions polyline) {
        polylines.add(polyline);
    }

    public void moveCamera(CameraUpdate update) {
        camera = update;
    }
}
