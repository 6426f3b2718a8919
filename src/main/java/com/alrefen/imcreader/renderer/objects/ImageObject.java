package com.alrefen.imcreader.renderer.objects;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.alrefen.imcreader.MainActivity;
import com.alrefen.imcreader.callbacks.BitmapCallbackInterface;
import com.alrefen.imcreader.data.ImageParams;
import com.alrefen.imcreader.renderer.IssuePDF;
import com.alrefen.imcreader.tasks.LoadPDFTask;
import com.alrefen.imcreader.util.FileHelper;
import com.alrefen.imcreader.util.ImageHelper;

import java.util.List;

// ---------------------------------------------------------------------------------------------------------------------
// ImageObject class file
// ---------------------------------------------------------------------------------------------------------------------
public class ImageObject extends InteractiveObject implements BitmapCallbackInterface
{
	/**
	 * The largest width or height, in pixels, loaded as one image; a larger object is split into
	 * tiles no bigger than this on either side.
	 */
	static public final int OPEN_GL_RESTRICTION = 1024;
	
	private RelativeLayout imageViewContainer = null;
	private ImageView singleImageView = null;
	private boolean multipleImages = false;
	
	private int width = 0;
	private int height = 0;
	
	// -----------------------------------------------------------------------------------------------------------------
	// ImageObject() method
	// -----------------------------------------------------------------------------------------------------------------
	public ImageObject(Context rendererContext)
	{
		super(rendererContext);

		// Set all required boolean values
		setClickable(false);
		setEnabled(false);
		setEnabled(false);
	}

	@Override
	// -----------------------------------------------------------------------------------------------------------------
	// setUpStandardProperties() method
	// -----------------------------------------------------------------------------------------------------------------
	public void setUpStandardProperties()
	{
		super.setUpStandardProperties();

		// Make sure the correct properties are set
		if ( (objectJson.get("backgroundPath") == null) || (objectJson.get("backgroundPath").isJsonNull() == true))
		{
			// With no background path there is nothing to load, and the object stays empty.
			return;
		}

		// getAsInt runs only after the null checks because || short-circuits; a zero or negative
		// size also leaves the object empty.
		if ( (objectJson.get("objectWidth") == null) || (objectJson.get("objectWidth").isJsonNull() == true) || (objectJson.get("objectWidth").getAsInt() <= 0))
		{
			return;
		}

		if ( (objectJson.get("objectHeight") == null) || (objectJson.get("objectHeight").isJsonNull() == true) || (objectJson.get("objectHeight").getAsInt() <= 0))
		{
			return;
		}
		
		String imagePath;
		
		// Store our width and height
		width = Math.round(objectJson.get("objectWidth").getAsInt() * objectScale);
		// The size in pixels after scaling, rounded. For example, 2000 x 800 at 0.75 gives 1500 x
		// 600, which is wider than 1024 and so takes the tiled path.
		height = Math.round(objectJson.get("objectHeight").getAsInt() * objectScale);
		
		// Load the image asynchronously
		if (IssuePDF.getInstance() != null)
		{
			// Only the appended part has doubled slashes collapsed, so a backgroundPath of
			// "/img/a.png" still yields a single separator.
			imagePath = FileHelper.getDownloadDirectory(IssuePDF.getInstance().getIssueId().toString(), MainActivity.proofingEnabled) + ("/" + objectJson.get("backgroundPath").getAsString()).replace("//", "/");
			
			if ((FileHelper.fileExists(imagePath) == true) && (width > 0) && (height > 0))
			{
				// Check whether the image fits within a single texture
				if ((width <= OPEN_GL_RESTRICTION) && (height <= OPEN_GL_RESTRICTION))
				{
					// Initialize our single image object
					singleImageView = new ImageView(getContext());
					
					// A single task on the serial executor decodes the whole image at the object
					// size; the result arrives in returnBitmap.
					if (singleImageView != null)
					{
						// Start up a LoadPDFTask
						new LoadPDFTask(this, new ImageParams(0.0f, 0.0f, width, height)).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new String[]
						{ imagePath });

						// Add the single image view to the main view
						addView(singleImageView);
					}
				}
				else
				{
					// Designate using multiple images
					multipleImages = true;
					
					// Create a RelativeLayout container to hold the image objects
					imageViewContainer = new RelativeLayout(getContext());

					if (imageViewContainer != null)
					{
						// Set our layout parameters
						imageViewContainer.setLayoutParams(new RelativeLayout.LayoutParams(width, height));

						// Set some default width and height values
						int maxWidth = OPEN_GL_RESTRICTION;
						int maxHeight = OPEN_GL_RESTRICTION;
						
						// Split the image into a grid
						List<ImageParams> imageParamsList = ImageHelper.splitImageIntoGrid(width, height, maxWidth, maxHeight);
						
						// Start a load task for each grid cell
						for (ImageParams subImageParams : imageParamsList)
						{
							// Start the individual task
							LoadPDFTask loadPDFTask = new LoadPDFTask(this, subImageParams);
							// Tiles load in parallel on the thread pool, so returnBitmap may get
							// them in any order; each tile is placed by its own x and y.
							loadPDFTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]
							{ imagePath });
						}

						// Add the image view group to the main view
						addView(imageViewContainer);
					}
				}
			}
		}
	}	
	
	
	@Override
	public void removeAllViews()
	{
		// The flag selects which views to clear and is then reset, so setUpStandardProperties can
		// build the object again.
		if (multipleImages == true)
		{
			if (imageViewContainer != null)
			{
				for (int index = 0; index < imageViewContainer.getChildCount(); index++)
				{	
					// Each tile's bitmap is released before the container is dropped, so no view
					// keeps holding an image.
					ImageView imageView = (ImageView) imageViewContainer.getChildAt(index);
					imageView.destroyDrawingCache();
					imageView.setImageBitmap(null);
					imageView.invalidate();
				}
			
				imageViewContainer.destroyDrawingCache();
				imageViewContainer.removeAllViewsInLayout();
				imageViewContainer.removeAllViews();
			
				imageViewContainer = null;
			}
			
			// Indicate we're not using multiple images
			multipleImages = false;
		}
		else
		{
			if (singleImageView != null)
			{
				singleImageView.destroyDrawingCache();
				singleImageView.setImageBitmap(null);
				singleImageView.invalidate();
	
				singleImageView = null;
			}
		}
		
		super.removeAllViews();
	}	
	
	
	// -----------------------------------------------------------------------------------------------------------------
	// returnBitmap() method
	// -----------------------------------------------------------------------------------------------------------------
	@Override
	public void returnBitmap(Bitmap bitmap, ImageParams imageParams)
	{
		// A null bitmap or null params is ignored. Results that arrive after removeAllViews find
		// the views set to null and are dropped.
		if ((imageParams != null) && (bitmap != null))
		{
			// This is the same size test as in setUpStandardProperties and tells a whole-image
			// result apart from a tile.
			if ((width <= OPEN_GL_RESTRICTION) && (height <= OPEN_GL_RESTRICTION))
			{
				if(singleImageView != null)
				{
					// Set our layout parameters
					singleImageView.setLayoutParams(new RelativeLayout.LayoutParams(width, height));
					singleImageView.setImageBitmap(bitmap);
				}
			}
			else
			{
				if (imageViewContainer != null)
				{
					// Create an image view and set its scale properties
					ImageView imageView = new ImageView(getContext());				
					imageView.setLayoutParams(new RelativeLayout.LayoutParams(Math.round(imageParams.getWidth()), Math.round(imageParams.getHeight())));
					imageView.setMinimumWidth(Math.round(width));
					imageView.setMinimumHeight(Math.round(height));				
					// The tile is placed at its absolute grid offset within the container.
					imageView.setX(imageParams.getX());
					imageView.setY(imageParams.getY());
					imageView.setScaleType(ImageView.ScaleType.MATRIX);			
					imageView.setImageBitmap(bitmap);
	
					// Add the image view to the image view group
					imageViewContainer.addView(imageView);
				}
			}
		}
	}

	/**
	 * Left empty, so this object runs no layout step of its own.
	 */
	@Override
	public void setLayout()
	{
	}
}
