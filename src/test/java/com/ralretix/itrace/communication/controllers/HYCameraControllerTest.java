/*
 * Checks that every failure of a camera controller's info commands reaches OnCameraInfoError with
 * its error code, whether it comes from the controller's own request on an offline connection or
 * from OnCommandFailed being called directly.
 */
package com.ralretix.itrace.communication.controllers;

import static org.junit.Assert.assertEquals;

import com.ralretix.itrace.communication.HYConnectionAddress;
import com.ralretix.itrace.communication.HydraConnection;
import com.ralretix.itrace.communication.commandhandlers.HYGetConfigValues;
import com.ralretix.itrace.communication.commandhandlers.HYGetSupportedResolutions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HYCameraControllerTest {
	/**
	 * Each callback appends a line here, so the order of the list is the order of the calls.
	 */
	final List<String> events = new ArrayList<String>();
	final HYCameraControllerEvents recorder = new HYCameraControllerEvents() {
		public void OnCameraInfoReceived(HYCameraController c) { events.add("info"); }
		public void OnCameraInfoError(HYCameraController c, int error) { events.add("error " + error); }
		public void OnQuadImagesReceived(HYCameraController c, Object images) { }
		public void OnStreamQualitySet(HYCameraController c) { }
		public void OnStreamQualityError(HYCameraController c, int error) { }
		public void OnPTZPerformed(HYCameraController c) { }
		public void OnPTZError(HYCameraController c, int error) { }
	};

	@Test
	public void everyFailedInfoRequestReachesTheReceiver() {
		// not connected: the info request fails at once
		HydraConnection offline = new HydraConnection(new HYConnectionAddress("127.0.0.1", "1", "pw", 1, 2), null);
		// Constructing the controller already issues an info request; with nothing connected it
		// fails with -4, which is the first entry the final assertion expects.
		HYCameraController camera = new HYCameraController(null, 0, offline, recorder);
		HYGetConfigValues ptzInfo = new HYGetConfigValues(Arrays.asList("hydra.stream.stream000.params.active"));
		// The tag tells OnCommandFailed which request failed, and with these two tags both
		// failures are reported as camera info errors.
		ptzInfo.SetTag(HYCameraController.cmdGetPTZInfo);
		camera.OnCommandFailed(ptzInfo, -7); // the device answered fewer keys
		HYGetSupportedResolutions resolutions = new HYGetSupportedResolutions(0);
		resolutions.SetTag(HYCameraController.cmdGetResolutions);
		camera.OnCommandFailed(resolutions, -999); // dropped from the queue at disconnect
		assertEquals("[error -4, error -7, error -999]", events.toString());
	}
}
