/*
 * Builds one interactive page object from its JSON description and a page patch, and runs its load
 * and tap actions. initWithPatch reads the JSON, which setObjectJson must already have supplied,
 * into position, style, visibility and actions, then hooks the click and global-layout listeners,
 * then sets the size. Content objects from "contents" are created and added as children at once.
 * Nested objects from a separate JSON file are created at the same time but are added only during
 * a layout pass, once they are visible. Children and this object's actions all report to the
 * ObjectDelegate given through addClickDelegate, and removeObjects tears the children down
 * recursively and nulls the shared state.
 */
package com.alrefen.imcreader.renderer.objects;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.alrefen.imcreader.MainActivity;
import com.alrefen.imcreader.renderer.IssuePDF;
import com.alrefen.imcreader.renderer.PDFPatch;
import com.alrefen.imcreader.util.FileHelper;
import com.alrefen.imcreader.util.JsonHelper;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Map;

public class InteractiveObject extends ObjectView implements ViewTreeObserver.OnGlobalLayoutListener, View.OnClickListener {

    protected JsonObject objectJson;
    protected PDFPatch patch;
    protected JsonObject onLoadActionJson;
    protected JsonObject onTapActionJson;
    protected ObjectDelegate objectDelegate;
    protected ArrayList<InteractiveObject> contentObjectList;
    /**
     * Soft references to the same content objects, walked by removeObjects. nullObjects sets both
     * soft lists to null, so later code must null-check them.
     */
    protected ArrayList<SoftReference<InteractiveObject>> softContentList = new ArrayList<>();
    protected ArrayList<InteractiveObject> nestedObjectList;
    protected ArrayList<SoftReference<InteractiveObject>> softNestedList = new ArrayList<>();
    public Context context;
    protected boolean isActivated = true;
    /**
     * Guards onGlobalLayout so that load actions run at most once per object.
     */
    protected boolean onLoadCalled = false;
    protected boolean addedNestedObjects=false;
    protected boolean userInteractionEnabled = true;
    protected String objectType;
    protected String uriPath;
    protected int objectGroupId;
    protected int objectId;
    /**
     * Copied from the patch in initWithPatch. Without a patch it keeps its default of 0, so every
     * scaled size, border weight, corner radius and top offset becomes 0.
     */
    protected float objectScale;
    /**
     * Degrees per radian, about 57.2958. The JSON rotation is in radians and View.setRotation
     * takes degrees.
     */
    private static float RADIAN_CONVERSION = (float) (180 / Math.PI);

    public InteractiveObject(Context ctx) {
        super(ctx);
        context = ctx;
    }

    /**
     * SETTERS & GETTERS
     */
    public void setObjectJson(JsonObject objectJson){
        this.objectJson = objectJson;
    }
    public JsonObject getOnTapActionJson() {
        return onTapActionJson;
    }
    public JsonObject getOnLoadActionJson() {
        return onLoadActionJson;
    }
    public boolean isActivated() {
        return isActivated;
    }
    public void setActivated(boolean isActivated) {
        this.isActivated = isActivated;
    }


    /**
     * Requires setObjectJson first. The order matters: addHandlers reads the tap actions and
     * interaction flag that setUpStandardProperties sets, and setLayout uses the objectScale
     * copied here.
     */
    public void initWithPatch(PDFPatch patch) {
        if (patch != null) {
            this.patch = patch;
            objectScale = patch.objectScale;
            // Prepares a Looper when the calling thread has none.
            if(Looper.myLooper() == null ) {
                Looper.myLooper();
                Looper.prepare();
            }
        }
        setUpStandardProperties();
        addHandlers();
        setLayout();
    }

    public void setUpStandardProperties() {
        // Each key is optional. A missing key or JSON null leaves the current value, except alpha
        // and objectGroupId, which fall back to defaults.
        if (objectJson.get("objectId") != null && !objectJson.get("objectId").isJsonNull()) {
            objectId = objectJson.get("objectId").getAsInt();
            setId(objectId);
        }
        if (objectJson.get("objectGroupId") != null && !objectJson.get("objectGroupId").isJsonNull()) {
            objectGroupId = objectJson.get("objectGroupId").getAsInt();
            // The group id is also stored as the view tag, as an Integer.
            setTag(objectGroupId);
        }else{
            objectGroupId=0;
        }
        if (objectJson.get("type") != null && !objectJson.get("type").isJsonNull()) {
            objectType = objectJson.get("type").getAsString();
        }
        if (objectJson.get("rotation") != null && !objectJson.get("rotation").isJsonNull()) {
            // Example: a rotation of 1.5708 gives about 90 degrees.
            setRotation(objectJson.get("rotation").getAsFloat()*RADIAN_CONVERSION);
        }
        if (objectJson.get("alpha") != null && !objectJson.get("alpha").isJsonNull()) {
            setAlpha(objectJson.get("alpha").getAsFloat());
        }else{
            // With no alpha the object starts fully transparent. isVisible then reports false, so
            // as a nested object it is not added until its alpha is raised, and getVisibleAlpha
            // supplies 1.0 for showing it.
            setAlpha(0.0f);
        }
        if (objectJson.get("objectLeft") != null && !objectJson.get("objectLeft").isJsonNull() && patch != null) {
            // X is offset by the patch's left edge. Example: left 20, objectLeft 100 and scale 0.5
            // give 20 + 50 = 70. Without a patch X is left unchanged.
            setX(patch.left + Math.round(objectJson.get("objectLeft").getAsFloat() * objectScale));
        }
        if (objectJson.get("objectTop") != null && !objectJson.get("objectTop").isJsonNull()) {
            // Y gets no patch offset and is set even without a patch, in which case the scale is 0
            // and Y becomes 0.
            setY( Math.round(objectJson.get("objectTop").getAsFloat() * objectScale));
        }
        if (objectJson.get("backgroundColor") != null && !objectJson.get("backgroundColor").isJsonNull()) {
            setObjectBackgroundColor(objectJson.get("backgroundColor").getAsString());
        }
        if (objectJson.get("backgroundAlpha") != null && !objectJson.get("backgroundAlpha").isJsonNull()) {
            setBackgroundAlpha(objectJson.get("backgroundAlpha").getAsFloat());
        }
        if (objectJson.get("borderColor") != null && !objectJson.get("borderColor").isJsonNull()) {
            setBorderColor(objectJson.get("borderColor").getAsString());
        }
        if (objectJson.get("borderWeight") != null && !objectJson.get("borderWeight").isJsonNull()) {
            // Border weight and corner radius are scaled like positions, and ObjectView uses them
            // only at its first layout.
            setBorderWeight(objectJson.get("borderWeight").getAsFloat()* objectScale);
        }
        if (objectJson.get("borderAlpha") != null && !objectJson.get("borderAlpha").isJsonNull()) {
            setBorderAlpha(objectJson.get("borderAlpha").getAsFloat());
        }
        if (objectJson.get("cornerRadius") != null && !objectJson.get("cornerRadius").isJsonNull()) {
            setCornerRadius(objectJson.get("cornerRadius").getAsFloat()* objectScale);
        }
        if (objectJson.get("userInteractionEnabled") != null && !objectJson.get("userInteractionEnabled").isJsonNull()) {
            // Only 0 turns interaction off; any other number turns it on.
            if (objectJson.get("userInteractionEnabled").getAsInt() == 0) {
                disableInteraction();
            } else {
                enableInteraction();
            }
        }
        if (objectJson.get("hidden") != null && !objectJson.get("hidden").isJsonNull()) {
            // 0 means visible. Any other number hides the object but keeps its layout space, since
            // it uses INVISIBLE and not GONE.
            if (objectJson.get("hidden").getAsInt() == 0) {
                setVisibility(View.VISIBLE);
            } else {
                setVisibility(View.INVISIBLE);
            }
        }
        if (objectJson.get("onTap") != null && !objectJson.get("onTap").isJsonNull() ) {
            // The value must be a JSON object. An empty one leaves onTapActionJson null, so
            // addHandlers sets no click listener.
            if(objectJson.get("onTap").getAsJsonObject().entrySet().size()>0){
                onTapActionJson = objectJson.get("onTap").getAsJsonObject();
            }
        }
        if (objectJson.get("onLoad") != null && !objectJson.get("onLoad").isJsonNull() ) {
            if(objectJson.get("onLoad").getAsJsonObject().entrySet().size()>0){
                onLoadActionJson = objectJson.get("onLoad").getAsJsonObject();
            }
        }
        if (objectJson.get("contents") != null && !objectJson.get("contents").isJsonNull() ) {
            if(objectJson.get("contents").getAsJsonObject().entrySet().size()>0){
                // Content objects get the delegate as it is at this point, which is null unless
                // addClickDelegate ran before initWithPatch.
                createContentObjects();
            }
        }
        // Here objectJson names a JSON file, and an empty string means none.
        if (objectJson.get("objectJson") != null && !objectJson.get("objectJson").isJsonNull() &&
                !objectJson.get("objectJson").getAsString().equals("")) {
            createNestedObjects();
        }
        if (objectJson.get("uriString") != null && !objectJson.get("uriString").isJsonNull()) {
            uriPath=objectJson.get("uriString").getAsString();
        }
    }

    public void createContentObjects(){
        // JsonHelper builds the objects from the contents object with this object's patch. Each
        // one gets the current delegate and is added as a child view at once.
        contentObjectList=new JsonHelper().getObjects(getContext(), objectJson.get("contents").getAsJsonObject(), patch);
        if(contentObjectList!=null && contentObjectList.size()>0){
            for (InteractiveObject obj: contentObjectList) {
                SoftReference<InteractiveObject> softObject= new SoftReference<>(obj);
                softObject.get().addClickDelegate(objectDelegate);
                softContentList.add(softObject);
                addView(softObject.get());
            }
        }
    }
    public void createNestedObjects(){
        // Without an issue id no nested objects are made.
        if(IssuePDF.getInstance().getIssueId()!=null) {
            // The name is joined to the issue's download folder and a doubled slash is collapsed,
            // so "pages/a.json" and "/pages/a.json" both give the folder plus "/pages/a.json".
            String path=FileHelper.getDownloadDirectory(IssuePDF.getInstance().getIssueId().toString(), MainActivity.proofingEnabled)+ ("/"+objectJson.get("objectJson").getAsString()).replace("//","/");
            // The check only asks that "json" appear somewhere in the path. A patch is needed
            // because it is cloned.
            if(path.contains("json") && patch!=null) {
                PDFPatch newPatch = (PDFPatch) patch.clone();
                // Nested objects sit inside this view, so their patch starts at left 0 instead of
                // at the page patch's left edge.
                newPatch.left = 0;
                nestedObjectList = new JsonHelper().getObjects(getContext(), path, newPatch);
                if (nestedObjectList != null && nestedObjectList.size() > 0) {
                    for (InteractiveObject obj : nestedObjectList) {
                        SoftReference<InteractiveObject> softObject = new SoftReference<>(obj);
                        softObject.get().addClickDelegate(objectDelegate);
                        // These are not added as views here. onGlobalLayout adds each one once it
                        // is visible and passes it the delegate again at that point.
                        softNestedList.add(softObject);
                    }
                }
            }
        }
    }

    //Handlers for obj tap or load
    private void addHandlers(){
        // Both conditions come from setUpStandardProperties, so an object with no tap actions, or
        // with interaction off, gets no listener.
        if(userInteractionEnabled && getOnTapActionJson()!=null){
            setOnClickListener(this);
        }
        // Its callback, onGlobalLayout, adds nested objects and fires the load actions.
        getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    // The window's observer would keep a detached object and call it on every layout, so the
    // callback leaves it at detach and joins it again when the object is attached again.
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Removing first keeps the listener from being registered twice when addHandlers has
        // already added it.
        getViewTreeObserver().removeOnGlobalLayoutListener(this);
        getViewTreeObserver().addOnGlobalLayoutListener(this);
    }
    @Override
    protected void onDetachedFromWindow() {
        getViewTreeObserver().removeOnGlobalLayoutListener(this);
        super.onDetachedFromWindow();
    }

    //For EventAction on tap
    public void addClickDelegate(ObjectDelegate delegate){
        // Tap actions, load actions and child objects all send their EventActions to this
        // delegate. With none set, actions are parsed and then dropped.
        objectDelegate=delegate;
    }

    //Interactivity enable/disable
    public void enableInteraction(){
        userInteractionEnabled=true;
        // Clickable is set here, but disableInteraction does not clear it. onClick checks the flag
        // instead, so a tap on a disabled object does nothing.
        setClickable(true);
    }
    public void disableInteraction(){
        userInteractionEnabled=false;
    }

    //Hide/ Show
    public void hideObject(){
        setVisibility(View.INVISIBLE);
    }
    public void showObject(){
        setVisibility(View.VISIBLE);
        // Runs this object's layout callback so nested objects that have just become visible are
        // added without waiting for the next layout pass.
        onGlobalLayout();
    }

    /**
     * Remove nested and content objects from this object
     */
    public void removeObjects() {
        // Nested objects are torn down recursively before removal. Content objects are cleared
        // through their own removeAllViews, which also runs removeObjects.
        if (nestedObjectList != null && nestedObjectList.size()>0) {
            if(softNestedList!=null && softNestedList.size()>0) {
                for (SoftReference<InteractiveObject> obj : softNestedList) {
                    // A cleared soft reference is skipped.
                    if(obj.get()!=null) {
                        obj.get().removeObjects();
                        obj.get().removeAllViews();
                        removeView(obj.get());
                    }
                }
                softNestedList.clear();
            }
            nestedObjectList.clear();
        }
        if (contentObjectList != null && contentObjectList.size()>0) {
            if(softContentList!=null && softContentList.size()>0){
                for (SoftReference<InteractiveObject> obj : softContentList) {
                    if (obj.get() != null) {
                        obj.get().removeAllViews();
                        removeView(obj.get());
                    }
                }
                softContentList.clear();
            }
            contentObjectList.clear();
        }
        // Runs even when there were no children, so the object always loses its JSON, patch,
        // actions and delegate here.
        nullObjects();
    }

    //Nullify Objects
    private void nullObjects(){
        // After this the soft lists are null, which the null checks in onGlobalLayout and
        // removeObjects handle. setUpStandardProperties cannot run again because objectJson is
        // gone.
        objectDelegate=null;
        objectJson=null;
        patch=null;
        onTapActionJson=null;
        onLoadActionJson=null;
        if(contentObjectList!=null) {
            contentObjectList.clear();
            contentObjectList=null;
        }
        if(softContentList!=null) {
            softContentList.clear();
            softContentList=null;
        }
        if(nestedObjectList!=null){
            nestedObjectList.clear();
            nestedObjectList=null;
        }
        if(softNestedList!=null) {
            softNestedList.clear();
            softNestedList=null;
        }
    }

    //Layout params for object
    public void setLayout() {
        // Both keys must be present and non-null, and a patch is needed. Otherwise the view keeps
        // its current layout params.
        if(objectJson.get("objectWidth")!=null && objectJson.get("objectHeight")!=null) {
            if(!objectJson.get("objectWidth").isJsonNull() && !objectJson.get("objectHeight").isJsonNull()) {
                // The values are read as strings and parsed, so both numbers and numeric strings
                // work. A non-numeric string throws NumberFormatException.
                float objectWidth=Float.valueOf(objectJson.get("objectWidth").getAsString())* objectScale;
                float objectHeight=Float.valueOf(objectJson.get("objectHeight").getAsString())* objectScale;
                if(patch!=null) {
                    if (patch.maxWidth > 0 && objectWidth > patch.maxWidth) {
                        // This caps the width at maxWidth, for example 1200 * (1000 / 1200) =
                        // 1000. Width and height are capped separately, so the aspect ratio can
                        // change.
                        objectWidth = objectWidth * (patch.maxWidth / objectWidth);
                    }
                    if (patch.maxHeight > 0 && objectHeight > patch.maxHeight) {
                        objectHeight = objectHeight * (patch.maxHeight / objectHeight);
                    }
                    // Sizes are rounded to whole pixels, so 99.6 becomes 100.
                    setLayoutParams(new RelativeLayout.LayoutParams(Math.round(objectWidth), Math.round(objectHeight)));
                }
            }
        }
    }

    public Float getVisibleAlpha (){
        // An alpha of 0, a missing or null alpha, or a removed object gives 1.0, the alpha to use
        // when the object is shown.
        if(objectJson != null && objectJson.get("alpha") != null && !objectJson.get("alpha").isJsonNull() && objectJson.get("alpha").getAsFloat()> 0.0f){
            return objectJson.get("alpha").getAsFloat();
        }else {
            return 1.0f;
        }
    }

    public boolean isVisible(){
        // Both a non-zero alpha and VISIBLE are needed. INVISIBLE, or alpha 0, counts as not
        // visible.
        if(getAlpha() > 0.0f && getVisibility() == VISIBLE){
            return true;
        }else
            return false;
    }

    public void resetView(){}
    /**
     * Layout Changed: Add nested objects and fire load actions once
     */
    @Override
    public void onGlobalLayout() {
        // The parent check stops an object from being added twice over repeated layout passes.
        // Objects not visible yet are retried on later passes.
        if(!addedNestedObjects && softNestedList!=null && softNestedList.size()>0) {
            // Only the nested list is walked here; content objects were already added in
            // createContentObjects.
            for (SoftReference<InteractiveObject> obj : softNestedList) {
                if(obj.get()!=null && obj.get().isVisible()) {
                    if(obj.get().getParent()==null) {
                        addView(obj.get());
                        obj.get().addClickDelegate(objectDelegate);
                    }
                }
            }
        }
        // onLoadCalled is set even when nothing ran, so a delegate set after the first layout
        // never gets the load actions.
        if(!onLoadCalled){
            JsonObject jsonActionList=getOnLoadActionJson();
            if(jsonActionList!=null && jsonActionList.entrySet().size()>0){
                Gson gson=new Gson();
                for (Map.Entry<String, JsonElement> actionElement : jsonActionList.entrySet()) {
                    // Each entry's value, not its key, is parsed into an EventAction. Actions run
                    // in the JSON object's entry order.
                    EventAction eventAction=gson.fromJson(actionElement.getValue(), EventAction.class);
                    if(eventAction!=null && objectDelegate!=null) {
                        objectDelegate.processEventAction(eventAction);
                    }
                }
            }
            onLoadCalled=true;
        }
    }
    /**
     * Click object
     * Fired Event Action associated with object
     * @param v view
     */
    @Override
    public void onClick(View v) {
        // Checked again here because the listener may already be set when interaction is turned
        // off later.
        if(userInteractionEnabled){
            JsonObject jsonActionList=getOnTapActionJson();
            if(jsonActionList!=null && jsonActionList.entrySet().size()>0){
                Gson gson=new Gson();
                for (Map.Entry<String, JsonElement> actionElement : jsonActionList.entrySet()) {
                    EventAction eventAction=gson.fromJson(actionElement.getValue(), EventAction.class);
                    if(eventAction!=null && objectDelegate!=null) {
                        objectDelegate.processEventAction(eventAction);
                        // Redraws after each action that the delegate handled.
                        invalidate();
                    }
                }
            }
        }
    }

    @Override
    public void removeAllViews(){
        // Children and state are cleared first, then the drawing cache and the layout's own views.
        removeObjects();
        destroyDrawingCache();
        removeAllViewsInLayout();
        super.removeAllViews();
    }
}
