/*
 * Crops the file at "image-path" in place, with no crop frame for the user to move, unlike the
 * library's screen: it keeps the largest centred aspectX:aspectY part (400x300 at 1:1 gives
 * 300x300 from x=50), masks it to an oval and saves it as PNG when circleCrop is "true", and
 * cancels on any failure.
 */
package eu.janmuller.android.simplecropimage;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;

import java.io.FileOutputStream;

/**
 * Stands in for the simplecropimage library's crop screen, without its crop frame: the file at
 * "image-path" is cropped in place to the largest centred part of the asked aspect (aspectX:aspectY),
 * round when "circleCrop" is "true", and its path is returned as "image-path".
 */
public class CropImage extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String path = intent.getStringExtra("image-path");
        int aspectX = intent.getIntExtra("aspectX", 0);
        int aspectY = intent.getIntExtra("aspectY", 0);
        boolean circle = "true".equals(intent.getStringExtra("circleCrop"));
        try {
            Bitmap source = BitmapFactory.decodeFile(path);
            int width = source.getWidth();
            int height = source.getHeight();
            if (aspectX > 0 && aspectY > 0) {
                if (width * aspectY > height * aspectX) {
                    width = height * aspectX / aspectY;
                } else {
                    height = width * aspectY / aspectX;
                }
            }
            int left = (source.getWidth() - width) / 2;
            int top = (source.getHeight() - height) / 2;
            Bitmap cropped = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(cropped);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            if (circle) {
                canvas.drawOval(new RectF(0, 0, width, height), paint);
                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            }
            canvas.drawBitmap(source, new Rect(left, top, left + width, top + height), new Rect(0, 0, width, height), paint);
            FileOutputStream out = new FileOutputStream(path);
            cropped.compress(circle ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
            out.close();
            setResult(RESULT_OK, new Intent().putExtra("image-path", path));
        } catch (Exception e) {
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
