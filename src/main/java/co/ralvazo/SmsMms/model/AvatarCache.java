package co.ralvazo.SmsMms.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

/**
 * Letter avatars for contacts without a photo.
 */
public class AvatarCache {
    /** A circle in a colour taken from the name, with the name's first letter; never null. */
    public Bitmap createAvatar(Context context, String name) {
        int size = context.getResources()
                .getDimensionPixelSize(android.R.dimen.notification_large_icon_width);
        Bitmap avatar = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(avatar);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.HSVToColor(new float[] {(name.hashCode() & 0x7fffffff) % 360, 0.5f, 0.8f}));
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        if (!name.isEmpty()) {
            paint.setColor(Color.WHITE);
            paint.setTextSize(size / 2f);
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(name.substring(0, 1).toUpperCase(), size / 2f,
                    size / 2f - (paint.ascent() + paint.descent()) / 2, paint);
        }
        return avatar;
    }
}
