/*
 * Snapshot of a camera's stored settings that Gson writes to and reads from JSON. Equality and
 * hashing both compare the JSON text, so two instances match exactly when every serialized field
 * matches, and hashCode stays consistent with equals.
 */
package com.ralretix.itrace.communication.data;

import com.google.gson.Gson;

import java.util.List;

public class HYStoredCameraInfo {
	public boolean isValid = false;
	public int index = -1;
	public String name = null;
	public boolean isAvailable = false;
	public boolean isDisabled = false;
	public boolean canPTZ = false;
	public boolean liveStream = false;
	public boolean recordView = false;
	/**
	 * Gson writes enum constants by name, so renaming a constant stops stored JSON from reading
	 * back.
	 */
	public CameraType cameraType = CameraType.Unkown;
	public List<String> allowedResolutions = null;
	
	public enum CameraType
	{
		Unkown,
		Analog,
		IP
	}
	
	
	public String toJSON()
	{		
		Gson gson = new Gson();
		return gson.toJson(this);
	}
	
	public static HYStoredCameraInfo fromJSON(String strJSON)
	{
		HYStoredCameraInfo res;
		
		Gson gson = new Gson();
		res = gson.fromJson(strJSON, HYStoredCameraInfo.class);
		
		return res;
	}
	
	/**
	 * Expects another HYStoredCameraInfo, since the cast is unchecked, and serializes both sides
	 * on every call.
	 */
	public boolean equals(Object o)
	{
		HYStoredCameraInfo sci = (HYStoredCameraInfo) o;
		return (this.toJSON().equals(sci.toJSON()));
	}
	
	public int hashCode()
	{
		return this.toJSON().hashCode();
	}
}
