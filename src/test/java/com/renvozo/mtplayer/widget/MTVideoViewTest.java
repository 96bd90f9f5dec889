/*
 * Plays a short clip through MTVideoView on Robolectric's MediaPlayer shadow. It is set up as the
 * video result page sets it: looped, without autoplay, and started from onPrepared. The main
 * looper is idled to let preparation and playback run. The test checks that looping keeps the clip
 * playing past its end with no completion event. It checks that pause followed by startPlayback
 * resumes without a second prepare, and that release stops playback and resets the duration to 0.
 */
package com.renvozo.mtplayer.widget;

import android.app.Activity;
import android.os.Looper;

import com.renvozo.mtplayer.PlayerInstance;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MTVideoViewTest {

    /** The video result page's use: a clip given by path, looped, started from onPrepared. */
    @Test
    public void playsAClipInALoopUntilReleased() {
        String path = "/sdcard/DCIM/clip.mp4";
        // Registers the path with the shadow so it can be prepared: the clip lasts 1000 ms and
        // prepares with no delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(1000, 0));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MTVideoView videoView = new MTVideoView(activity);
        activity.setContentView(videoView);
        final List<String> events = new ArrayList<>();

        videoView.setStreamType(2);
        videoView.setVideoPath(path);
        videoView.setLooping(true);
        // With autoplay off, playback starts only because onPrepared calls player.start.
        videoView.setAutoPlay(false);
        videoView.setOnPreparedListener(new PlayerInstance.PreparedListener() {
            @Override
            public void onPrepared(PlayerInstance player) {
                events.add("prepared");
                player.start();
            }
        });
        videoView.setOnCompletionListener(new PlayerInstance.CompletionListener() {
            @Override
            public boolean onCompletion(PlayerInstance player) {
                events.add("completed");
                return false;
            }
        });
        videoView.startPlayback();
        videoView.createRenderView(activity, 1);
        // Idling runs the posted preparation, so "prepared" is logged once and the 1000 ms
        // duration is known.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("[prepared]", events.toString());
        assertTrue(videoView.isPlaying());
        assertEquals(1000, videoView.getDuration());

        // 2500 ms is two and a half times the 1000 ms clip. With looping on, no completion is
        // logged and the clip is still playing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertTrue(videoView.isPlaying());
        assertEquals("[prepared]", events.toString());

        videoView.pause();
        assertFalse(videoView.isPlaying());
        videoView.startPlayback();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(videoView.isPlaying());
        // Resumed, not prepared again from the start.
        assertEquals("[prepared]", events.toString());

        videoView.release();
        assertFalse(videoView.isPlaying());
        // After release the view reports a duration of 0 instead of the clip's 1000.
        assertEquals(0, videoView.getDuration());
    }
}
