package com.alrefen.imcreader.renderer.objects;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.alrefen.imcreader.R;
import com.alrefen.imcreader.renderer.RendererActivity;

/**
 * The overlay audio player: a bar over the renderer (added to rendererContainer) that plays an
 * audio object's track through the shared SoundManager, with the track and artist, play / pause,
 * loop, a seek bar and a close button. It keeps the play position in audioObject.currentPosition
 * so the renderer can save and restore it.
 */
public class OverlayAudioObject extends Fragment {

    public static final String OVERLAY_AUDIO_FRAGMENT = "overlayAudioFragment";

    /**
     * How often the seek bar and the kept position follow the player, in ms.
     */
    private static final int PROGRESS_INTERVAL = 500;

    public AudioObject audioObject;

    private TextView trackText;
    private TextView artistText;
    private ImageButton playPauseButton;
    private CheckBox loopCheckBox;
    private SeekBar seekBar;
    private final Handler handler = new Handler();

    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            SoundManager soundManager = SoundManager.getInstance();
            int duration = soundManager.getDuration();
            if (duration > 0 && audioObject != null && seekBar != null) {
                audioObject.currentPosition = soundManager.getCurrentPosition();
                seekBar.setMax(duration);
                seekBar.setProgress(audioObject.currentPosition);
            }
            updatePlayPauseButton();
            handler.postDelayed(this, PROGRESS_INTERVAL);
        }
    };

    public OverlayAudioObject() {
    }

    public void setupFragmentFromAudioObject(AudioObject audioObject) {
        this.audioObject = audioObject;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.overlay_audio_player, container, false);
        trackText = (TextView) view.findViewById(R.id.overlayAudioTrack);
        artistText = (TextView) view.findViewById(R.id.overlayAudioArtist);
        playPauseButton = (ImageButton) view.findViewById(R.id.overlayAudioPlayPause);
        loopCheckBox = (CheckBox) view.findViewById(R.id.overlayAudioLoop);
        seekBar = (SeekBar) view.findViewById(R.id.overlayAudioSeekBar);

        playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SoundManager soundManager = SoundManager.getInstance();
                if (soundManager.isPlaying()) {
                    soundManager.pause();
                } else {
                    soundManager.resume();
                }
                updatePlayPauseButton();
            }
        });

        loopCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (audioObject != null) {
                    audioObject.loop = isChecked;
                }
                SoundManager.getInstance().setLooping(isChecked);
            }
        });

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    SoundManager.getInstance().seekTo(progress);
                    if (audioObject != null) {
                        audioObject.currentPosition = progress;
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        view.findViewById(R.id.overlayAudioClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SoundManager.getInstance().stopPlaying();
                ((RendererActivity) getActivity()).removeAudioOverlayPlayer();
            }
        });

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupAudioPlayer();
    }

    /**
     * Shows the audio object's track and plays it from its kept position. Before the view exists
     * it does nothing; onViewCreated calls it again.
     */
    public void setupAudioPlayer() {
        if (audioObject == null || trackText == null) {
            return;
        }
        trackText.setText(audioObject.fileTrack);
        artistText.setText(audioObject.fileArtist);
        loopCheckBox.setChecked(audioObject.loop);
        seekBar.setProgress(0);

        SoundManager.getInstance().play(audioObject.path, audioObject.loop, audioObject.currentPosition);

        handler.removeCallbacks(progressUpdater);
        handler.postDelayed(progressUpdater, PROGRESS_INTERVAL);
        updatePlayPauseButton();
    }

    private void updatePlayPauseButton() {
        if (playPauseButton != null) {
            // Before the track is ready it counts as playing, since it starts by itself.
            boolean playing = SoundManager.getInstance().isPlaying() || SoundManager.getInstance().getDuration() == 0;
            playPauseButton.setImageResource(playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
        }
    }

    @Override
    public void onDestroyView() {
        // Removing the player (close, or the renderer saving its state) stops the track; the
        // renderer restarts it from audioObject.currentPosition when it adds the player again.
        handler.removeCallbacks(progressUpdater);
        SoundManager.getInstance().stopPlaying();
        trackText = null;
        artistText = null;
        playPauseButton = null;
        loopCheckBox = null;
        seekBar = null;
        super.onDestroyView();
    }
}
