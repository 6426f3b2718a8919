package com.alrefen.imcreader.data;

/**
 * Where one decoded image lands inside an image object: its offset (x, y) and size (width,
 * height) in pixels of the object at its on-screen size. A tile of a large image also carries
 * the size of the whole image (fullWidth, fullHeight), so a loader can tell which part of the
 * source to decode and at what scale. For a whole image the full size is the size itself.
 */
public class ImageParams {

    private float x;
    private float y;
    private float width;
    private float height;
    private float fullWidth;
    private float fullHeight;

    public ImageParams(float x, float y, float width, float height) {
        this(x, y, width, height, width, height);
    }

    public ImageParams(float x, float y, float width, float height, float fullWidth, float fullHeight) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.fullWidth = fullWidth;
        this.fullHeight = fullHeight;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }

    public float getFullWidth() {
        return fullWidth;
    }

    public float getFullHeight() {
        return fullHeight;
    }
}
