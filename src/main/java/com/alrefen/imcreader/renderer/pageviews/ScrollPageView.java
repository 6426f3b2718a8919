/*
 * Shows a stack of pages for one page index as a vertical scroll. Each position in the stack gets
 * a low-resolution image in lowResContainer and a high-resolution HQImageView in hqContainer, and
 * the two are matched by tags ending in the position number. setupView fills the low-res images
 * and sizes the containers to the whole stack, then posts a task that loads objects and the
 * high-res views once layout has given hqContainer a width. Scrolling calls lazyLoadHQImages,
 * which renders views that are on screen and clears those that are not. imageLoaded hides a
 * low-res image once its high-res view is drawn, and removeHQImage, hideInteractiveLayer and
 * lazyLoadHQImages show low-res images again.
 */
package com.alrefen.imcreader.renderer.pageviews;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.alrefen.imcreader.R;
import com.alrefen.imcreader.objects.ObservableScroller;
import com.alrefen.imcreader.renderer.HQImageView;
import com.alrefen.imcreader.renderer.ImageDelegate;
import com.alrefen.imcreader.renderer.IssuePDF;
import com.alrefen.imcreader.renderer.PDFPatch;
import com.alrefen.imcreader.util.SupportUtilities;

public class ScrollPageView extends BasePageView implements ObservableScroller.OnScrollViewListener, ImageDelegate {
    private LinearLayout hqContainer;
    private LinearLayout lowResContainer;
    private ObservableScroller scrollView;

    /**
     * Tag prefixes; the stack position is appended, so the third page's views are found as
     * HIGH_RES_TAG + 2 and LOW_RES_TAG + 2.
     */
    private static final String HIGH_RES_TAG = "HIGH_RES_TAG";
    private static final String LOW_RES_TAG = "LOW_RES_TAG";

    /**
     * Guards addHQImages. removeHQImage and cleanUp reset it.
     */
    private boolean imagesLoaded = false;

	/**
	 * Inflates the scroll page layout and keeps the renderer activity.
	 */
	public ScrollPageView(Activity activity, LayoutInflater inflater, ViewGroup container) {
		super(activity, inflater, container);
	}

	@Override
	public void setupView() {
		// The subclass containers are found and filled first. super.setupView then calls the
		// overridden setViewLayoutParameters, which needs lowResContainer and hqContainer.
		scrollView = (ObservableScroller) view.findViewById(R.id.pdfFragmentFrame);
		scrollView.setOnScrollViewListener(this);

		hqContainer = (LinearLayout) view.findViewById(R.id.hqContainer);
        hqContainer.setClickable(false);
        hqContainer.setEnabled(false);

		lowResContainer = (LinearLayout) view.findViewById(R.id.lowResContainer);

        if(lowResContainer != null && view != null) {
            loadPDFIntoImageView();
        }

        super.setupView();
	}

	private void loadPDFIntoImageView() {

		// One ImageView is appended per stack position, in order, so child index i is position i;
		// imageLoaded relies on this.
		int verticalPageCount = IssuePDF.getInstance().pageCountForStack(page);

		for(int i = 0; i < verticalPageCount; i++) {
			String filePath = IssuePDF.getInstance().getLowResPathForPage(page, i);

			ImageView imageView = new ImageView(rendererActivity);
			imageView.setTag(LOW_RES_TAG + i);

			Bitmap bitmap = BitmapFactory.decodeFile(filePath);

            // Every page is scaled to the screen width. Example: screen width 1200 and a 600x800
            // page give scale 2 and a 1200x1600 view.
            float scale = SupportUtilities.getScreenWidth(rendererActivity) / IssuePDF.getInstance().getWidth(page, i);

			int width = Math.round(IssuePDF.getInstance().getWidth(page, i) * scale);
			int height = Math.round(IssuePDF.getInstance().getHeight(page, i) * scale);

			imageView.setImageBitmap(bitmap);
			imageView.setLayoutParams(new FrameLayout.LayoutParams(width, height));

			lowResContainer.addView(imageView);
		}
	}
	
	protected void setViewLayoutParameters() {
        if(rendererActivity != null) {
            // The scale comes from the first page's width alone. Example: scale 2 with pages 800
            // and 600 high sums to 1400 and gives a 2800 px stack, 1200 px wide for a 600 wide
            // first page.
            float scale = SupportUtilities.getScreenWidth(rendererActivity) / IssuePDF.getInstance().getWidth(page,0);

            int height = 0;

            int verticalPageCount = IssuePDF.getInstance().pageCountForStack(page);

            for(int i = 0; i < verticalPageCount; i++) {
                // Each unscaled height is cut to an int as it is added, before scaling.
                height = (int) (height + IssuePDF.getInstance().getHeight(page, i));
            }

            height = (int)(height * scale);

            int width = Math.round(IssuePDF.getInstance().getWidth(page, 0) * scale);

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
                        // The same params object is set on the object, low-res and high-res
                        // containers, so all three share one size.
                        lowResContainer.setLayoutParams(op);
                        hqContainer.setLayoutParams(op);
                    }
                }
            }
        }
        // Posted to the view's queue so it runs after the size change above is applied. By then
        // hqContainer.getWidth and objectContainer.getWidth, used by addHQImages and addObjects,
        // report the new size. This runs even when rendererActivity is null.
        lowResContainer.post(new Runnable() {
            @Override
            public void run() {
                showInteractiveLayer();
                addHQImages(new PDFPatch());
            }
        });
	}

    /**
     * Also loads the page's custom interface when it is the current page, except on rotated pages.
     */
    public void showInteractiveLayer() {
        super.showInteractiveLayer();

        if(!rotatePage && rendererActivity != null && isCurrentPage()){
            rendererActivity.loadCustomInterfaceWithId(IssuePDF.getInstance().getCustomInterfaceIdForPage(page, position));
        }
    }

    public void hideInteractiveLayer() {
        super.hideInteractiveLayer();

        if(!rotatePage && lowResContainer != null) {
            // The low-res images become visible again as a backdrop while the page is hidden.
            lowResContainer.setVisibility(View.VISIBLE);
        }
    }

	/**
	 * Adds a high-res view, sized to its page, for each page, and renders only the pages
	 * overlapping the viewport; lazyLoadHQImages renders the others when they scroll into view.
	 * Runs once until removeHQImage or cleanUp resets imagesLoaded.
	 */
	private void addHQImages(PDFPatch patch) {
		
		if(!imagesLoaded) {
			int verticalPageCount = IssuePDF.getInstance().pageCountForStack(page);

			int y = 0;
			if(hqContainer != null) {
				// Every page patch is as wide as hqContainer, and this needs layout to have run;
				// see the post in setViewLayoutParameters.
				patch.patchWidth = patch.pdfWidth = hqContainer.getWidth();
				patch.orientation = 1;
				patch.page = page;

				float scale = SupportUtilities.getScreenWidth(rendererActivity) / IssuePDF.getInstance().getWidth(page,0);

				for(int i = 0; i < verticalPageCount; i++) {
					PDFPatch cPatch = (PDFPatch) patch.clone();
					// Each position gets its own clone with its scaled height, so patches do not
					// share height or position.
					cPatch.patchHeight = cPatch.pdfHeight  = Math.round(IssuePDF.getInstance().getHeight(page, i) * scale);
					cPatch.position = i;

					HQImageView hqImageView = new HQImageView(rendererActivity, null);
					hqImageView.setTag(HIGH_RES_TAG + i);

					String pageColor = IssuePDF.getInstance().getBackgroundColorForPage(page, i);

					hqImageView.init(this, pageColor);
					hqImageView.setLayoutParams(new FrameLayout.LayoutParams(cPatch.patchWidth, cPatch.patchHeight));
					hqContainer.addView(hqImageView);

					// The page spans y to y + pdfHeight and is rendered only if that span overlaps
					// the viewport. Example: pages 1600 and 1200 high, scrollY 1000 and a 1920 px
					// viewport. Page 0 at y 0 gives 1000 <= 1600 and 2920 >= 0; page 1 at y 1600
					// gives 1000 <= 2800 and 2920 >= 1600; both render.
					if(scrollView != null && (scrollView.getScrollY() <= (cPatch.pdfHeight + y))
							&& ((scrollView.getScrollY() + scrollView.getHeight()) >= y)) {
						hqImageView.renderPatches(cPatch);
					}
					y += cPatch.pdfHeight;
				}
			}
			// Set even when hqContainer is null, so no later call adds the views.
			imagesLoaded = true;
		}
	}
	
	/**
	 * Each page's high-res view is looked up by its tag. The views stay in the container.
	 */
	public void removeHQImage() {
		
		if(hqContainer != null && hqContainer.getChildCount() > 0) {

			for(int i = 0; i < IssuePDF.getInstance().pageCountForStack(page);i++) {
				View hqView = hqContainer.findViewWithTag(HIGH_RES_TAG + i);
				ImageView lowResView =  (ImageView) lowResContainer.findViewWithTag(LOW_RES_TAG + i);
				
				// Only positions that have a high-res view get their low-res image made visible
				// again.
				if(hqView instanceof HQImageView) {
					((HQImageView)hqView).clearPatch();
					((HQImageView)hqView).setImageDrawable(null);
					
					if(lowResView != null) {
						lowResView.setVisibility(View.VISIBLE);
					}
				}
			}

		}
		
		imagesLoaded = false;
	}
	
	/**
	 * lazyLoadHQImages loads and releases images based on scroll offset.
	 */
	public void lazyLoadHQImages() {
		
		if(hqContainer != null && hqContainer.getChildCount() > 0) {
			PDFPatch patch = new PDFPatch();
			// Patches are rebuilt here the same way as in addHQImages, so a render started by
			// scrolling matches one started at load.
			patch.patchWidth = patch.pdfWidth = hqContainer.getWidth();
			patch.orientation = 1;
			patch.page = page;

			int verticalPageCount = IssuePDF.getInstance().pageCountForStack(page);

			float scale = SupportUtilities.getScreenWidth(rendererActivity) / IssuePDF.getInstance().getWidth(page,0);

			for(int i = 0; i < verticalPageCount; i++) {

				PDFPatch cPatch = (PDFPatch) patch.clone();
				cPatch.patchHeight = cPatch.pdfHeight  = Math.round(IssuePDF.getInstance().getHeight(page, i) * scale);
				cPatch.position = i;

				View view = hqContainer.findViewWithTag(HIGH_RES_TAG + i);
				ImageView lowResView =  (ImageView) lowResContainer.findViewWithTag(LOW_RES_TAG + i);

				if(view instanceof HQImageView && scrollView != null) {
                    Rect scrollBounds = new Rect();
                    // getHitRect only fills the Rect. getLocalVisibleRect then overwrites it and
                    // returns whether any part of the view is visible on screen.
                    scrollView.getHitRect(scrollBounds);

                    if (view.getLocalVisibleRect(scrollBounds)) {
                        // isDrawing stops each scroll event from restarting a render that is
                        // already running.
                        if(!((HQImageView) view).isDrawing) {
                            ((HQImageView) view).renderPatches(cPatch);
                        }
					} else {
						// An off-screen view is cleared only if it holds a drawable, and its
						// low-res image is shown first so the area is not left empty.
						if(((HQImageView) view).getDrawable() != null) {

							if(lowResView != null) {
								lowResView.setVisibility(View.VISIBLE);
							}

                            ((HQImageView) view).clearPatch();
                        }
					}
				}
			}
		}
	}

    @Override
    public void cleanUp() {
        // The high-res views are cleaned before the containers are dropped, and super.cleanUp runs
        // last because it nulls view and the shared containers.
        if(hqContainer != null && hqContainer.getChildCount() > 0) {
            for(int i = 0; i < IssuePDF.getInstance().pageCountForStack(page);i++) {
                View hqView = hqContainer.findViewWithTag(HIGH_RES_TAG + i);

                if(hqView instanceof HQImageView) {
                    ((HQImageView)hqView).cleanUp();
                }
            }
            hqContainer.destroyDrawingCache();
            hqContainer = null;
        }
        imagesLoaded = false;

        if(lowResContainer != null && lowResContainer.getChildCount() > 0) {
            // Positions are looked up by tag, from 0 to the child count.
            for(int i = 0; i < lowResContainer.getChildCount();i++) {
                View lowResView = lowResContainer.findViewWithTag(LOW_RES_TAG + i);

                if(lowResView instanceof ImageView) {
                    ((ImageView) lowResView).setImageBitmap(null);
                    ((ImageView) lowResView).setImageDrawable(null);
                    lowResView.destroyDrawingCache();
                    lowResView.invalidate();
                    lowResView.removeCallbacks(null);
                }
            }
            lowResContainer.destroyDrawingCache();
            lowResContainer = null;
        }
        super.cleanUp();
    }

	@Override
	public int getViewLayoutId() {
		return R.layout.scroll_page_fragment;
	}

	@Override
	public void onScrollerChanged(ObservableScroller scrollView, int x, int y, int oldX, int oldY) {

		// Only vertical movement of this page's own scroller triggers lazy loading.
		if(scrollView.equals(this.scrollView) && y != oldY) {
			lazyLoadHQImages();
		}
	}

	@Override
	public void imageLoaded(int position) {
		// Assumes child order matches position.
		if(this.lowResContainer != null) {
			View view = lowResContainer.getChildAt(position);
			// INVISIBLE rather than GONE keeps the image's space in the LinearLayout, so the pages
			// below do not shift.
			view.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * Sets up the page and returns the ScrollPageView as a view object.
	 * @return view.
	 */
	public View getView() {
        // run() executes setupView at once on the calling thread, so every getView call repeats
        // the setup before returning the view.
        Runnable run = new Runnable() {
            @Override
            public void run() {
                setupView();
            }
        };

        run.run();

		return this.view;
		
	}
}
