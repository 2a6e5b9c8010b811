/*
 * Describes one named multi-view layout: a grid type and the ordered cameras that fill it, with
 * rows and columns worked out from the grid type and the screen orientation.
 */
package com.ralretix.adpro.itrace.helper;

import java.util.ArrayList;

public class LayoutConfiguration
{
	public enum eLayout
	{
		elSingle,
		elQuad,
		el6split,
		el9split,
		el12split,
		el16split,
		elNone,
	}

	public String                       Name;
	public eLayout                      Layout;
	public ArrayList<LayoutConfigurationItem>    ItemList;

	/**
	 * Returns 0 for an empty item list or for elNone. el6split gives 2 rows by 3 columns in
	 * landscape and 3 by 2 in portrait, and el12split gives 4 rows by 3 columns.
	 */
	public int getRows(boolean isLandscape)
	{
		int res = 0;
		if (ItemList.size() != 0) {
			switch (Layout)
			{
				case elSingle:   res = 1;    break;
				case elQuad:     res = 2;    break;
				case el6split:   res = isLandscape ? 2 : 3; break;	/* 2x3 in landscape, 3x2 in portrait */
				case el9split:   res = 3;    break;
				case el12split:  res = 4;    break;
				case el16split:  res = 4;    break;
			}
		}
		return res;
	}

	public int getColumns(boolean isLandscape) {
		int res = 0;
		if (ItemList.size() != 0) {
			switch (Layout)
			{
				case elSingle:   res = 1;    break;
				case elQuad:     res = 2;    break;
				case el6split:   res = isLandscape ? 3 : 2; break;
				case el9split:   res = 3;    break;
				case el12split:  res = 3;    break;
				case el16split:  res = 4;    break;
			}
		}
		return res;
	}

	/**
	 * Linear search that returns the first slot holding the camera. For example, indexes [5, 2, 5]
	 * give 0 for camera 5 and -1 for camera 7.
	 */
	public int getCameraLayoutIndex(int cameraIndex) {
		int i = 0;
		while ( i < ItemList.size()) {
			if (ItemList.get(i).CameraIndex == cameraIndex) {
				return i;
			}
			i++;
		}
		return (-1);
	}
}
