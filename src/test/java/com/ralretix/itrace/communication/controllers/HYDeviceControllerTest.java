/*
 * Connects a device controller to a local FT2 device stub and checks what its event callbacks
 * report: the device and camera details with per-camera rights, the error code of each kind of
 * failed login, and the absence of commands under the demo device's licence answer. Each callback
 * that matters records a string in a shared list, and connect polls that list until the expected
 * entry shows up.
 */
package com.ralretix.itrace.communication.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ralretix.itrace.communication.HYConnectionAddress;
import com.ralretix.itrace.communication.data.HYControlCommand;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.Ft2Device;

@RunWith(RobolectricTestRunner.class)
public class HYDeviceControllerTest {
	/**
	 * Synchronized because the polling loop reads the list while callbacks add to it.
	 */
	final List<String> events = Collections.synchronizedList(new ArrayList<String>());
	/**
	 * Each test starts it on a free port, and tearDown stops it.
	 */
	Ft2Device device = Ft2Device.demo();
	HYDeviceController controller;

	HYDeviceControllerEvents recorder = new HYDeviceControllerEvents() {
		public void OnHydraDeviceConnected(HYDeviceController c) { events.add("connected"); }
		public void OnHydraDeviceDisconnected(HYDeviceController c) { events.add("disconnected"); }
		public void OnHydraDeviceConnectionFailed(HYDeviceController c, int error) { events.add("failed " + error); }
		public void OnHydraDeviceConnectionInterrupted(HYDeviceController c) { }
		public void OnHydraDeviceConnectionReestablished(HYDeviceController c) { }
		public void OnHydraDeviceConnectionCommunicationError(HYDeviceController c) { }
		public void OnHydraDeviceInfoUpdated(HYDeviceController c) { events.add("info"); }
		public void OnHydraDeviceInfoUpdateFailed(HYDeviceController c, int error) { events.add("info failed"); }
		public void OnHydraCameraInfosUpdated(HYDeviceController c) { events.add("cameras"); }
		public void OnHydraCameraInfosUpdateFailed(HYDeviceController c, int error) { events.add("cameras failed"); }
		public void OnHydraCameraInfoUpdated(HYDeviceController c, int cameraIndex) { }
		public void OnHydraDeviceReceivedQuadImages(HYDeviceController c, Object images) { }
		public void OnHydraDeviceCMSPriorityChanged(HYDeviceController c, boolean hasPriority) { }
		public void OnHydraDevicePageBitChanged(HYDeviceController c, int type, int point, boolean on) { events.add("page " + type + " " + point + " " + on); }
	};

	/**
	 * Polls up to 400 rounds, each running pending main-looper work and then sleeping 25 ms, so
	 * about ten seconds pass before the assertion fails and prints every event seen. Each call
	 * replaces controller, so tearDown disconnects only the last one.
	 */
	void connect(String user, String password, int port, boolean cameras, String awaited) throws Exception {
		controller = new HYDeviceController(recorder, cameras);
		controller.connect(new HYConnectionAddress("127.0.0.1", user, password, port, 8554));
		for (int i = 0; i < 400 && !events.contains(awaited); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(25);
		}
		assertTrue(awaited + " in " + events, events.contains(awaited));
	}

	@After
	public void tearDown() throws Exception {
		// Null when a test fails before connect has built a controller.
		if (controller != null)
			controller.disconnect();
		device.stop();
	}

	@Test
	public void connectReportsDeviceAndCamerasWithRights() throws Exception {
		// One rights value per camera, in camera order; the final assertion expects them back as
		// the ptz, live and record permissions of Entrance, Yard and Office.
		device.users.get(0).rights = new int[] {0x13, 0x01, 0x02};
		connect("admin", "1234", device.start(0), true, "cameras");

		assertTrue(controller.getIsConnected());
		assertEquals("Demo FT2", controller.getDeviceName());
		assertEquals("1", controller.getUserId());
		List<String> cameras = new ArrayList<String>();
		// Cameras that are not available are left out of the compared list.
		for (HYCameraController cc : controller.getCameraControllers())
			if (cc.isAvailable())
				cameras.add(cc.name() + " ptz=" + cc.canPTZ() + "/" + cc.ptzAllowed() + " live=" + cc.liveStreamAllowed() + " rec=" + cc.recordViewAllowed());
		assertEquals("[Entrance ptz=true/true live=true rec=true, Yard ptz=false/false live=true rec=false,"
				+ " Office ptz=false/false live=false rec=true]", cameras.toString());
	}

	@Test
	public void loginFailuresReportTheirReason() throws Exception {
		int port = device.start(0);
		// The same device gives -3 for a wrong password and -2 for an unknown user, and a port
		// with no listener gives -4.
		connect("admin", "wrong", port, false, "failed -3");
		connect("nobody", "1234", port, false, "failed -2");
		// Binding to port 0 and then closing the socket yields a free port that has no listener.
		ServerSocket s = new ServerSocket(0);
		int closedPort = s.getLocalPort();
		s.close();
		connect("admin", "1234", closedPort, false, "failed -4");
		assertFalse(events.contains("connected"));
	}

	@Test
	public void commandsAreRefusedWithoutTheDevicesCommandsLicence() throws Exception {
		connect("admin", "1234", device.start(0), false, "info");
		// The device recorded the licence query the controller sent; with the demo device's answer
		// both getCommands overloads return null.
		assertTrue(device.got.contains("1d TA,LICENSE,ALC\0"));
		assertNull(controller.getCommands());
		assertNull(controller.getCommands(0));
	}
}
