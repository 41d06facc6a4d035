package app.ekyc.testing;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.telviren.idg.sdk.R;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Drives a flow under Robolectric while its background threads work.
 */
public final class FlowDriver {

    private FlowDriver() {
    }

    /**
     * Moves the main looper's clock in 20 ms steps until done holds, each step once a background
     * thread has posted to the UI thread (or after 20 ms); fails after 30 s.
     */
    public static void runUntil(BooleanSupplier done) throws InterruptedException {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long deadline = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            for (int i = 0; i < 20 && looper.isIdle(); i++) {
                Thread.sleep(1);
            }
            looper.idleFor(Duration.ofMillis(20));
        }
    }

    /** Lets MediaPlayer.create play the help screen's voice guide (a second long). */
    public static void registerVoiceGuide() {
        String voice = "android.resource://" + RuntimeEnvironment.getApplication().getPackageName() + "/" + R.raw.voice_start_guide;
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(voice), new ShadowMediaPlayer.MediaInfo(1000, 0));
    }
}
