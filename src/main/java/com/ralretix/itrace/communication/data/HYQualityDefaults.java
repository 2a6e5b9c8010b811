/*
 * Holds the three preset stream qualities in a fixed order and looks one up by index.
 */
package com.ralretix.itrace.communication.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class HYQualityDefaults 
{
	static List<HYStreamQuality> mQualityList = new ArrayList<HYStreamQuality>(Arrays.asList(
			HYStreamQuality.high(),
			HYStreamQuality.medium(),
			HYStreamQuality.low()));
	
	public static HYStreamQuality getQuality(int index)
	{
		// Index 0 is high, 1 is medium and 2 is low; any other index gives null instead of
		// throwing.
		return (index >= 0 && index < mQualityList.size()) ? mQualityList.get(index) : null; 
	}
}
