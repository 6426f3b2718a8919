/*
 * Builds the view for one reader page: a vertical pager of child fragments when the page's stack
 * has more than one page and paging is enabled, a scrolling view when that stack is not paged, and
 * otherwise a spread or single page view chosen by orientation. onCreateView resolves pdfPage and
 * asks IssuePDF for the paging flag and stack count, and the nested adapter and
 * PlaceholderFragment reuse those two fields. onPause and onResume act only on the page the
 * RendererActivity reports as current, and rebuildPage carries the pause over to the resume. On
 * pause they remove the page view's objects, or hide the interactive layer of the pager item
 * tagged "position_N"; on resume they add the objects back or show that layer.
 */
package com.alrefen.imcreader.renderer;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alrefen.imcreader.R;
import com.alrefen.imcreader.data.Section;
import com.alrefen.imcreader.objects.ZoomableRelativeLayout;
import com.alrefen.imcreader.renderer.pageviews.BasePageView;
import com.alrefen.imcreader.renderer.pageviews.ScrollPageView;
import com.alrefen.imcreader.renderer.pageviews.SinglePageView;
import com.alrefen.imcreader.renderer.pageviews.SpreadPageView;
import com.alrefen.imcreader.util.SupportUtilities;

import fr.castorflex.android.verticalviewpager.VerticalViewPager;

/**
 * Fragment for PDF
 *
 */
public class PDFFragment extends Fragment implements ViewPager.OnPageChangeListener{

    /* Objects */
    private BasePageView basePageView;
    private VerticalViewPager verticalViewPager;

    /* Ints */
    protected int page;
    protected int position;
    protected int pageCountForStack;
    protected int pdfPage;
    /**
     * Pager index whose interactive layer was last shown; its starting value differs from index 0,
     * so the first item to settle gets its layer shown.
     */
    protected int lastPage = 10241024;

    /* Private booleans */
    private boolean pagingEnabled = false;
    /**
     * Set by onPause for the current page so that onResume rebuilds interactive content only after
     * an actual pause, not on the first resume.
     */
    private boolean rebuildPage = false;
    private boolean currentOrientatonIsLandscape = false;

    /**
     * Static methods
     *
     */
    public static PDFFragment init(int page, int position) {
        PDFFragment fragment  = new PDFFragment();
        fragment.setPage(page, position);
        fragment.setRetainInstance(true);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        View v = null;

        /* Check orientation of screen */
        currentOrientatonIsLandscape = SupportUtilities.isLandscape(getActivity());

        /* Check paging is enabled and count for stack */
        pdfPage = currentOrientatonIsLandscape ? IssuePDF.getInstance().pagePositionForLeftHandPage(this.page) : this.page;
        pagingEnabled = IssuePDF.getInstance().isPagingEnabled(pdfPage);
        pageCountForStack = IssuePDF.getInstance().getStackPageCount(pdfPage);

        /* If there is a stack, and it has paging enabled */
        if ((pageCountForStack > 1) && pagingEnabled){

            verticalViewPager = new VerticalViewPager(getActivity());
            verticalViewPager.setId(SupportUtilities.generateViewId());
            // Keeps one neighbouring stack item on each side alive, so the "position_N" lookups
            // can find adjacent items.
            verticalViewPager.setOffscreenPageLimit(1);
            verticalViewPager.setOnPageChangeListener(this);
            verticalViewPager.setTag("VerticalViewPager");
            // The child fragment manager nests the PlaceholderFragments under this fragment, so
            // they are torn down along with it.
            verticalViewPager.setAdapter(new VerticalAdapter(getChildFragmentManager()));
            v = verticalViewPager;

        /* Use a scroll-view to view the stack contents */
        } else if ((pageCountForStack > 1) && !pagingEnabled){

            basePageView = new ScrollPageView(getActivity(), inflater, container);
            basePageView.setPage(pdfPage, this.position);
            v = basePageView.getView();

        /* Work out what view to display in land-scape mode */
        } else if(currentOrientatonIsLandscape) {

            v = loadLandscapePage(inflater, container);
            if(v != null) {
                // Tagged with the logical page number, not pdfPage, which in landscape may be the
                // left-hand page.
                v.setTag("page_" + this.page);
                v.bringToFront();
            }

        /* Work out what view to display in portrait mode */
        } else {
            v = LoadPortraitPage(inflater, container);
            if (v != null) {
                v.setTag("page_" + this.page);
                v.bringToFront();
            }
        }

        // May be null if the chosen page view returns no view.
        return v;
    }

    /**
     * Load a landscape page
     *
     */
    private View loadLandscapePage(LayoutInflater inflater, ViewGroup container){

        /* Left-hand page for spread */
        int pageIndex = IssuePDF.getInstance().pagePositionForLeftHandPage(page);
        // A negative left-hand index is clamped to the first page.
        if(pageIndex < 0)
            pageIndex = 0;
        pdfPage = pageIndex;

        /* Get orientation for section */
        int orientation = IssuePDF.getInstance().getPageOrientationForSection(page, true);
        if(orientation == Section.ORIENTATION_SPREAD){
            /* Create spread view */
            basePageView = new SpreadPageView(getActivity(), inflater, container);
        } else{
            /* Create single page view */
            basePageView = new SinglePageView(getActivity(), inflater, container);
        }
        basePageView.setPage(pdfPage, this.position);

        return basePageView.getView();
    }

    /**
     * Load a portrait page
     *
     */
    private View LoadPortraitPage(LayoutInflater inflater, ViewGroup container){
        basePageView = new SinglePageView(getActivity(), inflater, container);
        pdfPage = this.page;
        basePageView.setPage(pdfPage, this.position);
        return basePageView.getView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Off-screen pages kept alive by an outer pager fail this check and do nothing.
        if(getActivity() instanceof RendererActivity && ((RendererActivity)getActivity()).getCurrentPage() == this.page){
            // If the current page has been paused and resumed, add objects to the page //
            if(rebuildPage){
                if(basePageView != null){
                    // A new default PDFPatch is passed to addObjects.
                    PDFPatch fakePatch = new PDFPatch();
                    basePageView.addObjects(fakePatch);
                } else if(verticalViewPager != null) {

                    /* Get current page view  and check for events/objects */
                    View currentView = verticalViewPager.findViewWithTag("position_" + verticalViewPager.getCurrentItem());
                    if(currentView != null){
                        final ZoomableRelativeLayout zoomableRelativeLayout = (ZoomableRelativeLayout)currentView.findViewById(R.id.interactiveContainer);
                        if(zoomableRelativeLayout != null)
                            zoomableRelativeLayout.post(new Runnable() {
                                @Override
                                public void run() {
                                    zoomableRelativeLayout.showInteractiveLayer();
                                }
                            });
                    }
                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if(getActivity() instanceof RendererActivity && ((RendererActivity)getActivity()).getCurrentPage() == this.page){
            // Set before the objects are removed, so onResume knows to add them back.
            rebuildPage = true;
            if(basePageView != null)
                basePageView.removeObjects();
            else if(verticalViewPager != null) {

                /* Get current page view  and hide events/objects */
                View currentView = verticalViewPager.findViewWithTag("position_" + verticalViewPager.getCurrentItem());
                if(currentView != null){
                    final ZoomableRelativeLayout zoomableRelativeLayout = (ZoomableRelativeLayout)currentView.findViewById(R.id.interactiveContainer);
                    if(zoomableRelativeLayout != null)
                        zoomableRelativeLayout.post(new Runnable() {
                            @Override
                            public void run() {
                                zoomableRelativeLayout.hideInteractiveLayer();
                            }
                        });
                }
            }
        }
    }

    @Override
    public void onDestroyView() {
        // Views are released and the fields nulled so this retained instance holds no old views;
        // onCreateView builds fresh ones.
        if (basePageView != null){
            basePageView.cleanUp();
            basePageView = null;
        }
        if (verticalViewPager != null) {
            verticalViewPager.destroyDrawingCache();
            verticalViewPager.removeAllViewsInLayout();
            verticalViewPager.removeAllViews();
            verticalViewPager = null;
        }
        super.onDestroyView();
    }

    /**
     * Vertical Adapter Implementation
     *
     */
    private class VerticalAdapter extends FragmentStatePagerAdapter {

        public VerticalAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // Uses the stack count computed in onCreateView, so the adapter must be created after
            // it.
            return pageCountForStack;
        }

        @Override
        public Fragment getItem(int i) {
            // Every item shares the same pdfPage; i is the position inside the stack.
            return PlaceholderFragment.getInstance(pdfPage, i);
        }

        @Override
		public float getPageWidth(int position) {
			// A width of 1 makes each stack item fill the whole pager.
			return 1;
		}
    }

    /**
     * Only stores the values; they take effect at the next onCreateView.
     */
    public void setPage(int page, int position){
        this.page = page;
        this.position = position;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {

        switch (state) {

            // Once scrolling stops, layers of non-current items are hidden, then the current
            // item's layer is shown once.
            case ViewPager.SCROLL_STATE_IDLE:

                int count = verticalViewPager.getChildCount();

                /* Hide all possible interaction layers */
                for (int x = 0; x < count ; x++){
                    View v = verticalViewPager.getChildAt(x);
                    if(v != null) {
                        final ZoomableRelativeLayout zoomableRelativeLayout = (ZoomableRelativeLayout) v.findViewById(R.id.interactiveContainer);
                        // findViewWithTag searches v and its descendants, so a child is hidden
                        // only when its subtree lacks the current tag: with current item 2, the
                        // child tagged "position_1" is hidden and "position_2" is kept.
                        if (zoomableRelativeLayout != null && v.findViewWithTag("position_" + verticalViewPager.getCurrentItem()) == null)
                            zoomableRelativeLayout.hideInteractiveLayer();
                    }
                }

                /* The page has 'selected' so we can showing the interaction layer once loading inflation is complete */
                View currentView = verticalViewPager.findViewWithTag("position_" + verticalViewPager.getCurrentItem());
                if(currentView != null){
                    final ZoomableRelativeLayout zoomableRelativeLayout = (ZoomableRelativeLayout)currentView.findViewById(R.id.interactiveContainer);
                    // After swiping from item 1 to 2, lastPage 1 differs, so a show is posted and
                    // lastPage becomes 2; a later idle with no change posts nothing.
                    if(lastPage != verticalViewPager.getCurrentItem()){
                        zoomableRelativeLayout.post(new Runnable() {
                            @Override
                            public void run() {
                                zoomableRelativeLayout.showInteractiveLayer();
                            }
                        });
                        lastPage = verticalViewPager.getCurrentItem();
                    }
                }

                break;
            case ViewPager.SCROLL_STATE_DRAGGING:
                break;
            case ViewPager.SCROLL_STATE_SETTLING:
                break;
        }
    }

    /**
     * Concrete class for Vertical Fragment
     *
     */
    public static class PlaceholderFragment extends Fragment {

        /**
         * Bundle keys for the stack page and the item position passed through fragment arguments.
         */
        private static final String ARG_PAGE_NUMBER = "page_number";
        private static final String ARG_POSITION_NUMBER = "position_number";

        private BasePageView basePageView;
        private boolean currentOrientatonIsLandscape = false;

        /**
         * Static methods to get the fragment
         *
         */
        public static PlaceholderFragment getInstance(int page, int position) {
            PlaceholderFragment fragment = new PlaceholderFragment();
            Bundle bundle = new Bundle();
            bundle.putInt(ARG_PAGE_NUMBER, page);
            bundle.putInt(ARG_POSITION_NUMBER, position);
            fragment.setArguments(bundle);
            fragment.setRetainInstance(true);
            return fragment;
        }

        /*
            Generate view either a single page or spread
         */
        @Override
        public View onCreateView(LayoutInflater inflater,
        ViewGroup container, Bundle savedInstanceState) {

            /* Check orientation of screen */
            currentOrientatonIsLandscape = SupportUtilities.isLandscape(getActivity());

            int page = getArguments().getInt(ARG_PAGE_NUMBER);
            int position = getArguments().getInt(ARG_POSITION_NUMBER);

            /* Check for device orientation and determine what type of view to display */
            if(SupportUtilities.isLandscape(getActivity())) {

                // Landscape items use the section's orientation to pick a spread or a single page
                // view.
                int orientation = IssuePDF.getInstance().getPageOrientationForSection(page, currentOrientatonIsLandscape);
                if(orientation == Section.ORIENTATION_SPREAD){
                    /* Create spread view */
                    basePageView = new SpreadPageView(getActivity(), inflater, container);
                } else{
                    /* Create single page view */
                    basePageView = new SinglePageView(getActivity(), inflater, container);
                }

            } else { // Load a single page. In portrait views cannot be spread //
                // In portrait a stack item is always a single page view.
                basePageView = new SinglePageView(getActivity(), inflater, container);
            }

            basePageView.setPage(page, position);

            View layout = basePageView.getView();
            if(layout != null) {
                // Tag read by the outer fragment's lookups of the current pager item.
                layout.setTag("position_" + position);
                layout.bringToFront();
            }

            return layout;
        }

        /**
         * Releases the page view when the Fragment's view is destroyed.
        */
        @Override
        public void onDestroyView() {
            if (basePageView != null) {
            	basePageView.cleanUp();
            	basePageView = null;
            }
            super.onDestroyView();
        }
    }
}
