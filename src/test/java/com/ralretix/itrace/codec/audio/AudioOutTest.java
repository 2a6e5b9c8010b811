/*
 * Plays two A-law packets through AudioOut with a stub G.711 decoder registered. A
 * ShadowAudioTrack listener collects every byte written to a track, and the test checks that all
 * the decoded PCM arrives.
 */
package com.ralretix.itrace.codec.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import stubs.G711Decoder;

/** Listening: the stream's audio goes through the codec (G.711 here) and the PCM player to an AudioTrack. */
@RunWith(RobolectricTestRunner.class)
public class AudioOutTest {
	private final ByteArrayOutputStream played = new ByteArrayOutputStream();
	/**
	 * Writes and reads of played are locked, since the test thread polls its size while tracks are
	 * being written.
	 */
	private final ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> {
		synchronized (played) {
			played.write(data, 0, data.length);
		}
	};
	private final AudioOut out = new AudioOut();

	@After
	public void tearDown() {
		out.stop();
		ShadowAudioTrack.removeAudioDataListener(listener);
	}

	private int playedBytes() {
		synchronized (played) {
			return played.size();
		}
	}

	@Test
	public void playsPacketsThatDecodeToMoreThanTheStagingBuffer() throws Exception {
		G711Decoder.register();
		ShadowAudioTrack.addAudioDataListener(listener);
		int stream = out.setupNewStream("G.711 alaw", 1, 8000, 16);
		assertTrue(out.start());
		byte[] packet = new byte[2048]; // 256 ms of A-law: 4096 bytes of PCM
		Arrays.fill(packet, (byte) 0xD5);
		for (int i = 0; i < 2; i++)
			assertTrue(out.addSamples(stream, packet));
		// Polls at most 200 × 25 ms, which is 5 s, and stops as soon as 8192 bytes have arrived.
		for (int i = 0; i < 200 && playedBytes() < 8192; i++)
			Thread.sleep(25);
		// 8192 is two packets of 4096 PCM bytes each, so no packet was dropped or played twice.
		assertEquals(8192, playedBytes());
	}
}
