/*
 * Draws a circular countdown: a thin ring, a filled disc whose size follows a scale factor, a
 * thick arc for progress, and a count with a localised "minutes" label below it. The whole picture
 * is drawn into an offscreen layer so the drawable's alpha fades it as one image. Callers drive it
 * with setProgress, which turns a fraction into an arc angle and redraws. setCount only stores the
 * number, so it shows on the next redraw.
 */
package co.ralvazo.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import co.ralvazo.play.R;

public class CountdownDrawable extends Drawable {
    protected final RectF arcBounds;
    protected final int strokeWidth;
    private final Paint paint;
    /**
     * Multiplier on the filled disc's radius only; the ring and arc keep their size.
     */
    protected float scale;
    protected int arcColor;
    protected int ringColor;
    protected int fillColor;

    /**
     * In counter-clockwise mode this holds a negative sweep in degrees; in clockwise mode it is
     * the start angle of a fixed 90° arc.
     */
    protected float sweepAngle = 0;

    protected boolean clockwise;
    private int count = 0;
    private int alpha = 255;

    private float density;

    private Context context;

    public CountdownDrawable(Context context, int strokeWidth, int ringColor,
                             int arcColor, int fillColor) {
        super();

        this.ringColor = ringColor;
        this.arcColor = arcColor;
        this.fillColor = fillColor;

        this.paint = new Paint();
        this.paint.setAntiAlias(true);

        this.strokeWidth = strokeWidth;

        this.arcBounds = new RectF();
        this.scale = 1f;
        this.clockwise = false;
        this.density = context.getResources().getDisplayMetrics().density;
        this.context = context;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        // A null rectangle makes the layer cover the whole canvas; it is closed by restoreToCount
        // at the end.
        int layer = canvas.saveLayerAlpha(null, this.alpha); // the paints' colours keep their own alpha

        int diameter;
        if (bounds.height() > bounds.width()) {
            diameter = bounds.width();
        } else {
            diameter = bounds.height();
        }
        // Sizes come from the shorter side. Example: a 200 px side gives 100 × 0.75 = 75, so the
        // ring radius is 70.275 and the disc radius 56.25. The halving is integer division, so 201
        // gives the same.
        float ringRadius = ((diameter / 2) * 0.75f) * 0.937f;
        float radius = ((diameter / 2) * 0.75f) * 0.75f;

        // Horizontal and vertical margins centre the ring's square in the bounds, measured from 0
        // rather than from bounds.left and bounds.top.
        float outerMargin = (bounds.width() - (ringRadius * 2.0f)) / 2.0f;
        float innerMargin = (bounds.height() - (ringRadius * 2.0f)) / 2.0f;

        this.paint.setStyle(Paint.Style.STROKE);
        this.paint.setStrokeWidth(1.0f);
        this.paint.setColor(this.ringColor);
        canvas.drawCircle(bounds.centerX(), bounds.centerY(), ringRadius,
                this.paint);

        this.paint.setStyle(Paint.Style.FILL);
        this.paint.setColor(this.fillColor);
        canvas.drawCircle(bounds.centerX(), bounds.centerY(), radius * scale,
                this.paint);

        // Insetting by half the stroke keeps the thick arc's outer edge on the ring. Example: a
        // stroke of 10 moves each side of the arc rectangle in by 5.
        int arcOffset = this.strokeWidth / 2;

        // adjust the arc so that it's inside the background ring
        this.paint.setColor(this.arcColor);
        this.paint.setStyle(Paint.Style.STROKE);
        this.paint.setStrokeWidth(this.strokeWidth);
        this.paint.setStrokeCap(Paint.Cap.ROUND);
        this.arcBounds.set(outerMargin + arcOffset, innerMargin + arcOffset,
                outerMargin + (ringRadius * 2.0f) - arcOffset, innerMargin
                + (ringRadius * 2.0f) - arcOffset);

        // Angles run clockwise from three o'clock. In the else branch the arc starts just short of
        // six o'clock and a negative sweep runs counter-clockwise: progress 0.25 gives −90, ending
        // near three o'clock.
        if (this.clockwise) {
            canvas.drawArc(this.arcBounds, this.sweepAngle, 90.0f, false,
                    this.paint);
        } else {
            canvas.drawArc(this.arcBounds, 89.0f, this.sweepAngle, false,
                    this.paint);
        }

        String countText = String.valueOf(count);
        Paint countPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        countPaint.setColor(Color.YELLOW);
        // 24 and 12 are scaled by screen density and truncated to whole pixels.
        countPaint.setTextSize((int) (density * 24));
        countPaint.setShadowLayer(1f, 0f, 1f, Color.BLACK);

        Rect bound = new Rect();
        countPaint.getTextBounds(countText, 0, countText.length(), bound);
        int x = (canvas.getWidth() - bound.width()) / 2;
        // The text is centred in the canvas, not in the bounds; the baseline sits half the text
        // height below the centre, so the digits appear vertically centred.
        int y = (canvas.getHeight() + bound.height()) / 2;
        canvas.drawText(countText, x, y, countPaint);
        countPaint.setTextSize((int) (density * 12));
        countPaint.getTextBounds(context.getResources().getString(R.string.minutes), 0,
                context.getResources().getString(R.string.minutes).length(), bound);
        // The label's baseline is one label height below the count's baseline.
        y = bound.height() + y;
        x = (canvas.getWidth() - bound.width()) / 2;
        canvas.drawText(context.getResources().getString(R.string.minutes), x, y, countPaint);
        canvas.restoreToCount(layer);
    }

    @Override
    public void setAlpha(int alpha) {
        this.alpha = alpha;
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
    }

    public void setCount(int i) {
        // No invalidateSelf here, so the new count appears only when something else triggers a
        // draw.
        count = i;
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    public void setSweepAngle(float posititon) {
        if (this.clockwise) {
            this.sweepAngle = posititon;
        } else {
            // Example: progress 0.5 becomes −180°, half a turn.
            this.sweepAngle = 360.0f * (-posititon);
        }

        this.invalidateSelf();
    }

    public float getScale() {
        return this.scale;
    }

    public void setCircleScale(float scale) {
        this.scale = scale;
        this.invalidateSelf();
    }

    public void setProgress(float progress) {
        setSweepAngle(progress);
    }

    public int getRingColor() {
        return this.ringColor;
    }

    public void setRingColor(int ringColor) {
        this.ringColor = ringColor;
        this.invalidateSelf();
    }
}
