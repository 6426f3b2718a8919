package com.alrefen.imcreader.renderer.objects;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.google.gson.JsonObject;
import com.alrefen.imcreader.MainActivity;
import com.alrefen.imcreader.R;
import com.alrefen.imcreader.objects.ObservableHorizontalScrollView;
import com.alrefen.imcreader.renderer.IssuePDF;
import com.alrefen.imcreader.renderer.ScrollViewListener;
import com.alrefen.imcreader.util.FileHelper;

import java.io.Serializable;

/**
 * This is a gallery view that will show a horizontal scrollview of images
 */

public class GalleryObject extends InteractiveObject implements Serializable, ScrollViewListener
	{
	private JsonObject imagesJson;
	private RelativeLayout relativeLayout;
	private ObservableHorizontalScrollView galleryScrollView;
	private LinearLayout innerLinearLayout;
	private ImageView leftArrow;
	private ImageView rightArrow;
	private int imageAmount;
	private boolean isFullScreen;

	public GalleryObject( final Context context )
		{
		super(context);
		}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev)
		{
		// Keeps the parent from intercepting any touch that reaches the gallery, so horizontal
		// swipes get to its scroll view instead of a scrolling parent.
		if (this.getParent() != null)
			{
			this.getParent().requestDisallowInterceptTouchEvent(true);
			}
		return super.dispatchTouchEvent(ev);
		}

	/**
	 * Gets fired whenever the horizontal scroll is moved
	 *
	 * @param scrollView The scrollview that has been scrolled
	 * @param x The new x position of the scrollview
	 * @param y The new y position of the scrollview (always zero due to being horizontal)
	 * @param oldX The old x position of the scrollview
	 * @param oldY The old y position of the scrollview (always zero due to being horizontal)
	 */
	@Override
	public void onScrollChanged(ObservableHorizontalScrollView scrollView, int x, int y, int oldX, int oldY)
		{
		// check that it's the main scrollview that changed
		if (scrollView == galleryScrollView)
			{
			// only take action if its a horizontal scroll
			if (x != oldX)
				{
				// Images are loaded and released on every horizontal scroll step, so only items in
				// view hold a decoded bitmap.
				loadGalleryImages();
				}
			}
		}

	@Override
	public void setUpStandardProperties()
		{
		super.setUpStandardProperties();

		// A nonzero fullScreenOnly makes setupView build no inline images; a tap opens the
		// full-screen gallery instead.
		if (objectJson.get("fullScreenOnly") != null && !objectJson.get("fullScreenOnly").isJsonNull())
			{
			isFullScreen = objectJson.get("fullScreenOnly").getAsInt() != 0;
			}

		// auto scrolling is enabled by the paged scrolling property
		boolean disableTouch = false;
		// Touch paging stays on when the key is missing; only an explicit 0 turns it off.
		if (objectJson.get("pagedScrolling") != null && !objectJson.get("pagedScrolling").isJsonNull())
			{
			if (objectJson.get("pagedScrolling").getAsInt() == 0)
				{
				disableTouch = true;
				}
			}
		// inflate the horizontal scroll view
		relativeLayout = (RelativeLayout)LayoutInflater.from(getContext()).inflate(R.layout.gallery_view, null);
		// set the scroll changes listener on the scroll view and get its inner wrapper
		galleryScrollView = (ObservableHorizontalScrollView)relativeLayout.findViewById(R.id.galleryScrollView);
		galleryScrollView.setScrollViewListener(this);
		innerLinearLayout = (LinearLayout)relativeLayout.findViewById(R.id.galleryItemWrapper);
		leftArrow = (ImageView)relativeLayout.findViewById(R.id.galleryLeftArrow);
		rightArrow = (ImageView)relativeLayout.findViewById(R.id.galleryRightArrow);
		// Must run before the touch listener is created: setupView sets imageAmount, and the
		// listener keeps the count it is given.
		setupView();
		// if the touch is enabled then enable it. Otherwise leave it off.
		if (disableTouch == false)
			{
			galleryScrollView
					.setOnTouchListener(new GalleryUtilities.GalleryTouchListener(galleryScrollView, imageAmount));
			}
		}

	private void setupView()
		{
		// if image is in full screen only mode
		if (isFullScreen)
			{
			this.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					startFullScreenActivity();
				}
			});
			}
		else
			{
			// if there are images in the json then create the necessary views
			if (objectJson.get("images") != null && !objectJson.get("images").isJsonNull())
				{
				imagesJson = objectJson.getAsJsonObject("images");
				// Entries are later looked up by the keys "0", "1", and so on. The count therefore
				// assumes consecutive keys starting at zero.
				imageAmount = imagesJson.entrySet().size();
				// create the necessary dynamic views
				int w = Math.round(objectJson.get("objectWidth").getAsFloat() * objectScale);
				int h = Math.round(objectJson.get("objectHeight").getAsFloat() * objectScale);

				for (int i = 0; i < imageAmount; i++)
					{
					// inflate the gallery item and get the image view
					RelativeLayout relativeLayout = (RelativeLayout)LayoutInflater.from(getContext()).inflate(
							R.layout.gallery_item, null);
					ImageView imageView = (ImageView)relativeLayout.findViewById(R.id.galleryImage);
					// set the widths of the views. Give them a scaled version as defined by the
					// objectScale member variable in the InteractiveObject class.
					if (w > 0 && h > 0)
						{
						relativeLayout.setLayoutParams(new RelativeLayout.LayoutParams(w, h));
						imageView.setLayoutParams(new RelativeLayout.LayoutParams(w, h));
						}

					// Only the first image is decoded up front. The rest are loaded by
					// loadGalleryImages once scrolled into view.
					if (i == 0)
						{
						JsonObject gjson = imagesJson.get(String.valueOf(i)).getAsJsonObject();
						String decodeFilePath = FileHelper.getDownloadDirectory(
								IssuePDF.getInstance().getIssueId().toString(), MainActivity.proofingEnabled)
								+ ("/" + gjson.get("path").getAsString()).replace("//", "/");
						Bitmap decodedImage = BitmapFactory.decodeFile(decodeFilePath);
						// A missing or undecodable file leaves the item empty.
						if (decodedImage != null)
							{
							// Fits the bitmap inside w by h and keeps its aspect ratio. Example:
							// 1200×1200 into 600×400 first tries 0.5, which gives a height of 600 >
							// 400. The ratio then becomes 400/1200, and the result is 400×400.
							float widthRatio = (float)w / (float)decodedImage.getWidth();
							if (decodedImage.getHeight() * widthRatio > h)
								{
								widthRatio = (float)h / (float)decodedImage.getHeight();
								}
							decodedImage = Bitmap.createScaledBitmap(decodedImage,
									Math.round(decodedImage.getWidth() * widthRatio),
									Math.round(decodedImage.getHeight() * widthRatio), false);
							imageView.setImageBitmap(decodedImage);
							imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
							}
						}
					innerLinearLayout.addView(relativeLayout);
					}
				}
			// Only reached outside full-screen-only mode; in that mode nothing is added and the
			// object just takes taps.
			this.addView(relativeLayout);
			setupNavigationArrows();
			}
		}

	private void setupNavigationArrows()
		{
		// Without a non-empty path, the arrow keeps the image from the layout and gets no click
		// listener. A file that cannot be decoded also leaves the layout's image.
		if (objectJson.get("leftButtonPath") != null && !objectJson.get("leftButtonPath").isJsonNull()
				&& !objectJson.get("leftButtonPath").getAsString().equals(""))
			{
			String buttonPath = FileHelper.getDownloadDirectory(IssuePDF.getInstance().getIssueId().toString(),
					MainActivity.proofingEnabled)
					+ ("/" + objectJson.get("leftButtonPath").getAsString()).replace("//", "/");
			Bitmap buttonBitmap = BitmapFactory.decodeFile(buttonPath);
			if (buttonBitmap != null)
				{
				leftArrow.setImageBitmap(Bitmap.createBitmap(buttonBitmap));
				}
			// The count is copied at this point, so the arrow limits follow the imageAmount set in
			// setupView.
			leftArrow.setOnClickListener(new GalleryUtilities.ArrowImageListener(galleryScrollView, imageAmount));
			}
		if (objectJson.get("rightButtonPath") != null && !objectJson.get("rightButtonPath").isJsonNull()
				&& !objectJson.get("rightButtonPath").getAsString().equals(""))
			{
			String buttonPath = FileHelper.getDownloadDirectory(IssuePDF.getInstance().getIssueId().toString(),
					MainActivity.proofingEnabled)
					+ ("/" + objectJson.get("rightButtonPath").getAsString()).replace("//", "/");
			Bitmap buttonBitmap = BitmapFactory.decodeFile(buttonPath);
			if (buttonBitmap != null)
				{
				rightArrow.setImageBitmap(Bitmap.createBitmap(buttonBitmap));
				}
			rightArrow.setOnClickListener(new GalleryUtilities.ArrowImageListener(galleryScrollView, imageAmount));
			}
		}

	/**
	 * Starts the full screen activity that will display the gallery in full screen on top of the the main activity and
	 * its scrolled state.
	 */
	private void startFullScreenActivity()
		{
		Intent intent = new Intent(getContext(), FullScreenGallery.class);
		// The full-screen activity rebuilds the gallery from the same JSON, scale and issue id.
		intent.putExtra("JSON_STRING", objectJson.toString());
		intent.putExtra("OBJECT_SCALE", objectScale);
		intent.putExtra("ISSUE_ID", IssuePDF.getInstance().getIssueId());
		getContext().startActivity(intent);
		}

	private void loadGalleryImages()
		{
		if (innerLinearLayout != null)
			{
			int w = Math.round(objectJson.get("objectWidth").getAsFloat() * objectScale);
			int h = Math.round(objectJson.get("objectHeight").getAsFloat() * objectScale);
			// iterate through the inner linear layout and check each image. if its in the viewport then load it, if its
			// not in the viewport then unload it.
			for (int x = 0; x < innerLinearLayout.getChildCount(); x++)
				{
				RelativeLayout relativeLayout = (RelativeLayout)innerLinearLayout.getChildAt(x);
				ImageView galleryImage = (ImageView)relativeLayout.findViewById(R.id.galleryImage);
				if (galleryImage != null && galleryScrollView != null)
					{
					Rect hitRect = new Rect();
					galleryScrollView.getHitRect(hitRect);
					// load the image into the view if its in the viewport and not already loaded
					if (relativeLayout.getLocalVisibleRect(hitRect))
						{
						// Skips items that already hold a drawable, so repeated scroll events
						// don't decode the same file again.
						if (galleryImage.getDrawable() == null
								&& imagesJson.get(String.valueOf(x)).getAsJsonObject() != null)
							{
							JsonObject gjson = imagesJson.get(String.valueOf(x)).getAsJsonObject();
							String decodeFilePath = FileHelper.getDownloadDirectory(
									IssuePDF.getInstance().getIssueId().toString(), MainActivity.proofingEnabled)
									+ ("/" + gjson.get("path").getAsString()).replace("//", "/");
							Bitmap decodedImage = BitmapFactory.decodeFile(decodeFilePath);
							// A missing or undecodable file leaves the item empty.
							if (decodedImage != null)
								{
								float widthRatio = (float)w / (float)decodedImage.getWidth();
								if (decodedImage.getHeight() * widthRatio > h)
									{
									widthRatio = (float)h / (float)decodedImage.getHeight();
									}
								decodedImage = Bitmap.createScaledBitmap(decodedImage,
										Math.round(decodedImage.getWidth() * widthRatio),
										Math.round(decodedImage.getHeight() * widthRatio), false);
								galleryImage.setImageBitmap(decodedImage);
								}
							}
						}
					// nullify the drawable if its not in the viewport
					else if (galleryImage.getDrawable() != null)
						{
						// Off-screen items drop their bitmap, including the first one decoded in
						// setupView. It is decoded again when it scrolls back into view.
						galleryImage.setImageDrawable(null);
						}
					}
				}
			}
		}

	@Override
	public void removeAllViews()
		{
		this.removeObjects();
		this.destroyDrawingCache();
		this.removeAllViewsInLayout();
		// With these nulled, later scroll callbacks do nothing: onScrollChanged no longer matches
		// the scroll view, and loadGalleryImages checks innerLinearLayout.
		galleryScrollView = null;
		innerLinearLayout = null;
		super.removeAllViews();
		}
	}
