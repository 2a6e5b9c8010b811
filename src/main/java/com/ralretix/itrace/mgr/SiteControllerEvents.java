package com.ralretix.itrace.mgr;

/**
 * Events raised by Site Controller.
 * These events are used to inform the UI that something happened.
 */
public interface SiteControllerEvents {

	/**
	 * shall be raised if the site has been connected.
	 * This will be covered for a multiple device site by saying
	 * that the site has been connected once all its devices are connected or
	 * failed connected.
	 */
    public void OnSiteConnected(int numConnectFailed);

    /**
     * shall be raised if all connect's for a site fail.
     * @param controller the device controller which failed to connect last.
     */
    public void OnSiteConnectionFailed(DeviceController controller);
	
    /**
     * shall be raised if any device for a site is interrupted.
     * @param controller the device controller which is interrupted.
     */
	public void OnSiteConnectionInterrupted (DeviceController controller);
	
	/**
     * shall be raised if device setup or connection interrupted with a communication error. 
     * @param controller the device controller which was interrupted.
	 */
	public void OnSiteConnectionCommunicationError(DeviceController controller);
	
    /**
     * sent once the infos of all devices are updated.
     */
	public void OnDeviceInfosUpdated ();

	/**
	 * shall be raised if camera list changed, this happens upon interruption and reconnect on any device
	 * or when a device's camera list changes.
	 */
	public void OnCameraListChanged();

    /**
     * Called if the CMS priority is changed.
     */
	public void OnCMSPriorityChanged();
	
	/**
	 * Called if the site's archive list changed
	 */
	public void onArchiveListChanged();
	
	/**
	 * Called when the state of a particular command changed
	 */
	public void OnCommandStateChanged(ICamera.ControlCommand command);

	/**
	 * Passed on for a device that asks for archive passwords. The controller identifies which
	 * device.
	 */
	public void OnArchivePasswordRequired(DeviceController controller);


	/**
	 * data is passed on unchanged from the device controller.
	 */
	public void OnQuadImagesReceived(Object data);
}
