package com.alrefen.imcreader.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.alrefen.imcreader.data.ImageParams;

import java.util.ArrayList;
import java.util.List;

/**
 * Static bitmap helpers for the renderer: joining rendered patches, building a spread from two
 * page images and cutting a large image object into tiles.
 */
public class ImageHelper {

    /** stitchBitmaps orientation: side by side, left to right. */
    private static final int STITCH_HORIZONTAL = 0;

    /**
     * Joins the bitmaps in list order: orientation 0 puts them side by side, 1 stacks them top to
     * bottom. Null entries are skipped.
     */
    public static Bitmap stitchBitmaps(List<Bitmap> bitmaps, int orientation) {
        int width = 0;
        int height = 0;
        for (Bitmap bitmap : bitmaps) {
            if (bitmap == null) {
                continue;
            }
            if (orientation == STITCH_HORIZONTAL) {
                width += bitmap.getWidth();
                height = Math.max(height, bitmap.getHeight());
            } else {
                width = Math.max(width, bitmap.getWidth());
                height += bitmap.getHeight();
            }
        }
        if (width <= 0 || height <= 0) {
            return null;
        }

        Bitmap stitched = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(stitched);
        int offset = 0;
        for (Bitmap bitmap : bitmaps) {
            if (bitmap == null) {
                continue;
            }
            if (orientation == STITCH_HORIZONTAL) {
                canvas.drawBitmap(bitmap, offset, 0, null);
                offset += bitmap.getWidth();
            } else {
                canvas.drawBitmap(bitmap, 0, offset, null);
                offset += bitmap.getHeight();
            }
        }
        return stitched;
    }

    /**
     * The left and right page images side by side, both at the height of the taller one.
     */
    public static Bitmap createSpreadBitmap(Bitmap left, Bitmap right) {
        if (left == null) {
            return right;
        }
        if (right == null) {
            return left;
        }
        int height = Math.max(left.getHeight(), right.getHeight());
        int leftWidth = Math.round(left.getWidth() * ((float) height / left.getHeight()));
        int rightWidth = Math.round(right.getWidth() * ((float) height / right.getHeight()));

        Bitmap spread = Bitmap.createBitmap(leftWidth + rightWidth, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(spread);
        canvas.drawBitmap(Bitmap.createScaledBitmap(left, leftWidth, height, true), 0, 0, null);
        canvas.drawBitmap(Bitmap.createScaledBitmap(right, rightWidth, height, true), leftWidth, 0, null);
        return spread;
    }

    /**
     * Cuts a width x height area into tiles no larger than maxWidth x maxHeight, row by row. The
     * last column and row take what is left. Each tile also carries the whole area's size.
     */
    public static List<ImageParams> splitImageIntoGrid(int width, int height, int maxWidth, int maxHeight) {
        List<ImageParams> tiles = new ArrayList<ImageParams>();
        for (int y = 0; y < height; y += maxHeight) {
            int tileHeight = Math.min(maxHeight, height - y);
            for (int x = 0; x < width; x += maxWidth) {
                int tileWidth = Math.min(maxWidth, width - x);
                tiles.add(new ImageParams(x, y, tileWidth, tileHeight, width, height));
            }
        }
        return tiles;
    }
}
