/*
 * Shows a panorama strip full screen, in three steps. onCreate reads imageCount, initialOffset and
 * path from the object JSON, then builds a black HorizontalScrollView holding one horizontal
 * LinearLayout. A one-shot layout listener waits for the scroll view's height and passes it to
 * addImages. addImages decodes, scales and appends each image, then posts the scroll to the
 * starting offset. scrollView is the state these callbacks share, and onDestroy clears it so late
 * callbacks do nothing.
 */
package com.alrefen.imcreader.renderer.objects;

import android.app.ActionBar;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.alrefen.imcreader.MainActivity;
import com.alrefen.imcreader.R;
import com.alrefen.imcreader.renderer.IssuePDF;
import com.alrefen.imcreader.util.FileHelper;

/**
 * A panorama object shown full screen: the strip of images "path"/image_0.jpg ...
 * image_(imageCount-1).jpg side by side, each scaled to the screen height, in a horizontal scroll
 * started at initialOffset (bitmap pixels, scaled like the images). The object JSON comes in
 * JSON_STRING; the files are in the open issue's folder. Home-up closes it.
 */
public class FullScreenPanoramaObject extends Activity
	{
	private ActionBar actionBar;
	private JsonObject objectJson;
	private HorizontalScrollView scrollView;
	private LinearLayout linearLayout;
	private int imageCount;
	private int initialOffset;
	private String path = "";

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

		// Keys that are missing or null keep their defaults: imageCount 0 adds no images,
		// initialOffset 0 starts at the left edge, and path "" reads images from the issue folder
		// itself.
		objectJson = (JsonObject)new JsonParser().parse(getIntent().getStringExtra("JSON_STRING"));
		if (objectJson.get("imageCount") != null && !objectJson.get("imageCount").isJsonNull())
			{
			imageCount = objectJson.get("imageCount").getAsInt();
			}
		if (objectJson.get("initialOffset") != null && !objectJson.get("initialOffset").isJsonNull())
			{
			initialOffset = objectJson.get("initialOffset").getAsInt();
			}
		if (objectJson.get("path") != null && !objectJson.get("path").isJsonNull())
			{
			path = objectJson.get("path").getAsString();
			}

		scrollView = new HorizontalScrollView(this);
		scrollView.setBackgroundColor(Color.BLACK);
		scrollView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		linearLayout = new LinearLayout(this);
		// The row's width wraps its images, so it grows with every image added and the scroll view
		// has a width to scroll through.
		linearLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
		scrollView.addView(linearLayout);
		setContentView(scrollView);

		// The images are fitted to the height the scroll view gets.
		scrollView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
		{
			@Override
			public void onGlobalLayout()
			{
				// Early layout passes can report a height of 0. The listener removes itself on the
				// first pass with a real height, so the images are added only once.
				if (scrollView != null && scrollView.getHeight() > 0)
					{
					scrollView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
					addImages(scrollView.getHeight());
					}
			}
		});
		}

	private void addImages(int height)
		{
		String directory = FileHelper.getDownloadDirectory(IssuePDF.getInstance().getIssueId().toString(), MainActivity.proofingEnabled);
		// The offset scale is taken from image 0 only. If that file is missing, initialOffset is
		// used unscaled.
		float offsetScale = 1f;
		for (int i = 0; i < imageCount; i++)
			{
			// The replace joins the parts with single slashes: path "pano/" gives
			// "/pano//image_0.jpg", which becomes "/pano/image_0.jpg".
			String imagePath = directory + ("/" + path + "/image_" + i + ".jpg").replace("//", "/");
			Bitmap bitmap = BitmapFactory.decodeFile(imagePath);
			// An image that is missing or cannot be decoded is left out.
			if (bitmap == null)
				{
				continue;
				}
			// Each image is scaled to the full height: a 2000x1000 bitmap at height 800 gets scale
			// 0.8 and width 1600.
			float scale = (float)height / (float)bitmap.getHeight();
			if (i == 0)
				{
				offsetScale = scale;
				}
			int width = Math.max(1, Math.round(bitmap.getWidth() * scale));
			ImageView imageView = new ImageView(this);
			imageView.setScaleType(ImageView.ScaleType.FIT_XY);
			imageView.setImageBitmap(Bitmap.createScaledBitmap(bitmap, width, height, true));
			imageView.setLayoutParams(new LinearLayout.LayoutParams(width, height));
			linearLayout.addView(imageView);
			}
		// The offset is converted from bitmap pixels to screen pixels: initialOffset 500 at scale
		// 0.8 becomes 400.
		final int offset = Math.round(initialOffset * offsetScale);
		// The scroll is posted so it runs after the new images are laid out. Scrolling now would
		// be clamped to the row's old, empty width.
		scrollView.post(new Runnable()
		{
			@Override
			public void run()
			{
				// The activity may have been destroyed before the posted scroll runs.
				if (scrollView != null)
					{
					scrollView.scrollTo(offset, 0);
					}
			}
		});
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
		// Clearing scrollView makes a pending layout listener or posted scroll do nothing.
		scrollView = null;
		super.onDestroy();
		}
	}
