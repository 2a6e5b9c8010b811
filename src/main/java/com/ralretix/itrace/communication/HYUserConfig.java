package com.ralretix.itrace.communication;

import java.util.Arrays;

/**
 * The user file (0x24, FILETYPE_USER), all u8: [number of users], then per user
 * [user id][rights of camera 0] ... [rights of camera maxCameras-1]
 */
public class HYUserConfig {
	private HYUserRights mRights;

	public HYUserConfig(int maxCameras, byte[] userFile) {
		if (userFile == null || userFile.length < 1)
			return;
		int users = userFile[0] & 0xFF;
		// The whole table must fit, or the config stays invalid. For example, 2 users with 16
		// cameras need at least 35 bytes. Trailing bytes are ignored.
		if (userFile.length < 1 + users * (1 + maxCameras))
			return;
		mRights = new HYUserRights();
		for (int u = 0, off = 1; u < users; u++, off += 1 + maxCameras)
			mRights.mCameraRights.put(userFile[off] & 0xFF, Arrays.copyOfRange(userFile, off + 1, off + 1 + maxCameras));
	}

	public boolean getIsValid() {
		return mRights != null;
	}

	public HYUserRights getUserRights() {
		return mRights;
	}
}
