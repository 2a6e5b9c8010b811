/*
 * Checks the LIVE tab on the two CAMDISK cameras: the pictures it shows, the failure after a 404,
 * quality changes, PTZ presets and gestures, snapshots and live audio. setUp builds a fresh
 * VideoSite and tearDown closes it, so each test starts with new devices. watch opens the site on
 * its first call only, then switches the tab's camera and waits until it is streaming. Results are
 * mostly read from the HTTP requests the CAMDISK device object logs, through asked (whole-regex
 * match) and images (count of image requests). Holding the device's monitor blocks its answers,
 * which two tests use to stall it.
 */
package com.ralretix.adpro.itrace.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ralretix.adpro.itrace.R;
import com.ralretix.adpro.itrace.VideoSite;
import com.ralretix.itrace.ui.codec.PlaySurfaceView;

import de.fenlenex.itraceheitelcommlib.audio.LiveAudioThreadTest.ShadowPcmAudioTrack;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import stubs.Await;
import stubs.CamdiskDevice;

/** The LIVE tab on the CAMDISK stand-in's cameras: Gate (row 5, camera 1) and Yard (row 6, camera 2, PTZ). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShadowPcmAudioTrack.class)
public class CamdiskLiveTest {
	/**
	 * The first five values are ordinals of the LIVE fragment's grid buttons, as VideoSite.button
	 * expects; GATE and YARD are rows of the camera popup list, and row - 4 gives the CAMDISK
	 * camera number.
	 */
	private static final int LIVECAM = 0, PTZ = 1, SETRESOLUTION = 2, AUDIO = 4, SCREENSHOT = 7, GATE = 5, YARD = 6;
	private VideoSite site;
	private Fragment live;

	@Before
	public void setUp() throws Exception {
		site = new VideoSite();
	}

	@After
	public void tearDown() throws Exception {
		site.close();
	}

	/** opens the site (once) and switches the LIVE tab to a CAMDISK camera, until its pictures are shown */
	private PlaySurfaceView watch(int row) {
		// Only the first call opens the activity; later calls reuse the same fragment and just
		// pick another row.
		if (site.controller == null) {
			site.open();
			live = site.tab(0);
			// The camera button is waited for until enabled, since clicking it earlier would not
			// open the camera popup.
			Await.until(() -> VideoSite.button(live, LIVECAM).isEnabled());
		}
		VideoSite.button(live, LIVECAM).performClick();
		shadowOf(VideoSite.popupList()).performItemClick(row);
		PlaySurfaceView view = live.getView().findViewById(R.id.PlaybackView);
		// For YARD (row 6) this waits for at least three image_req requests containing "camera=2"
		// and a bitmap on the view, so the stream is known to run before the caller inspects it.
		Await.until(() -> images("camera=" + (row - 4)) >= 3 && shown(view) != null);
		return view;
	}

	/** a new site with new devices; the closed one leaves the launcher's list first */
	private void reopen() throws Exception {
		// The old site is closed and deleted before the new one is made, so the launcher lists
		// only the new site and VideoSite.open's click on item 0 reaches it.
		site.close();
		site.db.deleteSite(site.site);
		site = new VideoSite();
	}

	/**
	 * The log is copied first and searched as a copy; String.matches needs the whole request to
	 * match, so patterns list every parameter or use .* at the ends.
	 */
	private boolean asked(String regex) {
		return new ArrayList<>(site.camdisk.requests).stream().anyMatch(r -> r.matches(regex));
	}

	/**
	 * An empty part matches every image_req, so images("") is the total number of picture requests
	 * so far.
	 */
	private long images(String part) {
		return new ArrayList<>(site.camdisk.requests).stream().filter(r -> r.startsWith("image_req") && r.contains(part)).count();
	}

	/**
	 * Null both when nothing is drawn and when the drawable is not a bitmap, so callers can wait
	 * on it becoming non-null.
	 */
	private static Bitmap shown(PlaySurfaceView view) {
		return view.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) view.getDrawable()).getBitmap() : null;
	}

	private String text(int id) {
		return ((TextView) live.getView().findViewById(id)).getText().toString();
	}

	@Test
	public void showsTheDevicesPictureWithFpsAndResolutionUntilA404() throws Exception {
		PlaySurfaceView view = watch(YARD);
		Bitmap bmp = shown(view);
		assertEquals(384, bmp.getWidth());
		assertEquals(288, bmp.getHeight());
		BufferedImage sent = ImageIO.read(new ByteArrayInputStream(CamdiskDevice.picture(2, 384, 288)));
		// worst ends as the largest difference of any single colour channel over all 384 x 288
		// pixels; the shifts 0, 8 and 16 cover blue, green and red, and alpha is not compared.
		int worst = 0;
		for (int y = 0; y < 288; y++)
			for (int x = 0; x < 384; x++) {
				int p = bmp.getPixel(x, y), q = sent.getRGB(x, y);
				for (int shift = 0; shift < 24; shift += 8)
					worst = Math.max(worst, Math.abs((p >> shift & 0xFF) - (q >> shift & 0xFF)));
			}
		// A difference of up to 2 per channel is allowed for decoding loss.
		assertTrue("pixel differs by " + worst, worst <= 2);
		Await.until(() -> text(R.id.frame_bit_rate).matches(" [1-9]\\d*fps, .*"));
		assertEquals(" 384x288 ", text(R.id.resolution));

		// The toast count is taken before the camera is removed, so only a toast raised by the 404
		// satisfies the wait.
		int toasts = ShadowToast.shownToastCount();	// the FT2 camera shown first may have failed already
		// The removal runs under the device's own monitor, the same lock the slow-device test
		// holds to stop its answers, so it does not interleave with an answer in progress.
		synchronized (site.camdisk) {
			// Index 1 is Yard, the second camera; its image requests now get a 404.
			site.camdisk.cameras.remove(1);	// image_req camera=2 is answered 404
		}
		Await.until(() -> ShadowToast.shownToastCount() > toasts);
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.camera_failed), ShadowToast.getTextOfLatestToast());
		assertNull(shown(view));
		// After the failure no new image request may arrive within 500 ms: the app has stopped
		// asking, not just hidden the picture.
		long asked = images("");
		Await.during(500);
		assertEquals(asked, images(""));
	}

	@Test
	public void qualityAsksTheNewResolutionButNotOnAnIpCamera() {
		// Gate is made an analogue camera so its quality button is enabled; Yard keeps its source
		// and must have the button disabled.
		site.camdisk.cameras.get(0).source = "analogue";
		PlaySurfaceView view = watch(GATE);
		assertTrue(VideoSite.button(live, SETRESOLUTION).isEnabled());
		VideoSite.button(live, SETRESOLUTION).performClick();
		shadowOf(VideoSite.popupList()).performItemClick(1);	// High
		// Row 1, High, must lead to a request for 768x576 and a shown picture 768 pixels wide.
		Await.until(() -> images("resolution=768x576") > 0 && shown(view) != null && shown(view).getWidth() == 768);

		watch(YARD);
		assertFalse(VideoSite.button(live, SETRESOLUTION).isEnabled());
	}

	@Test
	public void qualityChoiceReturnsWhileTheDeviceIsSlowToAnswer() throws Exception {
		site.camdisk.cameras.get(0).source = "analogue";
		PlaySurfaceView view = watch(GATE);
		long asked = images("");
		// This thread holds the device's monitor for 3 s, during which the device answers nothing.
		Thread slow = new Thread(() -> {
			synchronized (site.camdisk) {	// the device answers nothing for 3 s
				try {
					Thread.sleep(3000);
				} catch (InterruptedException e) {
				}
			}
		});
		slow.start();
		// Waiting for a request logged after the stall begins ensures a picture request is pending
		// when quality is changed.
		Await.until(() -> images("") > asked);	// a picture request waits for the device
		VideoSite.button(live, SETRESOLUTION).performClick();
		ListView qualities = VideoSite.popupList();
		long start = System.nanoTime();
		shadowOf(qualities).performItemClick(1);	// High: the stream restarts in the background
		// The item click must return within 1 s (1,000,000,000 ns) although the device stays
		// silent for about 3 s, so the restart cannot wait for the device on the main thread.
		assertTrue((System.nanoTime() - start) / 1000000 + " ms", System.nanoTime() - start < 1000000000L);
		// Joining releases the device before the new resolution is waited for.
		slow.join();
		Await.until(() -> images("resolution=768x576") > 0 && shown(view) != null && shown(view).getWidth() == 768);
	}

	@Test
	public void presetIsSentOnlyFromThePtzCamera() {
		watch(GATE);
		assertFalse(VideoSite.button(live, PTZ).isEnabled());
		watch(YARD);
		VideoSite.button(live, PTZ).performClick();
		ListView presets = VideoSite.popupList();
		// The preset list's items are maps; row 3 must carry the name "Preset 3".
		assertEquals("Preset 3", ((Map<?, ?>) presets.getAdapter().getItem(3)).get("name"));
		shadowOf(presets).performItemClick(3);
		// The \w+ allows any session id; the request must name camera 2 and preset number 3.
		Await.until(() -> asked("ptz_req\\?sessionid=\\w+&camera=2&function=gotopresetno&presetno=3"));
	}

	@Test
	public void presetsOfACameraWhoseStreamHasNotStartedYet() {
		// open is called directly instead of watch, so the tab stays on the FT2's camera and no
		// CAMDISK stream runs.
		site.open(); // on the FT2's Entrance, no CAMDISK stream to stop
		live = site.tab(0);
		Await.until(() -> VideoSite.button(live, LIVECAM).isEnabled());
		// The whole block runs while the device is blocked, so Yard's presets must be listed
		// without its stream having started.
		synchronized (site.camdisk) { // the device answers nothing meanwhile: Yard's stream cannot start
			VideoSite.button(live, LIVECAM).performClick();
			shadowOf(VideoSite.popupList()).performItemClick(YARD);
			VideoSite.button(live, PTZ).performClick();
			ListView presets = VideoSite.popupList();
			assertEquals("Preset 3", ((Map<?, ?>) presets.getAdapter().getItem(3)).get("name"));
		}
	}

	/**
	 * Builds one finger pointer per x,y pair (pointer ids 0, 1, ...) at the current uptime and
	 * dispatches the event straight to the view.
	 */
	private static void touch(View v, int action, float... xy) {
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[xy.length / 2];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xy.length / 2];
		for (int i = 0; i < props.length; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		long now = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(now, now, action, props.length, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	/**
	 * The first move stays at the down point before the offset move, so the move by dx, dy is seen
	 * as a move from (100, 100).
	 */
	private static void drag(View v, float dx, float dy) {
		touch(v, MotionEvent.ACTION_DOWN, 100, 100);
		touch(v, MotionEvent.ACTION_MOVE, 100, 100);
		touch(v, MotionEvent.ACTION_MOVE, 100 + dx, 100 + dy);
		touch(v, MotionEvent.ACTION_UP, 100 + dx, 100 + dy);
	}

	/**
	 * Waits for a ptz_req on camera 2 with the given function and state=on.
	 */
	private void awaitMove(String function) {
		Await.until(() -> asked("ptz_req\\?sessionid=\\w+&camera=2&function=" + function + "&state=on"));
	}

	@Test
	public void dragPansAndTiltsPinchZoomsAndInvertSwaps() throws Exception {
		PlaySurfaceView view = watch(YARD);
		// Dragging right by 100 must pan left, and dragging down by 100 must tilt up.
		drag(view, 100, 0);
		awaitMove("left");
		drag(view, 0, 100);
		awaitMove("up");
		touch(view, MotionEvent.ACTION_DOWN, 100, 100);
		// The second pointer goes down at index 1; moving the fingers from 50 to 130 pixels apart
		// must zoom in.
		touch(view, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 100, 100, 150, 100);
		touch(view, MotionEvent.ACTION_MOVE, 100, 100, 150, 100);
		touch(view, MotionEvent.ACTION_MOVE, 60, 100, 190, 100);
		awaitMove("zoomin");
		// No right or down move may have been sent by the drags or the pinch.
		assertFalse(asked(".*function=(right|down).*"));
		// With pref_chk_revert_ptz set, reopen gives a new activity, and the same drags must now
		// send right and down.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("pref_chk_revert_ptz", true).commit();
		reopen();
		view = watch(YARD);
		drag(view, 100, 0);
		awaitMove("right");
		drag(view, 0, 100);
		awaitMove("down");
	}

	@Test
	public void aFingerHeldBeforeItMovesPansFromWhereItWentDown() {
		PlaySurfaceView view = watch(YARD);
		drag(view, 100, 0); // ends at x 200
		awaitMove("left");
		// The finger goes down at x 300, to the right of where the last drag ended (200), and is
		// held 600 ms before it moves.
		touch(view, MotionEvent.ACTION_DOWN, 300, 100);
		Await.during(600);
		// Moving to 260 is left of the down point but right of 200; getting right shows the pan is
		// measured from where the finger went down.
		touch(view, MotionEvent.ACTION_MOVE, 260, 100); // to the left of where it went down
		awaitMove("right");
	}

	@Test
	public void snapshotSavesTheNextPictureUnderPictures() throws Exception {
		watch(GATE);
		VideoSite.button(live, SCREENSHOT).performClick();
		Await.until(() -> RuntimeEnvironment.getApplication().getString(R.string.snapshot_success).equals(ShadowToast.getTextOfLatestToast()));
		// Only files named like iTrace-<digits>-MM-DD_hh-mm-ss.JPG are counted; exactly one must
		// exist, at the camera's 384x288.
		File[] saved = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
				.listFiles((dir, name) -> name.matches("iTrace-\\d+-\\d\\d-\\d\\d_\\d\\d-\\d\\d-\\d\\d\\.JPG"));
		assertEquals(1, saved.length);
		BufferedImage jpg = ImageIO.read(saved[0]);
		assertEquals(384, jpg.getWidth());
		assertEquals(288, jpg.getHeight());
	}

	@Test
	public void listensWithTheLiveAudioRightOnly() throws Exception {
		watch(GATE);
		// Frames from earlier tests are cleared so only this stream's audio is counted.
		ShadowPcmAudioTrack.written.clear();
		VideoSite.button(live, AUDIO).performClick();
		Await.until(() -> ShadowPcmAudioTrack.written.size() >= 25);
		assertTrue(asked("liveaudio_req\\?sessionid=\\w+&function=start"));
		int peak = 0;
		// Each of the first 25 frames must hold 160 samples, and a peak above 4000 shows real
		// sound rather than silence.
		for (short[] frame : ShadowPcmAudioTrack.written.subList(0, 25)) {
			assertEquals(160, frame.length);
			for (short s : frame)
				peak = Math.max(peak, Math.abs(s));
		}
		assertTrue("peak " + peak, peak > 4000);
		reopen();
		// The new device reports no live audio, so the AUDIO button must stay disabled.
		site.camdisk.liveAudio = false;
		watch(GATE);
		assertFalse(VideoSite.button(live, AUDIO).isEnabled());
	}
}
