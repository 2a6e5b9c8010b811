/*
 * Listener callbacks for a device controller: connection lifecycle changes, device and camera info
 * refreshes, quad images, CMS priority and page-bit changes. Failure variants carry an int error
 * code, and the single-camera update carries the camera's index, so one listener can serve several
 * devices and cameras.
 */
package com.ralretix.itrace.communication.controllers;

public interface HYDeviceControllerEvents 
{
	void OnHydraDeviceConnected(HYDeviceController controller);
	void OnHydraDeviceDisconnected(HYDeviceController controller);
	void OnHydraDeviceConnectionFailed(HYDeviceController controller, int Error);
	void OnHydraDeviceConnectionInterrupted(HYDeviceController controller);
	void OnHydraDeviceConnectionReestablished(HYDeviceController controller);
	void OnHydraDeviceConnectionCommunicationError(HYDeviceController controller);
	
	void OnHydraDeviceInfoUpdated(HYDeviceController controller);	
	void OnHydraDeviceInfoUpdateFailed(HYDeviceController controller, int Error);
	
	void OnHydraCameraInfosUpdated(HYDeviceController controller);	
	void OnHydraCameraInfosUpdateFailed(HYDeviceController controller, int Error);
	
	void OnHydraCameraInfoUpdated(HYDeviceController controller, int cameraIndex);
	
	void OnHydraDeviceReceivedQuadImages(HYDeviceController controller, Object images);

	void OnHydraDeviceCMSPriorityChanged(HYDeviceController controller, boolean hasPriority);

	void OnHydraDevicePageBitChanged(HYDeviceController controller, int i, int j, boolean b);
}
