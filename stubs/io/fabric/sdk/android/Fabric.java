package io.fabric.sdk.android;

import android.content.Context;

/**
 * Stands in for the Fabric SDK that starts reporting kits: starts nothing.
 */
public class Fabric {

    public static void with(Context context, Object... kits) {
    }
}
