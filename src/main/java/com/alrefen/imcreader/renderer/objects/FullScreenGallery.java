package com.alrefen.imcreader.renderer.objects;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.alrefen.imcreader.MainActivity;
import com.alrefen.imcreader.R;
import com.alrefen.imcreader.objects.ObservableHorizontalScrollView;
import com.alrefen.imcreader.renderer.ScrollViewListener;
import com.alrefen.imcreader.util.FileHelper;

/**
 * A gallery object shown full screen: its images (JSON_STRING "images", keyed "0", "1", ...) one
 * screen each, paged by swipes and by its arrow buttons, as inline. Images are decoded while they
 * are in view and released when they leave it. OBJECT_SCALE is the page scale of the object (used
 * for its arrow images), ISSUE_ID the issue whose folder holds the files. Home-up closes it.
 */
public class FullScreenGallery extends Activity implements ScrollViewListener
	{
	private ActionBar actionBar;
	private JsonObject objectJson;
	private JsonObject imagesJson;
	private float objectScale;
	private long issueId;
	private int imageAmount;
	private ObservableHorizontalScrollView galleryScrollView;
	private LinearLayout innerLinearLayout;
	private ImageView leftArrow;
	private ImageView rightArrow;
	private int itemWidth;
	private int itemHeight;

	@Override
	public void onCreate(Bundle savedInstanceState)
		{
		super.onCreate(savedInstanceState);
		setTheme(R.style.AppTheme);
		getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
		actionBar = getActionBar();
		if (actionBar != null)
			{
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowTitleEnabled(false);
			actionBar.setHomeButtonEnabled(true);
			}

		Intent intent = getIntent();
		objectJson = (JsonObject)new JsonParser().parse(intent.getStringExtra("JSON_STRING"));
		objectScale = intent.getFloatExtra("OBJECT_SCALE", 1f);
		issueId = intent.getLongExtra("ISSUE_ID", 0);

		RelativeLayout relativeLayout = (RelativeLayout)LayoutInflater.from(this).inflate(R.layout.gallery_view, null);
		relativeLayout.setBackgroundColor(Color.BLACK);
		galleryScrollView = (ObservableHorizontalScrollView)relativeLayout.findViewById(R.id.galleryScrollView);
		galleryScrollView.setScrollViewListener(this);
		// The layout wraps the scroller around its items for the inline gallery; here it fills the
		// screen, and each item is one screen.
		galleryScrollView.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
		galleryScrollView.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
		innerLinearLayout = (LinearLayout)relativeLayout.findViewById(R.id.galleryItemWrapper);
		leftArrow = (ImageView)relativeLayout.findViewById(R.id.galleryLeftArrow);
		rightArrow = (ImageView)relativeLayout.findViewById(R.id.galleryRightArrow);
		setContentView(relativeLayout);

		if (objectJson.get("images") != null && !objectJson.get("images").isJsonNull())
			{
			imagesJson = objectJson.getAsJsonObject("images");
			imageAmount = imagesJson.entrySet().size();
			}

		// One item per image, each the size of the scroll view, so the items are built once the
		// scroll view has its size.
		galleryScrollView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
		{
			@Override
			public void onGlobalLayout()
			{
				if (galleryScrollView != null && galleryScrollView.getWidth() > 0 && galleryScrollView.getHeight() > 0)
					{
					galleryScrollView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
					setupItems(galleryScrollView.getWidth(), galleryScrollView.getHeight());
					}
			}
		});
		}

	private void setupItems(int width, int height)
		{
		itemWidth = width;
		itemHeight = height;
		for (int i = 0; i < imageAmount; i++)
			{
			RelativeLayout item = (RelativeLayout)LayoutInflater.from(this).inflate(R.layout.gallery_item, null);
			ImageView imageView = (ImageView)item.findViewById(R.id.galleryImage);
			item.setLayoutParams(new LinearLayout.LayoutParams(width, height));
			imageView.setLayoutParams(new RelativeLayout.LayoutParams(width, height));
			imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			innerLinearLayout.addView(item);
			}

		// Swipe paging, unless pagedScrolling is 0 (as inline).
		boolean disableTouch = objectJson.get("pagedScrolling") != null && !objectJson.get("pagedScrolling").isJsonNull()
				&& objectJson.get("pagedScrolling").getAsInt() == 0;
		if (!disableTouch)
			{
			galleryScrollView.setOnTouchListener(new GalleryUtilities.GalleryTouchListener(galleryScrollView, imageAmount));
			}
		setupArrow(leftArrow, "leftButtonPath");
		setupArrow(rightArrow, "rightButtonPath");

		// The first image is in view; the others load as they scroll in.
		loadImage(0);
		}

	private void setupArrow(ImageView arrow, String key)
		{
		if (objectJson.get(key) != null && !objectJson.get(key).isJsonNull() && !objectJson.get(key).getAsString().equals(""))
			{
			Bitmap arrowBitmap = BitmapFactory.decodeFile(getFilePath(objectJson.get(key).getAsString()));
			// The arrow keeps the size it has on the page; a file that cannot be decoded leaves the
			// layout's arrow.
			if (objectScale > 0 && arrowBitmap != null)
				{
				arrowBitmap = Bitmap.createScaledBitmap(arrowBitmap, Math.max(1, Math.round(arrowBitmap.getWidth() * objectScale)),
						Math.max(1, Math.round(arrowBitmap.getHeight() * objectScale)), true);
				}
			if (arrowBitmap != null)
				{
				arrow.setImageBitmap(arrowBitmap);
				}
			arrow.setOnClickListener(new GalleryUtilities.ArrowImageListener(galleryScrollView, imageAmount));
			}
		}

	private String getFilePath(String relativePath)
		{
		return FileHelper.getDownloadDirectory(String.valueOf(issueId), MainActivity.proofingEnabled) + ("/" + relativePath).replace("//", "/");
		}

	/**
	 * Decodes image x into its item, fitted inside the item and keeping its aspect ratio.
	 */
	private void loadImage(int x)
		{
		if (x >= innerLinearLayout.getChildCount())
			{
			return;
			}
		ImageView galleryImage = (ImageView)innerLinearLayout.getChildAt(x).findViewById(R.id.galleryImage);
		JsonObject gjson = imagesJson.get(String.valueOf(x)).getAsJsonObject();
		Bitmap decodedImage = BitmapFactory.decodeFile(getFilePath(gjson.get("path").getAsString()));
		// A missing or undecodable file leaves the item empty.
		if (decodedImage == null)
			{
			return;
			}
		float ratio = (float)itemWidth / (float)decodedImage.getWidth();
		if (decodedImage.getHeight() * ratio > itemHeight)
			{
			ratio = (float)itemHeight / (float)decodedImage.getHeight();
			}
		decodedImage = Bitmap.createScaledBitmap(decodedImage, Math.max(1, Math.round(decodedImage.getWidth() * ratio)),
				Math.max(1, Math.round(decodedImage.getHeight() * ratio)), true);
		galleryImage.setImageBitmap(decodedImage);
		}

	@Override
	public void onScrollChanged(ObservableHorizontalScrollView scrollView, int x, int y, int oldX, int oldY)
		{
		if (scrollView == galleryScrollView && x != oldX)
			{
			loadGalleryImages();
			}
		}

	/**
	 * Loads the images of the items in view and releases the others.
	 */
	private void loadGalleryImages()
		{
		if (innerLinearLayout == null)
			{
			return;
			}
		for (int x = 0; x < innerLinearLayout.getChildCount(); x++)
			{
			ImageView galleryImage = (ImageView)innerLinearLayout.getChildAt(x).findViewById(R.id.galleryImage);
			if (innerLinearLayout.getChildAt(x).getLocalVisibleRect(new Rect()))
				{
				if (galleryImage.getDrawable() == null)
					{
					loadImage(x);
					}
				}
			else if (galleryImage.getDrawable() != null)
				{
				galleryImage.setImageDrawable(null);
				}
			}
		}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
		{
		switch (item.getItemId())
			{
		case android.R.id.home:
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
			}
		}

	@Override
	protected void onDestroy()
		{
		galleryScrollView = null;
		innerLinearLayout = null;
		super.onDestroy();
		}
	}
