/*
 * Shows an image that pinch gestures zoom and one-finger drags pan, by keeping a zoom factor and
 * an offset and folding both into one image matrix. The scale callback and the animated zoom both
 * go through zoomAbout, while drags move the offset directly. Every change ends in applyMatrix,
 * which clamps the offset. A new drawable or view size recentres the image.
 */
package com.alrefen.imcreader.objects;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView that the user can pinch to zoom and drag to pan. At zoom 1 the image fits the view
 * and is centred; the zoom stays between 1 and the maximum zoom, and the image is never dragged
 * past its edges.
 */
public class ZoomableImageView extends ImageView {

    /**
     * Zoom 1 means the image fits the view; zooms are multiples of that fit scale, not of the
     * image's pixel size.
     */
    private static final float MIN_ZOOM = 1f;
    private static final long ZOOM_ANIMATION_DURATION = 300;

    private final Matrix imageMatrix = new Matrix();
    private ScaleGestureDetector scaleGestureDetector;

    private float maxZoom = 3f;
    private float currentZoom = MIN_ZOOM;

    // Offset of the image's top left corner in the view, in pixels.
    private float translateX = 0f;
    private float translateY = 0f;

    /**
     * Last position of the tracked finger; each move pans by the difference from it.
     */
    private float lastTouchX;
    private float lastTouchY;
    private int activePointerId = MotionEvent.INVALID_POINTER_ID;

    public ZoomableImageView(Context context) {
        super(context);
        init(context);
    }

    public ZoomableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        // The matrix scale type makes the view draw through the matrix set in applyMatrix.
        setScaleType(ScaleType.MATRIX);
        scaleGestureDetector = new ScaleGestureDetector(context, new ScaleListener());
    }

    public void setMaxZoom(float maxZoom) {
        // Limits below 1 become 1. A current zoom over the new limit is pulled down about the view
        // centre.
        this.maxZoom = Math.max(MIN_ZOOM, maxZoom);
        if (currentZoom > this.maxZoom) {
            zoomAbout(this.maxZoom, getWidth() / 2f, getHeight() / 2f);
        }
    }

    /**
     * Animates to the given zoom about the centre of the view.
     */
    public void animateSetZoom(float zoom) {
        // Clamped here so the animation ends at a reachable value, e.g. asking for 5 with a
        // maximum of 3 animates to 3.
        final float targetZoom = clampZoom(zoom);
        ValueAnimator animator = ValueAnimator.ofFloat(currentZoom, targetZoom);
        animator.setDuration(ZOOM_ANIMATION_DURATION);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Each frame zooms about the view centre, so the image point at the centre stays
                // put as it animates.
                zoomAbout((Float) animation.getAnimatedValue(), getWidth() / 2f, getHeight() / 2f);
            }
        });
        animator.start();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        currentZoom = MIN_ZOOM;
        centreImage();
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        // Recentres at the current zoom, because the fit scale depends on the view's size.
        centreImage();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleGestureDetector.onTouchEvent(event);

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                activePointerId = event.getPointerId(0);
                lastTouchX = event.getX();
                lastTouchY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE: {
                int pointerIndex = event.findPointerIndex(activePointerId);
                if (pointerIndex < 0) {
                    break;
                }
                float x = event.getX(pointerIndex);
                float y = event.getY(pointerIndex);
                // No panning while a pinch is under way. The last position still updates, so the
                // image does not jump when the pinch ends.
                if (!scaleGestureDetector.isInProgress()) {
                    translateX += x - lastTouchX;
                    translateY += y - lastTouchY;
                    applyMatrix();
                }
                lastTouchX = x;
                lastTouchY = y;
                break;
            }
            case MotionEvent.ACTION_POINTER_UP: {
                // When the tracked finger lifts, carry on with the other one.
                int pointerIndex = event.getActionIndex();
                if (event.getPointerId(pointerIndex) == activePointerId) {
                    // With the tracked finger lifted, index 0 or 1 is the other finger: if finger
                    // 0 lifted, finger 1 takes over, otherwise finger 0.
                    int newPointerIndex = pointerIndex == 0 ? 1 : 0;
                    activePointerId = event.getPointerId(newPointerIndex);
                    lastTouchX = event.getX(newPointerIndex);
                    lastTouchY = event.getY(newPointerIndex);
                }
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                activePointerId = MotionEvent.INVALID_POINTER_ID;
                break;
            default:
                break;
        }
        return true;
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // Scale factors multiply, e.g. zoom 2 and a factor of 1.1 ask for 2.2, which zoomAbout
            // then clamps.
            zoomAbout(currentZoom * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
            return true;
        }
    }

    private float clampZoom(float zoom) {
        return Math.max(MIN_ZOOM, Math.min(maxZoom, zoom));
    }

    /**
     * Sets the zoom while keeping the image point under (focusX, focusY) where it is.
     */
    private void zoomAbout(float zoom, float focusX, float focusY) {
        float newZoom = clampZoom(zoom);
        // Example: at zoom 1 with translateX 0 and focusX 100, zooming to 2 gives ratio 2 and
        // translateX 100 - 100 * 2 = -100, so the point under x 100 stays there.
        float ratio = newZoom / currentZoom;
        translateX = focusX - (focusX - translateX) * ratio;
        translateY = focusY - (focusY - translateY) * ratio;
        currentZoom = newZoom;
        applyMatrix();
    }

    private void centreImage() {
        float scale = getFitScale();
        // There is nothing to centre until both the view and the image have a size.
        if (scale <= 0f) {
            return;
        }
        Drawable drawable = getDrawable();
        // Half the spare room goes on each side, e.g. content 800 pixels wide in a 1000-pixel view
        // starts at 100.
        translateX = (getWidth() - drawable.getIntrinsicWidth() * scale * currentZoom) / 2f;
        translateY = (getHeight() - drawable.getIntrinsicHeight() * scale * currentZoom) / 2f;
        applyMatrix();
    }

    /**
     * The scale at which the whole image fits the view, or 0 before the view or image has a size.
     */
    private float getFitScale() {
        Drawable drawable = getDrawable();
        if (drawable == null || getWidth() == 0 || getHeight() == 0
                || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            return 0f;
        }
        // The smaller ratio fits both sides, e.g. a 500x500 image in a 1000x800 view gives min(2,
        // 1.6) = 1.6.
        return Math.min((float) getWidth() / drawable.getIntrinsicWidth(),
                (float) getHeight() / drawable.getIntrinsicHeight());
    }

    /**
     * Keeps the image inside the view (centred along an axis where it is smaller than the view)
     * and applies zoom and offset.
     */
    private void applyMatrix() {
        float fitScale = getFitScale();
        if (fitScale <= 0f) {
            return;
        }
        Drawable drawable = getDrawable();
        float scale = fitScale * currentZoom;
        float contentWidth = drawable.getIntrinsicWidth() * scale;
        float contentHeight = drawable.getIntrinsicHeight() * scale;

        // Content no wider than the view is centred. Wider content is held between getWidth() -
        // contentWidth and 0 (1600 in 1000 gives -600 to 0), so no gap shows at an edge.
        if (contentWidth <= getWidth()) {
            translateX = (getWidth() - contentWidth) / 2f;
        } else {
            translateX = Math.min(0f, Math.max(getWidth() - contentWidth, translateX));
        }
        if (contentHeight <= getHeight()) {
            translateY = (getHeight() - contentHeight) / 2f;
        } else {
            translateY = Math.min(0f, Math.max(getHeight() - contentHeight, translateY));
        }

        // Scale first, then translate, so the offset is in view pixels and is not scaled with the
        // image.
        imageMatrix.setScale(scale, scale);
        imageMatrix.postTranslate(translateX, translateY);
        setImageMatrix(imageMatrix);
    }
}
