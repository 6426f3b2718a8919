/*
 * Turns a page object into a link or a page jump. Setup reads stackorder, pageorder and url and
 * makes the view clickable, and a tap then opens the url or goes to a page, depending on the
 * object's type.
 */
package com.alrefen.imcreader.renderer.objects;

import android.content.Context;
import android.view.View;

import com.alrefen.imcreader.renderer.RendererActivity;

public class NavigationObject extends InteractiveObject implements View.OnClickListener  {

    private int pageOrder;
    private int stackOrder;
    private String url;

    public NavigationObject(Context ctx) {
        super(ctx);
    }

    @Override
    public void setUpStandardProperties() {
        super.setUpStandardProperties();

        if (objectJson.get("stackorder") != null && !objectJson.get("stackorder").isJsonNull()) {
            stackOrder = objectJson.get("stackorder").getAsInt();
        }
        if (objectJson.get("pageorder") != null && !objectJson.get("pageorder").isJsonNull()) {
            pageOrder = objectJson.get("pageorder").getAsInt();
        }
        if (objectJson.get("url") != null && !objectJson.get("url").isJsonNull()) {
            url = objectJson.get("url").getAsString();
        }
        setOnClickListener(this);
        // This overrides any userInteractionEnabled value of 0 from the JSON. This class's onClick
        // does not check the flag.
        enableInteraction();
    }

    /**
     * Open the link, or go to the page at stackOrder
     * @param view object
     */
    @Override
    public void onClick(View view) {
        // The context must be a RendererActivity. stackorder is 1-based, so 3 goes to page index
        // 2. Any other type does nothing.
        if(objectType.equals("hyperlink"))
            ((RendererActivity)getContext()).goToLink(url);
        else if(objectType.equals("navigation"))
            ((RendererActivity) getContext()).goToPage(stackOrder - 1);
    }

    @Override
    public void removeAllViews(){
        removeObjects();
        destroyDrawingCache();
        removeAllViewsInLayout();
        super.removeAllViews();
    }

    @Override
    public void removeObjects() {
        super.removeObjects();
        // Also drops the url after the shared teardown.
        url=null;
    }
}
