package app.ekyc.capture;

import android.media.MediaPlayer;

/**
 * Once the help video is ready, its progress starts.
 */
public class PreparedListener implements MediaPlayer.OnPreparedListener {

    public final HelpVideoFragment fragment;

    public PreparedListener(HelpVideoFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        HelpVideoFragment.startProgress(fragment);
    }
}
