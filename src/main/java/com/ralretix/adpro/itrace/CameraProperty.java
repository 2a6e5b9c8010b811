/*
 * Plain holder pairing a camera's name, id and PTZ flag with its ICamera.
 */
package com.ralretix.adpro.itrace;

import com.ralretix.itrace.mgr.ICamera;

public class CameraProperty {

	public String mName;
	public int mId;
	public boolean mHasPTZ;
	public ICamera camera;
}
