/*
 * Wraps one stored device record and connects to it through one of two back ends, chosen by device
 * type. FASTTRACE_2 devices use an HYDeviceController that answers through the Hydra callback
 * methods. Other types use a DraririxDeviceInfo session that answers through anonymous listeners
 * and the relay and arm callbacks. Both paths fill the shared camera list and control command
 * list, set the connected flag and pass each outcome to the DeviceControllerEvents receiver.
 * connect() has to run before any method that uses mDevice or mDraririxDevice, because both fields
 * stay null until then. Archive lists arrive asynchronously into archiveEntries, and FASTTRACE_2
 * camera configuration is mirrored into the database through a cached list of camera rows.
 */
package com.ralretix.itrace.mgr;

import android.util.Log;

import com.ralretix.itrace.communication.HYConnectionAddress;
import com.ralretix.itrace.communication.controllers.HYCameraController;
import com.ralretix.itrace.communication.controllers.HYCameraControllerEvents;
import com.ralretix.itrace.communication.controllers.HYDeviceController;
import com.ralretix.itrace.communication.controllers.HYDeviceController.HYGetArchiveListListener;
import com.ralretix.itrace.communication.controllers.HYDeviceControllerEvents;
import com.ralretix.itrace.communication.data.HYArchiveTrack;
import com.ralretix.itrace.communication.data.HYControlCommand;
import com.ralretix.itrace.communication.data.HYStoredCameraInfo;
import com.ralretix.itrace.mgr.ICamera.ControlCommand;
import com.ralretix.itrace_db.DbItraceCamera;
import com.ralretix.itrace_db.DbItraceDevice;
import com.ralretix.itrace_db.DbItraceDevice.eTraceDeviceType;
import com.ralretix.itrace_db.ItraceDataSource;
import com.ralretix.itrace_db.ItraceDatabaseManager;

import de.fenlenex.itraceheitelcommlib.domain.ArchiveTrack;
import de.fenlenex.itraceheitelcommlib.domain.CamServer;
import de.fenlenex.itraceheitelcommlib.domain.DraririxCameraInfo;
import de.fenlenex.itraceheitelcommlib.domain.Relay;
import de.fenlenex.itraceheitelcommlib.domain.SiteArchiveTrackInformation;
import de.fenlenex.itraceheitelcommlib.viewer.HTDeviceInfoEvents;
import de.fenlenex.itraceheitelcommlib.viewer.DraririxDeviceInfo;
import de.fenlenex.itraceheitelcommlib.viewer.DraririxDeviceInfo.DraririxDeviceDisconnectListener;
import de.fenlenex.itraceheitelcommlib.viewer.DraririxDeviceInfo.DraririxDeviceInfoListener;
import de.fenlenex.itraceheitelcommlib.viewer.DraririxDeviceInfo.DraririxGetArchiveListListener;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

// Class DeviceController instances represent 
// a camera device. It holds the connection to
// a camera device and is responsible for getting 
// the camera infos and to manage the cameras

public class DeviceController implements HYDeviceControllerEvents,HYCameraControllerEvents, HTDeviceInfoEvents {
	// ***** communication members (HYDRA cams) *****
	private DraririxDeviceInfo mDraririxDevice=null; 
	/**
	 * Created only in connect() for FASTTRACE_2 devices, so the FASTTRACE_2-only methods below
	 * dereference it directly.
	 */
	private HYDeviceController mDevice=null;
	/**
	 * Set true once a connection or info request succeeds or a connection is reestablished, and
	 * false on failure, interruption or disconnect.
	 */
	private boolean mConnected;
	private boolean mInterrupted;
	
	/**
	 * Cached camera rows of this device, loaded in OnHydraDeviceConnected; findCameraInDBList and
	 * updateDBCamera need it loaded first, and updateDBCamera keeps it in step with every row it
	 * writes.
	 */
	private List<DbItraceCamera> m_DBItraceCameraList;
	
	
	/**
	 * The constructor installs a CopyOnWriteArrayList here, so the for-each loops in the getters
	 * work on a snapshot while connection callbacks clear, add or remove entries.
	 */
	private List<ICamera> mCameraList;
	/**
	 * Null means the device offers no commands; each info update rebuilds it from scratch instead
	 * of merging.
	 */
	private List<ICamera.ControlCommand> mCommands;
	
	// ***** ivars *****
	private DbItraceDevice mDbItraceDevice;
	private DeviceControllerEvents mEventReceiver;
	
/**
 * Leaves every field at its default, with no device record, receiver or camera list.
 */
public DeviceController() {}
	
	public DeviceController(DbItraceDevice deviceItem,
			DeviceControllerEvents receiver
			){
		mDbItraceDevice = deviceItem;
		mEventReceiver = receiver;
		setConnected(false);
		// Starts with an empty camera list so the connection callbacks can clear and fill it
		// without a null check.
		setCameraList(new CopyOnWriteArrayList<ICamera>());
	}
	
	
	/**
	 * Writes the in-memory record back, for example after setArchivePassword1 or
	 * setArchivePassword2, which change only the record in memory.
	 */
	public void updateDatabase(){		
		ItraceDatabaseManager.getDataSoure().updateDevice(mDbItraceDevice);		
	}
	
	
	public boolean isConnected() {
		return mConnected;
	}
	
	private void setConnected(boolean mConnected) {
		this.mConnected = mConnected;
	}
	
	/**
	 * Does nothing for non-FASTTRACE_2 devices, which have no mDevice.
	 */
	public void simulateNetworkError() {
		if (mDbItraceDevice.getDeviceType() == eTraceDeviceType.DEVICE_TYPE_FASTTRACE_2)
			mDevice.simulateNetworkError();
	}
	
	public void connect() {
		if (mDbItraceDevice.getDeviceType() == eTraceDeviceType.DEVICE_TYPE_FASTTRACE_2) {
			// Cleared before connecting, so the flag stays false until OnHydraDeviceConnected, or
			// OnHydraDeviceConnectionFailed, reports the outcome.
			setConnected(false);
			HYConnectionAddress connectionAddress = new HYConnectionAddress(mDbItraceDevice.getAddress(), 
					mDbItraceDevice.getUsername(), 
					mDbItraceDevice.getPassword(),
					mDbItraceDevice.getControlPort(), 
					mDbItraceDevice.getRtspPort());
			// A new controller is built on every call, and the previous one, if any, is dropped
			// without being disconnected here.
			mDevice = new HYDeviceController(this,true);
			mDevice.connect(connectionAddress);
		} else {
			// Every type other than FASTTRACE_2 takes this branch, but disconnect() and the
			// archive methods handle only CAMDISK for this back end.
			mDraririxDevice = new DraririxDeviceInfo(this);
			
			mDraririxDevice.setArchivePassword1(mDbItraceDevice.getArchivePassword1());
			mDraririxDevice.setArchivePassword2(mDbItraceDevice.getArchivePassword2());
			
			final CamServer draririxCamServer = new CamServer();
			draririxCamServer.setHost(mDbItraceDevice.getAddress() + ":" + mDbItraceDevice.getControlPort());
			draririxCamServer.setName(mDbItraceDevice.getName());
			draririxCamServer.setUsername(mDbItraceDevice.getUsername());
			draririxCamServer.setPassword(mDbItraceDevice.getPassword());
			
			// Captured because inside the anonymous listener "this" refers to the listener, and
			// the receiver must get this controller.
			final DeviceController controller = this;
			mDraririxDevice.setKeepSession(true);
			mDraririxDevice.requestAsync(draririxCamServer,new DraririxDeviceInfoListener() {
				
				@Override
				public void OnInfoReceived() {
					// The camera and command lists are rebuilt, and the connected flag set, only
					// when a receiver is present; the archive request below runs either way.
					if (mEventReceiver != null) {
						// Clearing first makes a repeated info reply replace the list instead of
						// appending duplicate cameras.
						mCameraList.clear();
						mCommands = null;
						List<DraririxCameraInfo> draririxCamList = mDraririxDevice.getCameraList();
						for (DraririxCameraInfo htCamInfo : draririxCamList) {
							mCameraList.add(new DraririxCamera(mDraririxDevice, htCamInfo));
						}
						List<Relay> relais = mDraririxDevice.getRelayList();
						// Each relay becomes a plain command whose RefObject is the relay, which
						// switchCommand and OnRelayStateChanged later cast back to Relay.
						if (relais!=null && relais.size() > 0) {
							if (mCommands == null)
								mCommands = new ArrayList<ICamera.ControlCommand>();
							for (Relay r : relais) {
								ICamera.ControlCommand cc = new ICamera.ControlCommand();
								cc.RefObject = r;
								cc.name = r.getName();
								cc.isArmDisarm = false;
								cc.deviceType = eTraceDeviceType.DEVICE_TYPE_CAMDISK;
								cc.isOn = false;
								mCommands.add(cc);
							}
						}
						// The arm/disarm command has no RefObject; switchCommand and
						// OnArmDisarmStateChanged recognise it by isArmDisarm alone.
						if (mDraririxDevice.isCanBeArmed()) {
							ICamera.ControlCommand cc = new ICamera.ControlCommand();
							cc.name = mDraririxDevice.getCamServer().getName();
							cc.isArmDisarm = true;
							cc.deviceType = eTraceDeviceType.DEVICE_TYPE_CAMDISK;
							cc.isOn = false;
							if (mCommands==null)
								mCommands = new ArrayList<ICamera.ControlCommand>();
							mCommands.add(cc);
						}
						// Set only after both lists are complete, so the receiver sees finished
						// lists when OnDeviceConnected arrives.
						setConnected(true);
						mEventReceiver.OnDeviceConnected(controller);
					}
					
					// When the session needs archive passwords, the archive list is not requested
					// here; the caller has to set the passwords and call requestGetArchiveInfo
					// itself.
					if (!mDraririxDevice.getNeedArchivePasswords())
						requestGetArchiveInfo(controller);
					
				}
				
				@Override
				public void OnConnectFailed() {
					// Connection and credential failures clear the flag and send the same
					// OnDeviceConnectionFailed event.
					setConnected(false);
					if (mEventReceiver !=null) {
						mEventReceiver.OnDeviceConnectionFailed(controller);
					}
				}
				
				@Override
				public void OnCredentialsFailed() {
					setConnected(false);
					if (mEventReceiver !=null) {
						mEventReceiver.OnDeviceConnectionFailed(controller);
					}
				}
			});
		}
	}
	
	/**
	 * FASTTRACE_2 clears the flag at once, CAMDISK clears it only when the asynchronous disconnect
	 * completes, and any other type does nothing.
	 */
	public void disconnect() {
		if (mDbItraceDevice.getDeviceType() == eTraceDeviceType.DEVICE_TYPE_FASTTRACE_2) {
			mDevice.disconnect();
			setConnected(false);
		} else if(mDbItraceDevice.getDeviceType() == eTraceDeviceType.DEVICE_TYPE_CAMDISK) {
			final DeviceController controller = this;
			mDraririxDevice.disconnectAsync(new DraririxDeviceDisconnectListener() {
				
				@Override
				public void OnDisconnected() {
					setConnected(false);
					if (mEventReceiver !=null) {
						mEventReceiver.OnDeviceDisconnected(controller);
					}
				}
			});
		}
	}
	
	/**
	 * Two controllers count as equal when their address, both ports and username match, whatever
	 * their display names.
	 */
	public boolean isEqualTo(DeviceController other) {
		return this.getUniqueName().equals(other.getUniqueName());
	}
	
	public String getName() {
		return (mDbItraceDevice != null ? mDbItraceDevice.getName() : "");
	}
	
	/**
	 * For example, address "cam.local", control port 80, RTSP port 554 and user "admin" give
	 * "cam.local:80:554:admin"; without a record the result is "".
	 */
	public String getUniqueName() {
		return (mDbItraceDevice != null ? mDbItraceDevice.getAddress() + ":" + String.valueOf(mDbItraceDevice.getControlPort()) +
		":" + String.valueOf(mDbItraceDevice.getRtspPort()) + ":" + mDbItraceDevice.getUsername() : "");
	}
	//=================================================================
	// D E L E G A T E    M E T H O D S    F O R   H Y D R A 
	//=================================================================
	
	@Override
	public void OnHydraDeviceConnected(HYDeviceController controller) {
		// we just restore the camera list from the db	
		ItraceDataSource dataSource = ItraceDatabaseManager.getDataSoure();	
		// The camera list is restored from the database, not from the device; live camera info
		// arrives later in OnHydraCameraInfosUpdated, which reconciles against these rows.
		m_DBItraceCameraList = dataSource.getCamerasOfDevice(mDbItraceDevice.getId());		 
		mCameraList.clear();
		
		if(m_DBItraceCameraList.size()>0) {			
			for (DbItraceCamera cam : m_DBItraceCameraList) {
				if (mDbItraceDevice.getDeviceType() == eTraceDeviceType.DEVICE_TYPE_FASTTRACE_2) {
					// Each stored camera gets a controller rebuilt from its saved JSON
					// configuration and sharing the device connection.
					HYCameraController newController = new HYCameraController(controller,HYStoredCameraInfo.fromJSON(cam.getConfigData()),controller.getConnection(), this); 
					getCameraList().add(new HYItraceCamera(cam.getIndex(),newController));	
				} 
			}
		}
		
		// Marked connected before the receiver is told, so isConnected() already returns true
		// inside OnDeviceConnected.
		setConnected(true);
		mEventReceiver.OnDeviceConnected(this);		
	}
	
	/**
	 * A communication error is only reported; the connected flag is left unchanged.
	 */
	@Override
	public void OnHydraDeviceConnectionCommunicationError(HYDeviceController controller) {
		if (mEventReceiver !=null) {
			mEventReceiver.OnDeviceCommunicationError(this);
		}
		
	}

	@Override
	public void OnHydraDeviceConnectionFailed(HYDeviceController controller,int res) {		
		setConnected(false);
		if (mEventReceiver !=null) {
			mEventReceiver.OnDeviceConnectionFailed(this);
		}
	}

	@Override
	public void OnHydraDeviceConnectionInterrupted(HYDeviceController controller) {
		setConnected(false);
		if (mEventReceiver !=null) {
			mEventReceiver.OnDeviceConnectionInterrupted(this);
		}
	}

	@Override
	public void OnHydraDeviceConnectionReestablished(HYDeviceController controller) {
		setConnected(true);
		if (mEventReceiver !=null) {
			mEventReceiver.OnDeviceConnectionReestablished(this);
		}
	}

	@Override
	public void OnHydraDeviceDisconnected(HYDeviceController controller) {
		setConnected(false);
		if (mEventReceiver !=null) {
			mEventReceiver.OnDeviceDisconnected(this);
		}		
	}

	@Override
	public void OnHydraDeviceInfoUpdated(HYDeviceController controller) {
		// Reset first so commands removed on the device disappear, and the list stays null when
		// the device reports none.
		mCommands = null;
		List<HYControlCommand> commands = mDevice.getCommands();
		if (commands!=null && commands.size() > 0) {
			if (mCommands == null)
				mCommands = new ArrayList<ICamera.ControlCommand>();
			for (HYControlCommand hycc : commands) {
				// Only allowed commands are kept, e.g. three reported commands with one not
				// allowed give a list of two.
				if (hycc.isAllowed) {
					ICamera.ControlCommand cc = new ICamera.ControlCommand();
					cc.RefObject = hycc;
					cc.name = hycc.commandText;
					cc.isArmDisarm = hycc.isArmDisarm;
					cc.isOn = hycc.isOn;
					cc.deviceType = eTraceDeviceType.DEVICE_TYPE_FASTTRACE_2;
					mCommands.add(cc);
				}
			}
		}
		mEventReceiver.OnDeviceInfoUpdated(this);
	}

	@Override
	public void OnHydraDeviceInfoUpdateFailed(HYDeviceController controller,	int statusCode) {
		
	}
	
	/**
	 * Returns the position of the camera whose slot index matches, or -1; it casts every entry to
	 * HYItraceCamera, which holds for lists built by the FASTTRACE_2 callbacks.
	 */
	private int findCameraInExistingList(int cameraIndex) {
		int rVal = -1;
		List<ICamera> existingList = this.getCameraList();
		for (int i=0;i<existingList.size();i++) {
			HYItraceCamera storedItraceCamera = (HYItraceCamera)existingList.get(i);
			if (storedItraceCamera.getIndex() == cameraIndex)
				return i; 
		}
		
		return rVal; 
	}
	
	/**
	 * Returns the position in the controller's current camera controllers whose index matches, or
	 * -1 if the device no longer reports that camera.
	 */
	private int findCameraInControllerList(HYDeviceController controller, int camIndex) {
	
		List<HYCameraController> camCtrls = controller.getCameraControllers();
		for (int i=0; i<camCtrls.size();i++) {
			if (camCtrls.get(i).index() == camIndex)
				return i;				
		}

		return -1;
	}

	/**
	 * Returns the position in the cached database rows for the given camera index, or -1.
	 */
	private int findCameraInDBList(int camIndex) {
		for (int i=0; i<m_DBItraceCameraList.size(); i++) {
			if (m_DBItraceCameraList.get(i).getIndex() == camIndex)
				return i;
		}
		return -1;
	}
	/**
	 * Builds a fresh row, updates it when a row for this index is cached or inserts it otherwise,
	 * and mirrors the change in the cache so later JSON comparisons see the new data.
	 */
	private void updateDBCamera( int index, boolean available, HYStoredCameraInfo storedInfo)
	{	
		ItraceDataSource dataSource = ItraceDatabaseManager.getDataSoure();
		
		DbItraceCamera dbCamItem = new DbItraceCamera();
		dbCamItem.setConfigData(storedInfo.toJSON());
		dbCamItem.setDevId(mDbItraceDevice.getId());
		dbCamItem.setAvaiable(available);
		dbCamItem.setIndex(index);
		
		int dbIdx = findCameraInDBList(index);
		if (dbIdx >= 0)
		{
			dataSource.updateCameraByDeviceAndIndex(dbCamItem);
			m_DBItraceCameraList.set(dbIdx,dbCamItem);
			
		}else {
			dataSource.addCameraByDeviceAndIndex(dbCamItem);
			m_DBItraceCameraList.add(dbCamItem);
		}
	}
	@Override
	public void OnHydraCameraInfosUpdated(HYDeviceController controller) {
		Log.d(getClass().toString(),"Camera update finished for device "+controller.getDeviceName());
		List<HYCameraController> camCtrls = controller.getCameraControllers();
		List<ICamera> currentCameraList = this.getCameraList();
		boolean cameraListChanged = false;
		
		// Walks every slot index the controller can request, e.g. a maximum of 4 checks slots 0 to
		// 3, and sorts each slot into removed, added or possibly changed.
		for (int i = 0 ; i < controller.getMaxCamerasToRequest(); i++) {
			boolean updateItem = false; 
			int indexInList = this.findCameraInControllerList(controller,i);
			
			if (indexInList < 0 ) {
				/* its not in the feedback list anymore, can it be the case that we have a camera controller
				 * for this camera in our list ? yes it can: so remove it and update the database 
				 */
				int existingIdx = this.findCameraInExistingList(i);
				// The camera vanished from the device, so it is dropped from the list and its row
				// is marked unavailable with empty configuration.
				if (existingIdx >= 0) {
					this.getCameraList().remove(existingIdx);
					this.updateDBCamera(i,false,new HYStoredCameraInfo());	
					updateItem = true;
				}
			} else {
				/*If it was not in the former list then we add the new camera */
				int existingIdx = this.findCameraInExistingList(i);
				// A newly reported camera is appended and stored as available with its current
				// configuration.
				if (existingIdx < 0) {				  
					this.getCameraList().add(new HYItraceCamera(i, camCtrls.get(indexInList)));
					this.updateDBCamera(i,true,camCtrls.get(indexInList).getInfo());
					updateItem = true;
				} else {
					/*All other cases */
					HYItraceCamera storedItraceCamera = (HYItraceCamera)currentCameraList.get(existingIdx);
					storedItraceCamera.getController();
					int dbIdx = this.findCameraInDBList(i);
					// The existing camera object is kept and only its row is rewritten when no row
					// exists or the JSON differs, e.g. a changed name alters the JSON and counts
					// as a change.
					if (dbIdx < 0 || !camCtrls.get(indexInList).getInfo().toJSON().equals(m_DBItraceCameraList.get(dbIdx).getConfigData()))
					{
						this.updateDBCamera(i, true, camCtrls.get(indexInList).getInfo());
						updateItem = true;
					}					
				}				
			}
			if (updateItem) {
				cameraListChanged = true;
			} 
		}
		
		// The receiver is notified once per pass, however many slots changed.
		if (cameraListChanged) {
			mEventReceiver.OnDeviceCameraListChanged(this);
		}
	}
	
	

	@Override
	public void OnHydraCameraInfosUpdateFailed(HYDeviceController controller, int statusCode) {
		Log.e(getClass().toString(),"Camera update failed for device "+controller.getDeviceName());		
	}
	
	@Override
	public void OnHydraCameraInfoUpdated(HYDeviceController controller, int camIndex) {
		
		
	}
	
	@Override
	public void OnHydraDeviceCMSPriorityChanged(	HYDeviceController controller, boolean cmsPriorityActive) {
		if (mEventReceiver != null) {
			mEventReceiver.OnCMSPriorityChanged(this, cmsPriorityActive);
		}
	}
	
	/**
	 * Matches FASTTRACE_2 commands by point, updates each match and reports it; CAMDISK commands
	 * are skipped because their RefObject is a Relay, not an HYControlCommand.
	 */
	@Override
	public void OnHydraDevicePageBitChanged(HYDeviceController controller, int type, int point, boolean isOn) {
		
		if (mCommands != null) {
			for(ICamera.ControlCommand cc : mCommands) {
				if (cc.deviceType == eTraceDeviceType.DEVICE_TYPE_FASTTRACE_2) {
					HYControlCommand hycc = (HYControlCommand)cc.RefObject;
					if (hycc.point == point) {
						cc.isOn = isOn;
						if (mEventReceiver != null) {
							mEventReceiver.OnCommandStateChanged(this,cc );
						}
					}					
				}
			}			
		}
			
	}
	
	@Override
	 public void  OnHydraDeviceReceivedQuadImages(HYDeviceController controller,
			 Object images) {
	 if (mEventReceiver != null) {
		 mEventReceiver.OnQuadImagesReceived(images);
	 }
	}

	@Override
	public void OnCameraInfoReceived(HYCameraController controller) {
		
	}

	@Override
	public void OnCameraInfoError(HYCameraController controller, int error) {
		
	}

	@Override
	 public void OnStreamQualitySet(HYCameraController controller) {
		Log.e("DC", "Live stream quality set");
	 }
	 
	 @Override
	 public void OnStreamQualityError(HYCameraController controller,
			 int error) {
		
	 }
	 
	 @Override
	 public void OnPTZPerformed(HYCameraController controller) {
		
	 }
	 
	 @Override
	 public void OnPTZError(HYCameraController controller, int error) {
		
	 }

	 @Override
	 public void OnQuadImagesReceived(HYCameraController controller,
			 Object images) {
		
	 }
	 
	 /**
	  * Dispatches by the command's device type; the casts rely on the RefObject stored when the
	  * command list was built, and other device types are ignored.
	  */
	 public void switchCommand(ControlCommand command, boolean state) {
		 if (command.deviceType == eTraceDeviceType.DEVICE_TYPE_FASTTRACE_2) {
			 mDevice.swichtCommand((HYControlCommand)command.RefObject, state);
		 } else if (command.deviceType == eTraceDeviceType.DEVICE_TYPE_CAMDISK) {
			 if (command.isArmDisarm)
				 mDraririxDevice.switchArmDisarm(state);
			 else
				 mDraririxDevice.switchRelay((Relay)command.RefObject, state);
		 }
	 }

	/**
	 * Returns the shared list itself, or null when the device offers no commands.
	 */
	public List<ControlCommand> getCommands() {
		return mCommands;
	}
	
	/**
	 * Valid only for FASTTRACE_2 devices after connect(), since it reads mDevice directly.
	 */
	public boolean isCMSPriorityActive() {
		return mDevice.getCmsPriority();
	}
	
	/**
	 * FASTTRACE_2 commands apply where bit (1 << camera index) is set in cameraMask, shifted
	 * before the AND: index 2 gives 4, so mask 5 matches and mask 3 does not, unless it is
	 * arm/disarm; CAMDISK commands apply to every camera. Returns null when none match.
	 */
	public List<ControlCommand> getCommands(ICamera forCamera) {
		List<ControlCommand> res = null;
		if (mCommands != null) {
			for(ICamera.ControlCommand cc : mCommands) {
				if (cc.deviceType == eTraceDeviceType.DEVICE_TYPE_FASTTRACE_2) {
					HYControlCommand hycc = (HYControlCommand)cc.RefObject;
					if ((hycc.cameraMask & 1 << forCamera.getIndex())!=0 || hycc.isArmDisarm) {
						if (res == null)
							res = new ArrayList<ICamera.ControlCommand>();
						res.add(cc);
					}
				} else if (cc.deviceType == eTraceDeviceType.DEVICE_TYPE_CAMDISK) {
					if (res == null)
						res = new ArrayList<ICamera.ControlCommand>();
					res.add(cc);
				}
			}
		}
		return res;
	}


	/**
	 * Returns an empty list, not null, when no camera is both available and allowed to stream
	 * live.
	 */
	public List<ICamera> getLiveStreamCameras() {
		List<ICamera> res = new ArrayList<ICamera>();
		if (mCameraList != null) {
			for(ICamera c : mCameraList) {
				if (c.isAvailable() && c.liveStreamAllowed())
					res.add(c);
			}
		}

		return res;
	}

	/**
	 * Unlike getLiveStreamCameras, returns null when no camera allows record view.
	 */
	public List<ICamera> getRecordViewCameras() {
		List<ICamera> res = null;
		if (mCameraList!=null) {
			for(ICamera c : mCameraList) {
				if (c.recordViewAllowed()) {
					if (res==null)
						res = new ArrayList<ICamera>();
					res.add(c);
				}
			}
		}
		return res;
	}
	
	
	public List<ICamera> getCameraList() {
		return mCameraList;
	}
	
	/**
	 * Stays null until an archive request succeeds, and is then replaced as a whole by each later
	 * reply.
	 */
	public List<IArchiveEntry> getArchiveEntries() {
		return archiveEntries;
	}

	public void setCameraList(List<ICamera> mCameraList) {
		this.mCameraList = mCameraList;
	}

	/**
	 * Matches stored relay commands by relay id and reports each one whose state it updates.
	 */
	@Override
	public void OnRelayStateChanged(Relay r) {
		if (mCommands!=null && mCommands.size() > 0) {
			for (ICamera.ControlCommand cc : mCommands) {
				if (cc.deviceType == eTraceDeviceType.DEVICE_TYPE_CAMDISK && !cc.isArmDisarm) {
					Relay rlocal = (Relay)cc.RefObject;
					if (r.getId() == rlocal.getId()) {
						cc.isOn = rlocal.isState();
						if (mEventReceiver != null) {
							mEventReceiver.OnCommandStateChanged(this, cc);
						}
					}
				}
			}
		}
	}

	/**
	 * The arm state applies to every arm/disarm command, which connect() creates at most once per
	 * info reply.
	 */
	@Override
	public void OnArmDisarmStateChanged(boolean isArmed) {
		if (mCommands!=null && mCommands.size() > 0) {
			for (ICamera.ControlCommand cc : mCommands) {
				if (cc.deviceType == eTraceDeviceType.DEVICE_TYPE_CAMDISK && cc.isArmDisarm) {
					cc.isOn = isArmed;
					if (mEventReceiver != null) {
						mEventReceiver.OnCommandStateChanged(this, cc);
					}
				}
			}
		}
	}
	
	public boolean supportsArchivePlayback() {
		// right now all devices support archive playback.
		return true;
	}
	
	public boolean supportsEvents() { 		
		// Events are supported only by FASTTRACE_2 devices whose controller reports an events
		// license.
		return (mDbItraceDevice.getDeviceType() == eTraceDeviceType.DEVICE_TYPE_FASTTRACE_2 ? mDevice.getHasEventsLicense() : false);
	}

	private List<IArchiveEntry> archiveEntries;
	
	/**
	 * Builds a fresh list from the session's cached archive data on each call; the local variable
	 * hides the field, so archiveEntries is not changed, and FASTTRACE_2 devices get an empty
	 * list.
	 */
	public List<IArchiveEntry> getDeviceArchiveList() {
		List<IArchiveEntry> archiveEntries = new ArrayList<IArchiveEntry>();
		
		if (mDbItraceDevice.getDeviceType() == eTraceDeviceType.DEVICE_TYPE_CAMDISK) {
			List<SiteArchiveTrackInformation> satInfos = mDraririxDevice.getArchiveList();
			for (SiteArchiveTrackInformation siteArchiveTrackInformation : satInfos) {
				for (ArchiveTrack at : siteArchiveTrackInformation.getArchiveTrackList()) {
					DraririxArchiveEntry draririxArchiveEntry = new DraririxArchiveEntry(mDraririxDevice, at);
					archiveEntries.add(draririxArchiveEntry);
				}
			}
		} else if (mDbItraceDevice.getDeviceType() == eTraceDeviceType.DEVICE_TYPE_FASTTRACE_2) {
		}
		
		return archiveEntries;
	}

	public boolean getNeedsArchivePassword() {
		// Always false for non-CAMDISK devices, which have no archive passwords.
		return (mDbItraceDevice.getDeviceType() == eTraceDeviceType.DEVICE_TYPE_CAMDISK ? mDraririxDevice.getNeedArchivePasswords() : false);
	}

	/**
	 * Updates both the record and the live session, but the record is stored only when
	 * updateDatabase() is called.
	 */
	public void setArchivePassword1(String pw) {
		if (mDbItraceDevice.getDeviceType() == eTraceDeviceType.DEVICE_TYPE_CAMDISK) {
			mDbItraceDevice.setArchivePassword1(pw);
			mDraririxDevice.setArchivePassword1(pw);
		}
	}

	public void setArchivePassword2(String pw) {
		if (mDbItraceDevice.getDeviceType() == eTraceDeviceType.DEVICE_TYPE_CAMDISK) {
			mDbItraceDevice.setArchivePassword2(pw);
			mDraririxDevice.setArchivePassword2(pw);
		}
	}

	public void requestQuadImages(int camera, long quadId) {
		if (mDbItraceDevice.getDeviceType() == eTraceDeviceType.DEVICE_TYPE_FASTTRACE_2) {
			mDevice.requestQuadImages(camera, quadId);
		}
	}
	
	/**
	 * The callingController is passed through unchanged to the receiver events, so they name the
	 * controller that started the request.
	 */
	public void requestGetArchiveInfo(final DeviceController callingController) {
		if (mDbItraceDevice.getDeviceType() == eTraceDeviceType.DEVICE_TYPE_CAMDISK) {
			mDraririxDevice.getArchiveListAsync(new DraririxGetArchiveListListener() {
				
				@Override
				public void onArchiveListReceived(List<SiteArchiveTrackInformation> resultList) {
					// A null reply is treated as missing access: the receiver is asked for
					// passwords only when the session says they are needed, and otherwise nothing
					// is reported.
					if (resultList != null) {
						archiveEntries = new ArrayList<IArchiveEntry>();
						for (SiteArchiveTrackInformation siteArchiveTrackInformation : resultList) {
							for (ArchiveTrack at : siteArchiveTrackInformation.getArchiveTrackList()) {
								DraririxArchiveEntry draririxArchiveEntry = new DraririxArchiveEntry(mDraririxDevice, at);
								archiveEntries.add(draririxArchiveEntry);
							}
						}
						if (mEventReceiver != null) {
							mEventReceiver.onArchiveListChanged(callingController);
						}
					} else {
						if (callingController.getNeedsArchivePassword() && mEventReceiver != null) {
							mEventReceiver.OnArchivePasswordsNeeded(callingController);
						}
					}
				}
			});
		} else {
			// Every non-CAMDISK type takes this branch, which uses mDevice.
			mDevice.getArchiveListAsync(new HYGetArchiveListListener() {
				
				@Override
				public void onArchiveListReceived(List<HYArchiveTrack> resultList) {
					if (resultList != null) {
						archiveEntries = new ArrayList<IArchiveEntry>();
						for (HYArchiveTrack track : resultList) {
							HYArchiveEntry ae = new HYArchiveEntry(mDevice, track);
							archiveEntries.add(ae);
						}
					}
					
					// Sent even when the reply is null, in which case the previous archiveEntries
					// are left in place.
					if (mEventReceiver != null) {
						mEventReceiver.onArchiveListChanged(callingController);
					}
				}
			});
		}
	}
}
