/*
 * Mutable float rectangle given by origin and size; it carries rectangle configuration properties.
 */
package com.ralretix.itrace.communication.data;

public class Rectangle 
{
	public float x;
	public float y;
	public float width;
	public float height;
	
	public Rectangle(float X, float Y, float W, float H)
	{
		x = X;
		y = Y;
		width = W;
		height = H;
	}
}
