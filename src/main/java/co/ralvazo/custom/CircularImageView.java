/*
 * Draws the ImageView's drawable clipped to a circle inside a shadowed border ring. onMeasure
 * fixes the view size from the measure specs or the drawable's own size, and stores the inner
 * width that onDraw later uses for the radius. On each draw the drawable is turned into a bitmap,
 * scaled to the canvas and used as a shader to fill the inner circle, after the border circle is
 * drawn beneath it.
 */
package co.ralvazo.custom;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class CircularImageView extends ImageView {

    private Bitmap bitmap;
    private Paint bitmapPaint;
    private Paint borderPaint;

    private int innerWidth;
    private int innerHeight;
    /**
     * Border thickness in pixels, added on each side of the image circle and counted twice in
     * measurement.
     */
    private int borderWidth = 4;

    public CircularImageView(Context context) {
        super(context);
        init();
    }

    public CircularImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CircularImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * A shadow layer on a paint that draws shapes, not text, only renders with software drawing,
     * so the view is switched to a software layer before the shadow is set.
     */
    @SuppressLint("NewApi")
    private void init() {
        bitmapPaint = new Paint();
        bitmapPaint.setAntiAlias(true);

        borderPaint = new Paint();
        setBorderColor(Color.GREEN);
        borderPaint.setAntiAlias(true);

        setLayerType(LAYER_TYPE_SOFTWARE, borderPaint);
        borderPaint.setShadowLayer(4.0f, 0.0f, 2.0f, Color.BLACK);
    }

    public void setBorderWidth(int borderWidth) {
        this.borderWidth = borderWidth;
        // Only redraws: innerWidth keeps the value from the last onMeasure until the view is
        // measured again.
        this.invalidate();
    }

    public void setBorderColor(int borderColor) {
        if (borderPaint != null)
            borderPaint.setColor(borderColor);

        this.invalidate();
    }

    private void updateBitmap() {
        // Any other drawable (vector, colour, layers) is drawn into a bitmap of the view's size; a
        // null drawable keeps the last bitmap.
        Drawable d = getDrawable();
        if (d instanceof BitmapDrawable) {
            bitmap = ((BitmapDrawable) d).getBitmap();
        } else if (d != null && getWidth() > 0 && getHeight() > 0) {
            bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
            d.setBounds(0, 0, getWidth(), getHeight());
            d.draw(new Canvas(bitmap));
        }
    }

    @Override
    public void onDraw(Canvas canvas) {

        // Refreshed on every draw so a changed drawable is picked up; with no drawable ever set
        // there is nothing to draw.
        updateBitmap();
        if (bitmap == null) {
            return;
        }
        // The bitmap is stretched to the full canvas without filtering, so the shader maps it
        // pixel for pixel onto the canvas and each circle shows the part of the image under it;
        // CLAMP repeats edge pixels beyond it.
        BitmapShader shader = new BitmapShader(Bitmap.createScaledBitmap(
                bitmap, canvas.getWidth(), canvas.getHeight(), false),
                Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);

        bitmapPaint.setShader(shader);

        // Example: an exact 100 px width with border 4 gives innerWidth 92 and radius 46, so both
        // circles centre at 50, the border circle has radius 46 and the image circle 42, leaving a
        // 4 px band for the border and 4 px at the edge for the shadow.
        int radius = innerWidth / 2;
        canvas.drawCircle(radius + borderWidth, radius + borderWidth, radius
                + borderWidth - 4.0f, borderPaint);

        canvas.drawCircle(radius + borderWidth, radius + borderWidth, radius
                - 4.0f, bitmapPaint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int desiredWidth = measureWidth(widthMeasureSpec);
        int desiredHeight = measureHeight(heightMeasureSpec, widthMeasureSpec);

        // A spec that is not EXACTLY takes the drawable's own size plus the border, within an
        // AT_MOST limit.
        innerWidth = desiredWidth - borderWidth * 2;
        innerHeight = desiredHeight - borderWidth * 2;

        setMeasuredDimension(desiredWidth, desiredHeight);

    }

    private int measureWidth(int measureSpec) {
        int result = 0;

        int specMode = MeasureSpec.getMode(measureSpec);

        int specSize = MeasureSpec.getSize(measureSpec);

        if (specMode == MeasureSpec.EXACTLY) {
            result = specSize;
        } else {
            // A drawable with no intrinsic size reports -1, which is clamped to 0. Example:
            // intrinsic width 64 and border 4 give 72, cut to 60 under AT_MOST 60.
            result = Math.max(getDrawable() == null ? 0 : getDrawable().getIntrinsicWidth(), 0) + borderWidth * 2;
            if (specMode == MeasureSpec.AT_MOST) result = Math.min(result, specSize);
        }

        return result;
    }

    private int measureHeight(int measureSpecHeight, int measureSpecWidth) {
        int result = 0;

        int specMode = MeasureSpec.getMode(measureSpecHeight);

        int specSize = MeasureSpec.getSize(measureSpecHeight);

        if (specMode == MeasureSpec.EXACTLY) {
            result = specSize;
        } else {
            result = Math.max(getDrawable() == null ? 0 : getDrawable().getIntrinsicHeight(), 0) + borderWidth * 2;
            if (specMode == MeasureSpec.AT_MOST) result = Math.min(result, specSize);
        }

        // The extra 2 px is added in every mode, EXACTLY included, so an exact 100 px height
        // measures as 102.
        return result + 2;
    }
}
