/*
 * Manages one connection to a Hydra device and turns its replies into device state for an event
 * receiver. Once connected, five info requests are sent together, each tagged with a Request
 * constant. Their answers come back through OnCommandProcessed and OnCommandFailed, and the shared
 * counters decide when all five are in, so the receiver can be told once and camera controllers
 * can optionally be created. The list of control commands is built from two output-page maps, and
 * their on/off states come from the status map and from later notifications. Two AsyncTask inner
 * classes fetch archive data by polling a one-slot command queue on a background thread while
 * their callbacks refill it.
 */
package com.ralretix.itrace.communication.controllers;

import android.os.AsyncTask;
import android.util.Log;

import com.ralretix.itrace.communication.Globals;
import com.ralretix.itrace.communication.HYCommands;
import com.ralretix.itrace.communication.HYConnectionAddress;
import com.ralretix.itrace.communication.HYUserConfig;
import com.ralretix.itrace.communication.HYUserRights;
import com.ralretix.itrace.communication.Helper;
import com.ralretix.itrace.communication.HydraConnection;
import com.ralretix.itrace.communication.HydraConnectionEvents;
import com.ralretix.itrace.communication.commandhandlers.HYCommandHandler;
import com.ralretix.itrace.communication.commandhandlers.HYCommandHandlerEvents;
import com.ralretix.itrace.communication.commandhandlers.HYExecuteCommand;
import com.ralretix.itrace.communication.commandhandlers.HYGetConfigValues;
import com.ralretix.itrace.communication.commandhandlers.HYGetQuadImages;
import com.ralretix.itrace.communication.commandhandlers.HYGetRecordingDays;
import com.ralretix.itrace.communication.commandhandlers.HYGetStatusMap;
import com.ralretix.itrace.communication.commandhandlers.HYGetSubConfigValues;
import com.ralretix.itrace.communication.commandhandlers.HYGetTimelineInfo;
import com.ralretix.itrace.communication.data.HYAchiveTrackComparator;
import com.ralretix.itrace.communication.data.HYArchiveTrack;
import com.ralretix.itrace.communication.data.HYControlCommand;
import com.ralretix.itrace.communication.data.HYDate;
import com.ralretix.itrace.communication.data.HYTime;
import com.ralretix.itrace.communication.data.HYTimelineData;
import com.ralretix.itrace.util.Logger;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Device controller class of the Hydra communication API
 */
@SuppressWarnings("unused")
public class HYDeviceController implements HYCameraControllerEvents, HYCommandHandlerEvents, HydraConnectionEvents {

    /**
     * Tags attached to command handlers so that a shared callback can tell which request an answer
     * belongs to. Values 1 to 5 are the initial info requests; 6 and 7 are used by the archive
     * tasks.
     */
    static final int RequestPageCommand = 1;
    static final int RequestPageActiveCommand = 2;
    static final int RequestLicenses = 3;
    static final int RequestAudioInfo = 4;
    static final int RequestCurrentStatusMap = 5;
    static final int RequestRecordingDays = 6;
    static final int RequestTimelineData = 7;

    private static final String TAG = "HYDEVC";

    /**
     * Progress counters for the initial info requests. Initialisation counts as finished once
     * received plus failed equals the number expected.
     */
    int mCommandsToReceive = 0;
    int mCommandsReceived = 0;
    int mCommandsFailed = 0;

    /**
     * Switches the command callbacks between two modes: counting the initial info answers, or
     * handling quad-image answers and camera-info failures afterwards.
     */
    boolean mInfoUpdateDone = false;

    /**
     * Set from the constructor; when true, camera controllers are created once the device info
     * round has finished.
     */
    boolean mRequestCameraInfos = false;
    
    /**
     * Guards against creating the camera controllers a second time once the device info round has
     * finished again.
     */
    boolean mCameraInfosRequested = false;
    int mCameraInfosToReceive = 0;
    int mCameraInfosReceived = 0;
    int mCameraInfosFailed = 0;

    boolean mCameraInfosUpdated = false;
    
    /**
     * Counts cameras that answered, including those reported as not existing (error -3).
     */
    int mMaxPossibleCameras = 0;
    
    private List<HYCameraController> mCameras = null;

    /**
     * Key/value maps from the two output config sub-pages. parseCommands needs both of them.
     */
    Map<String, String> mDeviceMapOutputs = null;
    Map<String, String> mDeviceActiveMapOutputs = null;

    List<HYControlCommand> mCommands = null;

    boolean mHasPTTAudioLicense = false;
    boolean mHasCommandsLicense = false;
    boolean mHasEventsLicense = false;
    
    /**
     * Stay -1 until the audio config answer contains the matching key.
     */
    int mAudioType = -1;
    int mAudioPort = -1;
    
    /**
     * Archive days collected by HYAsyncGetArchiveList. They are kept on the controller, so a later
     * archive-list task returns them without asking the device again.
     */
    private List<HYArchiveTrack> mArchiveTracks;

    /**
     * Constructor - allocate/initialize new HYDeviceController
     * @param eventReceiver pass HYDeviceControllerEvents here to receive notifications about current state
     * @param requestCameraInfos set to true to request camera infos as well
     */
    public HYDeviceController(HYDeviceControllerEvents eventReceiver, boolean requestCameraInfos) {
        mEventReceiver = eventReceiver;
        mRequestCameraInfos = requestCameraInfos;
    }

    HYConnectionAddress mAddress = null;

    /**
     * Get the connection address from the controller
     * @return HYConnectionAddress that is maintained by this controller
     */
    public HYConnectionAddress getAddress() {
        return mAddress;
    }

    HydraConnection mConnection = null;

    /**
     * Connect the controller to a device
     * @param address the HYConnectionAddress to use to connect the device
     */
    public void connect(HYConnectionAddress address) {
        mAddress = address;

        // The connection reports back through the HydraConnectionEvents callbacks of this class,
        // so the result of Connect arrives later in OnConnected or OnConnectionFailed.
        mConnection = new HydraConnection(mAddress, this);
        if (mConnection != null) {
            mConnection.Connect();
        }
    }

    /**
     * Disconnect the device from the controller
     */
    public void disconnect() {
        // Disconnects only when the link is physically up or interrupted; in any other state the
        // call does nothing.
        if (mConnection != null) {
            if (mConnection.isPhysicalConnected() == true) {
                mConnection.Disconnect();
            } else if (mConnection.isInterrupted()) {
                Logger.LOGE(TAG, "Disconnect while interrupted!");
                mConnection.Disconnect();
            }
        }
    }
    
    /**
     * DEBUG: simulate the network coming down
     */
    public void simulateNetworkError() {
        if (mConnection != null) {
            mConnection.simulateNetowkrError();
        }
    }

    /**
     * Get the Hydra connection controlled by this instance
     * @return the connection, null if not connected yet
     */
    public HydraConnection getConnection() {
        return mConnection;
    }

    HYDeviceControllerEvents mEventReceiver = null;

    /**
     * Get the user configured (virtual) commands of the Device
     */
    public List<HYControlCommand> getCommands() {
        // Returns null while no active commands licence has been found, even if commands were
        // parsed.
        return mHasCommandsLicense == false ? null : mCommands;
    }

    /**
     * Get the virtual commands configured for the Device that
     * have an association with the given camera
     * @param forCameraIndex Index of the desired camera
     */
    public List<HYControlCommand> getCommands(int forCameraIndex) {
        // Returns null when no licence is held or no commands exist. Otherwise it keeps commands
        // whose camera bit matches, plus every arm/disarm entry.
        List<HYControlCommand> res = null;

        if (mCommands != null && mHasCommandsLicense == true) {
            res = new ArrayList<HYControlCommand>();

            for (HYControlCommand c : mCommands) {
                // Indexes are zero-based bit positions; for example, index 2 tests mask bit 4.
                if ((c.cameraMask & (1 << forCameraIndex)) != 0 || c.isArmDisarm == true) {
                    res.add(c);
                }
            }
        }

        return res;
    }

    /**
     * Check this HYDeviceController instance if it is equal to another.
     * @param other the other HYDeviceController instance to compare it to
     * @return true if both instances use the same address, false if not
     */
    public boolean isEqualTo(HYDeviceController other) {
        // Two controllers count as equal when their connection addresses match; neither address
        // may be null.
        return getAddress().IsEqualToAddress(other.getAddress());
    }

    // Connection info

    /**
     * Get the IP address of the controlled device
     * @return IP address as String
     */
    public String getConnectionIP() {
        return mConnection != null ? mConnection.getAddress().host : null;
    }

    /**
     * Get the TCP port used for control connection
     * @return Port number
     */
    public int getConnectionControlPort() {
        return mConnection != null ? mConnection.getAddress().controlPort : -1;
    }

    /**
     * Get the TCP port used for RTSP connections
     * @return Port number
     */
    public int getConnectionRTSPPort() {
        return mConnection != null ? mConnection.getAddress().rtspPort : -1;
    }

    /**
     * Get the connection state of the controller
     * @return true if an open connection exists, false if not
     */
    public boolean getIsConnected() {
        return mConnection != null ? mConnection.isConnected() : false;
    }

    /**
     * Has the device/user the right to get Event information
     * @return true if the user has the right to receive event information, false if not
     */
    public boolean getHasEventsLicense() {
        // Reports false whenever the connection is not currently connected, whatever the stored
        // flag says.
        return mConnection != null ? (mConnection.isConnected() ? mHasEventsLicense : false) : false;
    }
    
    /**
     * Get the id of the remote user associated with this connection
     * @return User Id
     */
    public String getUserId() {
        // Formats the numeric user id of the connection address as a decimal string.
        return mConnection != null ? (mConnection.isConnected() ? String.format("%d", mConnection.getAddress().userId) : null) : null;
    }

    /**
     * Get the password that was used for the to connect the device
     * @return Password
     */
    public String getPassword() {
        return mConnection != null ? (mConnection.isConnected() ? mConnection.getAddress().password : null) : null;
    }

    /**
     * Get the name of the connected Hydra device
     * @return Name of the device or null of not connected
     */
    public String getDeviceName() {
    	String s = null;
    	if ( 	mConnection != null ) {
    		if ( mConnection.isConnected() ) {
    			// If the raw name has a bracketed part, only the text inside it is returned. For
    			// "Site [Gate 1]" the result is "Gate 1". Without brackets both indexes are -1, so
    			// the full name is returned.
    			int startOfName = mConnection.getDeviceName().indexOf("[");
    			int endOfName = mConnection.getDeviceName().indexOf("]");
    			s = endOfName > startOfName ? mConnection.getDeviceName().substring(startOfName + 1, endOfName) : mConnection.getDeviceName();
    		}
    	}
    	return s;
    }

    /**
     * Get the software version of the Hydra device
     * @return null if not connected, version string if connected
     */
    public String getDeviceVersion() {
        return mConnection != null ? (mConnection.isConnected() ? mConnection.getDeviceVersion() : null) : null;
    }

	public interface HYGetArchiveListListener {
		void onArchiveListReceived(List<HYArchiveTrack> archiveTracks);
	}

	/**
	 * Runs the archive-list task; the listener is called on the main thread with the sorted day
	 * list, or with null if nothing was found.
	 */
	public void getArchiveListAsync(HYGetArchiveListListener archiveListener) {
		HYAsyncGetArchiveList asyncTask = new HYAsyncGetArchiveList(archiveListener);
		asyncTask.execute();
	}

	public interface HYGetArchiveTrackDataListener {
		void onArchiveListReceived(HashMap<Integer, List<HYTimelineData>> timelineData);
	}

	/**
	 * Runs the timeline task for one date; the listener receives the recordings grouped by camera
	 * number.
	 */
	public void getArchiveTimelineDataAsync(HYDate forDate, HYGetArchiveTrackDataListener archiveListener) {
		HYAsyncGetTrackData asyncTask = new HYAsyncGetTrackData(forDate, archiveListener);
		asyncTask.execute();
	}

	/**
	 * Is CMS priority active on the connected Device?
	 */
    public boolean getCmsPriority() {
        return mConnection != null ? (mConnection.isConnected() ? mConnection.getCmsPriorityActive() : false) : false;
    }

    /**
     * Toggle a (virtual) Device command, its current state decides whether it is switched on or off
     * @param command A HYControlCommand instance to be switched on/off
     * @param switchOn not evaluated
     */
    public void swichtCommand(HYControlCommand command, boolean switchOn) {
    	
        // The command string depends only on the current isOn state. An arm/disarm entry that is
        // on sends "DN,D". Output point 12 that is off sends "CM,+,0012", with the point padded to
        // four digits.
        String cmd;
        if ( command.isArmDisarm ) {
        	cmd = String.format("DN,%s", (command.isOn ? "D" : "N"));
        }
        else {
            cmd = String.format("CM,%s,%04d", (command.isOn ? "-" : "+"), command.point);
        }
         
        // Nothing is sent while disconnected; the answer arrives in OnCommandProcessed, and after
        // initialisation only quad-image answers are handled there.
        if (mConnection != null && mConnection.isConnected()) {
            HYExecuteCommand execcmd = new HYExecuteCommand(cmd);
            execcmd.eventReceiver = this;
            execcmd.start(mConnection);
        }
    }

    /**
     * Request current quad images from the device
     * @param camera the camera to request images for
     * @param quadId id of the quad image group
     */
    public void requestQuadImages(int camera, long quadId) {
        if (mConnection != null && mConnection.isConnected()) {
            HYGetQuadImages cmd = new HYGetQuadImages(camera, quadId);
            cmd.eventReceiver = this;
            cmd.start(mConnection);
        }
    }

    /**
     * All five requests are started at once without waiting, so their answers may arrive in any
     * order. The handlers in OnCommandProcessed cope with either map arriving first.
     */
    private void requestDeviceInfos(HydraConnection connection) {
        // Must equal the number of requests started below, or checkInitReady never reports
        // completion.
        mCommandsToReceive = 5;
        mCommandsReceived = 0;
        mCommandsFailed = 0;

        mInfoUpdateDone = false;

        HYGetSubConfigValues requestPageCommand = new HYGetSubConfigValues("hydra.page.command");
        requestPageCommand.SetTag(RequestPageCommand);
        requestPageCommand.eventReceiver = this;
        requestPageCommand.start(connection);

        HYGetSubConfigValues requestPageActiveCommand = new HYGetSubConfigValues("hydra.pageactive.command");
        requestPageActiveCommand.SetTag(RequestPageActiveCommand);
        requestPageActiveCommand.eventReceiver = this;
        requestPageActiveCommand.start(connection);

        HYExecuteCommand requestLicenses = new HYExecuteCommand("TA,LICENSE,ALC");
        requestLicenses.SetTag(RequestLicenses);
        requestLicenses.eventReceiver = this;
        requestLicenses.start(connection);
        
        List<String> audioReqVal = new ArrayList<String>();
        audioReqVal.add("hydra.audio.port");
        audioReqVal.add("hydra.audio.type");
        
        HYGetConfigValues audioInfo = new HYGetConfigValues(audioReqVal);
        audioInfo.eventReceiver = this;
        audioInfo.SetTag(RequestAudioInfo);
        audioInfo.start(connection);

        HYGetStatusMap requestStatusMap = new HYGetStatusMap();
        requestStatusMap.SetTag(RequestCurrentStatusMap);
        requestStatusMap.eventReceiver = this;
        requestStatusMap.start(connection);
    }
    
    /**
     * Camera information handling, creates a controller for each camera up to the
     * number of cameras to request for this device.
     * @param connection models the connection used to communicate with the HYdra device
     */
    private void requestCameraInfos(HydraConnection connection) {
    	// Creates one controller per camera slot, up to the limit for this device version, each
    	// with this controller as its event receiver. Their answers are counted in
    	// OnCameraInfoReceived and OnCameraInfoError.
    	Logger.LOGD("HYDC", "Requesting camera infos:"+getDeviceName());
    		
    	// reset states and create commands
    	mCameraInfosToReceive = getMaxCamerasToRequest();
        mMaxPossibleCameras = 0;
    	mCameraInfosReceived = 0;
    	mCameraInfosFailed = 0;
    		
        mCameraInfosUpdated = false;
        
        // Create camera controller and enqueue commands to retrieve all camera
        // infos one after the other
        for (int i = 0; i < mCameraInfosToReceive; ++i) {
        	// create and enqueue command to retrieve all camera info
        	HYCameraController cc = new HYCameraController(this, i, connection, this);
        	// The list is created on first use; controllers are appended to any existing list.
        	if ( getCameraControllers() == null ) setCameraControllers(new ArrayList<HYCameraController>());
        	getCameraControllers().add(cc);
        }
        mCameraInfosRequested = true;
	}

    /**
     * Turns a comma-separated list of one-based camera numbers into a bit mask. For example, "1,3"
     * sets bits 0 and 2, giving 5. A part that is not a number throws NumberFormatException.
     */
    private int getCameraMask(String mask) {
        int res = 0;

        String[] ss = mask.split(",");
        if (ss.length > 0) {
            for(String s : ss) {
                res |= 1 << (Integer.parseInt(s) - 1);
            }
        }

        return res;
    }

    /**
     * Scans points 0 to 4095. A point becomes a command only when its active value is 1, bit 0 of
     * its flags is set, and both its text and its camera list are non-empty. The arm/disarm entry
     * is added last, so the list is never empty once user rights are available.
     */
    private void parseCommands() {
        mCommands = null; // built anew each time the device's infos are read
        HYUserConfig userConfig = mConnection.getUserConfig();
        if (userConfig != null) {
            HYUserRights userRights = userConfig.getUserRights();
            if (userRights != null) {
                for(int i = 0; i < 4096; ++i) {
                    String key = String.format("point%04d.active", i);
                    String val = mDeviceActiveMapOutputs.get(key);
                    if (val != null) {
                        // Parsed with Integer.parseInt, so a non-numeric value here throws instead
                        // of being skipped.
                        if (Integer.parseInt(val) == 1) {

                            String fkey = String.format("point%04d.flags", i);
                            String fval = mDeviceMapOutputs.get(fkey);

                            if (fval != null && (Integer.parseInt(fval) & 0x01) != 0) {

                                String tkey = String.format("point%04d.text", i);
                                String tval = mDeviceMapOutputs.get(tkey);

                                if (tval != null && tval.length() > 0) {
                                    String ckey = String.format("point%04d.camlist", i);
                                    String cval = mDeviceMapOutputs.get(ckey);

                                    if (cval != null && cval.length() > 0) {
                                        HYControlCommand cmd = new HYControlCommand();
                                        cmd.commandText = tval;
                                        cmd.point = i;
                                        cmd.cameraMask = getCameraMask(cval);
                                        cmd.isArmDisarm = false;
                                        cmd.isAllowed = false;
                                        
                                        // check if we have the right to control this command
                                        if (userRights.userHasCameraRight(mConnection.getAddress().userId, 0, 0x80) == true) {
                                        	cmd.isAllowed = true;
                                        }
                                        

                                        if (mCommands == null) {
                                            mCommands = new ArrayList<HYControlCommand>();
                                        }

                                        mCommands.add(cmd);
                                    }
                                }
                            }
                        }
                    }
                }

                // An arm/disarm entry bound to point 8 with no camera mask is always appended. Its
                // state comes from the info section of the status map and from notifications for
                // point 8.
                HYControlCommand cmd = new HYControlCommand();
                cmd.commandText = getDeviceName();
                cmd.point = 8;
                cmd.cameraMask = 0;
                cmd.isArmDisarm = true;
                cmd.isAllowed = false; // assume false now
                
                // check if we have the right to arm/disarm
                if (userRights.userHasCameraRight(mConnection.getAddress().userId, 0, 0x40) == true) {
                	cmd.isAllowed = true;
                }

                if (mCommands == null) {
                    mCommands = new ArrayList<HYControlCommand>();
                }

                mCommands.add(cmd);
            }
        }
    }

    /**
     * Calendar handles month and year rollover, so adding 30 days to a date late in a month lands
     * in the next month.
     */
    private Date addDays(Date date, int days)
    {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.add(Calendar.DATE, days); //minus number would decrement the days
        return cal.getTime();
    }

    /**
     * Dates use the format day-month-year, such as 05-11-2024. The grace value is a number of days
     * added to the end date. The licence is active only when now lies strictly between the start
     * and the extended end. An unparseable date makes it inactive.
     */
    private boolean licenseIsActive(String start, String end, String gracePeriodAsString) {
        try {
            Date s = new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH).parse(start);
            Date e = new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH).parse(end);
            Date n = new Date();

			// A missing or non-numeric grace period counts as zero days.
			int gracePeriod = 0;
			try {
				gracePeriod = Integer.parseInt(gracePeriodAsString);
			} catch (NumberFormatException nfe) { // not a number ?
				// ok if gracePeriod remains 0
			}

			if (gracePeriod > 0) { // if resulting from above parse
				e = addDays(e, gracePeriod);
			}

            if (s.before(n) && e.after(n)) {
                return true;
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return false;
    }

    private void parseAudioInfo(Object data) {
		// The data must be a string map; a value that is present but not numeric throws
		// NumberFormatException.
		Map<String, String> audioInfo = (Map<String, String>) data;

		String key = "hydra.audio.type";
		if (audioInfo.containsKey(key)) {
			mAudioType = Integer.parseInt(audioInfo.get(key));
		}
        
		key = "hydra.audio.port";
		if (audioInfo.containsKey(key)) {
			mAudioPort = Integer.parseInt(audioInfo.get(key));
		}
		
        // hydra.audio.type integer
        // hydra.audio.port integer
	}
    
    /**
     * Each licence line is comma separated: field 1 names the licence, fields 5 and 6 give the
     * start and end dates, and field 7 the grace days. Lines with fewer than eight fields are
     * ignored.
     */
    private void parseLicenses(String data) {
        String[] lines = data.split("\n");
        if (lines != null && lines.length > 0) {
            for (String s : lines) {
                String[] comps = s.split(",");
                if (comps.length >= 8) {
                    if (comps[1].equals("iTrace-Eventing")) {
                        // Once a licence is found active it stays true, so a later expired line
                        // with the same name cannot clear it.
                        if (mHasEventsLicense == false) {
                            mHasEventsLicense = licenseIsActive(comps[5], comps[6], comps[7]);
                        }
                    } else if (comps[1].equals("iTrace-AudioSpeak")) {
                        if (mHasPTTAudioLicense == false) {
                            mHasPTTAudioLicense = licenseIsActive(comps[5], comps[6], comps[7]);
                        }
                    } else if (comps[1].equals("iTrace-Commands")) {
                        if (mHasCommandsLicense == false) {
                            mHasCommandsLicense = licenseIsActive(comps[5], comps[6], comps[7]);
                        }
                    }
                }
            }
        }
    }

    /**
     * Fires when the last of the expected answers arrives. Any failure gives
     * OnHydraDeviceInfoUpdateFailed with -1 instead of OnHydraDeviceInfoUpdated. Returning true
     * sets mInfoUpdateDone, which switches later callbacks to post-initialisation handling.
     */
    private boolean checkInitReady() {
    	
        if (mCommandsReceived + mCommandsFailed == mCommandsToReceive) {
            if (mCommandsFailed > 0) {
                if (mEventReceiver != null) {
                    mEventReceiver.OnHydraDeviceInfoUpdateFailed(this, -1);
                }
            } else {
                if (mEventReceiver != null) {
                    mEventReceiver.OnHydraDeviceInfoUpdated(this);
                }
            }
            
            // now process camera info if desired
            if ( mRequestCameraInfos == true && mCameraInfosUpdated == false && mCameraInfosRequested == false) {
            	requestCameraInfos(mConnection); 
            }
            else {
            	Logger.LOGW("HYDC", "Camera infos requested or request active!");
            }

            return true;
        }

        return false;
    }

    /**
     * Same counting scheme as checkInitReady, applied to the per-camera requests; any failure
     * reports OnHydraCameraInfosUpdateFailed with -1.
     */
    private boolean checkCameraInfosReady() {
    	
        if (mCameraInfosReceived + mCameraInfosFailed == mCameraInfosToReceive) {
            if (mCameraInfosFailed > 0) {
                if (mEventReceiver != null) {
                    mEventReceiver.OnHydraCameraInfosUpdateFailed(this, -1);
                }
            } else {
                if (mEventReceiver != null) {
                    mEventReceiver.OnHydraCameraInfosUpdated(this);
                }
            }

            // everything up to date ?
            return true;
        }
        return false;
    }

    // call back for HYCommandHandler events

    @Override
    public void OnCommandProcessed(HYCommandHandler handler, Object data) {
        if (mInfoUpdateDone == false) {
            // Whichever output map arrives second triggers parseCommands, since it needs both
            // maps.
            if ((Integer)handler.getTag() == RequestPageCommand) {
                mDeviceMapOutputs = (Map<String, String>) data;
                
                if (mDeviceMapOutputs != null && mDeviceActiveMapOutputs != null) {
                    parseCommands();
                }
            } else if ((Integer)handler.getTag() == RequestPageActiveCommand) {
                mDeviceActiveMapOutputs = (Map<String, String>) data;
            	
                if (mDeviceMapOutputs != null && mDeviceActiveMapOutputs != null) {
                    parseCommands();
                }
            } else if ((Integer)handler.getTag() == RequestLicenses) {
                String licenseData = (String)data;
                parseLicenses(licenseData);
            } else if ((Integer)handler.getTag() == RequestAudioInfo) {
                parseAudioInfo(data);
            } else if ((Integer)handler.getTag() == RequestCurrentStatusMap) {
                // States are applied only if mCommands already exists. A status map that arrives
                // before both output pages is therefore not applied to commands.
                updateCommands((byte[])data);
            }

            // Counts every answer as received, even one whose tag matches none of the cases above.
            mCommandsReceived++;

            mInfoUpdateDone = checkInitReady();
        } else {
            // After initialisation only quad-image answers are forwarded; other late answers, such
            // as command execution replies, are dropped.
            if (handler.GetCommand() == HYCommands.COMMAND_GETPICS) {
                // Received requested quad images
                if (mEventReceiver != null) {
                    mEventReceiver.OnHydraDeviceReceivedQuadImages(this, data);
                }
            }
        }
    }

    /**
     * Layout: a 12-byte header holding the info, command and isolate section lengths, then those
     * three sections, indexed by point number. For example, with sections of 100 bytes each the
     * total is 312, and point 8 reads info at 20 and command at 120.
     */
    private void updateCommands(byte[] statusMap) {
        int headerSize = 12;
        int neededLen;
        if (mCommands != null && statusMap.length > headerSize) {
            int offset = 0;
            int infoLen = Helper.byteArrayToInt(statusMap, offset);
            offset += 4;
            int commandLen = Helper.byteArrayToInt(statusMap, offset);
            offset += 4;
            int isolateLen = Helper.byteArrayToInt(statusMap, offset);
            offset += 4;
           neededLen = headerSize + infoLen + isolateLen + commandLen;
            // we should have our buffer fully filled after size information is added
            if ( statusMap.length == neededLen ) {
	            for (HYControlCommand cmd : mCommands) {
	                byte infoState = statusMap[headerSize + cmd.point];
	                byte commandState = statusMap[headerSize + infoLen + cmd.point];
	                byte isolateState = statusMap[headerSize + infoLen + commandLen + cmd.point];
	
	                // Arm/disarm takes its state from the info section; output commands take
	                // theirs from the command section. The isolate byte is read but not used.
	                if (cmd.isArmDisarm) {
	                    cmd.isOn = (infoState != 0);
	                } else {
	                    cmd.isOn = (commandState != 0);
	                }
	            }
            }
        }
    }

    @Override
    public void OnCommandFailed(HYCommandHandler handler, int error) {
        // Before initialisation completes, any failure counts towards the info round. Afterwards,
        // failures count as camera-info failures until that round completes.
        if (mInfoUpdateDone == false) {
            mCommandsFailed++;
            mInfoUpdateDone = checkInitReady();
        } else {
            if (mCameraInfosUpdated == false) {
				mCameraInfosFailed++;
	            mCameraInfosUpdated = checkCameraInfosReady();
            }
        }
    }

    @Override
    public void OnExceptionOccurred(Throwable cause) {
        if (mEventReceiver != null) {
            // Disconnecting is skipped when no event receiver was given.
            disconnect();
        }
    }

    @Override
    public void OnConnected(HydraConnection connection) {
        if (mEventReceiver != null) {
            mEventReceiver.OnHydraDeviceConnected(this);
            // The info requests are sent only when a receiver exists, so a controller without one
            // never loads commands or licences.
            requestDeviceInfos(connection);
        }
    }

    @Override
    public void OnConnectionInterrupted(HydraConnection connection) {
        Logger.LOGE("HYDC", "Connection interrupted!");
        if (mEventReceiver != null) {
            mEventReceiver.OnHydraDeviceConnectionInterrupted(this);
        }
    }

    @Override
    public void OnConnectionReestablished(HydraConnection connection) {
        Logger.LOGE("HYDC", "Connection interrupted!");
        if (mEventReceiver != null) {
            mEventReceiver.OnHydraDeviceConnectionReestablished(this);
        }
    }

    @Override
    public void OnCommunicationError(HydraConnection connection) {
        Logger.LOGE("HYDC", "Communication error!");
        if (mEventReceiver != null) {
            mEventReceiver.OnHydraDeviceConnectionCommunicationError(this);
        }
    }

    @Override
    public void OnDisconnected(HydraConnection connection) {
        if (mEventReceiver != null) {
            mEventReceiver.OnHydraDeviceDisconnected(this);
        }
    }

    @Override
    public void OnConnectionFailed(HydraConnection connection) {
        if (mEventReceiver != null) {
            mEventReceiver.OnHydraDeviceConnectionFailed(this, connection.connectionError());
        }
    }

    @Override
    public void OnNotificationReceived(int Type, byte[] data) {
        // A 4-byte notification holds a type byte, a little-endian 16-bit point and a state byte.
        // For example, bytes t, 0x10, 0x01, 1 give point 0x0110 = 272, switched on.
        if (data.length == 4) {
            int type = data[0];
            // point number is sent as unsigned little endian 16 bit value
            int point = (((data[2] & 0xFF) << 8) | (data[1] & 0xFF));
            boolean state = (data[3] != 0);
            
            if (mCommands != null)
            {
            	boolean stateChanged = false;
            	
	            // Every command with a matching point is updated. The receiver hears of it only if
	            // at least one stored state actually changed.
	            for (HYControlCommand c : mCommands) {
	                if (c.point == point) {
	                	// update state of bit if different from stored
	                	if ( c.isOn != state ) {
	                		stateChanged = true;
	                		c.isOn = state;
	                	}
	                }
	            }
	            
	            if ( mEventReceiver != null && stateChanged == true ) {
	                mEventReceiver.OnHydraDevicePageBitChanged(this, type, point, state);
	            }
            }
        } else if (data.length > 4 && data[1] == 8) {
            if (mEventReceiver != null) {
                mEventReceiver.OnHydraDeviceCMSPriorityChanged(this, mConnection.getCmsPriorityActive());
            }
        }
    }

    @Override
    public void OnCameraInfoReceived(HYCameraController controller) {
    	
        // Answers from controllers not in the list, or arriving after the camera round has
        // finished, are ignored.
        if (mCameraInfosUpdated == false && getCameraControllers().contains(controller) == true) {
        	//  successfully retrieve
       		mCameraInfosReceived++;
	        mMaxPossibleCameras++;
       	
	        mCameraInfosUpdated = checkCameraInfosReady();

	        if (mEventReceiver != null) {
	            mEventReceiver.OnHydraCameraInfoUpdated(this, controller.index());
	        }
        }
    }
    
	@Override
	public void OnCameraInfoError(HYCameraController controller, int error) {
		Logger.LOGE("HYDC", "Failed to recv CI:"+controller.index());
		
		if (mCameraInfosUpdated == false && getCameraControllers().contains(controller) == true) {
        	// Error -3 counts as a completed answer for a camera that does not exist, so it does
        	// not make the round fail.
        	if ( error == -3 ) {
        		// treat as successful retrieve but with non-existing camera
        		mCameraInfosReceived++;
		        mMaxPossibleCameras++;
        	}
        	else {
        		// failure
        		mCameraInfosFailed++;
        	}

	        
	        mCameraInfosUpdated = checkCameraInfosReady();

	        if (mEventReceiver != null) {
	            mEventReceiver.OnHydraCameraInfoUpdated(this, controller.index());
	        }
		}
	}

	@Override
	public void OnStreamQualitySet(HYCameraController controller) {
		// not used
	}
	
	@Override
	public void OnStreamQualityError(HYCameraController controller, int error) {
		// not used
	}

	@Override
	public void OnPTZPerformed(HYCameraController  controller) {
		// not used
	}

	@Override
	public void OnPTZError(HYCameraController controller, int error) {
		// not used
	}
	
	@Override
	public void OnQuadImagesReceived(HYCameraController  controller, Object data) {
		// not used
	}
	
	/**
	 * Device versions starting with "V02.08" are limited to 16 cameras, others use the global
	 * limit, and 0 is returned while not connected, so no controllers are created then.
	 */
	public int getMaxCamerasToRequest() {
		return mConnection != null ? (mConnection.isConnected() ? 
				( mConnection.getDeviceVersion().startsWith("V02.08") ? 
					16 : Globals.MaxCamerasToRequest ) : 0)
							: 0;
	}

	public List<HYCameraController> getCameraControllers() {
		return mCameras;
	}

	public void setCameraControllers(List<HYCameraController> cameras) {
		mCameras = cameras;
	}

	enum eRetrieveState {
		GetDaysRecording,
		GetTimelineInfo
	}

	/**
	 * Collects the recordings for one day. The first request is sent with its last argument true,
	 * and each later one with false. Requests continue until an answer with zero items arrives, or
	 * until a command fails.
	 */
	private class HYAsyncGetTrackData extends AsyncTask<Void, Void, HashMap<Integer, List<HYTimelineData>>> implements HYCommandHandlerEvents
	{
		/**
		 * Keeps the background loop running; cleared by the callbacks when the transfer ends or
		 * fails.
		 */
		AtomicBoolean processingCommand = new AtomicBoolean(false);

		/**
		 * Single-slot hand-off: the callbacks put the next request here, and the background loop
		 * takes and starts it under syncLock.
		 */
		private HYCommandHandler nextCommandHandler = null;
		private HYCommandHandler currCommandHandler = null;
		private Object syncLock = new Object();
		private HashMap<Integer, List<HYTimelineData>> timelineData;
		private HYDate date;
		final HYGetArchiveTrackDataListener archiveListListener;

		public HYAsyncGetTrackData(HYDate forDate, HYGetArchiveTrackDataListener listener) {
			super();
			date = forDate;
			archiveListListener = listener;
		}

		/**
		 * Answer layout, little-endian: a 2-byte item count, then 20 bytes per item (8 record id,
		 * 1 camera, 3 start, 3 end, 4 event mask, 1 locked). Two items therefore need 42 bytes. It
		 * returns false only when the count is zero, which ends the transfer.
		 */
		public boolean AddTimelineItems( byte[] data ) {
			boolean success = false;

			ByteBuffer b = ByteBuffer.wrap(data);
			b.order(ByteOrder.LITTLE_ENDIAN);

			int offset = 0;
			short numItems = b.getShort(offset);

			if ( numItems != 0 ) {
				offset += 2;

				ArrayList<Integer> isFullDay = new ArrayList<Integer>();

				for (int i = 0; i < numItems; ++i ) {
					HYTimelineData d = new HYTimelineData();

					d.RecId = b.getLong(offset);
					offset += 8;

					d.Camera = b.get(offset++);

					d.Start = new HYTime(b.get(offset++), b.get(offset++), b.get(offset++));
					d.End =   new HYTime(b.get(offset++), b.get(offset++), b.get(offset++));

					d.EventMask = b.getInt(offset);
					offset += 4;

					d.Locked = b.get(offset++) != 0;

					// only recordings with valid event mask
					if ( (d.EventMask & 0x01) != 0 ) {
						if ( isFullDay.contains(new Integer(d.Camera)) == false ) {
							if (timelineData == null) {
								timelineData = new HashMap<Integer, List<HYTimelineData>>();
							}

							List<HYTimelineData> camItems = timelineData.get(d.Camera);
							if (camItems == null) {
								camItems = new ArrayList<HYTimelineData>();
								timelineData.put(d.Camera, camItems);
							}

							// A full-day item replaces that camera's earlier items, and later
							// items for the same camera in this answer are skipped. The isFullDay
							// list is local, so the block is only for this answer.
							if (d.IsFullDay() == true) {
								Logger.LOGI(TAG, "Camera " + d.Camera + " is full day, added:" + camItems.size());
								isFullDay.add(new Integer(d.Camera));
								camItems.clear();
							}

							camItems.add(d);
						}
					}
				}

				if ( offset == data.length ) {
					Log.d("HYTRACK", "all bytes consumed");
				} else {
					Log.e("HYTRACK", "Not all bytes consumed!");
				}

				success = true;
			}

			return success;
		}

		@Override
		protected void onPreExecute() {
			processingCommand.set(true);

			// Runs on the calling thread before doInBackground; it queues the first request, which
			// the loop then sends.
			HYGetTimelineInfo cmd = new HYGetTimelineInfo(date.getDay(), date.getMonth(), date.getYear(), true);
			cmd.eventReceiver = this;
			cmd.SetTag(RequestTimelineData);

			synchronized (syncLock) {
				nextCommandHandler = cmd;
			}
		}

		@Override
		protected HashMap<Integer, List<HYTimelineData>> doInBackground(Void... params) {
			// Checks every 100 ms for a queued request and starts it, so at most one request is
			// sent at a time.
			while (processingCommand.get()) {
				try {
					Thread.sleep(100);
					synchronized (syncLock) {
						if (nextCommandHandler != null) {
							currCommandHandler = nextCommandHandler;
							Logger.LOGI(TAG, "Perform command:" + currCommandHandler.GetCommand());
							currCommandHandler.start(getConnection());
							nextCommandHandler = null;
						}
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			// Null when no matching recording was received.
			return timelineData;
		}

		@Override
		protected void onPostExecute(final HashMap<Integer, List<HYTimelineData>> result) {
			// AsyncTask delivers this on the main thread.
			if (archiveListListener != null) {
				archiveListListener.onArchiveListReceived(result);
			}
		}

		@Override
		public void OnCommandProcessed(final HYCommandHandler handler, Object data) {

			Logger.LOGI( TAG, "Got answer for:"+handler.GetCommand());

			// A non-empty answer queues the next request for the same date; an empty one stops the
			// loop.
			if ( AddTimelineItems((byte [])data) == true ) {
				HYGetTimelineInfo cmd = new HYGetTimelineInfo( date.getDay(), date.getMonth(), date.getYear(), false );
				cmd.eventReceiver = this;
				cmd.SetTag(RequestTimelineData);

				synchronized (syncLock) {
					nextCommandHandler = cmd;
				}
			} else {
				Logger.LOGI(TAG, String.format("RequestTimelineData done for for %d.%d.%d", date.getDay(), date.getMonth(), date.getYear()));
				processingCommand.set(false);
			}

			synchronized (syncLock) {
				currCommandHandler = null;
			}
		}

		@Override
		public void OnCommandFailed(HYCommandHandler handler, int error) {
			// A failure ends the loop; whatever was collected so far is still delivered.
			processingCommand.set(false);
		}
	}

	/**
	 * Walks back month by month from the current one, asking which days have recordings, and stops
	 * at the first month with none or on any failure. The collected days are sorted before they
	 * are returned.
	 */
	private class HYAsyncGetArchiveList extends AsyncTask<Void, Void, List<HYArchiveTrack>> implements HYCommandHandlerEvents
	{
		AtomicBoolean processingCommand = new AtomicBoolean(false);

		private HYCommandHandler nextCommandHandler = null;
		private HYCommandHandler currCommandHandler = null;
		private Object syncLock = new Object();
		private int currMonth;
		private int currYear;
		final HYGetArchiveListListener archiveListListener;

		public HYAsyncGetArchiveList(HYGetArchiveListListener listener) {
			super();
			archiveListListener = listener;
		}
		/**
		 * Builds the request from the fields currMonth and currYear, which the callers set before
		 * calling; the parameters are not read.
		 */
		private void requestDaysRecording( int month, int year ) {
			HYGetRecordingDays cmd = new HYGetRecordingDays(currMonth, currYear);
			cmd.eventReceiver = this;
			cmd.SetTag(RequestRecordingDays);

			synchronized (syncLock) {
				nextCommandHandler = cmd;
			}
		}

		@Override
		protected void onPreExecute() {
			processingCommand.set(true);

			// start with current month/year
			Calendar cal = Calendar.getInstance();
			// Calendar months are zero-based, hence the +1. The year is reduced to two digits, so
			// 2024 becomes 24.
			currMonth = cal.get(Calendar.MONTH) + 1;
			currYear = cal.get(Calendar.YEAR) % 100;

			requestDaysRecording(currMonth, currYear);
		}

		@Override
		protected List<HYArchiveTrack> doInBackground(Void ... params) {

			// When tracks are already cached, the loop is skipped, so the request queued in
			// onPreExecute is never sent.
			if ( mArchiveTracks == null ) {
				Logger.LOGI(TAG, "Loading archive tracks!");

				while (processingCommand.get()) {
					try {
						Thread.sleep(100);
						synchronized (syncLock) {
							if (nextCommandHandler != null) {
								currCommandHandler = nextCommandHandler;
								Logger.LOGI(TAG, "Perform command:" + currCommandHandler.GetCommand());
								currCommandHandler.start(getConnection());
								nextCommandHandler = null;
							}
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}

				if ( mArchiveTracks != null ) {
					Collections.sort(mArchiveTracks, new HYAchiveTrackComparator());
				}
			}
			else Logger.LOGI(TAG, "Already loaded archive tracks!");

			// loaded tracks
			return mArchiveTracks;
		}

		@Override
		protected void onPostExecute(final List<HYArchiveTrack> result) {
			if (archiveListListener != null) {
				archiveListListener.onArchiveListReceived(result);
			}
		}

		@Override
		public void OnCommandProcessed(final HYCommandHandler handler, Object data) {

			// The answer is a day bit mask: bit i means day i+1 has recordings. For example, 0b101
			// gives days 1 and 3.
			int currDays = (int)data;

			if(currDays == 0) {
				processingCommand.set(false);
			}
			else {
				Logger.LOGI( TAG, String.format( "Rec days for %d.%d : %s", currMonth, currYear, Integer.toBinaryString(currDays)));

				for( int i = 0; i < 31; ++i ) {
					if ( (currDays & (1 << i)) != 0 ) {
						if ( mArchiveTracks == null ) {
							mArchiveTracks = new ArrayList<HYArchiveTrack>();
						}

						mArchiveTracks.add( new HYArchiveTrack(new HYDate( currYear, currMonth, (i + 1))));
					}
				}

				// Steps back one month, wrapping January to December of the previous year.
				currMonth--;
				if ( currMonth == 0 ) {
					currMonth = 12;
					currYear--;
				}

				// Request days for next month
				requestDaysRecording(currMonth, currYear);
			}

			synchronized (syncLock) {
				currCommandHandler = null;
			}
		}

		@Override
		public void OnCommandFailed(HYCommandHandler handler, int error) {
			// Any failure ends the loop, and the days gathered so far are sorted and delivered.
			processingCommand.set(false);
		}
	}

}
