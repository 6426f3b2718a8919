/*
 * Shows a swipeable carousel of promo images, each page with an action button that opens,
 * downloads, buys or previews an issue, switches to the subscribe tab, buys a subscription or
 * opens a web page. onCreateView reads the carousel media records, and setupCarousel decodes one
 * bitmap per record, sizes the pager from the first image that decodes and sets up the arrows. The
 * pager adapter builds pages by position from carouselMediaList and bitmaps, which must stay the
 * same length and order. Each image and button is tagged with its media id. Taps and button
 * refreshes look the record up again by that tag, then use the related issue's state to choose a
 * label or an action.
 */
package com.alrefen.imcreader.storefront;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alrefen.imcreader.MainActivity;
import com.alrefen.imcreader.R;
import com.alrefen.imcreader.data.CarouselMedia;
import com.alrefen.imcreader.data.Issue;
import com.alrefen.imcreader.data.OrmLiteCarouselMediaDAO;
import com.alrefen.imcreader.data.OrmLiteDownloadDAO;
import com.alrefen.imcreader.data.OrmLiteIssueDAO;
import com.alrefen.imcreader.renderer.RendererActivity;
import com.alrefen.imcreader.util.FileHelper;
import com.alrefen.imcreader.util.SupportUtilities;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class IssuesCarousel extends Fragment
{
    /**
     * Media records in pager order. They set the page count and back every id lookup; the field is
     * null after onDestroy.
     */
    private List<CarouselMedia> carouselMediaList;
    /**
     * Decoded images, indexed by the same position as carouselMediaList. An entry is null where
     * the file could not be decoded.
     */
    private List<Bitmap> bitmaps;
    private ViewPager carouselViewPager;
    private CustomPagerAdapter carouselPageAdapter;
    private ImageView carouselLeftArrow;
    private ImageView carouselRightArrow;
    private RelativeLayout carouselLeftArrowWrapper;
    private RelativeLayout carouselRightArrowWrapper;
    /**
     * Root of the inflated layout, kept so refreshCarouselMediaNew can find the pager again.
     */
    private View issuesCarousel;

    public IssuesCarousel ()
    {
        bitmaps = new ArrayList<Bitmap>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        issuesCarousel = inflater.inflate(R.layout.issues_carousel, container, false );

        if (issuesCarousel != null)
        {
            // Read from the database on every view creation. The adapter count and setupCarousel
            // both depend on it.
            carouselMediaList = OrmLiteCarouselMediaDAO.getInstance().getAllCarouselMedia();
            carouselLeftArrow = (ImageView) issuesCarousel.findViewById(R.id.carouselLeftArrow);
            carouselRightArrow = (ImageView) issuesCarousel.findViewById(R.id.carouselRightArrow);
            carouselLeftArrowWrapper = (RelativeLayout) issuesCarousel.findViewById(R.id.carouselLeftArrowWrapper);
            // Both wrappers start fully transparent. The runnable posted in setupCarousel makes
            // them opaque only after giving them the pager's height.
            carouselLeftArrowWrapper.setAlpha(0f);
            carouselRightArrowWrapper = (RelativeLayout) issuesCarousel.findViewById(R.id.carouselRightArrowWrapper);
            carouselRightArrowWrapper.setAlpha(0f);

            // The adapter is built for each new layout's pager. A pager held from an earlier view
            // (kept when only the view was destroyed) is replaced, so the new view gets its adapter.
            if (carouselViewPager != issuesCarousel.findViewById(R.id.carouselViewPager))
            {
                carouselViewPager = (ViewPager) issuesCarousel.findViewById(R.id.carouselViewPager);
                carouselPageAdapter = new CustomPagerAdapter(getActivity());
                carouselViewPager.setAdapter(carouselPageAdapter);
            }

            setupCarousel();
        }


        // Only pages already present in a shown pager are updated here. Pages the adapter creates
        // later get their button state in instantiateItem.
        refreshCarouselMedia();

        return issuesCarousel;
    }

    @Override
    public void onDetach()
    {
        super.onDetach();

        try
        {
            // Clears the support library's private child fragment manager field by reflection, so
            // a later attach does not reuse the one tied to the previous activity. If the field is
            // absent or cannot be written, the exception is printed and detach still completes.
            Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);
        }
        catch (NoSuchFieldException e)
        {
            e.printStackTrace();
        }
        catch (IllegalAccessException e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        if (carouselViewPager != null)
        {
            // Drops the pages and the reference. The runnable posted in setupCarousel checks this
            // field for null, so it does nothing if it runs after destroy.
            carouselViewPager.removeAllViews();
            carouselViewPager.destroyDrawingCache();
            carouselViewPager = null;
        }

        if (carouselLeftArrowWrapper != null)
        {
            // Removing the anonymous listeners means the views no longer hold references to this
            // fragment.
            carouselLeftArrowWrapper.setOnClickListener(null);
            carouselLeftArrowWrapper = null;
        }

        if (carouselRightArrowWrapper != null)
        {
            carouselRightArrowWrapper.setOnClickListener(null);
            carouselRightArrowWrapper = null;
        }

        if (carouselMediaList != null)
        {
            // After this, getCarouselMediaFromList returns null and
            // processCarouselActionButtonVisibility does nothing.
            carouselMediaList = null;
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        AllIssuesFragment parentFragment;

        // Above Jelly Bean the parent fragment is used; on older versions it is taken from the
        // activity's allIssuesFragment field. Either way it is cast to AllIssuesFragment.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN)
        {
            parentFragment = (AllIssuesFragment) getParentFragment();
        }
        else
        {
            parentFragment = ((MainActivity) getActivity()).allIssuesFragment;
        }

        // Results include request code 106 from the SeeInside screens started in
        // startCarouselAction, and are handed on to the parent.
        if (parentFragment != null)
        {
            //this will place this activity result of the carousel into AllIssuesFragment
            parentFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Carousel helper methods
     */

    private void setupCarousel()
    {
        // A view made again for this fragment decodes the images afresh in place of the old ones.
        bitmaps.clear();

        // Only the first bitmap that decodes sets the pager size, and layout is used just as a
        // marker that this has happened. Example: screen width 1080 and a first image of 540x300
        // give factor 2.0, so the pager becomes 1080x600. If nothing decodes, height stays 0 and
        // the pager keeps its layout size.
        if (carouselMediaList.size() > 0)
        {
            int width = 0;
            width = SupportUtilities.getScreenWidth(getActivity());
            int height = 0;
            LinearLayout.LayoutParams layout = null;

            for (CarouselMedia media : carouselMediaList)
            {
                // The local file path is resolved from the download record for the media's file
                // id.
                String imagePath = OrmLiteDownloadDAO.getInstance().getLocalPathForDownload(media.getFileId());

                Bitmap bitmap = BitmapFactory.decodeFile(imagePath);
                // A file that is missing or fails to decode keeps its place as null, so bitmaps
                // stays in step with carouselMediaList.
                bitmaps.add(bitmap);
                if (bitmap != null)
                {
                    if (layout == null)
                    {
                        double factor = (double) width / (double) bitmap.getWidth();
                        height = (int) (bitmap.getHeight() * factor);
                        width = (int) (bitmap.getWidth() * factor);
                        layout = new LinearLayout.LayoutParams(width, height);
                        // The pager gets RelativeLayout params, so its parent in the layout must
                        // be a RelativeLayout.
                        carouselViewPager.setLayoutParams(new RelativeLayout.LayoutParams(width, height));
                    }
                }
            }

            //if there is more than one image and there is a height, then show the carouselLeftArrowWrapper and carouselRightArrowWrapper
            if (carouselMediaList.size() > 1 && height > 0)
            {
                Bitmap arrowLeft = BitmapFactory.decodeResource(getResources(), R.drawable.carousel_left);
                Bitmap arrowRight = BitmapFactory.decodeResource(getResources(), R.drawable.carousel_right);

                // Both arrows are scaled to one sixth of the pager height, using the left arrow's
                // proportions. height / 6 is integer division. Example: height 600 gives 100; for
                // a 50x80 arrow the factor is 1.25, giving a scaled arrow 62 wide and 100 high.
                double factor = (double) (height / 6) / (double) arrowLeft.getHeight();

                int arrowHeight = (int) (arrowLeft.getHeight() * factor);
                int arrowWidth = (int) (arrowLeft.getWidth() * factor);

                carouselLeftArrow.setImageBitmap(Bitmap.createScaledBitmap(arrowLeft, arrowWidth, arrowHeight, false));
                carouselRightArrow.setImageBitmap(Bitmap.createScaledBitmap(arrowRight, arrowWidth, arrowHeight, false));

                carouselLeftArrowWrapper.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        carouselFlipLeft();
                    }
                });

                carouselRightArrowWrapper.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        carouselFlipRight();
                    }
                });
            }
            else
            {
                // Only the arrow images are hidden here. With a single item the wrappers also stay
                // transparent, because the runnable below acts only when there is more than one
                // item.
                carouselLeftArrow.setVisibility(View.GONE);
                carouselRightArrow.setVisibility(View.GONE);
            }

            //once the view pager is laid out, give the arrow wrappers its full height
            //so the whole side of the image can be tapped for flipping
            carouselViewPager.post(new Runnable() {
                @Override
                public void run()
                {
                    // The runnable may run after onDestroy has cleared the pager field, so the
                    // null check prevents touching released views.
                    if (carouselViewPager != null)
                    {
                        if (carouselMediaList.size() > 1) {
                            RelativeLayout.LayoutParams paramsLeft = (RelativeLayout.LayoutParams) carouselLeftArrowWrapper.getLayoutParams();
                            RelativeLayout.LayoutParams paramsRight = (RelativeLayout.LayoutParams) carouselRightArrowWrapper.getLayoutParams();

                            if (paramsLeft != null && paramsRight != null)
                            {
                                // The pager's real height is known only after layout, which is why
                                // this runs in a posted runnable rather than straight away.
                                paramsLeft.height = carouselViewPager.getHeight();
                                paramsRight.height = carouselViewPager.getHeight();
                            }

                            carouselLeftArrowWrapper.setLayoutParams(paramsLeft);
                            carouselLeftArrowWrapper.setAlpha(1f);

                            carouselRightArrowWrapper.setLayoutParams(paramsRight);
                            carouselRightArrowWrapper.setAlpha(1f);
                        }
                    }
                }
            });
        }
    }

    /**
     * v carries the media id as its tag. wasButtonPressed is true for the action button and false
     * for an image tap. An image tap never starts a download or a purchase; where the button would
     * do that, the tap opens SeeInside instead.
     */
    private void startCarouselAction(View v, Boolean wasButtonPressed)
    {
        if (v != null && v.getTag() != null)
        {
            CarouselMedia media = getCarouselMediaFromList(Integer.parseInt(v.getTag().toString()));

            // An action of "null", in any letter case, counts as no action, so nothing happens.
            if (media != null && media.getAction() != null && !media.getAction().toLowerCase().equals("null"))
            {
                // Brief fade from 70% to full opacity over 300 ms, as feedback for the tap.
                AlphaAnimation animation = new AlphaAnimation(0.7f, 1.0f);
                animation.setDuration(300);
                v.startAnimation(animation);

                if (media.getAction().equals("buy") || media.getAction().equals("info"))
                {
                    // For buy and info, the link holds the issue id as a decimal string.
                    // Long.parseLong throws NumberFormatException if it is not numeric.
                    if (!media.getLink().isEmpty())
                    {
                        Issue clickedIssue = OrmLiteIssueDAO.getInstance().getIssue(Long.parseLong(media.getLink()));

                        if (clickedIssue != null)
                        {
                            //dont go into the buy options if we already have the issue
                            if ((clickedIssue.isIssueBought() || clickedIssue.isFreeIssue()) && clickedIssue.hasIssueBeenDownload())
                            {
                                if (getActivity() != null)
                                {
                                    Intent intent = new Intent(getActivity(), RendererActivity.class);
                                    intent.putExtra("issueId", clickedIssue.getIssueId());
                                    startActivity(intent);
                                }
                            }
                            else if ((clickedIssue.isIssueBought() || clickedIssue.isFreeIssue()) && !clickedIssue.getDownloaded())
                            {
                                // If the owned issue is already downloading, the tap does nothing.
                                if (!clickedIssue.isDownloading())
                                {
                                    // For an owned issue that is not yet downloaded, the buy
                                    // button starts the download. An info action, or any image
                                    // tap, opens SeeInside instead.
                                    if (media.getAction().equals("buy") && wasButtonPressed)
                                    {
                                        if (getActivity() != null)
                                        {
                                            ((MainActivity) getActivity()).allIssuesFragment.downloadIssue(OrmLiteIssueDAO.getInstance().getIssue(Long.parseLong(media.getLink())));
                                        }

                                        // Re-runs the button logic on the visible pages, so this
                                        // button switches to its downloading state.
                                        refreshCarouselMedia();
                                    }
                                    else
                                    {
                                        Intent intent = new Intent(getActivity(), SeeInside.class);
                                        intent.putExtra("issueId", Long.parseLong(media.getLink()));
                                        // Request code 106; the result comes back through
                                        // onActivityResult and is handed to AllIssuesFragment.
                                        startActivityForResult(intent, 106);
                                    }
                                }
                            }
                            else
                            {
                                //not bought, or downloaded but not yet readable
                                if (media.getAction().equals("buy") && wasButtonPressed)
                                {
                                    // Buying goes through the activity. The issue is read again
                                    // from the database, not taken from clickedIssue.
                                    if (getActivity() != null)
                                    {
                                        ((MainActivity) getActivity()).buyIssue(OrmLiteIssueDAO.getInstance().getIssue(Long.parseLong(media.getLink())));
                                    }
                                }
                                else
                                {
                                    // Info actions, and image taps on a buy item, show the preview
                                    // screen instead of buying.
                                    Intent intent = new Intent(getActivity(), SeeInside.class);
                                    intent.putExtra("issueId", Long.parseLong(media.getLink()));
                                    startActivityForResult(intent, 106);
                                }
                            }
                        }

                    }
                }
                else if (media.getAction().equals("subscribe"))
                {
                    // An empty or "internal" link switches to the subscribe tab. Any other link is
                    // passed to buySubscription as it is.
                    if (media.getLink().isEmpty() || media.getLink().equals("internal"))
                    {
                        if (getActivity() != null)
                        {
                            ((MainActivity) getActivity()).changeTab(MainActivity.SUBSCRIBE_TAB);
                        }
                    }
                    else
                    {
                        if (media.getLink() != null && !media.getLink().isEmpty())
                        {
                            ((MainActivity) getActivity()).buySubscription(media.getLink());
                        }
                    }
                }
                else if (media.getAction().equals("url") && !media.getLink().isEmpty())
                {
                    // An empty url link is ignored. Otherwise the link is opened in SimpleWebView.
                    Intent intent = new Intent(getActivity(), SimpleWebView.class);
                    intent.putExtra("url", media.getLink());
                    startActivity(intent);
                }
            }

        }
    }

    //Carousel arrow button image flipper
    public void carouselFlipRight()
    {
        // ViewPager clamps the index to the page range, so on the last page this call stays where
        // it is.
        if (carouselViewPager != null)
        {
            carouselViewPager.setCurrentItem(carouselViewPager.getCurrentItem()+1, true);
        }
    }

    public void carouselFlipLeft()
    {
        if (carouselViewPager != null)
        {
            // On page 0 the index -1 is clamped to 0, so the pager does not move.
            carouselViewPager.setCurrentItem(carouselViewPager.getCurrentItem()-1, true);
        }
    }

    /**
     * Walks only the pages the pager currently holds as children. Pages created later are set up
     * in instantiateItem.
     */
    public void refreshCarouselMedia()
    {
        // The buttons of the pages in the pager are updated. Nothing happens while the pager is not shown.
        if (carouselViewPager != null && carouselPageAdapter != null && carouselViewPager.isShown())
        {
            for (int child = 0; child < carouselViewPager.getChildCount(); child++)
            {
            View carouselItemView = carouselViewPager.getChildAt(child);
            if (carouselItemView != null)
            {
                TextView carouselButton = (TextView) carouselItemView.findViewById(R.id.carouselButton);
                if (carouselButton != null)
                {
                    // Relies on the media id that instantiateItem stored as the button's tag.
                    processCarouselActionButtonVisibility(carouselButton);
                }
            }
            }
        }
    }

    /**
     * Reloads the media and bitmaps and replaces the adapter with a new one. Unlike setupCarousel,
     * it does not resize the pager or touch the arrows. It needs onCreateView to have run, since
     * it uses issuesCarousel and carouselMediaList.
     */
    public void refreshCarouselMediaNew()
    {
        carouselMediaList.clear();
        carouselMediaList = OrmLiteCarouselMediaDAO.getInstance().getAllCarouselMedia();

        // Refilled in the same order as the new media list, so positions still match in the new
        // adapter.
        bitmaps.clear();

        for (CarouselMedia media : carouselMediaList)
        {
            String imagePath = OrmLiteDownloadDAO.getInstance().getLocalPathForDownload(media.getFileId());

            Bitmap bitmap = BitmapFactory.decodeFile(imagePath);
            bitmaps.add(bitmap);
        }

        // Old page views are removed before the new adapter starts adding its own pages.
        carouselViewPager.removeAllViews();
        carouselViewPager = (ViewPager) issuesCarousel.findViewById(R.id.carouselViewPager);
        carouselPageAdapter = new CustomPagerAdapter(getActivity());
        carouselViewPager.setAdapter(carouselPageAdapter);
        // Keeps up to 10 pages on each side of the current one as children. refreshCarouselMedia
        // walks those children, so it can still reach them.
        carouselViewPager.setOffscreenPageLimit(10);
    }

    /**
     * Sets the button's visibility, label, enabled state and background from the media action and
     * the linked issue's state. The media record is found through the button's tag.
     */
    public void processCarouselActionButtonVisibility(TextView carouselActionButton)
    {
        if (carouselMediaList != null && carouselMediaList.size() > 0 && carouselActionButton != null && carouselActionButton.getTag() != null)
        {
            CarouselMedia media = getCarouselMediaFromList(Integer.parseInt(carouselActionButton.getTag().toString()));

            if (media != null)
            {
                Drawable shapeDrawable;

                // A primary color set at runtime takes precedence; otherwise the color resource is
                // used.
                String hexColor = SupportUtilities.getPrimaryColor();

                int primaryColor;

                if (hexColor != null && !hexColor.isEmpty())
                {
                    // Color.parseColor throws IllegalArgumentException on a malformed string.
                    primaryColor = Color.parseColor(hexColor);
                }
                else
                {
                    primaryColor = getResources().getColor(R.color.primary);
                }


                shapeDrawable = getResources().getDrawable(R.drawable.rounded_button_primary);
                // MULTIPLY multiplies each pixel by the color. White areas of the drawable become
                // exactly the primary color, and darker areas become darker shades of it.
                shapeDrawable.setColorFilter(primaryColor, PorterDuff.Mode.MULTIPLY);

                if ("buy".equals(media.getAction()) || "info".equals(media.getAction()))
                {
                    // The link holds the issue id as a decimal string, the same as in
                    // startCarouselAction. An issue that cannot be found leaves the button
                    // invisible.
                    Issue singleIssue = OrmLiteIssueDAO.getInstance().getIssue(Long.parseLong(media.getLink()));

                    if (singleIssue != null)
                    {
                        carouselActionButton.setVisibility(View.VISIBLE);

                        // Shows "view" only when the issue is owned, is flagged as downloaded, and
                        // the first JSON file in its package directory exists. This state uses a
                        // plain grey background, without the primary tint.
                        if ((singleIssue.isIssueBought() || singleIssue.isFreeIssue()) && singleIssue.getDownloaded() && FileHelper.fileExists(FileHelper.getFirstJsonPathFromDir(OrmLiteDownloadDAO.getInstance().getLocalPathForDownload(singleIssue.getIssuePackageId()))))
                        {
                            carouselActionButton.setAlpha(1);
                            carouselActionButton.setEnabled(true);
                            carouselActionButton.setText(R.string.btn_txt_view);

                            carouselActionButton.setBackgroundResource(R.drawable.roundedbutton_grey);

                        }
                        else if (singleIssue.isIssueBought() || singleIssue.isFreeIssue())
                        {
                            // While the issue is downloading, being processed or having its images
                            // created, the button is half transparent and disabled, with the
                            // downloading label.
                            if (!singleIssue.isDownloading() && !singleIssue.isProcessing()
                                    && !singleIssue.isCreatingImages())
                            {
                                if (media.getAction().toLowerCase().equals("buy"))
                                {
                                    // An owned but not yet downloaded issue offers a download for
                                    // buy items, and more info for everything else.
                                    carouselActionButton.setText(R.string.btn_txt_download);
                                }
                                else
                                {
                                    carouselActionButton.setText(R.string.btn_txt_more_info);
                                }

                                carouselActionButton.setAlpha(1);
                                carouselActionButton.setEnabled(true);

                                // setBackgroundDrawable is used below API 16, and setBackground
                                // from API 16 on.
                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                                {
                                    carouselActionButton.setBackgroundDrawable(shapeDrawable);
                                }
                                else
                                {
                                    carouselActionButton.setBackground(shapeDrawable);
                                }
                            }
                            else
                            {
                                carouselActionButton.setAlpha(0.5f);
                                carouselActionButton.setEnabled(false);
                                carouselActionButton.setText(R.string.btn_txt_downloading);
                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                                {
                                    carouselActionButton.setBackgroundDrawable(shapeDrawable);
                                }
                                else
                                {
                                    carouselActionButton.setBackground(shapeDrawable);
                                }
                            }

                        }
                        else if (!singleIssue.isIssueBought() && !singleIssue.isFreeIssue())
                        {
                            // For an issue that is not owned, a known price is added to the buy
                            // label, for example the buy text followed by " 2.99". Without a
                            // price, the label depends on the action.
                            carouselActionButton.setAlpha(1);
                            carouselActionButton.setEnabled(true);

                            if (singleIssue.getIssuePrice() != null)
                            {
                                carouselActionButton.setText(getString(R.string.btn_txt_buy) + " " + singleIssue.getIssuePrice());
                            }
                            else
                            {
                                if (media.getAction().equals("info"))
                                {
                                    carouselActionButton.setText(R.string.btn_txt_more_info);
                                }
                                else
                                {
                                    carouselActionButton.setText(R.string.btn_txt_buy_issue);
                                }
                            }

                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                            {
                                carouselActionButton.setBackgroundDrawable(shapeDrawable);
                            }
                            else
                            {
                                carouselActionButton.setBackground(shapeDrawable);
                            }
                        }

                        // bring button to the top
                        carouselActionButton.bringToFront();
                    }
                    else
                    {
                        carouselActionButton.setVisibility(View.INVISIBLE);
                    }
                }
                else if ("subscribe".equals(media.getAction()) && !media.getLink().equals("none"))
                {
                    // A subscribe link of "none" hides the button. startCarouselAction still
                    // handles a tap on the image for such media.
                    carouselActionButton.setText(getString(R.string.btn_txt_subscribe));
                    carouselActionButton.setVisibility(View.VISIBLE);

                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                    {
                        carouselActionButton.setBackgroundDrawable(shapeDrawable);
                    }
                    else
                    {
                        carouselActionButton.setBackground(shapeDrawable);
                    }
                }
                else
                {
                    // Every other action, such as "url" or "null", hides the button. A url item
                    // can still be opened by tapping its image.
                    carouselActionButton.setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    /**
     * Linear search that returns the first record with this id. It returns null when there is no
     * match or the list is null or empty.
     */
    private CarouselMedia getCarouselMediaFromList(int id)
    {
        if (carouselMediaList != null && carouselMediaList.size() > 0)
        {
            for (CarouselMedia media : carouselMediaList)
            {
                if (id == media.getId())
                {
                    return media;
                }
            }
        }

        return null;
    }

    //Internal Classes
    class CustomPagerAdapter extends PagerAdapter
    {

        Context mContext;
        LayoutInflater mLayoutInflater;

        public CustomPagerAdapter(Context context)
        {
            mContext = context;
            mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount()
        {
            // The page count equals the media count, so bitmaps must hold at least that many
            // entries, or bitmaps.get(position) throws.
            return carouselMediaList.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object)
        {
            // Each page view is its own key, because instantiateItem returns the view it added.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position)
        {
            // Inflated without a parent, so the root layout params from the XML are not applied.
            // The view is added to the pager further down.
            RelativeLayout itemView = (RelativeLayout) ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                    R.layout.carousel_media, null);

            if (itemView != null && carouselMediaList.size() > 0)
            {
                ImageView imageView = (ImageView) itemView.findViewById(R.id.carouselImageView);
                if (imageView != null)
                {
                    RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    imageView.setLayoutParams(imageParams);

                    // A null bitmap leaves the image empty, with no tag and no click listener, so
                    // tapping it does nothing.
                    if (carouselMediaList.size() > 0 && bitmaps.size() > 0)
                    {
                        Bitmap bitmap = bitmaps.get(position);
                        if (bitmap != null)
                        {
                            imageView.setImageBitmap(bitmaps.get(position));
                            // The media id is stored as an Integer tag. startCarouselAction turns
                            // it back into a number with toString and parseInt.
                            imageView.setTag(carouselMediaList.get(position).getId());
                            imageView.setOnClickListener(new View.OnClickListener()
                            {
                                @Override
                                public void onClick(View v)
                                {
                                    startCarouselAction(v, false);
                                }
                            });
                        }
                    }
                }
            }

            TextView carouselActionButton = (TextView) itemView.findViewById(R.id.carouselButton);
            if (carouselActionButton != null)
            {
                // The tag has to be set before processCarouselActionButtonVisibility, which reads
                // it to find the media record.
                carouselActionButton.setTag(carouselMediaList.get(position).getId());
                processCarouselActionButtonVisibility(carouselActionButton);
                carouselActionButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        startCarouselAction(v, true);
                    }
                });
            }

            // The page is added to the pager held in the field, which is the pager this adapter
            // was set on.
            carouselViewPager.addView(itemView);

            return itemView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object)
        {
            // Only the view is removed. Its bitmap stays in bitmaps, so the page can be rebuilt if
            // the user swipes back to it.
            container.removeView((RelativeLayout) object);
        }
    }
}
