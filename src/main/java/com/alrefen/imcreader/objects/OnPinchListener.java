/*
 * Records the span and focus point of a pinch as each scale gesture begins, keeping the first
 * non-zero values in the start fields and overwriting the last fields on every begin. onScale only
 * returns true so the detector keeps the gesture going, and the stored layout is not read here.
 */
package com.alrefen.imcreader.objects;

import android.view.ScaleGestureDetector;

public class OnPinchListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
	public float startingSpan;
	public float startFocusX;
	public float startFocusY;
	public float lastSpan;
	public float lastFocusX;
	public float lastFocusY;

	ZoomableRelativeLayout view;
	
	public OnPinchListener(ZoomableRelativeLayout view) {
		this.view = view;
	}
	
	@Override
	public boolean onScale(ScaleGestureDetector detector) {
		return true;
	}

	@Override
	public boolean onScaleBegin(ScaleGestureDetector detector) {
		// Zero means unset, so a start value that was captured as exactly zero is captured again
		// on the next begin.
		if(startingSpan == 0)
			startingSpan = detector.getCurrentSpan();
		lastSpan = detector.getCurrentSpan();
		if(startFocusX == 0)
			startFocusX = detector.getFocusX();
		lastFocusX = detector.getFocusX();
		if(startFocusY == 0)
			startFocusY = detector.getFocusY();
		lastFocusY = detector.getFocusY();
		return true;
	}

	@Override
	public void onScaleEnd(ScaleGestureDetector detector) {
	}
}
