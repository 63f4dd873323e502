/*
 * Draws a letter avatar into a new bitmap the size of the platform's large notification icon.
 */
package co.ralvazo.SmsMms.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.amulyakhare.textdrawable.TextDrawable;
import com.amulyakhare.textdrawable.util.ColorGenerator;

/**
 * Letter avatars for contacts without a photo.
 */
public class AvatarCache {
    /** A circle in a colour taken from the name, with the name's first letter; never null. */
    public Bitmap createAvatar(Context context, String name) {
        int size = context.getResources()
                .getDimensionPixelSize(android.R.dimen.notification_large_icon_width);
        Bitmap avatar = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        // The colour comes from the name's hash, so one name always gets the same colour. The
        // letter is drawn in upper case, and an empty name gives a coloured circle with no letter.
        TextDrawable letter = TextDrawable.builder().beginConfig().toUpperCase().endConfig()
                .buildRound(name.isEmpty() ? "" : name.substring(0, 1), ColorGenerator.MATERIAL.getColor(name));
        letter.setBounds(0, 0, size, size);
        letter.draw(new Canvas(avatar));
        return avatar;
    }
}
