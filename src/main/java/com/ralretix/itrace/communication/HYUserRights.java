package com.ralretix.itrace.communication;

import java.util.HashMap;
import java.util.Map;

// Right masks per user and camera: 0x01 live, 0x02 playback, 0x10 PTZ, 0x40 arm (camera 0), 0x80 commands (camera 0)
public class HYUserRights {
	final Map<Integer, byte[]> mCameraRights = new HashMap<Integer, byte[]>();

	public boolean userHasCameraRight(int userId, int cameraIndex, int rightMask) {
		byte[] rights = mCameraRights.get(userId);
		// An unknown user or an out-of-range camera gives false. Any bit of the mask is enough.
		return rights != null && cameraIndex >= 0 && cameraIndex < rights.length && (rights[cameraIndex] & rightMask) != 0;
	}
}
