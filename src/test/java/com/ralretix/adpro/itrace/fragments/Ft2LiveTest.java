/*
 * Checks the LIVE tab on the FT2's first camera, Entrance: the decoded picture with its rate and
 * resolution, the end of the stream after the device goes silent, snapshots, quality parameters,
 * PTZ presets and gestures, listening, and talking. setUp registers G711Decoder before building a
 * fresh VideoSite, and tearDown closes it. openLive opens the site and selects row 1. It then
 * waits until the shown bitmap lies within meanError 4 of Ft2Rtsp's reference picture for camera
 * 1. Device-side effects are read from the Ft2Device object's fields, such as cameras, got and
 * rtsp.sending.
 */
package com.ralretix.adpro.itrace.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioFormat;
import android.os.Environment;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralretix.adpro.itrace.R;
import com.ralretix.adpro.itrace.VideoSite;

import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.scale.Yuv420pToRgb;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;


import stubs.Await;
import stubs.Ft2Device;
import stubs.Ft2Rtsp;
import stubs.G711Decoder;

/** The LIVE tab on the stand-in FT2's first camera (Entrance, PTZ, H.264 with A-law audio). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Ft2LiveTest {
	/**
	 * Ordinals of the LIVE fragment's grid buttons; MIC is 5 here, which CamdiskLiveTest uses as a
	 * row number instead.
	 */
	private static final int LIVECAM = 0, PTZ = 1, SETRESOLUTION = 2, AUDIO = 4, MIC = 5, SCREENSHOT = 7;
	private VideoSite site;
	private Fragment live;
	private ImageView view;

	@Before
	public void setUp() throws Exception {
		// The decoder is registered before the site and its devices exist.
		G711Decoder.register();
		site = new VideoSite();
	}

	@After
	public void tearDown() throws Exception {
		site.close();
	}

	private void openLive() {
		site.open();
		live = site.tab(0);
		view = live.getView().findViewById(R.id.PlaybackView);
		Await.until(() -> VideoSite.button(live, LIVECAM).isEnabled());
		VideoSite.button(live, LIVECAM).performClick();
		shadowOf(VideoSite.popupList()).performItemClick(1); // Entrance, the FT2's first camera
		// the first pictures may still be of the stream's start; wait for the stand-in's picture of camera 1
		Await.until(() -> view.getDrawable() != null && meanError(((BitmapDrawable) view.getDrawable()).getBitmap()) < 4);
	}

	private String text(int id) {
		return ((TextView) live.getView().findViewById(id)).getText().toString();
	}

	// how far a picture is from the stand-in's picture of camera 1 (codec and RGB 565 loss: under 4 a channel)
	private static double meanError(Bitmap shown) {
		// meanError is the mean absolute difference per colour channel between the shown bitmap
		// and the reference frame for camera 1, converted from YUV 4:2:0 to RGB by jcodec.
		int w = shown.getWidth(), h = shown.getHeight();
		Picture rgb = Picture.create(w, h, ColorSpace.RGB);
		new Yuv420pToRgb().transform(Ft2Rtsp.picture(1, w, h), rgb);
		byte[] px = rgb.getPlaneData(0);
		long error = 0;
		for (int i = 0; i < w * h; i++) {
			int c = shown.getPixel(i % w, i / w);
			// jcodec stores samples as signed bytes offset by 128, hence the + 128 before
			// comparing with the bitmap's 0..255 channels; pixel i is read at (i % w, i / w).
			error += Math.abs(px[3 * i] + 128 - (c >> 16 & 0xFF)) + Math.abs(px[3 * i + 1] + 128 - (c >> 8 & 0xFF))
					+ Math.abs(px[3 * i + 2] + 128 - (c & 0xFF));
		}
		// The summed error is divided by 3 channels times w * h pixels, so a result under 4 means
		// an average channel error under 4.
		return error / (3.0 * w * h);
	}

	@Test
	public void showsTheDecodedPictureWithRateAndResolution() {
		openLive();
		Bitmap shown = ((BitmapDrawable) view.getDrawable()).getBitmap();
		int w = shown.getWidth(), h = shown.getHeight();
		assertTrue(meanError(shown) < 4);
		// The resolution text is padded by one space on each side, and both the fps and the kbps
		// values must be non-zero.
		Await.until(() -> text(R.id.resolution).equals(" " + w + "x" + h + " ") && text(R.id.frame_bit_rate).matches(" [1-9]\\d*fps, [1-9]\\d*kbps "));
	}

	@Test
	public void streamEndsWhenTheDeviceStopsSendingForFiveSeconds() {
		openLive();
		// After sending stops, no interrupted alert may appear within 4 s; it must appear
		// afterwards, and the picture must then be cleared.
		site.ft2.rtsp.sending = false;
		Await.during(4000);
		assertFalse(interrupted());
		Await.until(this::interrupted);
		assertNull(view.getDrawable());
	}

	@Test
	public void snapshotSavesTheJpgUnderPictures() throws Exception {
		File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		// The Pictures directory is created in advance, before the snapshot is taken.
		pictures.mkdirs(); // as on a phone
		openLive();
		VideoSite.button(live, SCREENSHOT).performClick();
		Await.until(() -> pictures.list().length > 0);
		File jpg = pictures.listFiles()[0];
		assertTrue(jpg.getName(), jpg.getName().matches("iTrace-\\d+-\\d\\d-\\d\\d_\\d\\d-\\d\\d-\\d\\d\\.JPG"));
		Await.until(() -> live.getString(R.string.snapshot_success).equals(ShadowToast.getTextOfLatestToast()));
		// the gallery learns of the file once: by the scan, no copy inserted into the media store
		assertEquals(Collections.singleton(jpg.getPath()), ShadowMediaScannerConnection.getSavedPaths());
		assertTrue(shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).getInsertStatements().isEmpty());
		byte[] saved = Files.readAllBytes(jpg.toPath());
		// The saved JPG must decode to nearly the reference picture of camera 1.
		assertTrue(meanError(BitmapFactory.decodeByteArray(saved, 0, saved.length)) < 4);
	}

	private boolean interrupted() {
		// Only a real alert, not a ProgressDialog, whose message is connection_interrupted counts.
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		return d != null && !(d instanceof ProgressDialog) && shadowOf(d).getMessage().toString().equals(live.getString(R.string.connection_interrupted));
	}

	@Test
	public void qualitySendsLiveParams() {
		openLive();
		// The device object's map of live parameters for camera 1, which the wait checks after
		// each quality pick.
		Map<String, String> params = site.ft2.cameras.get(0).liveParams;
		String[] expected = { "sl_352x288 i_25 i_60", "sl_352x288 i_25 i_20", "sl_176x144 i_6 i_20" };
		for (int i = 0; i < 3; i++) {
			// Each pick first waits for the button to be enabled again.
			Await.until(() -> VideoSite.button(live, SETRESOLUTION).isEnabled());
			VideoSite.button(live, SETRESOLUTION).performClick();
			shadowOf(VideoSite.popupList()).performItemClick(i + 1);
			String want = expected[i];
			// Each of popup rows 1 to 3 must leave the format, fps and quality of channel 1 at the
			// expected triple.
			Await.until(() -> want.equals(params.get("format_channel_1") + " " + params.get("fps_channel_1") + " " + params.get("quality_channel_1")));
		}
	}

	private void selectCamera(int row, boolean ptzAndAudio) {
		VideoSite.button(live, LIVECAM).performClick();
		shadowOf(VideoSite.popupList()).performItemClick(row);
		// Waits until PTZ and AUDIO are both enabled or both disabled, as ptzAndAudio says.
		Await.until(() -> VideoSite.button(live, PTZ).isEnabled() == ptzAndAudio && VideoSite.button(live, AUDIO).isEnabled() == ptzAndAudio);
	}

	@Test
	public void ptzPresetsOnlyOnThePtzCamera() {
		site.ft2.cameras.get(1).codec = 0x16; // Yard: no audio
		openLive();
		// the buttons follow the camera when its stream starts
		selectCamera(2, false);
		selectCamera(1, true);
		Ft2Device.Camera entrance = site.ft2.cameras.get(0);
		VideoSite.button(live, PTZ).performClick();
		ListView presets = VideoSite.popupList();
		// The preset row's name is read from its list_name view, and row 5 must read "Preset 5".
		assertEquals("Preset 5", ((TextView) presets.getAdapter().getView(5, null, presets).findViewById(R.id.list_name)).getText());
		shadowOf(presets).performItemClick(1);
		// The command and speed codes waited for are the values the FT2 device object records for
		// preset rows 1 and 3.
		Await.until(() -> entrance.lastPtzCommand == 23);
		VideoSite.button(live, PTZ).performClick();
		shadowOf(VideoSite.popupList()).performItemClick(3);
		Await.until(() -> entrance.lastPtzCommand == 20 && entrance.lastPtzSpeed == 2);
	}

	/**
	 * Like CamdiskLiveTest's touch, but the event is marked as from a touchscreen and Await.step
	 * runs after each dispatch.
	 */
	private void touch(int action, float... xy) {
		MotionEvent.PointerProperties[] p = new MotionEvent.PointerProperties[xy.length / 2];
		MotionEvent.PointerCoords[] c = new MotionEvent.PointerCoords[p.length];
		for (int i = 0; i < p.length; i++) {
			p[i] = new MotionEvent.PointerProperties();
			p[i].id = i;
			c[i] = new MotionEvent.PointerCoords();
			c[i].x = xy[2 * i];
			c[i].y = xy[2 * i + 1];
		}
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, p.length, p, c, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0));
		Await.step();
	}

	// drags to the right, then pinches open; returns the Pelco codes of the 0x46 commands
	private String dragAndPinch() {
		openLive();
		Await.until(() -> VideoSite.button(live, AUDIO).isEnabled());
		touch(MotionEvent.ACTION_DOWN, 100, 100);
		touch(MotionEvent.ACTION_MOVE, 100, 100);
		touch(MotionEvent.ACTION_MOVE, 200, 100);
		// The finger stays down for 500 ms so the pan can stop before it lifts.
		Await.during(500); // the pan stops by itself
		touch(MotionEvent.ACTION_UP, 200, 100);
		touch(MotionEvent.ACTION_DOWN, 100, 100);
		touch(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 100, 100, 200, 100);
		touch(MotionEvent.ACTION_MOVE, 100, 100, 200, 100);
		touch(MotionEvent.ACTION_MOVE, 100, 100, 250, 100);
		touch(MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 100, 100, 250, 100);
		Await.during(500);
		StringBuilder codes = new StringBuilder();
		// The received commands are copied into an array before they are scanned.
		for (String command : site.ft2.got.toArray(new String[0]))
			if (command.startsWith("46 "))
				codes.append(" ").append((int) command.charAt(4));
		return codes.toString();
	}

	@Test
	public void dragAndPinchSendPelcoMovesInvertSwapsThem() throws Exception {
		// With invert on, only the pan codes change (0 1 to 2 3); the zoom codes 8 9 stay the
		// same.
		assertEquals(" 0 1 8 9", dragAndPinch()); // the picture follows the finger: the camera pans left, then zooms in
		// The site is closed before the preference changes, so the new site's activity reads the
		// inverted setting.
		site.close();
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("pref_chk_revert_ptz", true).commit();
		site = new VideoSite();
		assertEquals(" 2 3 8 9", dragAndPinch());
	}

	@Test
	public void listenPlaysTheDecodedALawTone() {
		ByteArrayOutputStream played = new ByteArrayOutputStream();
		AudioFormat[] format = { null };
		// The listener and the reader both lock played, so the bytes and the format are read as
		// one consistent state.
		ShadowAudioTrack.addAudioDataListener((track, data, f) -> {
			synchronized (played) {
				played.write(data, 0, data.length);
				format[0] = f;
			}
		});
		openLive();
		Await.until(() -> VideoSite.button(live, AUDIO).isEnabled());
		VideoSite.button(live, AUDIO).performClick();
		// 3200 bytes are 1600 16-bit samples, 200 ms at 8000 Hz.
		Await.until(() -> played.size() > 3200);
		assertEquals(AudioFormat.ENCODING_PCM_16BIT, format[0].getEncoding());
		assertEquals(8000, format[0].getSampleRate());
		// 16-bit PCM of the 1 kHz tone: 8 samples a period, peaks near 8000
		short[] pcm = new short[1600];
		synchronized (played) {
			ByteBuffer.wrap(played.toByteArray()).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(pcm);
		}
		int peak = 0;
		// A 1 kHz tone at 8000 Hz repeats every 8 samples, so each sample must equal the one 8
		// later; the peak must be 8000 within 300.
		for (int i = 0; i + 8 < pcm.length; i++) {
			assertEquals(pcm[i], pcm[i + 8]);
			peak = Math.max(peak, pcm[i]);
		}
		assertEquals(8000, peak, 300);
	}

	@Test
	public void talkIsRefusedWithoutTheDevicesAudioSpeakLicence() {
		openLive();
		Await.until(() -> VideoSite.button(live, AUDIO).isEnabled());
		// AUDIO is waited for first, so MIC is checked after the camera's buttons are set; the FT2
		// has no licence to talk, so MIC stays disabled.
		assertFalse(VideoSite.button(live, MIC).isEnabled());
	}
}
