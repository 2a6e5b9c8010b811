/*
 * Pairs a rectangle with a constraint rectangle and encodes the rectangle as a typed property
 * string for configuration exchange.
 */
package com.ralretix.itrace.communication.data;

public class HYConstrainedRect 
{
	Rectangle mRect;
	Rectangle mConstraint;
	
	public HYConstrainedRect(Rectangle r, Rectangle c)
	{
		mRect = r;
		mConstraint = c;
	}

	/**
	 * Without an explicit constraint, the rectangle acts as its own constraint.
	 */
	public HYConstrainedRect(Rectangle r) 
	{
		mRect = r;
		mConstraint = r;
	}
	
	public String AsProperty()
	{
		// Only mRect is encoded and the constraint is dropped, so 1,2,3,4 gives
		// r_1.000000_2.000000_3.000000_4.000000 with the default locale's decimal mark.
		return "r_" + String.format("%f_%f_%f_%f", mRect.x, mRect.y, mRect.width, mRect.height);
	}
	
	public Rectangle getRect()
	{
		return mRect;
	}

	public Rectangle getConstraint() 
	{
		return mConstraint;
	}
}
