/*
 * Orders ReviewCamera objects by ascending Index; the name plays no part.
 */
package com.ralretix.itrace.mgr.data;

import java.util.Comparator;

public class ReviewCameraComparator implements Comparator<ReviewCamera>{
	@Override
	public int compare(ReviewCamera left, ReviewCamera right) {
		return new Integer(left.Index).compareTo(right.Index);
	}
}
