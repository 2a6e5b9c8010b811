/*
 * Callbacks through which a camera controller reports to its owner: finished or failed info
 * loading, quad images, stream quality results and PTZ results, each passing the controller
 * itself.
 */
package com.ralretix.itrace.communication.controllers;

public interface HYCameraControllerEvents 
{
	void OnCameraInfoReceived(HYCameraController cameraController);	
	void OnCameraInfoError(HYCameraController cameraController, int Error);	
	void OnQuadImagesReceived(HYCameraController cameraController, Object images);

	void OnStreamQualitySet(HYCameraController cameraController);
	void OnStreamQualityError(HYCameraController cameraController, int Error);	
	void OnPTZPerformed(HYCameraController cameraController);	
	void OnPTZError(HYCameraController cameraController, int Error);
}
