package com.alrefen.imcreader.renderer.objects;

import android.support.v4.view.VelocityTrackerCompat;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;

import com.alrefen.imcreader.R;
import com.alrefen.imcreader.objects.ObservableHorizontalScrollView;

/**
 * This is a static class that houses both the touch listener class and the image click listener class.
 * <p>
 * Includes:
 * <ul>
 * <li>GalleryTouchListener which implements View.OnTouchListener
 * <li>ArrowImageListener which implements View.OnClickListener
 * </ul>
 */
public class GalleryUtilities
	{
	/**
	 * The distance is in pixels; the velocity is in pixels per second, matching
	 * computeCurrentVelocity(1000) below.
	 */
	private static final int SWIPE_MIN_DISTANCE = 5;
	private static final int SWIPE_THRESHOLD_VELOCITY = 300;

	public static final class GalleryTouchListener implements View.OnTouchListener
		{
		private boolean startScroll = true;
		private int startOfScrollX = 0;
		private int endOfScrollX = 0;
		private VelocityTracker mVelocityTracker;
		private ObservableHorizontalScrollView scrollView;
		private int imageCount;

		public GalleryTouchListener(final ObservableHorizontalScrollView galleryScrollView, final int imageCount)
			{
			scrollView = galleryScrollView;
			this.imageCount = imageCount;
			}

		/**
		 * Handles the touch events when a user touches the scroll view.
		 */
		@Override
		public boolean onTouch(View v, MotionEvent event)
			{
			int index = event.getActionIndex();
			int pointerId = event.getPointerId(index);
			boolean dealtWith = false;
			// The action is not masked, so only single-pointer MOVE and UP match. Every other
			// event returns false, and the scroll view handles it itself.
			switch (event.getAction())
				{
			case MotionEvent.ACTION_MOVE:
				// if it is the first move event then start a new velocity tracker. Otherwise clear the one that is
				// there.
				if (startScroll)
					{
					if (mVelocityTracker == null)
						{
						mVelocityTracker = VelocityTracker.obtain();
						}
					else
						// Reset the velocity tracker back to its initial state.
						mVelocityTracker.clear();
					// record the start of the scrollx position
					startOfScrollX = Math.round(event.getX());
					mVelocityTracker.addMovement(event);
					startScroll = false;
					}
				else
					{
					mVelocityTracker.addMovement(event);
					// When you want to determine the velocity, call
					// computeCurrentVelocity(). Then call getXVelocity()
					// and getYVelocity() to retrieve the velocity for each pointer ID.
					mVelocityTracker.computeCurrentVelocity(1000);
					}
				break;
			case MotionEvent.ACTION_UP:
				endOfScrollX = Math.round(event.getX());
				// The tracker is null when no MOVE has arrived yet, as with a first plain tap, and
				// then no snapping happens.
				if (mVelocityTracker != null)
					{
					// a fast, short swipe moves one page; anything else snaps to the nearest page
					if ((Math.abs(VelocityTrackerCompat.getXVelocity(mVelocityTracker, pointerId)) > SWIPE_THRESHOLD_VELOCITY)
							&& (Math.abs(endOfScrollX - startOfScrollX) > SWIPE_MIN_DISTANCE)
							&& (Math.abs(endOfScrollX - startOfScrollX) < Math.round(scrollView.getWidth() / 2f)))
						{
						int imageToSet = 0;
						// Example with width 500 and scrollX 620: floor gives page 1 and the
						// increment gives 2, so it scrolls to 1000.
						if (startOfScrollX > endOfScrollX)
							{
							// scrolled left so go right
							imageToSet = (int)Math.floor((float)scrollView.getScrollX() / (float)scrollView.getWidth());
							if (imageToSet + 1 <= imageCount)
								{
								imageToSet++;
								}
							}
						else
							{
							// scrolled right so go left
							imageToSet = (int)Math.ceil((float)scrollView.getScrollX() / (float)scrollView.getWidth());
							if (imageToSet - 1 >= 0)
								{
								imageToSet--;
								}
							}
						scrollView.smoothScrollTo(scrollView.getWidth() * imageToSet, 0);
						}
					else
						{
						// Snaps to the nearest page: scrollX 620 over width 500 rounds to page 1,
						// and 760 rounds to page 2.
						int imageToSet = Math
								.round((float)scrollView.getScrollX() / (float)scrollView.getWidth());
						scrollView.smoothScrollTo(scrollView.getWidth() * imageToSet, 0);
						}
					}
				// Re-arms the tracker for the next gesture. Returning true consumes UP, so the
				// scroll view's own fling does not run and the snap set here stands.
				startScroll = true;
				dealtWith = true;
				break;
				}
			return dealtWith;
			}
		}

	/*
	 * This is the custom class for the gallery image listeners. It lets the arrow buttons move to the next or
	 * previous item instead of only swiping based on velocity.
	 */
	public static final class ArrowImageListener implements View.OnClickListener
		{
		private ObservableHorizontalScrollView scrollView;
		private int imageCount;

		/**
		 * The class constructor. It takes the gallery scroll view as a parameter and also takes an integer for
		 * the image count in the scrollview.
		 */
		public ArrowImageListener(final ObservableHorizontalScrollView galleryScrollView, final int imageCount)
			{
			scrollView = galleryScrollView;
			this.imageCount = imageCount;
			}

		/**
		 * This is a custom onClick event listener that is used for the arrow selectors
		 * <p>
		 * It is needed for paging
		 *
		 * @param v The View that called this onClick event listener
		 */
		@Override
		public void onClick(View v)
			{
			// One page equals the scroll view's width.
			final int featureWidth = scrollView.getWidth();
			int scrollTo = 0;
			if (v.getId() == R.id.galleryLeftArrow)
				{
				if (scrollView.getScrollX() > 0)
					{
					scrollTo = scrollView.getScrollX() - featureWidth;
					scrollView.smoothScrollTo(scrollTo, 0);
					}
				}
			else if (v.getId() == R.id.galleryRightArrow)
				{
				// Example with width 500 and 3 images: from 500 it moves to 1000. At 1000 the next
				// start, 1500, is not below 1500, so it stays.
				if ((scrollView.getScrollX() + featureWidth) < (featureWidth * imageCount))
					{
					scrollTo = scrollView.getScrollX() + featureWidth;
					scrollView.smoothScrollTo(scrollTo, 0);
					}
				}

			}
		}
	}
