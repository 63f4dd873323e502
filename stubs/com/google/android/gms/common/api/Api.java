package com.google.android.gms.common.api;

/**
 * Stands in for a Google Play services API handle given to GoogleApiClient.Builder.addApi.
 */
public class Api {
}
