/*
 * Integer width and height, parsed from or formatted as text of the form WxH.
 */
package com.ralretix.itrace.communication.data;

public class Size
{
	public int width;
	public int height;

	public Size(String s)
	{
		width = 0;
		height = 0;
		
		// Splits on lowercase x only: 640x480 gives 640 and 480, while 640X480 or a failed parse
		// leaves the unparsed sides at 0.
		String[] components = s.split("x");
		
		if (components.length == 2)
		{
			try {
				width = Integer.parseInt(components[0]);
				height = Integer.parseInt(components[1]);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}
	}

	public Size(int w, int h)
	{
		width = w;
		height = h;
	}
	
	public boolean isZero()
	{
		return width == 0 && height == 0;
	}
	
	public int surface()
	{
		// Plain int product, so very large sizes overflow.
		return width * height;
	}
	
	public String toString()
	{
		return width + "x" + height;
	}
}
