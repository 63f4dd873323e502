// Stand-in for the TextDrawable letter-avatar library's TextDrawable, not served.
package com.amulyakhare.textdrawable;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

/** Draws a text (a letter) centred on a coloured circle that fills the bounds. */
public class TextDrawable extends Drawable {

    private final Paint shapePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final String text;

    private TextDrawable(Builder builder, String text, int color) {
        this.text = builder.toUpperCase ? text.toUpperCase() : text;
        shapePaint.setColor(color);
        textPaint.setColor(builder.textColor);
        textPaint.setTypeface(builder.bold ? Typeface.create(builder.font, Typeface.BOLD) : builder.font);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public void draw(Canvas canvas) {
        Rect r = getBounds();
        canvas.drawOval(r.left, r.top, r.right, r.bottom, shapePaint);
        textPaint.setTextSize(Math.min(r.width(), r.height()) / 2f);
        float y = r.exactCenterY() - (textPaint.descent() + textPaint.ascent()) / 2f;
        canvas.drawText(text, r.exactCenterX(), y, textPaint);
    }

    @Override
    public void setAlpha(int alpha) {
        shapePaint.setAlpha(alpha);
        textPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter filter) {
        shapePaint.setColorFilter(filter);
        textPaint.setColorFilter(filter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    public static class Builder {
        private int textColor = Color.WHITE;
        /**
         * The stub's default font is Typeface.DEFAULT, unlike the library's Builder, which
         * defaults to Typeface.create("sans-serif-light", Typeface.NORMAL), so letters drawn
         * without useFont look different here.
         */
        private Typeface font = Typeface.DEFAULT;
        private boolean bold;
        private boolean toUpperCase;

        public Builder beginConfig() {
            return this;
        }

        public Builder textColor(int color) {
            textColor = color;
            return this;
        }

        public Builder useFont(Typeface font) {
            this.font = font;
            return this;
        }

        public Builder bold() {
            bold = true;
            return this;
        }

        public Builder toUpperCase() {
            toUpperCase = true;
            return this;
        }

        public Builder endConfig() {
            return this;
        }

        public TextDrawable buildRound(String text, int color) {
            return new TextDrawable(this, text, color);
        }
    }
}
