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
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioFormat;
import android.widget.ImageView;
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
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.ByteArrayOutputStream;
import java.net.ServerSocket;
import java.util.Map;

import stubs.Await;
import stubs.Ft2Rtsp;
import stubs.G711Decoder;

/** The LIVE tab on the stand-in FT2's first camera (Entrance, PTZ, H.264 with A-law audio). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Ft2LiveTest {
	private static final int LIVECAM = 0, PTZ = 1, SETRESOLUTION = 2, AUDIO = 4, MIC = 5;
	private VideoSite site;
	private Fragment live;
	private ImageView view;

	@Before
	public void setUp() throws Exception {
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
		Await.until(() -> view.getDrawable() != null);
	}

	private String text(int id) {
		return ((TextView) live.getView().findViewById(id)).getText().toString();
	}

	@Test
	public void showsTheDecodedPictureWithRateAndResolution() {
		openLive();
		Bitmap shown = ((BitmapDrawable) view.getDrawable()).getBitmap();
		int w = shown.getWidth(), h = shown.getHeight();
		Picture rgb = Picture.create(w, h, ColorSpace.RGB);
		new Yuv420pToRgb().transform(Ft2Rtsp.picture(1, w, h), rgb);
		byte[] px = rgb.getPlaneData(0);
		for (int i = 0; i < w * h; i += 7) {
			int c = shown.getPixel(i % w, i / w);
			assertEquals(px[3 * i] + 128, c >> 16 & 0xFF, 24);
			assertEquals(px[3 * i + 1] + 128, c >> 8 & 0xFF, 24);
			assertEquals(px[3 * i + 2] + 128, c & 0xFF, 24);
		}
		Await.until(() -> text(R.id.resolution).equals(" " + w + "x" + h + " ") && text(R.id.frame_bit_rate).matches(" [1-9]\\d*fps, [1-9]\\d*kbps "));
	}

	@Test
	public void streamEndsWhenTheDeviceStopsSendingForFiveSeconds() {
		openLive();
		site.ft2.rtsp.sending = false;
		Await.during(4000);
		assertFalse(interrupted());
		Await.until(this::interrupted);
		assertNull(view.getDrawable());
	}

	private boolean interrupted() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		return d != null && !(d instanceof ProgressDialog) && shadowOf(d).getMessage().toString().equals(live.getString(R.string.connection_interrupted));
	}

	@Test
	public void qualitySendsLiveParams() {
		openLive();
		Map<String, String> params = site.ft2.cameras.get(0).liveParams;
		String[] expected = { "sl_352x288 i_25 i_60", "sl_352x288 i_25 i_20", "sl_176x144 i_6 i_20" };
		for (int i = 0; i < 3; i++) {
			Await.until(() -> VideoSite.button(live, SETRESOLUTION).isEnabled());
			VideoSite.button(live, SETRESOLUTION).performClick();
			shadowOf(VideoSite.popupList()).performItemClick(i + 1);
			String want = expected[i];
			Await.until(() -> want.equals(params.get("format_channel_1") + " " + params.get("fps_channel_1") + " " + params.get("quality_channel_1")));
		}
	}
}
