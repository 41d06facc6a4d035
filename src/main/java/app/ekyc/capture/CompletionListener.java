package app.ekyc.capture;

import android.media.MediaPlayer;

/**
 * Once the help video has played to its end, the understand button works.
 */
public class CompletionListener implements MediaPlayer.OnCompletionListener {

    public final HelpVideoFragment fragment;

    public CompletionListener(HelpVideoFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        fragment.enableUnderstand();
    }
}
