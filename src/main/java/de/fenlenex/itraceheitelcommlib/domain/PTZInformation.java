/*
 * Holds whether PTZ is available at all and the ids of the cameras that support it, and answers
 * per camera by scanning that id list.
 */
package de.fenlenex.itraceheitelcommlib.domain;

import java.util.List;

public class PTZInformation {
	private boolean isPTZAvailable;
	private List<Integer> cameraList;


	public boolean isPTZAvailable() {
		return isPTZAvailable;
	}

	public void setPTZAvailable(boolean isPTZAvailable) {
		this.isPTZAvailable = isPTZAvailable;
	}

	public List<Integer> getCameraList() {
		return cameraList;
	}

	public void setCameraList(List<Integer> cameraList) {
		this.cameraList = cameraList;
	}


	/**
	 * Returns false when no list has been set, or when no entry equals the camera's id; for
	 * example, a list [2, 5] and camera id 5 give true.
	 */
	public boolean isCameraPTZ(DraririxCameraInfo camera) {
		boolean result = false;
		if (this.cameraList!=null) {
			for (Integer ptz : cameraList) {
				if (ptz==camera.getId()) {
					result = true;
					break;
				}
			}
		}
		return result;
	}
}
