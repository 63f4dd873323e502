package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Handler;
import android.os.Looper;

/**
 * Stands in for the Google Maps fragment: a fragment without a view whose map is handed over on
 * the main thread, as the real one does once it is ready.
 */
public class MapFragment extends Fragment {

    private final GoogleMap map = new GoogleMap();

    public static MapFragment newInstance() {
        return new MapFragment();
    }

    public void getMapAsync(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(map);
            }
        });
    }
}
