/*
 * Container that zooms and pans its children. Children are laid out at the origin at their
 * measured size, and dispatchDraw translates by mPosX/mPosY, then scales by mScaleFactor around
 * mFocusX/mFocusY. ScaleListener and GestureListener change those draw fields together with the
 * matrices, and onTouchEvent pans while zoomed, clamping the offset so the scaled content still
 * covers the view. dispatchTouchEvent maps touches back to unscaled coordinates so children are
 * hit where they are drawn, while invalidateChildInParent maps child dirty rects forward. Pinch
 * and double-tap zoom only work while RendererActivity.pinchZoomEnabled is set.
 */
package com.alrefen.imcreader.objects;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewParent;
import android.widget.RelativeLayout;

import com.alrefen.imcreader.renderer.ClickDelegate;
import com.alrefen.imcreader.renderer.RendererActivity;

public class ZoomableRelativeLayout extends RelativeLayout implements View.OnClickListener
{
	protected static final int		INVALID_POINTER_ID				= -1;
	/**
	 * Tracked across down, up and pointer-up events; the move handler itself reads pointer index
	 * 0.
	 */
	protected int					mActivePointerId				= INVALID_POINTER_ID;
	/**
	 * Stays within [minScale, maxScale] while above 1; any pinch that brings it to 1 or below
	 * resets the view through scaleViewToOriginal.
	 */
	protected float					mScaleFactor					= 1.f;
	protected Matrix				mScaleMatrix					= new Matrix();
	protected Matrix				mScaleMatrixInverse				= new Matrix();
	protected Matrix				mTranslateMatrix				= new Matrix();
	protected Matrix				mTranslateMatrixInverse			= new Matrix();
	protected ScaleGestureDetector	mScaleDetector;
	protected GestureDetector		mGestureDetector;
	protected float					mFocusX;
	protected float					mFocusY;
	protected float					mLastTouchX;
	protected float					mLastTouchY;
	protected float					mPosX;
	protected float					mPosY;
	protected float					minScale						= 1.0f;
	protected float					doubleTapScale					= 2.0f;
	protected float					maxScale						= 6.0f;
	/**
	 * Anchor for the pan bounds and for touch mapping, set to the focus point whenever zooming in;
	 * it is -1 before any zoom.
	 */
	protected float					mFirstTouchX					= -1;
	protected float					mFirstTouchY					= -1;
	/**
	 * Scratch arrays reused on every event so touch and invalidate handling allocate nothing.
	 */
	protected float[]				mInvalidateWorkingArray			= new float[6];
	protected float[]				mDispatchTouchEventWorkingArray	= new float[2];
	protected float[]				mOnTouchEventWorkingArray		= new float[2];
	/**
	 * hideInteractiveLayer and showInteractiveLayer forward to this delegate, so setClickDelegate
	 * must be called before them.
	 */
	protected ClickDelegate			clickDelegate;



	public ZoomableRelativeLayout(Context context)
	{
		super(context);
		sharedConstructing(context);
	}

	public ZoomableRelativeLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		sharedConstructing(context);
	}

	public ZoomableRelativeLayout(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		sharedConstructing(context);
	}



	private void sharedConstructing(Context context)
	{
		// The layout is its own click listener, and both matrices start as identity.
		setOnClickListener(this);
		mScaleDetector = new ScaleGestureDetector(context, new ScaleListener());
		mGestureDetector = new GestureDetector(context, new GestureListener());
		mTranslateMatrix.setTranslate(0, 0);
		mScaleMatrix.setScale(1, 1);
	}

	public void setClickDelegate(ClickDelegate clickDelegate)
	{
		this.clickDelegate = clickDelegate;
	}

	public void hideInteractiveLayer()
	{
		clickDelegate.hideInteractiveLayer();
	}

	public void showInteractiveLayer()
	{
		clickDelegate.showInteractiveLayer();
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		// Ignores RelativeLayout's positioning rules: every child that is not GONE is placed at
		// (0,0) with its measured size, and zoom and pan are applied only when drawing.
		final int count = getChildCount();

		for (int i = 0; i < count; i++)
		{
			View view = getChildAt(i);
			if (view.getVisibility() != GONE)
			{
				view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
			}
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		final int count = getChildCount();
		for (int i = 0; i < count; i++)
		{
			View view = getChildAt(i);

			if (view.getVisibility() != GONE)
			{
				// After super.onMeasure, each visible child is measured again with the parent's
				// own specs, without accounting for margins.
				measureChild(view, widthMeasureSpec, heightMeasureSpec);
			}
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas)
	{
		if (canvas != null)
		{
			canvas.save();
			// Points are scaled about the focus and then translated. Example: with scale 2, focus
			// (100,100) and pos (-50,0), child point (150,100) scales to (200,100) and is drawn at
			// (150,100).
			canvas.translate(mPosX, mPosY);
			canvas.scale(mScaleFactor, mScaleFactor, mFocusX, mFocusY);
			super.dispatchDraw(canvas);
			canvas.restore();
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev)
	{
		// Only remaps while zoomed; at scale 1 the screen and child coordinates already coincide.
		if (mScaleFactor > 1.0f)
		{
			mDispatchTouchEventWorkingArray[0] = ev.getX();
			mDispatchTouchEventWorkingArray[1] = ev.getY();
			mDispatchTouchEventWorkingArray = scalePointsToPreScaledPoints(mDispatchTouchEventWorkingArray);
			ev.setLocation(mDispatchTouchEventWorkingArray[0], mDispatchTouchEventWorkingArray[1]);
		}

		return super.dispatchTouchEvent(ev);
	}

	@Override
	public ViewParent invalidateChildInParent(int[] location, Rect dirty)
	{
		// The dirty rect's corners go through the same scale-then-translate mapping as drawing.
		// The integer location is multiplied by the scale and truncated, e.g. 15 × 1.5 gives 22.
		// invalidate() also redraws this whole layout.
		mInvalidateWorkingArray[0] = dirty.left;
		mInvalidateWorkingArray[1] = dirty.top;
		mInvalidateWorkingArray[2] = dirty.right;
		mInvalidateWorkingArray[3] = dirty.bottom;

		mInvalidateWorkingArray = scaledPointsToScreenPoints(mInvalidateWorkingArray);

		dirty.set(Math.round(mInvalidateWorkingArray[0]), Math.round(mInvalidateWorkingArray[1]), Math.round(mInvalidateWorkingArray[2]), Math.round(mInvalidateWorkingArray[3]));
		location[0] *= mScaleFactor;
		location[1] *= mScaleFactor;
		invalidate();
		return super.invalidateChildInParent(location, dirty);
	}

	/*
	 * given an array of points in the scaled space, transform those points into
	 * coordinates in the screen's space. The array is modified by the method
	 * and returned holding the transformed coordinates.
	 */
	protected float[] scaledPointsToScreenPoints(float[] a)
	{
		// Scale first, then translate, the same order dispatchDraw applies, as long as the
		// matrices were updated together with the draw fields.
		mScaleMatrix.mapPoints(a);
		mTranslateMatrix.mapPoints(a);
		return a;
	}

	/**
	 * Inverts the draw transform, x = (x' − pos − F + s·F) / s, with anchor F = mFirstTouchX,
	 * which equals mFocusX after every zoom-in. Example: width 1000, height 800, scale 2, anchor
	 * (250,200), pos 0; a touch at (300,300) gives ((−250 + 500 + 300) / 2, (−200 + 400 + 300) /
	 * 2) = (275,250), which is drawn back at (300,300).
	 */
	private float[] scalePointsToPreScaledPoints(float[] a)
	{
		float finalWidth = getWidth() * mScaleFactor;
		float finalHeight = getHeight() * mScaleFactor;
		float originalLeft = mFirstTouchX / getWidth();
		float originalTop = mFirstTouchY / getHeight();
		float bigLeft = finalWidth * originalLeft;
		float bigTop = finalHeight * originalTop;
		float translatedPointX = -1 * mFirstTouchX;
		float translatedPointY = -1 * mFirstTouchY;
		translatedPointX -= mPosX;
		translatedPointY -= mPosY;
		translatedPointX += bigLeft;
		translatedPointY += bigTop;
		translatedPointX += a[0];
		translatedPointY += a[1];
		translatedPointX /= mScaleFactor;
		translatedPointY /= mScaleFactor;
		a[0] = translatedPointX;
		a[1] = translatedPointY;
		return a;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev)
	{
		mOnTouchEventWorkingArray[0] = ev.getX();
		mOnTouchEventWorkingArray[1] = ev.getY();
		// Maps the event back through the draw transform, undoing the child-space mapping
		// dispatchTouchEvent made while zoomed, so the detectors and the pan math work in screen
		// coordinates.
		mOnTouchEventWorkingArray = scaledPointsToScreenPoints(mOnTouchEventWorkingArray);
		ev.setLocation(mOnTouchEventWorkingArray[0], mOnTouchEventWorkingArray[1]);
		mGestureDetector.onTouchEvent(ev);
		// With pinch zoom off, only the tap detector runs; its double-tap handler checks the same
		// flag.
		if (RendererActivity.pinchZoomEnabled)
		{
			mScaleDetector.onTouchEvent(ev);

			if (mScaleFactor > 1.f)
			{
				final int action = ev.getAction();

				switch (action & MotionEvent.ACTION_MASK)
				{
					case MotionEvent.ACTION_DOWN:
					{
						final float x = ev.getX();
						final float y = ev.getY();

						mLastTouchX = x;
						mLastTouchY = y;
						mActivePointerId = ev.getPointerId(0);
						break;
					}
					// Asks the parent not to intercept, so a scrolling ancestor does not take over
					// the pan.
					case MotionEvent.ACTION_MOVE:
					{
						clearDisappearingChildren();
						clearAnimation();
						if (getParent() != null)
						{
							getParent().requestDisallowInterceptTouchEvent(true);
						}

						final float x = ev.getX(0);
						final float y = ev.getY(0);
						float dx = x - mLastTouchX;
						float dy = y - mLastTouchY;
						// The clamps keep the scaled content covering the view. Example: width
						// 1000, scale 2, anchor x 250: bigLeft is 500, so mPosX ≤ 250; bigRight is
						// 1500 and width × originalRight is 750, so mPosX ≥ −750. Child x 0 then
						// draws at −250 + pos ≤ 0, and child x 1000 draws at 1750 + pos ≥ 1000.
						float finalWidth = getWidth() * mScaleFactor;
						float finalHeight = getHeight() * mScaleFactor;
						float originalLeft = mFirstTouchX / getWidth();
						float originalRight = 1 - originalLeft;
						float originalTop = mFirstTouchY / getHeight();
						float originalBottom = 1 - originalTop;
						float bigLeft = finalWidth * originalLeft;
						float bigRight = finalWidth - bigLeft;
						float bigTop = finalHeight * originalTop;
						float bigBottom = finalHeight - bigTop;
						mPosX += dx;
						if (mPosX > bigLeft - mFirstTouchX) // Screen-space is
															// at the left
						{
							mPosX = bigLeft - mFirstTouchX;
						}
						if (-1 * mPosX > bigRight - getWidth() * originalRight) // Screen-space
																				// is
																				// at
																				// the
																				// right
						{
							mPosX = -1 * (bigRight - getWidth() * originalRight);
						}
						mPosY += dy;
						if (mPosY > bigTop - mFirstTouchY) // Screen-space is at
															// the top
						{
							mPosY = bigTop - mFirstTouchY;
						}
						if (-1 * mPosY > bigBottom - getHeight() * originalBottom) // Screen-space
																					// is
																					// at
																					// the
																					// bottom
						{
							mPosY = -1 * (bigBottom - getHeight() * originalBottom);
						}
						// The translate matrix follows the clamped position, as drawn.
						mTranslateMatrix.setTranslate(mPosX, mPosY);
						mTranslateMatrix.invert(mTranslateMatrixInverse);
						mLastTouchX = x;
						mLastTouchY = y;
						invalidate();

						break;
					}
					case MotionEvent.ACTION_UP:
					{
						mActivePointerId = INVALID_POINTER_ID;
						break;
					}

					case MotionEvent.ACTION_CANCEL:
					{
						mActivePointerId = INVALID_POINTER_ID;
						break;
					}

					case MotionEvent.ACTION_POINTER_UP:
					{
						// The index of the lifted pointer is taken from the action's pointer-index
						// bits.
						final int pointerIndex = (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
						final int pointerId = ev.getPointerId(pointerIndex);
						if (pointerId == mActivePointerId)
						{
							// This was our active pointer going up. Choose a
							// new
							// active pointer and adjust accordingly.
							final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
							mLastTouchX = ev.getX(newPointerIndex);
							mLastTouchY = ev.getY(newPointerIndex);
							mActivePointerId = ev.getPointerId(newPointerIndex);
						}
						break;
					}
				}
			}
		}
		// Always claims the event, so this layout keeps receiving the rest of each gesture.
		return true;
	}

	private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener
	{
		@Override
		public boolean onScale(ScaleGestureDetector detector)
		{
			// The factor accumulates across callbacks and is clamped only after the check against
			// 1, e.g. 5.5 × 1.2 = 6.6 becomes 6. A product at or below 1, such as 1.1 × 0.8 =
			// 0.88, resets the zoom and the pan instead.
			mScaleFactor *= detector.getScaleFactor();
			if (mScaleFactor > 1f)
			{
				if (detector.isInProgress())
				{
					mFocusX = detector.getFocusX();
					mFocusY = detector.getFocusY();
				}

				// The pan bounds and the touch mapping share this anchor with the scale matrix.
				mFirstTouchX = mFocusX;
				mFirstTouchY = mFocusY;

				// Don't let the object get too small or too large.
				mScaleFactor = Math.max(minScale, Math.min(mScaleFactor, maxScale));
				mScaleMatrix.setScale(mScaleFactor, mScaleFactor, mFocusX, mFocusY);
				mScaleMatrix.invert(mScaleMatrixInverse);
			}
			else
			{
				scaleViewToOriginal();
			}
			invalidate();
			return true;
		}
	}

	@Override
	public void onClick(View v)
	{
		// Performs the same scrubber toggle as a confirmed single tap.
		if (this.getContext() instanceof RendererActivity)
		{
			((RendererActivity) this.getContext()).toggleRendererScrubber();
		}
	}

	private class GestureListener extends GestureDetector.SimpleOnGestureListener
	{

		@Override
		public boolean onDown(MotionEvent event)
		{
			return true;
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent event)
		{
			// Confirmed only after the double-tap timeout passes, so a double tap does not also
			// toggle the scrubber.
			if (ZoomableRelativeLayout.this.getContext() instanceof RendererActivity)
			{
				((RendererActivity) ZoomableRelativeLayout.this.getContext()).toggleRendererScrubber();
			}
			return true;
		}

		@Override
		public boolean onDoubleTap(MotionEvent e)
		{
			boolean didAnything = false;
			if (RendererActivity.pinchZoomEnabled)
			{
				// A double tap toggles between reset and doubleTapScale centred on the tap. The
				// matrices then follow the draw fields, so touch mapping matches what is drawn.
				if (mScaleFactor > 1f)
				{
					// The zoom-in branch leaves mPosX/mPosY alone; they are already 0 because
					// every path back to scale 1 zeroes them.
					mFocusX = getWidth() / 2;
					mFocusY = getHeight() / 2;
					mPosX = 0;
					mPosY = 0;
					mScaleFactor = minScale;
				}
				else
				{
					mFocusX = e.getX();
					mFocusY = e.getY();
					mFirstTouchX = mFocusX;
					mFirstTouchY = mFocusY;
					mScaleFactor = doubleTapScale;
				}
				mScaleMatrix.setScale(mScaleFactor, mScaleFactor, mFocusX, mFocusY);
				mScaleMatrix.invert(mScaleMatrixInverse);
				mTranslateMatrix.setTranslate(mPosX, mPosY);
				ZoomableRelativeLayout.this.invalidate();
				didAnything = true;
			}
			return didAnything;
		}

	}

	/**
	 * Returns to identity with the focus at the centre and no pan. It also requests a new layout
	 * and a redraw.
	 */
	public void scaleViewToOriginal()
	{
		mFocusX = getWidth() / 2;
		mFocusY = getHeight() / 2;
		mPosX = 0;
		mPosY = 0;
		mScaleFactor = minScale;
		mTranslateMatrix.setTranslate(0, 0);
		mScaleMatrix.setScale(1, 1);
		mScaleMatrix.invert(mScaleMatrixInverse);
		requestLayout();
		invalidate();
	}
}
