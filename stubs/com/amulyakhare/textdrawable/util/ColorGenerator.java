// Stand-in for the TextDrawable library's ColorGenerator (letter avatars), not served.
package com.amulyakhare.textdrawable.util;

import android.graphics.Color;

/** Gives a key one of twelve hues, dark enough under white text; the same key always gets the same colour. */
public class ColorGenerator {

    public static final ColorGenerator MATERIAL = new ColorGenerator();

    public int getColor(Object key) {
        // Computed from twelve hues rather than the library's fixed MATERIAL colour list.
        return Color.HSVToColor(new float[] {(key.hashCode() & 0x7fffffff) % 12 * 30f, 0.6f, 0.7f});
    }
}
