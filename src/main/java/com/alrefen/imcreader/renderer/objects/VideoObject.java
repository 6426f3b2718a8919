/*
 * Builds the video view for one interactive object and controls its playback.
 * setUpStandardProperties reads the flags first and, only when a path is given, creates the view
 * with its controls, sets its source and adds it. The view is paused when the object is hidden and
 * stopped and dropped when its views are removed, so a later pause does nothing.
 */
package com.alrefen.imcreader.renderer.objects;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.alrefen.imcreader.MainActivity;
import com.alrefen.imcreader.renderer.IssuePDF;
import com.alrefen.imcreader.util.FileHelper;

/**
 * A video ("type": "video") played in a VideoView that fills the object, with the standard media
 * controls (a tap shows them).
 * <p>
 * Keys: path (relative to the issue folder, or a URL when isUrl is nonzero), isUrl, autoPlay
 * (start once loaded) and loop.
 */
public class VideoObject extends InteractiveObject {

    private VideoView videoView;
    private boolean isUrl;
    private boolean autoPlay;
    private boolean loop;

    public VideoObject(Context ctx) {
        super(ctx);
    }

    @Override
    public void setUpStandardProperties() {
        super.setUpStandardProperties();

        // An absent or JSON-null flag keeps false; any nonzero number counts as true, so "isUrl":
        // 1 gives true.
        if (objectJson.get("isUrl") != null && !objectJson.get("isUrl").isJsonNull()) {
            isUrl = objectJson.get("isUrl").getAsInt() != 0;
        }
        if (objectJson.get("autoPlay") != null && !objectJson.get("autoPlay").isJsonNull()) {
            autoPlay = objectJson.get("autoPlay").getAsInt() != 0;
        }
        if (objectJson.get("loop") != null && !objectJson.get("loop").isJsonNull()) {
            loop = objectJson.get("loop").getAsInt() != 0;
        }

        // With no path no view is made, and the null checks below then make pause, hide and
        // removal skip playback.
        if (objectJson.get("path") != null && !objectJson.get("path").isJsonNull()) {
            videoView = new VideoView(getContext());
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            videoView.setLayoutParams(layoutParams);

            MediaController mediaController = new MediaController(getContext());
            mediaController.setAnchorView(videoView);
            videoView.setMediaController(mediaController);

            videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    // Looping is set on the player handed over when the video is ready, using the
                    // loop value read above.
                    mp.setLooping(loop);
                }
            });

            if (isUrl) {
                videoView.setVideoURI(Uri.parse(objectJson.get("path").getAsString()));
            } else {
                // The "//" collapse applies only to the relative part: a path of "/media/a.mp4"
                // becomes "//media/a.mp4", then "/media/a.mp4", appended to the issue's folder.
                videoView.setVideoPath(FileHelper.getDownloadDirectory(IssuePDF.getInstance().getIssueId().toString(), MainActivity.proofingEnabled) + ("/" + objectJson.get("path").getAsString()).replace("//", "/"));
            }
            addView(videoView);

            if (autoPlay) {
                // VideoView starts as soon as it is prepared.
                videoView.start();
            }
        }
    }

    @Override
    public void resetView() {
        if (videoView != null && videoView.isPlaying()) {
            videoView.pause();
        }
    }

    @Override
    public void hideObject() {
        resetView();
        super.hideObject();
    }

    @Override
    public void removeAllViews() {
        if (videoView != null) {
            // The field is cleared so that a resetView after removal sees null and does not touch
            // the stopped view.
            videoView.stopPlayback();
            videoView = null;
        }
        super.removeAllViews();
    }
}
