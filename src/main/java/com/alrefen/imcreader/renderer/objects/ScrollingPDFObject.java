package com.alrefen.imcreader.renderer.objects;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.alrefen.imcreader.MainActivity;
import com.alrefen.imcreader.R;
import com.alrefen.imcreader.renderer.IssuePDF;
import com.alrefen.imcreader.renderer.PDFPatch;
import com.alrefen.imcreader.util.FileHelper;
import com.alrefen.imcreader.util.JsonHelper;

import java.lang.ref.SoftReference;
import java.util.Map;

/**
 * 
 * Scrolling PDF Object
 * 
 * PDF Object with Scrolling
 * 
 * Has Verticle and Horizontal Scrolling 
 * 
 * Uses touch to have smooth scrolling
 * 
 * Contains a nested set of objects to display
 * 
 * 
 */
public class ScrollingPDFObject extends InteractiveObject {
    
    // ---------------------------------------------- Private Variables ---------------------------------------------- //
    
    private boolean disallowInterceptTouchEvent = true;
    private float mx, my;
    private float curX, curY;
      
    private RelativeLayout scrollViewContainer;
    private ScrollView verticalScrollView;
    private HorizontalScrollView horizontalScrollView;
    private RelativeLayout panningRelativeLayout;
    
    private RelativeLayout testRelativeLayout;
    
    // ---------------------------------------------- Overridden Methods ---------------------------------------------- //
    
    public ScrollingPDFObject(Context context) {    
        super(context);
      
        // Inflating layout
        this.scrollViewContainer = (RelativeLayout) ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.scrolling_content_layout, null);
        
        this.verticalScrollView = (ScrollView) scrollViewContainer.findViewById(R.id.verticalScrollView);
        this.horizontalScrollView = (HorizontalScrollView) this.verticalScrollView.findViewById(R.id.horizontalScrollView);      
        this.panningRelativeLayout = (RelativeLayout) this.horizontalScrollView.findViewById(R.id.panLayout);
        
        // Scrolling stops at the content edges with no overscroll effect.
        this.verticalScrollView.setOverScrollMode(ScrollView.OVER_SCROLL_NEVER);
        this.horizontalScrollView.setOverScrollMode(HorizontalScrollView.OVER_SCROLL_NEVER);

        this.testRelativeLayout = new RelativeLayout(getContext());
        
        this.scrollViewContainer.addView(testRelativeLayout);
        
        this.addView(this.scrollViewContainer);    
    }
    
    // ------------------------------ Nested Object Methods --------------------------------- // 

    /**
     * createContentObjects - Generates the content of an object
     *
     * adds objects from a json array into a list before looping through to create
     *  objects from this json array
     *
     * This allows for images, overlays, audio objects and many other object types to appear on the object    
     */
    public void createContentObjects() {
        // objectWidth and objectHeight are required here, unlike in setLayout. Both are scaled by
        // objectScale, so 400 at a scale of 1.5 becomes 600.
        int objectWidth = Math.round(objectJson.get("objectWidth").getAsInt() * objectScale);
        int objectHeight = Math.round(objectJson.get("objectHeight").getAsInt() * objectScale);
        
        // The patch origin is 0,0, so contents are placed relative to this object rather than the
        // page.
        PDFPatch patch = new PDFPatch(0, 0, objectWidth, objectHeight);
        
        contentObjectList = new JsonHelper().getObjects(getContext(), objectJson.get("contents").getAsJsonObject(), patch);
        
        if (contentObjectList != null && contentObjectList.size() > 0) {

            for (InteractiveObject object : contentObjectList) {
                // contentObjectList still holds the object strongly at this point, so get() is
                // non-null.
                SoftReference<InteractiveObject> contentSoft = new SoftReference<InteractiveObject>(object);
                contentSoft.get().addClickDelegate(objectDelegate);
                softContentList.add(contentSoft);
                this.panningRelativeLayout.addView(contentSoft.get());
            }
        }
    }
    
    /**
     * createNestedObjects - Generates the nested set of objects for a parent object
     * The objectJson objects usually is another full object
     * 
     * This method allows for another object to be included within an object
     * 
     * It parses a json document to create the objects instead of the usual way of parsing
     * a json array
     */
    public void createNestedObjects() {
        
        if (IssuePDF.getInstance().getIssueId() != null) {
            // Prefixing "/" and collapsing "//" gives exactly one separator whether or not the
            // stored value starts with a slash. Both "a/b.json" and "/a/b.json" become dir +
            // "/a/b.json".
            String contentPath = FileHelper.getDownloadDirectory(IssuePDF.getInstance().getIssueId().toString(), MainActivity.proofingEnabled) + ("/" + objectJson.get("objectJson").getAsString()).replace("//", "/");
          
            // Nested objects load only when the path contains "json" and a patch has been set.
            if ((contentPath.contains("json")) && patch != null) {
                
                nestedObjectList = new JsonHelper().getObjects(getContext(), contentPath, this.patch);
                
                if (nestedObjectList != null && nestedObjectList.size() > 0) {
                    for (InteractiveObject nestedObject : nestedObjectList) {
                        SoftReference<InteractiveObject> contentSoft = new SoftReference<InteractiveObject>(nestedObject);
                        contentSoft.get().addClickDelegate(objectDelegate);
                        softNestedList.add(contentSoft);
                    }
                }
                
            }        
        }
    }

    /**
     * onGlobalLayout - sets up the appearance of this object during initial launch
     *
     * All objects contain a pointer called objectDelegate that runs interactions for multiple objects
     * This allows for these interactions to be called throughout the objects
     */
    @SuppressWarnings("deprecation")
    public void onGlobalLayout() {   
        if (!this.addedNestedObjects && softNestedList != null && softNestedList.size() > 0) {
            for (SoftReference<InteractiveObject> object : this.softNestedList) {
            
                // Verify if the object is null - otherwise ignore
                // Verify if the object has a visibility state - otherwise ignore
                // Verify if the object has already been added to the layout - otherwise ignore
                if ((object.get() != null) && (object.get().isVisible() == true) && (object.get().getParent() == null)) {
                    this.panningRelativeLayout.addView(object.get());
                    object.get().addClickDelegate(objectDelegate);
                }
            }  
 
        }
                        
        // onGlobalLayout can run on every layout pass, and this flag makes the onLoad actions fire
        // only once. They are still marked as done when there is no delegate to run them.
        if (this.onLoadCalled == false) {
        
            JsonObject currentOnLoadActionJson = getOnLoadActionJson();
            
            if (currentOnLoadActionJson != null && currentOnLoadActionJson.entrySet().size() > 0) {

                Gson gson = new Gson();

                for (Map.Entry<String, JsonElement> action : currentOnLoadActionJson.entrySet()) {                    
                    EventAction eventObject = gson.fromJson(action.getValue(), EventAction.class);
                
                    // Check if object is correct and progress to the next stage of actions
                    if (eventObject != null) {
                        if (this.objectDelegate != null) {
                            this.objectDelegate.processEventAction(eventObject);
                        }
                    }
                }
            }        
            this.onLoadCalled = true;
        }
    }    
    
    /**
     * setLayout - sets the layout parameters for the object
     * Allows the object to determine scale if required
     */
    public void setLayout() {
        // Layout params change only when both dimensions are present and non-null. Otherwise the
        // existing params stay.
        if(objectJson.get("objectWidth") != null && objectJson.get("objectHeight") != null && !objectJson.get("objectWidth").isJsonNull() && !objectJson.get("objectHeight").isJsonNull()) {
            int scrollViewWidth = Math.round(objectJson.get("objectWidth").getAsInt() * objectScale);
            int scrollViewHeight = Math.round(objectJson.get("objectHeight").getAsInt() * objectScale);
            
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(scrollViewWidth, scrollViewHeight);
            setLayoutParams(layoutParams);
        }
    }
    
    
    /**
     * removeObjects - removes content and nested objects
     * Sets the scroll views to null to clear as much memory as possible when object is removed
     * 
     * This method allows for cleanup and clearing of memory
     */
    public void removeObjects() {

        // Nested children are released only when nestedObjectList has entries. The view fields are
        // nulled in every case.
        if (this.nestedObjectList != null && this.nestedObjectList.size() > 0) {
            if (this.softNestedList != null && this.softNestedList.size() > 0) {
                for (SoftReference<InteractiveObject> object : softNestedList) {  
                    if (object.get() != null) {
                        object.get().removeObjects();
                        object.get().removeAllViews();
                    }
                }
                softNestedList.clear();
            }        
            this.nestedObjectList.clear();
            scrollViewContainer.removeAllViews();
        }
        
        scrollViewContainer = null;
        panningRelativeLayout = null;
        verticalScrollView = null;
        horizontalScrollView = null; 
        
        super.removeObjects();
    }
    
    
    public void removeAllViews() {
        removeObjects();      
        
        if (scrollViewContainer != null) {
            scrollViewContainer.destroyDrawingCache();
            scrollViewContainer.removeAllViewsInLayout();
            scrollViewContainer.removeAllViews();
            scrollViewContainer = null;
            
            horizontalScrollView.removeAllViews();
            verticalScrollView.removeAllViews();
            
            horizontalScrollView = null;
            verticalScrollView = null;
            
            panningRelativeLayout.removeAllViews();
            panningRelativeLayout.destroyDrawingCache();
            panningRelativeLayout.removeAllViews();
            
            panningRelativeLayout = null;
            
            this.testRelativeLayout.destroyDrawingCache();
            this.testRelativeLayout.removeAllViewsInLayout();
            this.testRelativeLayout.removeAllViews();
        }
        super.removeAllViews();
    }
    
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {      
        switch (event.getAction()) { 
            
            case MotionEvent.ACTION_MOVE:
                curX = event.getX(); 
                curY = event.getY(); 
                // This is manual panning. Both scroll views move by the same delta from the
                // previous touch point, and the content moves opposite to the finger. For example,
                // mx 100 and curX 120 give scrollBy(-20).
                this.verticalScrollView.scrollBy((int) (mx - curX), (int) (my - curY)); 
                this.horizontalScrollView.scrollBy((int) (mx - curX), (int) (my - curY)); 
                mx = curX; 
                my = curY; 
    
            	// The parent is kept from intercepting only while the horizontal view is strictly
            	// between its left and right ends. At either edge the parent may take over the
            	// gesture.
            	if (this.horizontalScrollView.getScrollX() > 0 &&  (this.horizontalScrollView.getScrollX() + this.horizontalScrollView.getWidth()) < this.panningRelativeLayout.getWidth()) {
            	    
            		if (this.getParent() != null) {
            			this.getParent().requestDisallowInterceptTouchEvent(disallowInterceptTouchEvent);
            		}
            		
                    return super.dispatchTouchEvent(event);
                }
    
            	if (this.getParent() != null) {
            		this.getParent().requestDisallowInterceptTouchEvent(false);
            	}
            	
                return super.dispatchTouchEvent(event);
            
            case MotionEvent.ACTION_UP:
                // The final delta from the last move is applied on release.
                curX = event.getX(); 
                curY = event.getY();
                this.verticalScrollView.scrollBy((int) (mx - curX), (int) (my - curY)); 
                this.horizontalScrollView.scrollBy((int) (mx - curX), (int) (my - curY)); 
                break;
        
            // The anchor point is recorded here. Without it, the first move would scroll by the
            // distance from a stale position.
            case MotionEvent.ACTION_DOWN: 
                mx = event.getX(); 
                my = event.getY();
                Log.v("IMCReader", "PDF HIT");
                break;    
                
            default:
                break;
        }
        
        // Down, up and other actions always block interception, so a gesture starts inside this
        // object.
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(disallowInterceptTouchEvent);
        }
        
        return super.dispatchTouchEvent(event);
    }
}
