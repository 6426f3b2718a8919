package com.alrefen.imcreader.renderer.objects;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.alrefen.imcreader.MainActivity;
import com.alrefen.imcreader.renderer.IssuePDF;
import com.alrefen.imcreader.util.FileHelper;
import com.alrefen.imcreader.util.SupportUtilities;

import java.util.ArrayList;

/**
 * 
 * Panorama Object
 * 
 * Use a panoramic set of images to render a panoramic image
 * Also has fullscreen option to use FullScreenPanoramaObject
 * Displays a HorizontalScrollView 
 * 
 * 
 */
public class PanoramaObject extends InteractiveObject {
    
    // ---------------------------------------------- Private Variables ---------------------------------------------- //

    private int initialOffset;
    private String path;
    private int imageCount;
    private int angle;
    private int viewAngleHorizontal;
    private boolean fullScreen;

    String[] imagePaths;
    
    // ---------------------------------------------- Overridden Methods ---------------------------------------------- //
    
    public PanoramaObject(Context context) {
        super(context);
    }

    @SuppressWarnings("deprecation")
    public void setUpStandardProperties() {
       super.setUpStandardProperties();
       if (objectJson.get("imageCount") != null && !objectJson.get("imageCount").isJsonNull()) {
           imageCount = objectJson.get("imageCount").getAsInt();
       }
       if (objectJson.get("initialOffset") != null && !objectJson.get("initialOffset").isJsonNull()) {
           initialOffset = objectJson.get("initialOffset").getAsInt();
       }
       if (objectJson.get("path") != null && !objectJson.get("path").isJsonNull()) {
           path = objectJson.get("path").getAsString();
       }
       if (objectJson.get("fullScreen") != null && !objectJson.get("fullScreen").isJsonNull()) {
           // Any non-zero integer turns on full-screen mode. In that mode no child views are built
           // and a tap opens the full-screen activity.
           fullScreen = objectJson.get("fullScreen").getAsInt()!=0;
       }
       if (objectJson.get("viewAngleHorizontal") != null && !objectJson.get("viewAngleHorizontal").isJsonNull()) {
           angle = objectJson.get("viewAngleHorizontal").getAsInt();
       }
       
       ArrayList<Bitmap> bitmaps = new ArrayList<Bitmap>();
       
       // A missing or zero imageCount loads nothing, which leaves an empty strip in the inline
       // view.
       for(int i = 0; i < imageCount; i++) {
           String imagePath = FileHelper.getDownloadDirectory(IssuePDF.getInstance().getIssueId().toString(), MainActivity.proofingEnabled) + this.path + "/image_" + String.valueOf(i) + ".jpg";
           // Each index from 0 to imageCount - 1 reads image_<i>.jpg under path. For example,
           // imageCount 3 loads image_0, image_1 and image_2; one that is missing or cannot be
           // decoded is left out. All files are decoded here, before fullScreen is checked.
           Bitmap decoded = BitmapFactory.decodeFile(imagePath);
           if (decoded != null) {
               bitmaps.add(Bitmap.createBitmap(decoded));
           }
       }
       
       if (fullScreen == false) {
           
           RecyclerView recyclerView = new RecyclerView(getContext());
           if (bitmaps != null) {
               //Create and fill the scroll view
                final HorizontalScrollView scrollView = new HorizontalScrollView(getContext());
                scrollView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));  
                
                LinearLayout linearLayout = new LinearLayout(getContext());
                linearLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                scrollView.addView(linearLayout);
                
                for (int i = 0; i < bitmaps.size(); i++) {
                    ImageView imageView = new ImageView(getContext());
                    imageView.setImageBitmap(bitmaps.get(i));
                    
                    // In portrait each image keeps its bitmap size. In landscape it gets a square
                    // width-by-width box, and FIT_XY stretches it to fill that box. For example,
                    // an 800x600 bitmap is shown at 800x800.
                    if (SupportUtilities.isLandscape(getContext()) == false) {
                        imageView.setLayoutParams(new ViewGroup.LayoutParams(bitmaps.get(i).getWidth(), bitmaps.get(i).getHeight()));
                    } else {
                        imageView.setLayoutParams(new ViewGroup.LayoutParams(bitmaps.get(i).getWidth(), bitmaps.get(i).getWidth()));
                        imageView.setAdjustViewBounds(true);
                        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                    }
                    
                    linearLayout.addView(imageView);
                }
                // The start position is in pixels along x only. Vertical scroll always starts at
                // 0. It is set once the strip is laid out, as before that the scroll is clamped to 0.
                scrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        scrollView.scrollTo(initialOffset, 0);
                    }
                });
                // Add object to the renderer
                addView(scrollView);
            }
           
       } else {
           setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    startFullScreenActivity();
                }
           });
           
       }       
    
    }
    
    
    /**
     * startFullScreenActivity
     *
     * starts the additional object associated with the object json for full screen viewing
     */
    private void startFullScreenActivity() {              
        Intent intent = new Intent(getContext(), FullScreenPanoramaObject.class);
        // The whole object JSON is passed as a string, so the full-screen activity works from the
        // same properties as this object.
        intent.putExtra("JSON_STRING", objectJson.toString());
        getContext().startActivity(intent);
    }
    
    /**
     * removeAllViews
     * 
     * removes all views to save memory and resources
     */
    public void removeAllViews() {
        // Child objects are released before the views are detached.
        removeObjects();
        this.destroyDrawingCache();
        this.removeAllViewsInLayout();
        super.removeAllViews();
    }
    
    
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // This runs on every event so that ancestors cannot intercept, which keeps horizontal
        // drags inside the panorama.
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        return super.dispatchTouchEvent(ev);
    }      
}
