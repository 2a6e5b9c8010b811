/*
 * Plain holder pairing a camera index with its display name.
 */
package com.ralretix.itrace.mgr.data;

public class ReviewCamera {
	public int Index;
	public String Name;
	
	public ReviewCamera(int Index, String Name) {
		this.Index = Index;
		this.Name = Name;
	}
}
