/*
 * Drives DraririxDeviceInfo against a CamdiskDevice sample on a free local port: the async reading
 * of cameras, relays and device data, login and connect failures, relay and arm switching, and
 * archive listing. listener records each callback in events. await idles the main looper on every
 * poll, so anything posted there runs before the condition is checked again.
 */
package de.fenlenex.itraceheitelcommlib.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import de.fenlenex.itraceheitelcommlib.domain.CamServer;
import de.fenlenex.itraceheitelcommlib.domain.DraririxCameraInfo;
import de.fenlenex.itraceheitelcommlib.domain.Relay;
import de.fenlenex.itraceheitelcommlib.domain.SiteArchiveTrackInformation;

import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.CamdiskDevice;

@RunWith(RobolectricTestRunner.class)
public class DraririxDeviceInfoTest {
	private CamdiskDevice device;
	private int port;
	/**
	 * Copy-on-write because callbacks may add from another thread while the test reads.
	 */
	private final List<String> events = new CopyOnWriteArrayList<>();
	private final DraririxDeviceInfo.DraririxDeviceInfoListener listener = new DraririxDeviceInfo.DraririxDeviceInfoListener() {
		public void OnInfoReceived() { events.add("info"); }
		public void OnConnectFailed() { events.add("connect failed"); }
		public void OnCredentialsFailed() { events.add("credentials failed"); }
	};

	@Before
	public void startDevice() throws Exception {
		device = CamdiskDevice.sample();
		port = device.start(0);
	}

	@After
	public void stopDevice() {
		device.stop();
	}

	private CamServer server(int port, String password) {
		CamServer s = new CamServer();
		s.setHost("127.0.0.1:" + port);
		s.setUsername("admin");
		s.setPassword(password);
		return s;
	}

	private void await(Callable<Boolean> done) throws Exception {
		// Up to 200 × 50 ms = 10 s.
		for (int i = 0; i < 200 && !done.call(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		assertTrue(done.call());
	}

	@Test
	public void requestAsyncReportsTheDevicesCamerasAndRelays() throws Exception {
		DraririxDeviceInfo info = new DraririxDeviceInfo(null);
		info.requestAsync(server(port, "secret"), listener);
		await(() -> events.contains("info"));

		List<DraririxCameraInfo> cams = info.getCameraList();
		assertEquals(2, cams.size());
		assertEquals("Gate", cams.get(0).getName());
		assertFalse(cams.get(0).isPtz());
		assertEquals("Yard", cams.get(1).getName());
		assertTrue(cams.get(1).isPtz());
		List<Relay> relays = info.getRelayList();
		assertEquals(2, relays.size());
		assertEquals("Light", relays.get(0).getName());
		assertEquals("Door", relays.get(1).getName());
		assertEquals("CAMDISK", info.getDeviceInformation().getName());
		// Without setKeepSession the session is closed once the data is read, so the last request
		// is the disconnect.
		assertTrue(device.requests.get(device.requests.size() - 1).startsWith("disconnect_req?sessionid="));
	}

	@Test
	public void wrongPasswordAndDeadPortFail() throws Exception {
		new DraririxDeviceInfo(null).requestAsync(server(port, "wrong"), listener);
		await(() -> events.contains("credentials failed"));
		// Only the login request reaches the device; nothing follows a failed login.
		assertEquals(1, device.requests.size());

		int deadPort;
		// Binds a free port and closes it again, so a connect there is refused.
		try (ServerSocket s = new ServerSocket(0)) {
			deadPort = s.getLocalPort();
		}
		new DraririxDeviceInfo(null).requestAsync(server(deadPort, "secret"), listener);
		await(() -> events.contains("connect failed"));
	}

	@Test
	public void relayAndArmSwitchesReachTheDeviceAndReadBack() throws Exception {
		final boolean[] armed = new boolean[1];
		DraririxDeviceInfo info = new DraririxDeviceInfo(new HTDeviceInfoEvents() {
			public void OnArmDisarmStateChanged(boolean state) { armed[0] = state; }
			public void OnRelayStateChanged(Relay relay) { }
		});
		// Keeps the session open after reading, since the switch calls below need it.
		info.setKeepSession(true);
		info.requestAsync(server(port, "secret"), listener);
		await(() -> events.contains("info"));
		assertTrue(info.isCanBeArmed());
		Relay door = info.getRelayList().get(1);
		assertFalse(door.isState());

		info.switchRelay(door, true);
		info.switchArmDisarm(true);
		// Both switches run asynchronously: the wait covers the relay object's own state and the
		// arm callback.
		await(() -> door.isState() && armed[0]);
		// The device's state shows that only the second relay changed.
		assertTrue(device.relays.get(1).closed);
		assertFalse(device.relays.get(0).closed);
		assertTrue(device.armed);

		info.disconnectAsync(() -> events.add("disconnected"));
		await(() -> events.contains("disconnected"));
	}

	@Test
	public void archiveListIsReadWithTheStoredPasswords() throws Exception {
		// The device asks for both archive passwords, and info is given the matching ones.
		device.archivePassword1 = "north";
		device.archivePassword2 = "south";
		DraririxDeviceInfo info = new DraririxDeviceInfo(null);
		info.setArchivePassword1("north");
		info.setArchivePassword2("south");
		info.setKeepSession(true);
		info.requestAsync(server(port, "secret"), listener);
		await(() -> events.contains("info"));

		List<SiteArchiveTrackInformation> tracks = info.getArchiveList();
		assertEquals(2, tracks.size());
		// The second entry holds two tracks.
		assertEquals(2, tracks.get(1).getArchiveTrackList().size());
		info.disconnectAsync(() -> events.add("disconnected"));
		await(() -> events.contains("disconnected"));
	}
}
