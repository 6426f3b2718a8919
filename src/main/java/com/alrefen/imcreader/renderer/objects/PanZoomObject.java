/*
 * Shows a zoomable image from the issue's download folder. Setup reads fullScreenOnly, the image
 * path and maximumZoom. A full-screen-only object opens FullScreenPanZoom on tap, passing the path
 * and zoom limit. Otherwise the decoded bitmap is shown in a ZoomableImageView child that zooms to
 * 1.4 one second later. Touch events passing through this view are kept from its ancestors.
 */
package com.alrefen.imcreader.renderer.objects;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

import com.alrefen.imcreader.MainActivity;
import com.alrefen.imcreader.objects.ZoomableImageView;
import com.alrefen.imcreader.renderer.IssuePDF;
import com.alrefen.imcreader.util.FileHelper;

public class PanZoomObject extends InteractiveObject {

    private boolean isFullScreen = false;
    /**
     * The zoom limit used when the JSON gives no maximumZoom.
     */
    private float maximumZoom = 3.0f;
    private String imagePath;
    private ZoomableImageView zoomableImageView;

    public PanZoomObject(Context ctx) {
        super(ctx);
    }

    @Override
    public void setUpStandardProperties() {
        super.setUpStandardProperties();

        if (objectJson.get("fullScreenOnly") != null && !objectJson.get("fullScreenOnly").isJsonNull()) {
            isFullScreen = !(objectJson.get("fullScreenOnly").getAsInt() == 0);
        }
        // The "path" key must be present; only an explicit JSON null skips the image. The issue id
        // must also be set, since it is used here without a check.
        if (!objectJson.get("path").isJsonNull()) {
            // The join collapses a doubled slash, so "img/a.png" and "/img/a.png" give the same
            // path.
            imagePath= FileHelper.getDownloadDirectory(IssuePDF.getInstance().getIssueId().toString(), MainActivity.proofingEnabled)+("/"+objectJson.get("path").getAsString()).replace("//","/");
            if(objectJson.get("maximumZoom")!=null && !objectJson.get("maximumZoom").isJsonNull()){
                maximumZoom=objectJson.get("maximumZoom").getAsFloat();
            }
            if(isFullScreen){
                setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent i= new Intent(getContext(), FullScreenPanZoom.class);
                        i.putExtra("IMAGE_PATH", imagePath);
                        i.putExtra("MAX_ZOOM", maximumZoom);
                        getContext().startActivity(i);
                    }
                });
            }else{
                // decodeFile returns null for a missing or undecodable file, and the view then
                // shows no image.
                Bitmap decoded= BitmapFactory.decodeFile(imagePath);
                Bitmap bitmap= decoded == null ? null : Bitmap.createBitmap(decoded);
                zoomableImageView = new ZoomableImageView(getContext());
                zoomableImageView.setImageBitmap(bitmap);
                zoomableImageView.setMaxZoom(maximumZoom);
                addView(zoomableImageView);
                ((Activity)getContext()).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Created inside runOnUiThread, which needs an Activity context, so it
                        // posts to the main thread. The zoom runs after 1000 ms.
                        Handler mHandler = new Handler();
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                zoomableImageView.animateSetZoom(1.4f);
                            }
                        }, 1000);
                    }
                });


            }
        }

    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Asked on every event, so ancestor views do not take pans or pinches meant for the image.
        if (getParent() != null)
            getParent().requestDisallowInterceptTouchEvent(true);
        return super.dispatchTouchEvent(ev);
    }
}
