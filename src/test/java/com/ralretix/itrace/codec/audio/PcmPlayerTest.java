package com.ralretix.itrace.codec.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.AudioTrack;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The PCM player: a track per sample format; the track of the previous format plays out, then is released. */
@RunWith(RobolectricTestRunner.class)
public class PcmPlayerTest {
	// the first byte of every chunk written to a track, with the track's sample rate
	private final List<String> written = new ArrayList<>();
	/**
	 * chunk(value) fills every byte with value, so the first byte tells which chunk was written.
	 * The rate tells which track took it.
	 */
	private final ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> {
		synchronized (written) {
			written.add(data[0] + "@" + format.getSampleRate());
		}
	};
	private final PcmPlayer player = new PcmPlayer();

	@After
	public void tearDown() {
		// Stops the player so its tracks and thread do not outlive the test.
		player.stop();
		ShadowAudioTrack.removeAudioDataListener(listener);
	}

	private static byte[] chunk(int value) {
		// 1600 bytes of 16-bit mono are 800 frames: 100 ms at 8000 Hz, 50 ms at 16000 Hz.
		byte[] b = new byte[1600];
		Arrays.fill(b, (byte) value);
		return b;
	}

	/**
	 * Waits up to 5 s, then fails if the condition still does not hold.
	 */
	private static void await(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++)
			Thread.sleep(25);
		assertTrue(condition.getAsBoolean());
	}

	private boolean wrote(String chunk) {
		synchronized (written) {
			return written.contains(chunk);
		}
	}

	@Test
	public void trackOfThePreviousFormatIsReleasedOncePlayedOut() throws Exception {
		ShadowAudioTrack.addAudioDataListener(listener);
		assertTrue(player.start());
		player.addSamples(chunk(1), 1600, 8000, 1, 16);	// 800 frames
		await(() -> wrote("1@8000"));
		// Taken after the first write, so this is the 8000 Hz track.
		AudioTrack first = player.mAudioTrack;
		player.addSamples(chunk(2), 1600, 16000, 1, 16);
		await(() -> wrote("2@16000"));
		// the host plays what is written at once: the first track has played its 800 frames
		await(() -> first.getState() == AudioTrack.STATE_UNINITIALIZED);
	}

	@Test
	public void samplesOfARateNoTrackTakesAreNotPlayedOnThePreviousTrack() throws Exception {
		ShadowAudioTrack.addAudioDataListener(listener);
		assertTrue(player.start());
		player.addSamples(chunk(1), 1600, 8000, 1, 16);
		// No track is made for chunks 2 and 3. The expected list shows they did not reach the 8000
		// Hz track either.
		player.addSamples(chunk(2), 1600, 1000000, 1, 16);	// above any rate a track takes
		player.addSamples(chunk(3), 1600, 1000000, 1, 16);
		player.addSamples(chunk(4), 1600, 8000, 1, 16);
		await(() -> wrote("4@8000"));
		synchronized (written) {
			assertEquals("[1@8000, 4@8000]", written.toString());
		}
	}
}
