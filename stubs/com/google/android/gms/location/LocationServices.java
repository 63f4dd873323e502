package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

/**
 * Stands in for Google Play services' location entry points.
 */
public class LocationServices {
    public static final Api API = new Api();
    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();
}
