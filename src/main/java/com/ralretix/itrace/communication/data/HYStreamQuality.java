/*
 * Describes a stream quality preset with display names, frame rate, quality percentage, and
 * resolution both as text and as a Size. Static factories build the fixed presets, or a dynamic
 * one from given values. Two presets count as equal when their short names match, and no other
 * field is compared.
 */
package com.ralretix.itrace.communication.data;

public class HYStreamQuality 
{
	public String name;
	public String shortName;
	public String description;	
	public int fps;
	public int quality;
	public String resolutionAsString;
	public Size resolution;
	
	/**
	 * Builds resolutionAsString from the same width and height as resolution, so 640 and 480 give
	 * 640x480.
	 */
	public static HYStreamQuality dynamic(int width, int height, int fps, int quality)
	{
		HYStreamQuality res = new HYStreamQuality();
		
		res.name = "Dynamic quality";
		res.shortName = "DQ";
		res.description = "Dynamic quality";
		res.fps = fps;
		res.quality = quality;
		res.resolutionAsString = width + "x" + height;
		res.resolution = new Size(width, height);
		
		return res;
	}
	
	public static HYStreamQuality def()
	{
		HYStreamQuality res = new HYStreamQuality();
		
		res.name = "Default quality";
		// Shares the short name DQ with dynamic, so equals treats the default and any dynamic
		// quality as the same.
		res.shortName = "DQ";
		res.description = "Default quality";
		res.fps = 25;
		res.quality = 60;
		res.resolutionAsString = "1920x1080";
		res.resolution = new Size(1920, 1080);
		
		return res;
	}
	
	public static HYStreamQuality high()
	{
		HYStreamQuality res = new HYStreamQuality();
		
		res.name = "High quality";
		res.shortName = "HQ";
		res.description = "D1 half, 25fps, 60%";
		res.fps = 25;
		res.quality = 60;
		// Same 352x288 resolution as medium; these two presets differ only in quality, 60 against
		// 20.
		res.resolutionAsString = "352x288";
		res.resolution = new Size(352, 288);
		
		return res;
	}
	
	public static HYStreamQuality medium()
	{
		HYStreamQuality res = new HYStreamQuality();
		
		res.name = "Medium quality";
		res.shortName = "MQ";
		res.description = "CIF, 25fps, 20%";
		res.fps = 25;
		res.quality = 20;
		res.resolutionAsString = "352x288";
		res.resolution = new Size(352, 288);
		
		return res;
	}
	
	public static HYStreamQuality low()
	{
		HYStreamQuality res = new HYStreamQuality();
		
		res.name = "Low quality";
		res.shortName = "LQ";
		res.description = "QCIF, 6fps, 20%";
		res.fps = 6;
		res.quality = 20;
		res.resolutionAsString = "176x144";
		res.resolution = new Size(176, 144);
		
		return res;
	}
	
	/**
	 * Overloads rather than overrides Object.equals, so collections keep comparing by identity;
	 * other must be non-null.
	 */
	public boolean equals(HYStreamQuality other)
	{
		return other.shortName.equals(shortName);
	}
}
