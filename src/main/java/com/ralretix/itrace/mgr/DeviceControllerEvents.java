/*
 * Callback interface through which a DeviceController reports events to a listener: connection
 * lifecycle changes, device info updates, camera and archive list updates, communication errors,
 * archive password requests, command state changes and CMS priority changes. Every callback except
 * the last passes the controller that raised it; OnQuadImagesReceived receives only an untyped
 * object.
 */
package com.ralretix.itrace.mgr;

public interface DeviceControllerEvents {
	void OnDeviceConnected(DeviceController deviceController);
	void OnDeviceDisconnected(DeviceController deviceController);
	void OnDeviceConnectionFailed(DeviceController deviceController);
	void OnDeviceConnectionInterrupted(DeviceController deviceController);
	void OnDeviceConnectionReestablished(DeviceController deviceController);
	void OnDeviceInfoUpdated(DeviceController deviceController);
	void OnDeviceCommunicationError(DeviceController deviceController);
	void onArchiveListChanged(DeviceController deviceController);
    void OnDeviceCameraListChanged(DeviceController deviceController);
    void OnArchivePasswordsNeeded(DeviceController deviceController);
    void OnCommandStateChanged(DeviceController deviceController, ICamera.ControlCommand Command);
    void OnCMSPriorityChanged(DeviceController deviceController, boolean priority);

    void OnQuadImagesReceived(Object bitmapList);
}
