/*
 * Shows one image file full screen on a black background in a zoomable view, with an up button
 * that closes the screen. onCreate reads the image path and an optional maximum zoom from the
 * intent, and about one second later animates the zoom to 1.4.
 */
package com.alrefen.imcreader.renderer.objects;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.Window;

import com.alrefen.imcreader.R;
import com.alrefen.imcreader.objects.ZoomableImageView;

public class FullScreenPanZoom extends Activity
	{
	ActionBar actionBar;

	@Override
	public void onCreate(Bundle savedInstanceState)
		{
		super.onCreate(savedInstanceState);
		setTheme(R.style.AppTheme);
		// Window features must be requested before setContentView, or Android throws.
		getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
		actionBar = getActionBar();
		if (actionBar != null)
			{
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowTitleEnabled(true);
			actionBar.setHomeButtonEnabled(true);
			}
		Intent intent = this.getIntent();
		// Without the IMAGE_PATH extra no content view is set.
		if (intent.hasExtra("IMAGE_PATH"))
			{
			final ZoomableImageView zoomableImageView = new ZoomableImageView(this);
			String imagePath = intent.getStringExtra("IMAGE_PATH");
			// A missing or undecodable file gives no bitmap, and the screen stays black.
			Bitmap decodedData = BitmapFactory.decodeFile(imagePath);
			Bitmap imageData = decodedData == null ? null : Bitmap.createBitmap(decodedData);
			// Falls back to a maximum zoom of 3 when the extra is absent.
			float max = intent.getFloatExtra("MAX_ZOOM", 3f);
			zoomableImageView.setMaxZoom(max);
			zoomableImageView.setImageBitmap(imageData);
			zoomableImageView.setBackgroundColor(Color.BLACK);
			setContentView(zoomableImageView);
			runOnUiThread(new Runnable()
			{

				@Override
				public void run()
				{
					// Built on the UI thread, the Handler uses the main looper, so the delayed
					// zoom also runs there.
					Handler handler = new Handler();
					handler.postDelayed(new Runnable()
					{
						@Override
						public void run()
						{
							zoomableImageView.animateSetZoom(1.4f);
						}
					}, 1000);
				}
			});
			}
		}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
		{
		switch (item.getItemId())
			{
		case android.R.id.home:
			actionBar.hide();
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
			}
		}
	}
