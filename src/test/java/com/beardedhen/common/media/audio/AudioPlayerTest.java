/*
 * Tests with Robolectric's shadow MediaPlayer that AudioPlayer can play a second file after the
 * first has played to its end and been stopped. The test registers two fake one-second media
 * files, then advances the main looper past the first file's end. It stops playback and starts the
 * second file, expecting it to be playing.
 */
package com.beardedhen.common.media.audio;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.InvalidStateBehavior;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioPlayerTest {

	@Test
	public void afterAFilePlayedToItsEndTheNextOnePlays() throws Exception {
		// Each MediaInfo gives a duration of 1000 ms and a preparation delay of 0, so the shadow
		// player reaches its end after one second of looper time.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/sdcard/first.3gp"), new MediaInfo(1000, 0));
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/sdcard/second.3gp"), new MediaInfo(1000, 0));
		AudioPlayer audio = new AudioPlayer();
		// as on a device, a call in the wrong player state throws
		shadowOf(audio.getRawPlayer()).setInvalidStateBehavior(InvalidStateBehavior.ASSERT);

		audio.startPlayback("/sdcard/first.3gp", null);
		// Two seconds is longer than the 1000 ms duration, so the first file has completed before
		// the next assertion.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertFalse(audio.getRawPlayer().isPlaying());
		// With ASSERT set, stopping and restarting in this order must not hit a call the player's
		// current state forbids.
		audio.stopPlayback();
		audio.startPlayback("/sdcard/second.3gp", null);

		assertTrue(audio.getRawPlayer().isPlaying());
	}
}
