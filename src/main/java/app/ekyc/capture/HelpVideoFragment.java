/*
 * Runs the help screen for face capture: a spoken guide plays first, then the matching guide
 * video, with pause, resume and mute controls and two progress bars. onCreateView binds the views,
 * picks the placeholder, rotate text and video resource from SdkConfig.multiFaceMode and
 * SdkConfig.language, and starts the voice guide, whose completion listener starts the video.
 * guidePlayer is shared by the click handler, the lifecycle methods and that listener, and each of
 * them frees it through releasePlayer, which leaves it null. progressUpdater and hideLayoutTask
 * repost themselves on handler until onDestroyView removes them, and the parity of
 * volumeToggleCount tracks whether this screen has muted the music stream.
 */
package app.ekyc.capture;

import android.content.Context;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ekyc.sdk.internal.core.util.CheckUtil;
import ekyc.sdk.internal.core.util.SdkConfig;

import com.telviren.idg.sdk.R;
import com.telviren.idg.sdk.utils.SDKEnum;

/**
 * Plays a spoken guide first. When it finishes, the placeholder is hidden and the guide video
 * starts. The understand button stays disabled unless SdkConfig.understandEnabled is set at creation.
 */
public class HelpVideoFragment extends BaseFragment {
    public VideoView videoView;
    public LinearLayout understandButton;
    /**
     * Null whenever no voice guide is held; releasePlayer dereferences it and then nulls it, so
     * the click handler and lifecycle methods check for null first.
     */
    public MediaPlayer guidePlayer;
    public FrameLayout placeholderLayout;
    public TextView understandText;
    public OnUnderstandListener understandListener;
    public LinearLayout progressLayout;
    public ImageView pauseButton;
    public ImageView volumeIcon;
    public ImageView resumeIcon;
    public SeekBar progressSeekBar;
    /**
     * Built with no Looper argument, so it posts to the looper of the thread that creates the
     * fragment; both self-repeating runnables run there.
     */
    public Handler handler = new Handler();
    /**
     * Starts odd so the first tap mutes; each tap adds one, so an even value means this screen has
     * muted the stream. Example: 1 mutes and becomes 2, then 2 restores and becomes 3.
     */
    public int volumeToggleCount = 1;
    /**
     * Music stream index read just before muting, written back when unmuting or when the view is
     * destroyed while muted.
     */
    public int savedVolume = 0;
    public AudioManager audioManager;
    public LinearLayout tradeMarkStopLayout;
    public TextView rotateHelpText;
    public SeekBar autoSeekBar;

    /**
     * Notifies the listener first and only then stops the voice guide and the video, so the
     * listener runs while playback may still be going.
     */
    public View.OnClickListener understandClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Taps arriving while isBusy() returns true are dropped.
            if (isBusy()) {
                return;
            }
            if (v.getId() == R.id.btnUnderstand) {
                if (understandListener != null) {
                    understandListener.onUnderstand();
                }
                if (guidePlayer != null) {
                    releasePlayer();
                }
                if (videoView != null) {
                    videoView.stopPlayback();
                }
            }
        }
    };

    public View.OnClickListener controlClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            // The icons swap even when the video is not playing; pause is only called on a playing
            // video.
            if (id == R.id.imgPause) {
                pauseButton.setVisibility(View.GONE);
                resumeIcon.setVisibility(View.VISIBLE);
                if (videoView != null && videoView.isPlaying()) {
                    videoView.pause();
                }
            } else if (id == R.id.imgVolumn) {
                // The service is kept in a field so onDestroyView can put the volume back.
                audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
                // odd counts mute, even counts restore the volume
                if (volumeToggleCount % 2 == 0) {
                    // The level saved before muting comes back. If it was already 0, a fixed index
                    // of 12 is used instead of staying silent.
                    if (savedVolume == 0) {
                        savedVolume = 12;
                    }
                    volumeIcon.setImageResource(R.drawable.ic_volumn);
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, 0);
                } else {
                    volumeIcon.setImageResource(R.drawable.ic_mute);
                    // Example: at index 7 this saves 7 and sets the stream to 0, and the next tap,
                    // seeing an even count, sets 7 again.
                    savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
                }
                volumeToggleCount++;
            } else if (id == R.id.imgResume) {
                // Starts the video from its current position and swaps the icons back.
                videoView.start();
                pauseButton.setVisibility(View.VISIBLE);
                resumeIcon.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Every 100 ms copies the playback position in milliseconds to both bars, whose maximum
     * startProgress sets to the duration in the same unit; it reposts itself until onDestroyView
     * removes it.
     */
    public Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            int currentPosition = videoView.getCurrentPosition();
            progressSeekBar.setProgress(currentPosition);
            autoSeekBar.setProgress(currentPosition);
            handler.postDelayed(this, 100);
        }
    };

    /**
     * Every 4000 ms hides the controls row and shows the thumbless bar in its place, then reposts
     * itself, so any later showing of the controls is undone within four seconds.
     */
    public Runnable hideLayoutTask = new Runnable() {
        @Override
        public void run() {
            // runOnUiThread applies the change at once when already on the UI thread and posts it
            // otherwise.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressLayout.setVisibility(View.GONE);
                    autoSeekBar.setVisibility(View.VISIBLE);
                }
            });
            handler.postDelayed(this, 4000);
        }
    };

    public static HelpVideoFragment newInstance() {
        Bundle args = new Bundle();
        HelpVideoFragment fragment = new HelpVideoFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_help_3d, container, false);
        fragmentType = SDKEnum.UIFragmentEnum.HELP.getValue();
        videoView = view.findViewById(R.id.videoView);
        understandButton = view.findViewById(R.id.btnUnderstand);
        understandButton.setEnabled(false);
        placeholderLayout = view.findViewById(R.id.placeholder);
        understandText = view.findViewById(R.id.text);
        progressLayout = view.findViewById(R.id.llSeekBarProgress);
        // The controls row stays hidden until the voice guide completes.
        progressLayout.setVisibility(View.GONE);
        pauseButton = view.findViewById(R.id.imgPause);
        volumeIcon = view.findViewById(R.id.imgVolumn);
        resumeIcon = view.findViewById(R.id.imgResume);
        progressSeekBar = view.findViewById(R.id.seekbar);
        autoSeekBar = view.findViewById(R.id.seekbarAuto);
        // White as both the multiply and the add factor drives every channel to 255: a channel c
        // becomes c*255/255 + 255, clamped to 255, so the bar draws solid white.
        LightingColorFilter filter = new LightingColorFilter(getResources().getColor(R.color.md_white), getResources().getColor(R.color.md_white));
        progressSeekBar.getProgressDrawable().setColorFilter(filter);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // getThumb exists only from API 16, so older devices keep the default thumb colour.
            progressSeekBar.getThumb().setColorFilter(filter);
        }
        autoSeekBar.getProgressDrawable().setColorFilter(filter);
        // With no thumb the auto bar shows progress only and offers nothing to drag.
        autoSeekBar.setThumb(null);
        understandButton.setOnClickListener(understandClickListener);
        pauseButton.setOnClickListener(controlClickListener);
        volumeIcon.setOnClickListener(controlClickListener);
        resumeIcon.setOnClickListener(controlClickListener);

        tradeMarkStopLayout = view.findViewById(R.id.llTradeMarkStop);
        rotateHelpText = view.findViewById(R.id.txtHelpRotate);

            // TWO_ANGLES gets the flat placeholder and rotate text; every other mode gets the 3D
            // ones.
            if (SdkConfig.multiFaceMode == SDKEnum.MultiFaceAuthenEnum.TWO_ANGLES.getValue()) {
                placeholderLayout.setBackgroundResource(R.drawable.placeholder);
                rotateHelpText.setText(getString(R.string.rotate_face));
            } else {
                rotateHelpText.setText(getString(R.string.roate_face_3d));
                placeholderLayout.setBackgroundResource(R.drawable.placeholder_3d);
            }

            if (SdkConfig.customLayout) {

                // The dp sizes from SdkConfig are converted to pixels before being set on the
                // layout params.
                tradeMarkStopLayout.getLayoutParams().width = (CheckUtil.dpToPx(SdkConfig.layoutWidth));
                tradeMarkStopLayout.getLayoutParams().height = (CheckUtil.dpToPx(SdkConfig.layoutHeight));
            }

        if (SdkConfig.understandEnabled) {
            enableUnderstand();
        }
        // INVISIBLE hides the trademark but keeps its space in the layout.
        if (!SdkConfig.hideTradeMark) {
            tradeMarkStopLayout.setVisibility(View.VISIBLE);
            if (SdkConfig.customLayout && !CheckUtil.isEmpty(SdkConfig.tradeMarkUrl)) {
                CheckUtil.loadTradeMark(tradeMarkStopLayout, getActivity(), SdkConfig.tradeMarkUrl);
            }
        } else {
            tradeMarkStopLayout.setVisibility(View.INVISIBLE);
        }
        // The default name covers languages other than Vietnamese and English in both modes.
        // Example: outside TWO_ANGLES, English gives guide_video_face_3d_en, Vietnamese gives
        // guide_video_face_3d and an empty language keeps guide_video_face; in TWO_ANGLES only
        // English changes the name.
        String videoName = "guide_video_face";
        if (SdkConfig.multiFaceMode == SDKEnum.MultiFaceAuthenEnum.TWO_ANGLES.getValue()) {
            if (!CheckUtil.isEmpty(SdkConfig.language) && SdkConfig.language.equals(SDKEnum.LanguageEnum.VIETNAMESE.getValue())) {
                videoName = "guide_video_face";
            } else {
                if (!CheckUtil.isEmpty(SdkConfig.language) && SdkConfig.language.equals(SDKEnum.LanguageEnum.ENGLISH.getValue())) {
                    videoName = "guide_video_face_en";
                }
            }
        } else {
            if (!CheckUtil.isEmpty(SdkConfig.language) && SdkConfig.language.equals(SDKEnum.LanguageEnum.VIETNAMESE.getValue())) {
                videoName = "guide_video_face_3d";
            } else {
                if (!CheckUtil.isEmpty(SdkConfig.language) && SdkConfig.language.equals(SDKEnum.LanguageEnum.ENGLISH.getValue())) {
                    videoName = "guide_video_face_3d_en";
                }
            }
        }
        // An android.resource URI built from package, raw and a name resolves to the res/raw
        // resource of that name, so the name must match a file there.
        String uri = "android.resource://" + getActivity().getPackageName() + "/raw/" + videoName;

        videoView.setVideoURI(Uri.parse(uri));
        videoView.setDrawingCacheEnabled(true);
        videoView.requestFocus();
        videoView.setOnPreparedListener(new PreparedListener(this));
        videoView.setOnCompletionListener(new CompletionListener(this));
        videoView.setOnTouchListener(new TouchListener(this));
        // Only the voice guide starts here; the video waits for the guide's completion listener.
        playVoiceGuide();

        return view;
    }

    /**
     * Creates the player for Vietnamese or English only; for any other language guidePlayer keeps
     * its previous value. Any exception from creating or starting it is swallowed, and without a
     * player no completion listener is set.
     */
    public final void playVoiceGuide() {
        try {
            if (!CheckUtil.isEmpty(SdkConfig.language) && SdkConfig.language.equals(SDKEnum.LanguageEnum.VIETNAMESE.getValue())) {
                guidePlayer = MediaPlayer.create(getActivity(), R.raw.voice_start_guide);
            } else {
                if (!CheckUtil.isEmpty(SdkConfig.language) && SdkConfig.language.equals(SDKEnum.LanguageEnum.ENGLISH.getValue())) {
                    guidePlayer = MediaPlayer.create(getActivity(), R.raw.voice_start_guide_en);
                }
            }
            guidePlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            guidePlayer.start();
        }catch(Exception e){
        }
        // On completion this hides the placeholder, starts the video, frees the player and then
        // swaps the auto bar for the controls row; if no player was created, the video is not
        // started here.
        if (guidePlayer != null) guidePlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                placeholderLayout.setVisibility(View.GONE);
                videoView.start();
                releasePlayer();
                progressLayout.setVisibility(View.VISIBLE);
                autoSeekBar.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Stops, resets and releases the player, then clears the field; called with a null player it
     * throws, which is why callers check first.
     */
    public final void releasePlayer() {
        guidePlayer.stop();
        guidePlayer.reset();
        guidePlayer.release();
        guidePlayer = null;
    }

    /**
     * Resets both bars and sets their maximum to the video duration in milliseconds, which is only
     * meaningful once the video is prepared, then schedules the first update after 100 ms and the
     * first hide after 4000 ms. Pending posts are not removed first, so each call adds another
     * self-repeating chain of each runnable.
     */
    public static void startProgress(HelpVideoFragment fragment) {
        fragment.progressSeekBar.setProgress(0);
        fragment.progressSeekBar.setMax(fragment.videoView.getDuration());
        fragment.autoSeekBar.setProgress(0);
        fragment.autoSeekBar.setMax(fragment.videoView.getDuration());
        fragment.handler.postDelayed(fragment.progressUpdater, 100);
        fragment.handler.postDelayed(fragment.hideLayoutTask, 4000);
    }

    /**
     * Enables the button and shows its label with a green background from API 16 and blue text;
     * custom colours replace these only as the check below allows.
     */
    public final void enableUnderstand() {
        understandButton.setEnabled(true);
        understandText.setText(getResources().getString(R.string.str_understand));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            understandButton.setBackground(getResources().getDrawable(R.drawable.rounded_background_green_btn));
        }
        understandText.setTextColor(getResources().getColor(R.color.md_blue));
        if (SdkConfig.customLayout) {
            // Custom colours apply only when both values are negative, as every ARGB int with
            // alpha 0x80 or more is (0xFF000000 is -16777216); if either is 0 or above, the
            // defaults set above stay.
            if(SdkConfig.buttonColor >= 0 || SdkConfig.textColor >= 0){
            }else{
                understandText.setTextColor(SdkConfig.textColor);
                // The cast needs the button background to be a GradientDrawable, or it throws
                // ClassCastException.
                GradientDrawable drawableLeft = (GradientDrawable) understandButton.getBackground();
                drawableLeft.setColor(SdkConfig.buttonColor);
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (guidePlayer != null) {
            releasePlayer();
        }
        if (videoView != null) {
            videoView.stopPlayback();
        }
        // Leaving while muted gives the music stream its saved level back, and the next view
        // starts unmuted.
        if (audioManager != null && volumeToggleCount % 2 == 0) {
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, 0);
            volumeToggleCount = 1;
        }
        // Removing both callbacks ends the self-repeating chains; otherwise they would keep
        // running against views that are gone.
        if (handler != null) {
            handler.removeCallbacks(progressUpdater);
            handler.removeCallbacks(hideLayoutTask);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The voice guide is released, not paused; onResume plays it again from the start.
        if (guidePlayer != null) {
            releasePlayer();
        }
        if (videoView != null) {
            // suspend frees the video's playback resources; onResume calls resume to rebuild them.
            videoView.suspend();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (videoView != null) {
            videoView.resume();
        }
        // The placeholder hides only when the voice guide completes, so while it shows without a
        // player the guide was released by onPause before it finished.
        if (guidePlayer == null && placeholderLayout != null && placeholderLayout.getVisibility() == View.VISIBLE) {
            playVoiceGuide();
        }
    }

    /**
     * Called from the understand button, before the voice guide and video are stopped.
     */
    public interface OnUnderstandListener {
        void onUnderstand();
    }

}
