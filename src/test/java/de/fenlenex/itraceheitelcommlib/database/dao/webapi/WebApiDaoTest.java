/*
 * Feeds hand-built Properties to the web API DAO classes and checks the domain objects they build,
 * including the exceptions raised when a required key is missing. props turns "key=value" strings
 * into a Properties object; each test then reads cameras, relays, permissions, device information
 * or archive tracks from it.
 */
package de.fenlenex.itraceheitelcommlib.database.dao.webapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import de.fenlenex.itraceheitelcommlib.domain.DeviceInformation;
import de.fenlenex.itraceheitelcommlib.domain.DraririxCameraInfo;
import de.fenlenex.itraceheitelcommlib.domain.Relay;
import de.fenlenex.itraceheitelcommlib.viewer.ArchiveRecordingType;
import de.fenlenex.itraceheitelcommlib.viewer.HTWebapiVersion;
import de.fenlenex.itraceheitelcommlib.viewer.RelayType;

import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebApiDaoTest {
	/**
	 * Splits at the first '=' only, so "namecam1=" gives an empty value and a value may itself
	 * contain '='.
	 */
	private static Properties props(String... lines) {
		Properties p = new Properties();
		for (String l : lines) {
			String[] kv = l.split("=", 2);
			p.setProperty(kv[0], kv[1]);
		}
		return p;
	}

	@Test
	public void camerasAndRelaysFollowTheKeys() {
		Properties cams = props("numofcams=3", "namecam1=", "activationcam1=activated", "sourcecam1=analogue",
				"ptzcam1=ok", "namecam2=Yard", "activationcam2=activated", "sourcecam2=ipcamera", "ptzcam2=ok",
				"encoding2=h264", "namecam3=Off");
		// Of cameras 1 to 3 only the two marked activated are returned, in id order; camera 3 has
		// no activation key.
		List<DraririxCameraInfo> list = new WebApiCameraDaoImpl().getAllActiveCameras(cams, null,
				Arrays.asList(1, 2, 3), null);
		assertEquals(2, list.size());
		// An empty name becomes "Camera 1".
		assertEquals("Camera 1", list.get(0).getName());
		// ptzcam1=ok still yields no PTZ for the analogue camera, while the IP camera with the
		// same key is PTZ and h264 encoded.
		assertFalse(list.get(0).isPtz());
		assertTrue(list.get(1).isPtz());
		assertTrue(list.get(1).isH264Stream());

		List<Relay> relays = new WebApiRelayDaoImpl().getAllRelays(props("numofrelays=2", "namerelay1=A",
				"staterelay1=closed", "functionrelay1=arming", "timeinsecrelay1=5", "namerelay2=B",
				"staterelay2=open", "functionrelay2=latch"));
		// "closed" reads as state true and "open" as false; timeinsecrelay1 becomes the hold time
		// in seconds.
		assertTrue(relays.get(0).isState());
		assertEquals(RelayType.ARMING, relays.get(0).getRelayType());
		assertEquals(5, relays.get(0).getHoldTime());
		assertFalse(relays.get(1).isState());
		assertEquals(RelayType.LATCH, relays.get(1).getRelayType());
	}

	@Test
	public void missingRequiredKeysFail() {
		// The camera's name is missing here, and the relay's state is missing in the next case.
		assertThrows(NullPointerException.class, () -> new WebApiCameraDaoImpl().getAllCameras(
				props("numofcams=1", "activationcam1=activated"), null, null));
		assertThrows(NullPointerException.class, () -> new WebApiRelayDaoImpl().getAllRelays(
				props("numofrelays=1", "namerelay1=A", "functionrelay1=latch")));
		// A momentary relay without timeinsecrelay1 fails with NumberFormatException rather than
		// NullPointerException.
		assertThrows(NumberFormatException.class, () -> new WebApiRelayDaoImpl().getAllRelays(
				props("numofrelays=1", "namerelay1=A", "staterelay1=open", "functionrelay1=momentary")));
		// A permissions reply holding only the ptz key fails.
		assertThrows(NullPointerException.class, () -> new WebApiUserPermissionsDaoImpl().getUserPermissions(
				props("ptz=ok")));
	}

	@Test
	public void bestWebapiVersionAndArchiveDates() {
		WebApiDeviceInformationDaoImpl dao = new WebApiDeviceInformationDaoImpl();
		// Without supportedwebapiversions the best version is 1.0.
		assertEquals("1.0", dao.getInformation(props("name=X")).getBestWebapiVersion().toString());
		assertEquals("2.4.1", dao.getInformation(props("firmwareversion=2.4.1")).getFirmwareVersion());
		DeviceInformation d = dao.getInformation(props("supportedwebapiversions=1.0,1.10,1.6"));
		// Versions compare part by part as numbers, so 1.10 beats 1.6, unlike string order.
		assertEquals("1.10", d.getBestWebapiVersion().toString());
		assertTrue(HTWebapiVersion.satisfiesVersion(d.getBestWebapiVersion(), HTWebapiVersion.API_1_6));
		assertFalse(HTWebapiVersion.satisfiesVersion(HTWebapiVersion.get("1.5"), HTWebapiVersion.API_1_6));

		// an event recording without times has start == end and is not listed
		List<?> tracks = new WebApiSiteArchiveTrackInformationDaoImpl().getInformation(props("trackno=2",
				"contrecpiccount=10", "contrecstarttime=2024-05-01 13:45:00", "contrecendtime=2024-05-01 14:00:00",
				"evtrecevtcount=3"), "Yard").getArchiveTrackList();
		// Only the continuous recording is listed.
		assertEquals(1, tracks.size());
		assertEquals(ArchiveRecordingType.CONTINUOUS,
				((de.fenlenex.itraceheitelcommlib.domain.ArchiveTrack) tracks.get(0)).getType());
	}
}
