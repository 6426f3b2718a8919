/*
 * Builds the renderer's custom action bar. onCreateView inflates it with its wrapper hidden and
 * wires the close area to animate, finish the activity and apply a slide transition.
 * setupActionBar then fills that close area with a back arrow and the app logo, each scaled to the
 * action bar height minus a padding. On tablets it also shows the current issue's title, read from
 * the database.
 */
package com.alrefen.imcreader.renderer;

import android.app.Fragment;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alrefen.imcreader.R;
import com.alrefen.imcreader.data.Download;
import com.alrefen.imcreader.data.Issue;
import com.alrefen.imcreader.data.OrmLiteDownloadDAO;
import com.alrefen.imcreader.data.OrmLiteIssueDAO;
import com.alrefen.imcreader.data.OrmLitePreferenceDAO;
import com.alrefen.imcreader.util.SupportUtilities;

public class RendererActionBar extends Fragment {

    /**
     * Assigned in onCreateView before setupActionBar runs, since that method adds the arrow and
     * logo into it.
     */
    private LinearLayout homeAsUpWrapper;
    /**
     * Only assigned on tablets; setupActionBar touches it only in its tablet branch.
     */
    private TextView issueTitle;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        /* Get Root view (Custom Action Bar) */
        View rootView = inflater.inflate(R.layout.renderer_actionbar, container, false);
        if(rootView != null) {
            /* Hide the ActionBar container */
            RelativeLayout rendererActionBarWrapper =
                    (RelativeLayout) rootView.findViewById(R.id.rendererActionBarWrapper);
            if (rendererActionBarWrapper != null)
                rendererActionBarWrapper.setVisibility(View.INVISIBLE);

            /* Get the close button LinearLayout */
            homeAsUpWrapper = (LinearLayout) rootView.findViewById(R.id.rendererHomeAsUpWrapper);

            /* For tablet's retrieve the Issue Title */
            if(SupportUtilities.isTablet(getActivity())){
                issueTitle = (TextView)rootView.findViewById(R.id.rendererIssueTitle);
            }

            /* Setup listener for close */
            homeAsUpWrapper.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    /* Do  the alpha animation to provide user feedback of a click */
                    Animation clickAnimation = new AlphaAnimation(0.7f, 1.0f);
                    clickAnimation.setDuration(500);
                    v.startAnimation(clickAnimation);

                    /* Close the renderer */
                    if(getActivity() != null) {
                        // The transition override follows finish directly, as Android applies it
                        // to the finish just requested.
                        getActivity().finish();

                        /* Override the transition */
                        getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
                    }
                }
            });

            /* Setup the action bar */
            setupActionBar();
        }

        return rootView;
    }

    /**
     * Prepare the ActionBar
     *
     */
    private void setupActionBar(){

        TypedValue typeValue = new TypedValue();
        int padding=0, actionBarHeight = 0;

        // The whole setup is skipped without an activity, theme or close wrapper, leaving the bar
        // empty.
        if(getActivity() != null && homeAsUpWrapper != null && getActivity().getTheme() != null) {

            /* Calculate the ActionBar height */
            if (getActivity().getTheme() != null) {
                getActivity().getTheme().resolveAttribute(android.R.attr.actionBarSize, typeValue, true);
            }

            /* Padding to subtract from the ActionBar height */
            padding = getPadding();

            /* Get the real height of the ActionBar */
            actionBarHeight = TypedValue.complexToDimensionPixelSize(typeValue.data, getResources().getDisplayMetrics()) - padding;

            /* Get home as up arrow */
            Bitmap arrowHomeAsUp = BitmapFactory.decodeResource(getResources(), R.drawable.ic_action_previous_item);
            if(arrowHomeAsUp != null){

                /* Scale the arrow */
                double scale = actionBarHeight / (double)arrowHomeAsUp.getHeight();
                int scaledHeight = (int)(arrowHomeAsUp.getHeight() * scale);
                int scaledWidth = (int)(arrowHomeAsUp.getWidth() * scale);

                ImageView arrowHomeAsUpImageView = new ImageView(getActivity());
                arrowHomeAsUpImageView.setImageBitmap(arrowHomeAsUp);
                // The bitmap keeps its own size; the layout params set the displayed size.
                LinearLayout.LayoutParams lParams =
                        new LinearLayout.LayoutParams(scaledWidth, scaledHeight);
                lParams.gravity = Gravity.CENTER;
                arrowHomeAsUpImageView.setLayoutParams(lParams);

                /* Add the arrow to the layout */
                homeAsUpWrapper.addView(arrowHomeAsUpImageView);
            }

            /* Get the logo image for the app */

            /* Get app logo from Preferences DB */
            Download logoDownload = OrmLiteDownloadDAO.getInstance().getDownload(OrmLitePreferenceDAO.getInstance().prefsFieldLongValue("small_logo_file"));
            String logoPath = logoDownload != null ? logoDownload.getDownloadedPath() : null;

            /* Decode the logo bitmap */
            Bitmap logo = null;
            // With no downloaded logo path, the bundled app logo resource is used instead.
            if (logoPath != null && !logoPath.isEmpty()) {
                logo = BitmapFactory.decodeFile(logoPath);
            } else {
                logo = BitmapFactory.decodeResource(getResources(), R.drawable.app_logo);
            }

            if(logo != null){

                /* Scale the logo */
                double scale = actionBarHeight / (double)logo.getHeight();
                int scaledHeight = (int)(logo.getHeight() * scale);
                int scaledWidth = (int)(logo.getWidth() * scale);

                ImageView appLogoImageView = new ImageView(getActivity());
                appLogoImageView.setImageBitmap(logo);
                LinearLayout.LayoutParams lParams =
                        new LinearLayout.LayoutParams(scaledWidth, scaledHeight);
                lParams.gravity = Gravity.CENTER;
                appLogoImageView.setLayoutParams(lParams);

                /* Add the logo to the layout */
                homeAsUpWrapper.addView(appLogoImageView);
            }

            /* Add the Issue title to the layout */
            if(SupportUtilities.isTablet(getActivity())){
                // The host is cast to RendererActivity; the title is looked up only for a positive
                // issue id.
                Long id = ((RendererActivity)getActivity()).getCurrentIssueID();
                if(id != null && id > 0) {
                    Issue i = OrmLiteIssueDAO.getInstance().getIssue(id);
                    if(i != null){
                        issueTitle.setText(i.getTitle());
                    }
                }
            }
        }
    }

    /**
     * Padding of 20px, or none on normal-size screens at default density
     *
     */
    private int getPadding(){
        // Returns 0 only for a normal-size screen at the default 160 dpi density; any other
        // pairing, such as a normal screen at 320 dpi, gets 20 px.
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int metricsDpi = metrics.densityDpi;
        int screenSize = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return (screenSize == Configuration.SCREENLAYOUT_SIZE_NORMAL && metricsDpi == DisplayMetrics.DENSITY_DEFAULT) ? 0 : 20;
    }
}
