/*
 * A RelativeLayout that collects border, corner and background settings through setters and turns
 * them into a BackgroundDrawable when the view is first laid out. The setters only store values,
 * so callers such as InteractiveObject.setUpStandardProperties must run before that first layout
 * pass.
 */
package com.alrefen.imcreader.renderer.objects;

import android.content.Context;
import android.os.Build;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;

/**
 * View with background corners and border
 */

public class ObjectView extends RelativeLayout {

    private BackgroundDrawable backgroundDrawable;
    /**
     * Defaults of 0 mean no border, no corners and no background. The caller scales the weight and
     * radius before storing them.
     */
    private Float cornerRadius = 0.0f, borderWeight = 0.0f, borderAlpha = 0.0f, backgroundAlpha = 0.0f;
    private String borderColor, backgroundColor;
    private Boolean backgroundSet = false;

    public ObjectView(final Context context) {
        super(context);

        // The background is built once, on the first global layout, and the listener then leaves
        // the window's observer. Setters called after that have no effect.
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (!backgroundSet) {
                    // A border colour or weight on its own makes no drawable; some alpha or a
                    // corner radius must be above 0.
                    if (borderAlpha > 0.0f || backgroundAlpha > 0.0f || cornerRadius > 0) {
                        backgroundDrawable = new BackgroundDrawable();
                        // The weight is truncated to whole pixels, so 2.7 becomes 2.
                        backgroundDrawable.setBorder(borderWeight.intValue(), borderAlpha, borderColor);
                        backgroundDrawable.setCorners(cornerRadius);
                        backgroundDrawable.setBackground(backgroundAlpha, backgroundColor);
                        // setBackground exists from API 16 (Jelly Bean) on; older versions use
                        // setBackgroundDrawable.
                        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN){
                            setBackgroundDrawable(backgroundDrawable);
                        }else{
                            setBackground(backgroundDrawable);
                        }


                    }
                    backgroundSet = true;
                }
                getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }

    /**
     * SETTERS
     */
    public void setCornerRadius(Float cornerRadius) {
        this.cornerRadius = cornerRadius;
    }
    public void setBorderAlpha(Float borderAlpha){
        this.borderAlpha=borderAlpha;
    }
    public void setBorderColor(String  borderColor){
        this.borderColor=borderColor;
    }
    public void setBorderWeight(Float borderWeight){
        this.borderWeight=borderWeight;
    }
    public void setBackgroundAlpha(Float backgroundAlpha){
        this.backgroundAlpha=backgroundAlpha;
    }
    public void setObjectBackgroundColor(String  bgColor){
        this.backgroundColor=bgColor;
    }
}
