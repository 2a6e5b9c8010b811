/*
 * Holds a DVS user's permissions: the ids of the cameras and site-archive tracks the user may
 * view, plus flags for PTZ, relay, arming and live audio. canViewCamera checks one camera against
 * the camera id list.
 */
package de.fenlenex.itraceheitelcommlib.domain;

import java.util.List;

/**
 * Stores the permission data of the DVS user
 *
 */
public class UserPermissions {
	private List<Integer> cameraList;
	private List<Integer> sitearchivetrackList;
	private boolean ptz;
	private boolean relay;
	private boolean arm;
	private boolean liveAudio;

	public List<Integer> getCameraList() {
		return cameraList;
	}

	/**
	 * The camera list must be set before calling, since size() is called on it directly. An empty
	 * list or no matching id gives false. Each stored Integer is compared through intValue with
	 * the camera id, so a list [1, 3] and camera id 3 return true.
	 */
	public boolean canViewCamera(DraririxCameraInfo camera){
		if (this.getCameraList().size() > 0) {
			for (Integer cameraId : this.getCameraList()) {
				if ((camera.getId()) == cameraId.intValue()) {
					return true;
				}
			}
		}
		return false;
	}

	public void setCameraList(List<Integer> cameraList) {
		this.cameraList = cameraList;
	}

	public List<Integer> getSitearchivetrackList() {
		return sitearchivetrackList;
	}

	public void setSitearchivetrackList(List<Integer> sitearchivetrackList) {
		this.sitearchivetrackList = sitearchivetrackList;
	}

	public boolean isPtz() {
		return ptz;
	}

	public void setPtz(boolean ptz) {
		this.ptz = ptz;
	}

	public boolean isRelay() {
		return relay;
	}

	public void setRelay(boolean relay) {
		this.relay = relay;
	}

	public boolean isArm() {
		return arm;
	}

	public void setArm(boolean arm) {
		this.arm = arm;
	}

	public boolean isLiveAudio() {
		return liveAudio;
	}

	public void setLiveAudio(boolean liveAudio) {
		this.liveAudio = liveAudio;
	}
}
