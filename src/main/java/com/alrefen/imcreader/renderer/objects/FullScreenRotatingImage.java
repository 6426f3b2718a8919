/*
 * Turns through a set of images full screen. onCreate reads loop, builds one black ImageView,
 * shows image 0, attaches the touch handler and starts the automatic turn. frameTick is a
 * self-reposting Runnable on the main-thread handler. It shares currentImage with the touch
 * handler, and stepsLeft decides whether it keeps going. startRotation and stopRotation queue and
 * cancel frameTick, and every restart resets stepsLeft from autoLoop.
 */
package com.alrefen.imcreader.renderer.objects;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.alrefen.imcreader.MainActivity;
import com.alrefen.imcreader.R;
import com.alrefen.imcreader.renderer.IssuePDF;
import com.alrefen.imcreader.util.FileHelper;

/**
 * A 360 (rotating image) object shown full screen, from its JSON in JSON_STRING: the images
 * ("images", keyed "0", "1", ...) fill the screen one at a time. As inline, it turns by itself one
 * image every 100 ms (loop 1 / -1: one step, 99 / -99 or no loop key: forever; the sign is the
 * direction), a touch stops that and each move steps one image the way the finger goes, and lifting
 * the finger starts it again. Home-up closes it.
 */
public class FullScreenRotatingImage extends Activity
	{
	/**
	 * Delay between automatic steps, in ms.
	 */
	private static final int FRAME_INTERVAL = 100;

	private ActionBar actionBar;
	private JsonObject imagesJson;
	private int imageAmount;
	private int currentImage = 0;
	/**
	 * The default of 99 turns forward without end when the JSON has no loop key.
	 */
	private int autoLoop = 99;
	/**
	 * -1 means turn without end, a positive value is the number of steps left, and 0 means
	 * stopped.
	 */
	private int stepsLeft;
	private float lastTouchX;
	private ImageView imageView;
	private final Handler handler = new Handler();

	private final Runnable frameTick = new Runnable()
	{
		@Override
		public void run()
		{
			// imageView is null once onDestroy has run, so a queued tick ends there.
			if (stepsLeft == 0 || imageView == null)
				{
				return;
				}
			if (autoLoop < 0)
				{
				previousImage();
				}
			else
				{
				nextImage();
				}
			// Only positive counts go down, so -1 keeps turning. With loop 1, stepsLeft goes from
			// 1 to 0 after one step, and the next tick returns early.
			if (stepsLeft > 0)
				{
				stepsLeft--;
				}
			handler.postDelayed(this, FRAME_INTERVAL);
		}
	};

	@SuppressLint("ClickableViewAccessibility")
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

		JsonObject objectJson = (JsonObject)new JsonParser().parse(getIntent().getStringExtra("JSON_STRING"));
		if (objectJson.get("loop") != null && !objectJson.get("loop").isJsonNull())
			{
			// Values other than 1, -1, 99 and -99, such as 5, give no automatic turn at all.
			autoLoop = objectJson.get("loop").getAsInt();
			}

		imageView = new ImageView(this);
		imageView.setBackgroundColor(Color.BLACK);
		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		if (objectJson.get("images") != null && !objectJson.get("images").isJsonNull())
			{
			imagesJson = objectJson.getAsJsonObject("images");
			imageAmount = imagesJson.entrySet().size();
			}
		// showImage expects the key "0", so it is only called when images exist.
		if (imageAmount > 0)
			{
			showImage(0);
			}

		imageView.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				// ACTION_MASK drops the pointer index, so multi-touch variants still match the
				// cases below.
				switch (event.getAction() & MotionEvent.ACTION_MASK)
					{
				case MotionEvent.ACTION_DOWN:
					stopRotation();
					lastTouchX = event.getX();
					break;
				case MotionEvent.ACTION_MOVE:
					float x = event.getX(0);
					// Each move event steps exactly one image, however far the finger moved.
					// Moving left goes back and moving right goes forward.
					if (lastTouchX > x)
						{
						previousImage();
						}
					else
						{
						nextImage();
						}
					lastTouchX = x;
					break;
				case MotionEvent.ACTION_UP:
					// Lifting the finger resets the step count, so with loop 1 every touch is
					// followed by one more automatic step.
					startRotation();
					break;
					}
				return true;
			}
		});
		setContentView(imageView);
		startRotation();
		}

	/**
	 * The turn as the loop key sets it: one step for 1 / -1, endless for 99 / -99, none otherwise.
	 */
	private void startRotation()
		{
		// Cancelling first keeps only one frameTick queued, even when this is called again.
		handler.removeCallbacks(frameTick);
		if (autoLoop == 1 || autoLoop == -1)
			{
			stepsLeft = 1;
			}
		else if (autoLoop == 99 || autoLoop == -99)
			{
			stepsLeft = -1;
			}
		else
			{
			stepsLeft = 0;
			}
		// With no images, nothing is queued.
		if (stepsLeft != 0 && imageAmount > 0)
			{
			handler.postDelayed(frameTick, FRAME_INTERVAL);
			}
		}

	private void stopRotation()
		{
		handler.removeCallbacks(frameTick);
		}

	private void showImage(int index)
		{
		currentImage = index;
		JsonObject imageJson = imagesJson.get(String.valueOf(index)).getAsJsonObject();
		String imagePath = FileHelper.getDownloadDirectory(IssuePDF.getInstance().getIssueId().toString(), MainActivity.proofingEnabled)
				+ ("/" + imageJson.get("path").getAsString()).replace("//", "/");
		// decodeFile returns null for a missing or unreadable file, and that clears the view.
		imageView.setImageBitmap(BitmapFactory.decodeFile(imagePath));
		}

	private void nextImage()
		{
		if (imageAmount > 0)
			{
			// The index wraps around: with 5 images, next from 4 is 0. In previousImage, adding
			// imageAmount keeps the result non-negative, so previous from 0 is (0 - 1 + 5) % 5 =
			// 4.
			showImage((currentImage + 1) % imageAmount);
			}
		}

	private void previousImage()
		{
		if (imageAmount > 0)
			{
			showImage((currentImage - 1 + imageAmount) % imageAmount);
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
		// Cancelling the tick before clearing imageView stops any further step after the activity
		// is gone.
		stopRotation();
		imageView = null;
		super.onDestroy();
		}
	}
