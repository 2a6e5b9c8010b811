package com.ralretix.itrace.mgr;

import com.ralretix.itrace.util.Logger;
import com.ralretix.itrace_db.DbItraceDevice;
import com.ralretix.itrace_db.DbItraceSite;
import com.ralretix.itrace_db.ItraceDataSource;
import com.ralretix.itrace_db.ItraceDatabaseManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Controller class for a Site.
 * This class will control all interactions for one Site.
 * 
 */
public class SiteController implements DeviceControllerEvents {
	private static final String TAG = "SC";

    /*
     * member variables
     */
	private DbItraceSite mDbItraceSite;
	private List<DeviceController> mDevices = null;
	
	SiteControllerEvents mEventReceiver;
	private List<ICamera> mCameraList;

	/**
	 * Per-round counters. connectAllDevices resets them, and they are compared against
	 * mDevices.size(), which excludes duplicate devices.
	 */
	private int mNumDevicesConnected = 0;
	private int mNumDevicesConnectFailed = 0;
	private int mNumDeviceInfosUpdated = 0;
	/**
	 * While false, connect and info callbacks are ignored, so late reports after
	 * disconnectAllDevices do not count.
	 */
	private boolean mSiteShouldBeConnected;
	/**
	 * Guards the counters, the connect flag and mCameraList.
	 */
	private Object mEventSynchronizer = new Object();

	/*
	 * Instance creation
	 */

	/**
	 * Create an instance of SiteController.
	 * The data will be loaded from database...
	 * @param site_id id to load from database
	 */
	public SiteController(long site_id, final SiteControllerEvents eventReceiver) {
		ItraceDataSource dataSource = ItraceDatabaseManager.getDataSoure();
		mDbItraceSite = dataSource.getSite(site_id);
		mEventReceiver = eventReceiver;
		mDevices = new ArrayList<DeviceController>();
		List<DbItraceDevice> devList = dataSource.getDevicesOfSite(site_id);
		for (DbItraceDevice dev : devList) {
			// A controller is created for each record, but only the first of equal devices is
			// kept.
			DeviceController device = new DeviceController(dev, this);
			// Ensure that the device list of the site is not containing duplicate entries...
			boolean listAlreadContainsDevice = false;
			for (DeviceController dc : mDevices) {
				if (dc.isEqualTo(device)) listAlreadContainsDevice = true;
			}
			if (false == listAlreadContainsDevice) {
				mDevices.add(device);
			}
		}
		mCameraList = new ArrayList<ICamera>();
	}
	
	/**
	 * Get the human readable name.
	 * @return human readable name.
	 */
	public String getName() { return mDbItraceSite.getName(); }
	
	/**
	 * Get the layout configuration.
	 * @return layout configuration
	 */
	public String getLayoutConfigString () {
		return mDbItraceSite.getLayoutConfig();
	}
	
	/**
	 * Set the layout configuration
	 * @param newConfig Layout configuration to set
	 */
	public void setLayoutConfigString(String newConfig) {
		ItraceDataSource dataSource = ItraceDatabaseManager.getDataSoure();
		mDbItraceSite.setLayoutConfig(newConfig);
		// The cached site object is changed before it is written to the database.
		dataSource.updateSite(mDbItraceSite);
	}
	
	/**
	 * Get the device controller instances
	 * @return list of device controllers (ret value should be immutable)
	 */
	public List<DeviceController> getDevices () {
		// The internal list itself is returned.
		return mDevices;
	}

	/*
	 * network connectivity
	 */

	/**
	 * Connect all devices (all sequential).
	 */
	public void connectAllDevices () {
        synchronized (mEventSynchronizer) {
    		// Counters are reset and the flag is set before any connect starts. This way callbacks
    		// from this round are counted, even synchronous ones on this thread, since the lock is
    		// reentrant.
    		mNumDevicesConnected = 0;
    		mNumDevicesConnectFailed = 0;
    		mNumDeviceInfosUpdated = 0;
            mSiteShouldBeConnected = true;
            mCameraList.clear();
    		for(DeviceController dev : getDevices()) {
    			dev.connect();
    		}
        }
	}

	/**
	 * Disconnect all devices
	 */
	public void disconnectAllDevices () {
		synchronized (mEventSynchronizer) {
	        // The flag is cleared first so callbacks caused by the disconnects below are ignored.
	        mSiteShouldBeConnected = false;
	        mCameraList.clear();
        }
		// without the lock, as in OnDeviceConnected: a disconnect waits for the device connection
        for(DeviceController dev : getDevices()) {
            dev.disconnect();
        }
	}
	
	public void simulateNetworkError () {
		synchronized (mEventSynchronizer) {
	        for(DeviceController dev : getDevices()) {
	            dev.simulateNetworkError();
	        }
        }
	}
	
	@Override
	public void OnDeviceConnected(DeviceController controller) {
        // -1 means nothing to report, while 0 failures still reports. Example: with 3 devices and
        // 1 failed, the second connect gives 2 + 1 == 3, so OnSiteConnected(1) is raised.
        int failed = -1;
        synchronized (mEventSynchronizer) {
            if (mSiteShouldBeConnected) {
                mNumDevicesConnected++;
                mCameraList.addAll(controller.getCameraList());
                // An equality test, so the site is reported once per round.
                if (mNumDevicesConnected + mNumDevicesConnectFailed == mDevices.size()) {
                    // all Devices have been connected (i.e. connect was either successful or not)
                    // --> report connected to Site
                    failed = mNumDevicesConnectFailed;
                }
            }
        }
        // reported without the lock: the site's screen starts a stream at once, which waits for the
        // connection of an FT2 device that may be reporting its info to this site just then
        if (failed >= 0) {
            mEventReceiver.OnSiteConnected(failed);
        }
	}

	@Override
	public void OnDeviceDisconnected(DeviceController controller) {
	     // NOP
	}

	@Override
	public void OnDeviceConnectionFailed(DeviceController controller) {
        // connected stays -1 when the site should not be connected, which suppresses every report.
        // The values are copied under the lock so the checks below use one consistent snapshot.
        int connected = -1, failed = 0, infosUpdated = 0;
        synchronized (mEventSynchronizer) {
        	if(mSiteShouldBeConnected) {
	            failed = ++mNumDevicesConnectFailed;
	            connected = mNumDevicesConnected;
	            infosUpdated = mNumDeviceInfosUpdated;
        	}
        }
        // reported without the lock, as in OnDeviceConnected
        if (connected >= 0) {
	            // When every device failed, OnSiteConnectionFailed replaces OnSiteConnected.
	            // Example: 2 devices both failing gives failed 2, and with no infos updated, 0 + 2
	            // == 2 also raises OnDeviceInfosUpdated.
	            if (failed == mDevices.size()) {
	                // All Devices failed connection
	                // --> report connection failed on Site to UI
	                mEventReceiver.OnSiteConnectionFailed(controller);
	            } else if(failed + connected == mDevices.size()) {
	                mEventReceiver.OnSiteConnected(failed);
	            }
	            // if all device infos have been updated as well, report that to UI as well
                if (infosUpdated + failed == mDevices.size()) {
                    // Number of devices info updated is equal to number of devices
                    // --> all device infos are updated
                    mEventReceiver.OnDeviceInfosUpdated();
                }
        }
	}

	/*
	 * camera access
	 */

	/**
	 * Add all the Live streamable camera controllers to the list...
	 * @return list of live streamable cameras
	 */
	public List<ICamera> getLiveStreamCameraList () {
		// A new list each call. Cameras of disconnected devices are left out and logged.
		List<ICamera> cameraList = new ArrayList<ICamera>();
		for (DeviceController devC : mDevices) {
			if (devC.isConnected()) {
				cameraList.addAll(devC.getLiveStreamCameras());
			} else {
				Logger.LOGE(TAG, "Device:" + devC.getName() + " not connected!");
			}
		}
		return cameraList;
	}

	/**
	 * Get all the Device commands related to a particular camera
	 * @param forCamera identifies the camera we want the commands of 
	 * @return a list of commands, MUST NOT BE MODIFIED
	 */
	public List<ICamera.ControlCommand> getCommands(ICamera forCamera) {
		
		// Stays null when no command is found, so callers must handle null.
		List<ICamera.ControlCommand> res = null;

		// First show the non global commands
		// and then all the global ones (which includes ARM/DISARM)
		for (DeviceController devC : mDevices) {
			if (devC.isConnected()) {
				List<ICamera.ControlCommand> devCommands = devC.getCommands(forCamera);
				if (null != devCommands) {
					// Commands other than arm/disarm are only taken from devices whose own camera
					// list contains forCamera.
					for (ICamera.ControlCommand c : devCommands) {
						// safe check: show only non-global commands for cameras that belong to this device
						if (false == c.isArmDisarm && devC.getCameraList().contains(forCamera)) {
							if (null == res) {
								res = new ArrayList<ICamera.ControlCommand>();
							} 
							res.add(c);
						}
					}
				}
			}
		}
		
		// Now show the arm/disarm commands
		for (DeviceController devC : mDevices) {
			if (devC.isConnected()) {
				List<ICamera.ControlCommand> devCommands = devC.getCommands(forCamera);
				if (null != devCommands) {
					for (ICamera.ControlCommand c : devCommands) {
						// Arm/disarm commands are taken from every connected device, after all the
						// others.
						if (c.isArmDisarm) {
							if (null == res) {
								res = new ArrayList<ICamera.ControlCommand>();
							}
							res.add(c);
						}
					}
				}
			}
		}
		
		return res;
	}
		
	/**
	 * Switch a command.
	 * @param command command to be switched
	 * @param newState the state the command should have
	 */
	public void switchCommand(ICamera.ControlCommand command, boolean newState) {
		for (DeviceController devC : mDevices) {
			// Forwarded to every device whose command list contains the command, compared by
			// equals.
			if (devC.getCommands() != null && devC.getCommands().contains(command)) {
				devC.switchCommand(command, newState);
			}
		}
	}
	
	/*
	 * DeviceControllerEvents implementation
	 */
	
	@Override
	public void OnDeviceCameraListChanged(DeviceController controller) {
	    mEventReceiver.OnCameraListChanged();
	}

	@Override
	public void OnCommandStateChanged(DeviceController controller, ICamera.ControlCommand command) {
	    mEventReceiver.OnCommandStateChanged(command);
	}
	
	@Override
	public void OnDeviceInfoUpdated(DeviceController controller) {
        synchronized (mEventSynchronizer) {
        	if (mSiteShouldBeConnected) {
	            // Unlike the connection reports, this one is raised while holding the lock. Failed
	            // devices count as updated.
	            mNumDeviceInfosUpdated++;
	            // Whenever a device info update callback occurs, check if
	            // all devices have their info's updated OR not connected (i.e. failed)
	            if (mNumDeviceInfosUpdated + mNumDevicesConnectFailed == mDevices.size()) {
	                // Number of devices info updated is equal to number of devices
	                // --> all device infos are updated
	                mEventReceiver.OnDeviceInfosUpdated();
	            }
        	}
        }
	}

	@Override
	public void OnDeviceConnectionInterrupted(DeviceController controller) {
		Logger.LOGE(TAG, "Device:" + controller.getName() + " connection interrupted");
		// The interruption is reported first, then the camera list change.
		mEventReceiver.OnSiteConnectionInterrupted(controller);
		mEventReceiver.OnCameraListChanged();
	}

	@Override
	public void OnDeviceConnectionReestablished(DeviceController controller) {
	    mEventReceiver.OnCameraListChanged();
	}

	@Override
	public void OnDeviceCommunicationError(DeviceController controller) {
	    mEventReceiver.OnSiteConnectionCommunicationError(controller);
	}

    @Override
    public void OnCMSPriorityChanged(DeviceController controller, boolean cmsActive) {
        mEventReceiver.OnCMSPriorityChanged();
    }
    
    @Override
    public void onArchiveListChanged (DeviceController controller) {
    	mEventReceiver.onArchiveListChanged();
    }
    
    @Override
    public void OnArchivePasswordsNeeded(DeviceController controller) {
    	mEventReceiver.OnArchivePasswordRequired(controller);
    }
    
    @Override
    public void OnQuadImagesReceived(Object data) {
    	mEventReceiver.OnQuadImagesReceived(data);
    }
    
    /**
     * Start a request for 4 frames 
     */
    public void RequestQuadImages(ICamera camera, long frameTimeStamp) {
        for (DeviceController devC : mDevices) {
			if (devC.getCameraList().contains(camera)) {
	            // Sent to every device that owns the camera, with the camera's index and the given
	            // frame time stamp.
	            devC.requestQuadImages(camera.getIndex(), frameTimeStamp);				
			}
		}
    }
    
    /*
     * SiteController special functions and properties
     */
    
    /** determine whether site is in CMS priority mode */
    public boolean isCMSPriorityActive() {
        // True if any device reports it. The same holds for the two feature checks below.
        for (DeviceController devC : mDevices) {
            if (devC.isCMSPriorityActive())
                return true;
        }
        return false;
    }
    
    /**
     * Determine whether this site supports archive play-back.
     * No matter what device of the site supports this, it is a site feature.  
     * @return true if site supports archive play-back.
     */
    public boolean supportsArchivePlayback() {
        for (DeviceController devC : mDevices) {
            if (devC.supportsArchivePlayback())
                return true;
        }
        return false;
    }
    
    public boolean supportsEvents() {
        for (DeviceController devC : mDevices) {
            if (devC.supportsEvents())
                return true;
        }
        return false;
    }
    
    public List<IArchiveEntry> getArchiveEntryList() {
    	// Entries held by the devices are renumbered on every call, consecutively across devices
    	// in list order. Example: 3 entries from the first device get 0 to 2, and 2 from the next
    	// get 3 and 4.
    	int idx = 0;
    	
        List<IArchiveEntry> allArchivEntries = new ArrayList<IArchiveEntry>();
        for (DeviceController devC : mDevices) {
            if (devC.supportsArchivePlayback()) {
            	List<IArchiveEntry> dl = devC.getArchiveEntries();
            	if(null != dl) {
            		for (IArchiveEntry ae : dl) {
            			ae.setIndex(idx++);
            		}
            		allArchivEntries.addAll(dl);
            	}
            }
        }
        return allArchivEntries;

    }

}
