/*
 * Plays live audio from a CamdiskDevice sample through LiveAudioThread and checks the PCM reaching
 * AudioTrack. ShadowPcmAudioTrack keeps each short[] write in a static list. The test connects an
 * HTConnector, starts the thread, waits for 50 frames, stops the audio, then analyses the first 50
 * frames and the order of the device's start and stop requests.
 */
package de.fenlenex.itraceheitelcommlib.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.AudioTrack;

import de.fenlenex.itraceheitelcommlib.domain.CamServer;
import de.fenlenex.itraceheitelcommlib.viewer.HTConnector;
import de.fenlenex.itraceheitelcommlib.viewer.HTViewQuality;
import de.fenlenex.itraceheitelcommlib.viewer.HTWebapiVersion;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

import stubs.CamdiskDevice;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = LiveAudioThreadTest.ShadowPcmAudioTrack.class)
public class LiveAudioThreadTest {
	/** ShadowAudioTrack does not take short[] writes: keep them */
	@Implements(AudioTrack.class)
	public static class ShadowPcmAudioTrack extends ShadowAudioTrack {
		/**
		 * Static because Robolectric creates the shadow instances; copy-on-write because the audio
		 * thread adds while the test reads.
		 */
		public static final List<short[]> written = new CopyOnWriteArrayList<>();

		@Implementation
		protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
			// Copies only the written range, so later reuse of the caller's buffer cannot change a
			// recorded frame.
			written.add(Arrays.copyOfRange(data, offset, offset + size));
			return size;
		}
	}

	@Test
	public void speexFromTheDeviceReachesTheAudioTrackAs8kHzPcm() throws Exception {
		CamdiskDevice device = CamdiskDevice.sample();
		CamServer server = new CamServer();
		server.setHost("127.0.0.1:" + device.start(0));
		server.setUsername("admin");
		server.setPassword("secret");
		HTConnector connector = HTConnector.create(server, HTViewQuality.POOR, 1, false);
		String session = connector.connect(HTWebapiVersion.API_1_6);
		LiveAudioThread audio = new LiveAudioThread(connector, session);
		audio.start();
		// Up to 100 × 50 ms = 5 s for 50 frames.
		for (int i = 0; i < 100 && ShadowPcmAudioTrack.written.size() < 50; i++)
			Thread.sleep(50);
		audio.stopAudio();
		device.stop();

		// one second of the device's 440 Hz tone of amplitude 8000: 160 samples a frame, ~880 zero crossings, loud, unclipped
		int crossings = 0, peak = 0;
		short last = 0;
		for (short[] frame : ShadowPcmAudioTrack.written.subList(0, 50)) {
			assertEquals(160, frame.length);
			for (short s : frame) {
				// A sign change counts as one crossing: 50 frames × 160 samples = 8000 samples,
				// one second at 8 kHz, and a 440 Hz sine crosses zero twice a cycle, about 880
				// times.
				if ((s < 0) != (last < 0))
					crossings++;
				last = s;
				peak = Math.max(peak, Math.abs(s));
			}
		}
		assertTrue("zero crossings " + crossings, crossings > 800 && crossings < 960);
		// A peak within a factor of two of 8000 shows the level was neither lost nor clipped.
		assertTrue("peak " + peak, peak > 4000 && peak < 16000);
		String stop = "liveaudio_req?sessionid=" + session + "&function=stop";
		int start = device.requests.indexOf("liveaudio_req?sessionid=" + session + "&function=start");
		// A stop request must come both before the start and after it, the later one from
		// stopAudio.
		assertTrue(device.requests.indexOf(stop) < start && device.requests.lastIndexOf(stop) > start);
	}
}
