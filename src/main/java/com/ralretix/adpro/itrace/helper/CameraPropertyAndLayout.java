/*
 * Groups a camera's control properties with an inclusion flag, a layout index and a total item
 * count. The class has no logic.
 */
package com.ralretix.adpro.itrace.helper;

import com.ralretix.adpro.itrace.CameraProperty;

public class CameraPropertyAndLayout
{
	public CameraProperty	cameraProperty;			/* Camera control properties */
	public boolean			isIncluded;
	public int				layoutIndex;
	public int				totalItemsInLayout;
}
