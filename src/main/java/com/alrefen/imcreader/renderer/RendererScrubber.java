package com.alrefen.imcreader.renderer;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alrefen.imcreader.R;
import com.alrefen.imcreader.util.FileHelper;
import com.alrefen.imcreader.util.SupportUtilities;

/**
 * The strip of page thumbnails along the bottom of the renderer, shown and hidden with the action
 * bar by a tap on the page. It lists every page (stack) in portrait numbering; a tap on a
 * thumbnail tells the listener the page to go to. Thumbnails are decoded only while they are
 * near the visible part of the strip.
 */
public class RendererScrubber extends Fragment {

    /**
     * Implemented by the renderer activity.
     */
    public interface RendererScrubberListener {

        /**
         * A thumbnail was tapped; position is in portrait numbering.
         */
        void scrubberPageSelected(int position);

        int scrubberGetPageCount();

        void scrubberSetOrientation();

        /**
         * The pager's current item (landscape numbering in landscape).
         */
        int scrubberCurrentPage();

        String scrubberGetPathForThumbnailAtPosition(int position);

        int getPortraitPosition(int position);

        int getlandscapePosition(int position);
    }

    /* Thumbnails this many items beyond either edge of the strip are kept decoded */
    private static final int PRELOAD_ITEMS = 3;

    private RendererScrubberListener listener;

    private HorizontalScrollView scrollView;
    private LinearLayout thumbnailContainer;

    /* Scrubber index (portrait numbering) of the current page */
    private int currentPage = 0;

    /* Set while the strip still has to be scrolled to the current page once it is laid out */
    private boolean scrollPending = true;

    private final ViewTreeObserver.OnScrollChangedListener scrollChangedListener = new ViewTreeObserver.OnScrollChangedListener() {
        @Override
        public void onScrollChanged() {
            loadVisibleThumbnails();
        }
    };

    /* The strip has no size while hidden; it is scrolled to the current page once it is shown */
    private final ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            if (scrollPending) {
                showCurrentPage();
            }
        }
    };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof RendererScrubberListener) {
            listener = (RendererScrubberListener) activity;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.renderer_scrubber, container, false);

        scrollView = (HorizontalScrollView) rootView.findViewById(R.id.rendererScrubberScrollView);
        thumbnailContainer = (LinearLayout) rootView.findViewById(R.id.rendererScrubberThumbnails);

        if (listener != null) {
            currentPage = scrubberIndexForPagerItem(listener.scrubberCurrentPage());

            int pageCount = listener.scrubberGetPageCount();
            for (int i = 0; i < pageCount; i++) {
                thumbnailContainer.addView(createThumbnailItem(inflater, i));
            }
        }

        scrollView.getViewTreeObserver().addOnScrollChangedListener(scrollChangedListener);
        scrollView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        scrollPending = true;

        return rootView;
    }

    @Override
    public void onDestroyView() {
        if (scrollView != null) {
            scrollView.getViewTreeObserver().removeOnScrollChangedListener(scrollChangedListener);
            scrollView.getViewTreeObserver().removeGlobalOnLayoutListener(layoutListener);
        }

        if (thumbnailContainer != null) {
            for (int i = 0; i < thumbnailContainer.getChildCount(); i++) {
                releaseThumbnail(i);
            }
            thumbnailContainer.removeAllViews();
        }

        scrollView = null;
        thumbnailContainer = null;
        super.onDestroyView();
    }

    /**
     * Marks the page shown by the pager (its current item) and scrolls the strip to it.
     */
    public void setScrubberToCurrentPage(int page) {
        currentPage = scrubberIndexForPagerItem(page);
        showCurrentPage();
    }

    /**
     * In landscape the pager counts landscape positions; the strip counts pages.
     */
    private int scrubberIndexForPagerItem(int pagerItem) {
        if (listener != null && getActivity() != null && SupportUtilities.isLandscape(getActivity())) {
            int pageCount = listener.scrubberGetPageCount();
            for (int i = 0; i < pageCount; i++) {
                if (listener.getlandscapePosition(i) == pagerItem) {
                    return i;
                }
            }
            return 0;
        }
        return pagerItem;
    }

    private View createThumbnailItem(LayoutInflater inflater, final int index) {
        View item = inflater.inflate(R.layout.renderer_scrubber_item, thumbnailContainer, false);

        TextView pageNumber = (TextView) item.findViewById(R.id.rendererScrubberPageNumber);
        pageNumber.setText(String.valueOf(index + 1));

        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    currentPage = index;
                    markCurrentPage();
                    listener.scrubberPageSelected(listener.getPortraitPosition(index));
                }
            }
        });

        return item;
    }

    private void showCurrentPage() {
        if (thumbnailContainer == null || scrollView == null) {
            return;
        }

        markCurrentPage();

        if (scrollView.getWidth() == 0) {
            scrollPending = true;
            return;
        }
        scrollPending = false;

        View item = thumbnailContainer.getChildAt(currentPage);
        if (item != null) {
            // Centres the current page in the strip when it can.
            int x = item.getLeft() + thumbnailContainer.getLeft() + item.getWidth() / 2 - scrollView.getWidth() / 2;
            scrollView.scrollTo(Math.max(0, x), 0);
        }

        loadVisibleThumbnails();
    }

    private void markCurrentPage() {
        if (thumbnailContainer == null) {
            return;
        }

        for (int i = 0; i < thumbnailContainer.getChildCount(); i++) {
            thumbnailContainer.getChildAt(i).setBackgroundColor(getResources().getColor(
                    i == currentPage ? R.color.renderer_scrubber_selected : R.color.renderer_scrubber_unselected));
        }
    }

    /**
     * Decodes the thumbnails in and near the visible part of the strip and drops the others.
     */
    private void loadVisibleThumbnails() {
        if (thumbnailContainer == null || scrollView == null || thumbnailContainer.getChildCount() == 0) {
            return;
        }

        int itemWidth = thumbnailContainer.getChildAt(0).getWidth();
        int margin = itemWidth * PRELOAD_ITEMS;
        int visibleLeft = scrollView.getScrollX() - thumbnailContainer.getLeft() - margin;
        int visibleRight = scrollView.getScrollX() - thumbnailContainer.getLeft() + scrollView.getWidth() + margin;

        for (int i = 0; i < thumbnailContainer.getChildCount(); i++) {
            View item = thumbnailContainer.getChildAt(i);
            boolean nearby = item.getRight() >= visibleLeft && item.getLeft() <= visibleRight;

            if (nearby) {
                loadThumbnail(i);
            } else {
                releaseThumbnail(i);
            }
        }
    }

    private void loadThumbnail(int index) {
        ImageView thumbnail = (ImageView) thumbnailContainer.getChildAt(index).findViewById(R.id.rendererScrubberThumbnail);
        if (thumbnail.getDrawable() != null || listener == null) {
            return;
        }

        String path = listener.scrubberGetPathForThumbnailAtPosition(index);
        if (path != null && FileHelper.fileExists(path)) {
            Bitmap bitmap = decodeThumbnail(path, getResources().getDimensionPixelSize(R.dimen.renderer_scrubber_thumbnail_width),
                    getResources().getDimensionPixelSize(R.dimen.renderer_scrubber_thumbnail_height));
            if (bitmap != null) {
                thumbnail.setImageBitmap(bitmap);
            }
        }
    }

    private void releaseThumbnail(int index) {
        ImageView thumbnail = (ImageView) thumbnailContainer.getChildAt(index).findViewById(R.id.rendererScrubberThumbnail);
        if (thumbnail.getDrawable() != null) {
            thumbnail.setImageDrawable(null);
        }
    }

    /**
     * Decodes no larger than needed for the thumbnail's box.
     */
    private Bitmap decodeThumbnail(String path, int width, int height) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            return null;
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        while (bounds.outWidth / (options.inSampleSize * 2) >= width
                && bounds.outHeight / (options.inSampleSize * 2) >= height) {
            options.inSampleSize *= 2;
        }
        return BitmapFactory.decodeFile(path, options);
    }
}
