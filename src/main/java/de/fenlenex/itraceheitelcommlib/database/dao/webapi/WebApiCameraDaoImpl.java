/*
 * Builds camera descriptions from flat Properties whose keys end in a 1-based camera index, e.g.
 * "namecam3" for camera 3. getAllCameras reads each index's name, activation, source, PTZ, arming
 * and encoding entries, then lets the separate PTZInformation mark more cameras as PTZ.
 * getAllActiveCameras reuses that list and keeps active cameras whose id is in the permission
 * list, where a null list lets every active camera through.
 */
package de.fenlenex.itraceheitelcommlib.database.dao.webapi;

import de.fenlenex.itraceheitelcommlib.database.dao.CameraDao;
import de.fenlenex.itraceheitelcommlib.domain.DraririxCameraInfo;
import de.fenlenex.itraceheitelcommlib.domain.PTZInformation;
import de.fenlenex.itraceheitelcommlib.viewer.CameraSource;

import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

public class WebApiCameraDaoImpl implements CameraDao {

	@Override
	public List<DraririxCameraInfo> getAllCameras(Properties cameraData, PTZInformation ptzInformation,
			Properties armProperties) {
		List<DraririxCameraInfo> cameraList = new LinkedList<DraririxCameraInfo>();
		if (cameraData != null && cameraData.containsKey("numofcams")) {
			// Runs from 1 to numofcams inclusive and re-parses the count on each pass; a count of
			// 0 gives an empty list, and a non-numeric count throws NumberFormatException.
			for (int i = 1; i <= Integer.parseInt(cameraData.getProperty("numofcams")); i++) {
				DraririxCameraInfo camera = new DraririxCameraInfo();
				camera.setId(i);
				camera.setName(cameraData.getProperty("namecam" + i));
				// An empty name falls back to "Camera " plus the index, e.g. "Camera 2".
				if (camera.getName().length() == 0) {
					camera.setName("Camera " + i);
				}
				camera.setActive((cameraData.containsKey("activationcam" + i) && //
						cameraData.getProperty("activationcam" + i).compareTo("activated") == 0));
				// Source stays UNKNOWN when sourcecam is missing or is neither "ipcamera" nor
				// "analogue".
				camera.setSource(CameraSource.UNKNOWN); // default
				if (cameraData.containsKey("sourcecam" + i)) {
					if (cameraData.getProperty("sourcecam" + i).compareTo("ipcamera") == 0) {
						camera.setSource(CameraSource.IPCAMERA);
					} else if (cameraData.getProperty("sourcecam" + i).compareTo("analogue") == 0)
						camera.setSource(CameraSource.ANALOGUE);
				}
				camera.setPtz(false);
				// From this data only IP cameras can be marked PTZ; the PTZInformation pass below
				// can still mark others.
				if (camera.getSource() == CameraSource.IPCAMERA) { // only IP cam can be PTZ
					if (cameraData.containsKey("ptzcam" + i) && //
							cameraData.getProperty("ptzcam" + i)
									.compareTo("ok") == 0) {
						camera.setPtz(true);
					}
				}
				camera.setArmed(false);
				// With null armProperties, or with no "active" entry for this index, the camera
				// stays unarmed.
				if (armProperties != null && armProperties.getProperty("cameraalarminput" + i) != null
						&& armProperties.getProperty("cameraalarminput" + i)
								.compareTo("active") == 0) {
					camera.setArmed(true);
				}
				camera.setIsH264Stream(false);
				if (cameraData.containsKey("encoding" + i)
						&& cameraData.getProperty("encoding" + i).compareTo("h264") == 0) {
					camera.setIsH264Stream(true);
				}
				cameraList.add(camera);
			}
		}
		// This pass only switches PTZ on and never off, so a camera already marked PTZ above keeps
		// it.
		if (ptzInformation != null) {
			for (DraririxCameraInfo cam : cameraList) {
				if (ptzInformation.isCameraPTZ(cam)) {
					cam.setPtz(true);
				}
			}
		}
		return cameraList;
	}

	@Override
	public List<DraririxCameraInfo> getAllActiveCameras(Properties cameraData, PTZInformation ptzInformation,
			List<Integer> camPermissionList, Properties armProperties) {
		List<DraririxCameraInfo> allCams = getAllCameras(cameraData, ptzInformation, armProperties);
		List<DraririxCameraInfo> activeCams = new LinkedList<DraririxCameraInfo>();
		for (DraririxCameraInfo c : allCams) {
			if (c.isActive()) {
				// A null permission list means no filtering, while an empty list drops every
				// camera.
				if (camPermissionList == null || inPermissionList(c, camPermissionList)) {
					activeCams.add(c);
				}
			}
		}
		return activeCams;
	}

	/**
	 * Linear scan that compares primitive ints through intValue, so equal ids match even when the
	 * Integer objects differ.
	 */
	private boolean inPermissionList(DraririxCameraInfo c, List<Integer> camPermissionList) {
		for (Integer id : camPermissionList) {
			if (c.getId() == id.intValue()) {
				return true;
			}
		}
		return false;
	}
}
