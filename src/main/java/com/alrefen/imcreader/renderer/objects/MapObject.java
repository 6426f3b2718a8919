/*
 * Shows a map button and opens a full-screen map activity on tap. After the standard properties
 * are read, a nonzero fullScreenOnly leaves the object without the button image. Otherwise an
 * ImageView with the map button drawables fills the object, and either way a tap starts
 * FullscreenMapView with the object's JSON text.
 */
package com.alrefen.imcreader.renderer.objects;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.alrefen.imcreader.R;

public class MapObject extends InteractiveObject {

    private boolean isFullScreen;

    public MapObject(Context ctx) {
        super(ctx);
    }

    @Override
    public void setUpStandardProperties() {
        super.setUpStandardProperties();

        if (objectJson.get("fullScreenOnly") != null && !objectJson.get("fullScreenOnly").isJsonNull()) {
            isFullScreen = !(objectJson.get("fullScreenOnly").getAsInt() == 0);
        }

        if(!isFullScreen){
            ImageView imageView = new ImageView(getContext());
            imageView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
            imageView.setImageDrawable(getResources().getDrawable(R.drawable.mapbutton_text));
            // setBackground exists from API 16 (Jelly Bean) on; older versions use
            // setBackgroundDrawable.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN){
                imageView.setBackgroundDrawable(getResources().getDrawable(R.drawable.mapbutton_background));
            }else{
                imageView.setBackground(getResources().getDrawable(R.drawable.mapbutton_background));
            }

            imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            addView(imageView);
        }

        // A tap opens the full-screen map, which reads the same properties.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // initWithPatch runs addHandlers after this setup. If the object has tap actions
                // and interaction is on, that listener replaces this one.
                Intent intent = new Intent(getContext(), FullscreenMapView.class);
                intent.putExtra("JSON_STRING", objectJson.toString());
                getContext().startActivity(intent);
            }
        });
    }

}
