package com.alrefen.imcreader.renderer.objects;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.view.View;

import com.alrefen.imcreader.MainActivity;
import com.alrefen.imcreader.renderer.IssuePDF;
import com.alrefen.imcreader.renderer.RendererActivity;
import com.alrefen.imcreader.util.FileHelper;

import java.io.File;
import java.io.IOException;

/**
 * An audio track ("type": "audio"). A tap plays it, either inline through the renderer's own
 * player (a second tap stops it) or, with overlayPlayer set, in the overlay audio player that shows
 * artist and track with play, loop and seek controls. With autoPlay set it starts when the object
 * is first laid out.
 * <p>
 * Keys: path (relative to the issue folder, or a URL when isUrl is nonzero), isUrl, loop,
 * autoPlay, overlayPlayer. Artist and track come from the file's tags (the track falls back to the
 * file name).
 * <p>
 * The public fields are what the overlay player keeps and restores.
 */
public class AudioObject extends InteractiveObject {

    public boolean loop;
    public boolean isUrl;
    public int currentPosition;
    public String path;
    public String fileArtist;
    public String fileTrack;

    private boolean autoPlay;
    private boolean overlayPlayer;
    private boolean playingInline = false;

    public AudioObject(Context ctx) {
        super(ctx);
    }

    @Override
    public void setUpStandardProperties() {
        super.setUpStandardProperties();

        if (objectJson.get("isUrl") != null && !objectJson.get("isUrl").isJsonNull()) {
            isUrl = objectJson.get("isUrl").getAsInt() != 0;
        }
        if (objectJson.get("loop") != null && !objectJson.get("loop").isJsonNull()) {
            loop = objectJson.get("loop").getAsInt() != 0;
        }
        if (objectJson.get("autoPlay") != null && !objectJson.get("autoPlay").isJsonNull()) {
            autoPlay = objectJson.get("autoPlay").getAsInt() != 0;
        }
        if (objectJson.get("overlayPlayer") != null && !objectJson.get("overlayPlayer").isJsonNull()) {
            overlayPlayer = objectJson.get("overlayPlayer").getAsInt() != 0;
        }
        if (objectJson.get("path") != null && !objectJson.get("path").isJsonNull()) {
            if (isUrl) {
                path = objectJson.get("path").getAsString();
            } else {
                path = FileHelper.getDownloadDirectory(IssuePDF.getInstance().getIssueId().toString(), MainActivity.proofingEnabled) + ("/" + objectJson.get("path").getAsString()).replace("//", "/");
            }
            readTrackInfo();
        }

        // The tap plays the track; InteractiveObject.onClick (called from onClick below) still runs
        // the onTap actions.
        setOnClickListener(this);
        setClickable(true);
    }

    /**
     * Artist and title tags of a local file. A URL is not opened here, so it shows its last path
     * segment as the track.
     */
    private void readTrackInfo() {
        if (!isUrl) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(path);
                fileArtist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                fileTrack = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            } catch (RuntimeException e) {
                e.printStackTrace();
            } finally {
                try {
                    retriever.release();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (fileTrack == null || fileTrack.length() == 0) {
            fileTrack = new File(path).getName();
        }
        if (fileArtist == null) {
            fileArtist = "";
        }
    }

    /**
     * Starts the track, or stops it when it is already playing inline.
     */
    public void play() {
        if (path == null) {
            return;
        }
        RendererActivity rendererActivity = (RendererActivity) getContext();
        if (overlayPlayer) {
            currentPosition = 0;
            rendererActivity.startOverlayAudioPlayer(this);
        } else if (playingInline) {
            rendererActivity.stopInlineAudio();
            playingInline = false;
        } else {
            if (loop) {
                rendererActivity.playInlineAudioWithLoop(path, isUrl);
            } else {
                rendererActivity.playInlineAudio(path, isUrl);
            }
            playingInline = true;
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (userInteractionEnabled) {
            play();
        }
    }

    @Override
    public void onGlobalLayout() {
        boolean firstLayout = !onLoadCalled;
        super.onGlobalLayout();
        if (firstLayout && autoPlay) {
            play();
        }
    }

    @Override
    public void removeAllViews() {
        // Inline audio started by this object stops when the object leaves the page.
        if (playingInline && getContext() instanceof RendererActivity) {
            ((RendererActivity) getContext()).stopInlineAudio();
            playingInline = false;
        }
        super.removeAllViews();
    }
}
