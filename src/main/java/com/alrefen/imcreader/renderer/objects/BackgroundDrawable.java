package com.alrefen.imcreader.renderer.objects;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/**
 * The background of an interactive object: a rectangle with rounded corners, filled with the
 * background colour and outlined with the border colour. Alphas run from 0 (transparent) to 1,
 * the border weight and corner radius are in pixels.
 */
public class BackgroundDrawable extends Drawable {

    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private int borderWeight = 0;
    private float cornerRadius = 0.0f;
    private boolean hasFill = false;
    private boolean hasBorder = false;

    public BackgroundDrawable() {
        fillPaint.setStyle(Paint.Style.FILL);
        borderPaint.setStyle(Paint.Style.STROKE);
    }

    /**
     * @param weight border width in pixels
     * @param alpha  border alpha, 0 to 1
     * @param color  border colour such as "#ff0000"
     */
    public void setBorder(int weight, Float alpha, String color) {
        borderWeight = weight;
        borderPaint.setStrokeWidth(weight);
        Integer parsed = parseColor(color);
        hasBorder = weight > 0 && parsed != null && alpha != null && alpha > 0.0f;
        if (hasBorder) {
            borderPaint.setColor(parsed);
            borderPaint.setAlpha(toAlpha(alpha));
        }
        invalidateSelf();
    }

    public void setCorners(Float radius) {
        cornerRadius = radius != null ? radius : 0.0f;
        invalidateSelf();
    }

    /**
     * @param alpha fill alpha, 0 to 1
     * @param color fill colour such as "#ffffff"
     */
    public void setBackground(Float alpha, String color) {
        Integer parsed = parseColor(color);
        hasFill = parsed != null && alpha != null && alpha > 0.0f;
        if (hasFill) {
            fillPaint.setColor(parsed);
            fillPaint.setAlpha(toAlpha(alpha));
        }
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        // The border is drawn inside the bounds: the stroke is centred on the outline, so the
        // outline is inset by half the weight.
        float inset = borderWeight / 2f;
        rect.set(bounds.left + inset, bounds.top + inset, bounds.right - inset, bounds.bottom - inset);
        if (hasFill) {
            canvas.drawRoundRect(rect, cornerRadius, cornerRadius, fillPaint);
        }
        if (hasBorder) {
            canvas.drawRoundRect(rect, cornerRadius, cornerRadius, borderPaint);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        fillPaint.setAlpha(alpha);
        borderPaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        fillPaint.setColorFilter(colorFilter);
        borderPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    private static int toAlpha(Float alpha) {
        return Math.round(Math.min(1.0f, alpha) * 255);
    }

    /**
     * Reads "#rrggbb" / "#aarrggbb" (the "#" may be left out) or a colour name; null when there is
     * no colour.
     */
    private static Integer parseColor(String color) {
        if (color == null) {
            return null;
        }
        String value = color.replace("\"", "").trim();
        if (value.length() == 0) {
            return null;
        }
        if (!value.startsWith("#") && value.matches("[0-9a-fA-F]{6}|[0-9a-fA-F]{8}")) {
            value = "#" + value;
        }
        return Color.parseColor(value);
    }
}
