/*
 * Shows one reader page: it inflates a page layout, sizes its interactive and object containers to
 * fit the page on screen, and lays interactive objects read from the page's JSON over it.
 * showInteractiveLayer loads those objects once through addObjects. hideInteractiveLayer or
 * cleanUp removes them and resets objectsLoaded, so the next show loads them again. Taps on
 * objects come back through processEventAction, which fades single objects or tagged groups in or
 * out, or hands a URI to URIHelper. setPage must run before setupView, because the sizing and the
 * object lookup read page and position from IssuePDF.
 */
package com.alrefen.imcreader.renderer.pageviews;

import android.app.Activity;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.alrefen.imcreader.R;
import com.alrefen.imcreader.objects.ZoomableRelativeLayout;
import com.alrefen.imcreader.renderer.ClickDelegate;
import com.alrefen.imcreader.renderer.IssuePDF;
import com.alrefen.imcreader.renderer.PDFPatch;
import com.alrefen.imcreader.renderer.RendererActivity;
import com.alrefen.imcreader.renderer.objects.EventAction;
import com.alrefen.imcreader.renderer.objects.InteractiveObject;
import com.alrefen.imcreader.renderer.objects.ObjectDelegate;
import com.alrefen.imcreader.util.JsonHelper;
import com.alrefen.imcreader.util.SupportUtilities;
import com.alrefen.imcreader.util.URIHelper;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Iterator;

public class BasePageView implements ClickDelegate, ObjectDelegate {
    protected View view;
    protected ZoomableRelativeLayout interactiveContainer;
    protected RelativeLayout objectContainer;

    /**
     * The list JsonHelper returned for this page; softObjectList holds its non-null entries, which
     * are the views actually added to objectContainer and later detached by removeObjects.
     */
    protected ArrayList<InteractiveObject> nestedObjectList;
    protected ArrayList<InteractiveObject> softObjectList = new ArrayList<InteractiveObject>();
    protected AsyncTask<Void,Void,ArrayList<InteractiveObject>> loadObjectsTask;

    /**
     * While true, showInteractiveLayer and hideInteractiveLayer do nothing.
     */
    protected boolean rotatePage = false;
    /**
     * Set by addObjects so objects are added only once; removeObjects clears it so they can be
     * loaded again.
     */
    protected boolean objectsLoaded = false;

    protected RendererActivity rendererActivity;

    /**
     * Both are read by the sizing and object code, so setPage must set them before setupView runs.
     */
    public int page;
    public int position;

    public BasePageView(Activity activity, LayoutInflater inflater, ViewGroup container) {
        // getViewLayoutId is called from the constructor, so a subclass override runs before the
        // subclass's own fields are initialised and must not depend on them.
        view = inflater.inflate(getViewLayoutId(), container, false);
        rendererActivity = (RendererActivity) activity;
    }

    public View getView() {
        return view;
    }

    /**
     * Runs after setPage. A layout without either container still works, because every later use
     * checks for null.
     */
    protected void setupView() {
        interactiveContainer = (ZoomableRelativeLayout) view.findViewById(R.id.interactiveContainer);
        objectContainer = (RelativeLayout) view.findViewById(R.id.objectContainer);

        if(interactiveContainer != null) {
            interactiveContainer.setClickDelegate(this);
        }

        setViewLayoutParameters();
    }

    protected void setViewLayoutParameters() {
        if(rendererActivity != null) {
            // Fits the page inside the screen: first scale to the screen width, then fall back to
            // the screen height if the page would be too tall. Example: screen 1200x1800 and page
            // 400x900 give scale 3 and height 2700, which is over 1800, so scale becomes 1800/900
            // = 2 and the containers become 800x1800.
            float scale = SupportUtilities.getScreenWidth(rendererActivity) / IssuePDF.getInstance().getWidth(page,position);

            if((IssuePDF.getInstance().getHeight(page,position) * scale) > SupportUtilities.getScreenHeight(rendererActivity)) {
                scale = SupportUtilities.getScreenHeight(rendererActivity) / IssuePDF.getInstance().getHeight(page,position);
            }

            int width = Math.round(IssuePDF.getInstance().getWidth(page,position) * scale);
            int height = Math.round(IssuePDF.getInstance().getHeight(page,position) * scale);

            // The layout params are changed only when both sides round to a positive size, so a
            // page whose size is zero keeps the layout's own sizes.
            if(width > 0 && height > 0) {

                if(interactiveContainer != null) {
                    FrameLayout.LayoutParams ip = (FrameLayout.LayoutParams) interactiveContainer.getLayoutParams();

                    if(ip != null) {
                        ip.width = width;
                        ip.height = height;

                        interactiveContainer.setLayoutParams(ip);
                    }
                }

                if(objectContainer != null) {
                    RelativeLayout.LayoutParams op = (RelativeLayout.LayoutParams) objectContainer.getLayoutParams();

                    if(op != null) {
                        op.width = width;
                        op.height = height;

                        objectContainer.setLayoutParams(op);
                    }
                }
            }
        }
    }

    public void cancelRunningTask() {
        if(loadObjectsTask != null) {

            // A task that has already finished is not cancelled, but the reference is dropped in
            // every case.
            if(loadObjectsTask.getStatus() == AsyncTask.Status.RUNNING || loadObjectsTask.getStatus() == AsyncTask.Status.PENDING) {
                loadObjectsTask.cancel(true);
            }
            loadObjectsTask = null;
        }
    }

    /**
     * Teardown happens only when nestedObjectList has entries. objectsLoaded is reset even when
     * there is nothing to remove.
     */
    public void removeObjects() {
        if(nestedObjectList != null && nestedObjectList.size() > 0) {

            if(softObjectList != null && softObjectList.size() > 0) {
                InteractiveObject io;
                for(Iterator<InteractiveObject> iterator = softObjectList.iterator(); iterator.hasNext(); ) {
                    io = iterator.next();

                    if(io != null) {
                        // Each object is detached from the container and its own children are
                        // released before both lists are cleared.
                        if(objectContainer != null)
                            objectContainer.removeView(io);
                        io.removeObjects();
                        io.removeAllViews();
                        io.destroyDrawingCache();
                    }
                }
            }
            nestedObjectList.clear();
            softObjectList.clear();
        }

        objectsLoaded = false;
    }

    /**
     * Releases the objects, then both containers, then the root view, and nulls each reference.
     * After this, getView returns null and addObjects does nothing, because objectContainer is
     * null.
     */
    public void cleanUp() {
        if(objectContainer != null) {
            removeObjects();
            objectContainer.invalidate();
            objectContainer.destroyDrawingCache();
            objectContainer.removeAllViewsInLayout();
            objectContainer.removeAllViews();
            objectContainer = null;
        }

        if(interactiveContainer != null) {
            interactiveContainer.invalidate();
            interactiveContainer.destroyDrawingCache();
            interactiveContainer.removeAllViewsInLayout();
            interactiveContainer.removeAllViews();
            interactiveContainer = null;
        }

        if(view != null) {
            view.clearFocus();
            view.destroyDrawingCache();
            view = null;
        }

        System.gc();
    }

    protected int getViewLayoutId() {
        return R.layout.single_page_fragment;
    }

    @Override
    public void processEventAction(EventAction eventAction) {
        // showObjectHideGroup hides the group first and then shows the object, so an object that
        // belongs to that group ends up visible. transitionDuration and any unknown type are
        // ignored.
        switch(eventAction.getActionType()) {
            case "showObject":
                showObject(eventAction);
                break;
            case "hideObject":
                hideObject(eventAction);
                break;
            case "showGroup":
                showGroup(eventAction);
                break;
            case "hideGroup":
                hideGroup(eventAction);
                break;
            case "showObjectHideGroup":
                hideGroup(eventAction);
                showObject(eventAction);
                break;
            case "uriString":
                navigateAction(eventAction);
                break;
            case "transitionDuration":
            default:
                break;
        }
    }

    public void addObjects(PDFPatch patch) {
        // objectsLoaded is set before the manifest check, so a page without objects is also marked
        // as loaded until removeObjects resets it.
        if(!objectsLoaded && objectContainer != null) {
            objectsLoaded = true;

            if(IssuePDF.getInstance().getIssue().isManifest() && IssuePDF.getInstance().hasObjects(page, position)) {
                patch.position = position;

                if(patch != null && objectContainer != null) {
                    // Object coordinates are scaled from PDF units to the container's current
                    // pixel width. Example: a 1200 px wide container, a 600 unit wide page and
                    // patch.scale 1 give objectScale 2.
                    patch.objectScale = objectContainer.getWidth() / IssuePDF.getInstance().getWidth(page, position) * patch.scale;
                }

                JsonHelper jsonHelper = new JsonHelper();
                nestedObjectList = jsonHelper.getObjects(rendererActivity, IssuePDF.getInstance().getObjectJsonPathForPage(page, position), patch);

                if(nestedObjectList != null) {
                    for(InteractiveObject interactiveObject : nestedObjectList) {
                        if(interactiveObject != null) {
                            // Each object reports its events to this view, which routes them
                            // through processEventAction.
                            interactiveObject.addClickDelegate(this);
                            softObjectList.add(interactiveObject);
                            objectContainer.addView(interactiveObject);
                        }
                    }
                }


            }

        }
    }

    protected void showObject(EventAction action) {
        // The object is looked up by id among objectContainer's descendants. If no
        // InteractiveObject has that id, nothing happens.
        SoftReference<InteractiveObject> interactiveObject = new SoftReference<InteractiveObject>((InteractiveObject)objectContainer.findViewById(action.getObjectId()));

        if(interactiveObject.get() != null) {
            AlphaAnimation anim = new AlphaAnimation(0.0f, interactiveObject.get().getVisibleAlpha());
            // The transition duration is in seconds and the animation takes milliseconds: 0.5
            // becomes 500.
            anim.setDuration((long)(action.getTransitionDuration() * 1000));
            interactiveObject.get().showObject();
            interactiveObject.get().startAnimation(anim);
        }
    }

    /**
     * Only a visible object is faded out. Its child objects are reset; its plain views (an image,
     * a web or video view) are left as they are.
     */
    protected void hideObject(EventAction action) {
        SoftReference<InteractiveObject> interactiveObject = new SoftReference<InteractiveObject>((InteractiveObject)objectContainer.findViewById(action.getObjectId()));

        if(interactiveObject.get() != null && interactiveObject.get().isVisible()) {
            AlphaAnimation anim = new AlphaAnimation(interactiveObject.get().getVisibleAlpha(), 0.0f);
            anim.setDuration((long)(action.getTransitionDuration() * 1000));
            interactiveObject.get().startAnimation(anim);
            interactiveObject.get().hideObject();

            // Only direct children that are InteractiveObjects are reset; deeper descendants are
            // not reached by this loop.
            for(int i = 0; i < interactiveObject.get().getChildCount(); i++) {
                if (interactiveObject.get().getChildAt(i) instanceof InteractiveObject)
                    ((InteractiveObject)interactiveObject.get().getChildAt(i)).resetView();
            }
        }
    }

    protected void showGroup(EventAction action) {
        // Every view under objectContainer tagged with the group id is collected. Views that are
        // not InteractiveObjects are skipped.
        ArrayList<SoftReference<View>> views = SupportUtilities.findViewsByTag(objectContainer, action.getGroupId());

        for(SoftReference<View> interactiveObject : views) {
            if(interactiveObject != null && interactiveObject.get() != null && interactiveObject.get() instanceof InteractiveObject ) {
                AlphaAnimation anim = new AlphaAnimation(0.0f, ((InteractiveObject) interactiveObject.get()).getVisibleAlpha());
                anim.setDuration((long)(action.getTransitionDuration() * 1000));
                ((InteractiveObject) interactiveObject.get()).showObject();
                interactiveObject.get().startAnimation(anim);
            }
        }
    }

    protected void hideGroup(EventAction action) {
        ArrayList<SoftReference<View>> views = SupportUtilities.findViewsByTag(objectContainer, action.getGroupId());

        for(SoftReference<View> interactiveObject : views) {
            // Unlike showGroup, members that are already hidden are skipped, so they get no fade.
            if(interactiveObject != null && interactiveObject.get() != null && interactiveObject.get() instanceof  InteractiveObject && ((InteractiveObject) interactiveObject.get()).isVisible()) {
                AlphaAnimation anim = new AlphaAnimation(((InteractiveObject) interactiveObject.get()).getVisibleAlpha(), 0.0f);
                anim.setDuration((long)(action.getTransitionDuration() * 1000));
                ((InteractiveObject) interactiveObject.get()).hideObject();
                interactiveObject.get().startAnimation(anim);
            }
        }
    }

    protected void navigateAction(EventAction action) {
        URIHelper uriHelper = URIHelper.getInstance();
        uriHelper.processURIStream(action.getUriPath(), rendererActivity);
    }

    @Override
    public void showInteractiveLayer() {
        // Each call builds a fresh default patch. addObjects ignores the call once objects are
        // loaded.
        if(!rotatePage) {
            PDFPatch patch = new PDFPatch();
            addObjects(patch);
        }
    }

    @Override
    public void hideInteractiveLayer() {
        if(!rotatePage) {
            if(interactiveContainer != null) {
                // Zoom is reset before the objects are removed, so the next showInteractiveLayer
                // sizes objects against the unzoomed container width.
                interactiveContainer.scaleViewToOriginal();
            }
            cancelRunningTask();
            removeObjects();
        }
    }

    /**
     * Whether this view shows the reader's current page (in landscape, the left-hand page of the
     * current position), the one page whose custom interface the overlay shows.
     */
    protected boolean isCurrentPage() {
        int current = rendererActivity.getCurrentPage();
        if (SupportUtilities.isLandscape(rendererActivity)) {
            // Math.max keeps the value at least 0, so a negative left-hand position compares as
            // page 0.
            current = Math.max(0, IssuePDF.getInstance().pagePositionForLeftHandPage(current));
        }
        return current == page;
    }

    /**
     * Must be called before setupView or getView, since sizing and object loading read these
     * fields.
     */
    public void setPage(int page, int position) {
        this.page = page;
        this.position = position;
    }
}
