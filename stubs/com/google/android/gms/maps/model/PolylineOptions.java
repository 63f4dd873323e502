package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for Google Maps line options: its points, width, colour and whether it is geodesic.
 */
public class PolylineOptions {
    public final List<LatLng> points = new ArrayList<LatLng>();
    /**
     * Width and colour default to 0 (transparent); the real options default to width 10 and black.
     */
    public float width;
    public int color;
    public boolean geodesic;

    public PolylineOptions width(float width) {
        this.width = width;
        return this;
    }

    public PolylineOptions color(int color) {
        this.color = color;
        return this;
    }

    public PolylineOptions geodesic(boolean geodesic) {
        this.geodesic = geodesic;
        return this;
    }

    public PolylineOptions add(LatLng point) {
        points.add(point);
        return this;
    }
}
