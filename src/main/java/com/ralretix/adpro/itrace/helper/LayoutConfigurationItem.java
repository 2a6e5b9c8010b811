/*
 * One cell of a layout: which camera to show, by index, and at which live stream quality.
 */
package com.ralretix.adpro.itrace.helper;

import com.ralretix.itrace.mgr.ICamera;

public class LayoutConfigurationItem
{
	public int CameraIndex;
	public ICamera.LiveStreamQuality CameraQuality;

	public LayoutConfigurationItem(int Idx, ICamera.LiveStreamQuality Qual)
	{
		CameraIndex = Idx;
		CameraQuality = Qual;
	}
}
