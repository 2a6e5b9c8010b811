/*
 * Loads one camera server's device data over a web API connection, caches it in fields with
 * getters and setters, and runs connect, disconnect and archive-list requests on AsyncTask workers
 * that report to listeners on the main thread. requestAll builds the DAOs and an HTConnector,
 * reads device information, logs in for a session id, then fetches the archive-password need,
 * permissions, PTZ data, relays, arm status and active cameras. With keepSession set, the session
 * stays open and a background thread polls relay and arm state every two seconds, passing changes
 * to the HTDeviceInfoEvents handler; otherwise the session is closed at once. The connection,
 * sessionId and relayList fields are shared by the caller's thread, the async tasks, the polling
 * thread and the relay and arm switching threads.
 */
package de.fenlenex.itraceheitelcommlib.viewer;

import android.os.AsyncTask;
import android.util.Log;

import de.fenlenex.itraceheitelcommlib.database.dao.webapi.WebApiCameraDaoImpl;
import de.fenlenex.itraceheitelcommlib.database.dao.webapi.WebApiDeviceInformationDaoImpl;
import de.fenlenex.itraceheitelcommlib.database.dao.webapi.WebApiMessageInputInformationDaoImpl;
import de.fenlenex.itraceheitelcommlib.database.dao.webapi.WebApiPTZInformationDaoImpl;
import de.fenlenex.itraceheitelcommlib.database.dao.webapi.WebApiRelayDaoImpl;
import de.fenlenex.itraceheitelcommlib.database.dao.webapi.WebApiSiteArchiveInformationDaoImpl;
import de.fenlenex.itraceheitelcommlib.database.dao.webapi.WebApiSiteArchiveTrackInformationDaoImpl;
import de.fenlenex.itraceheitelcommlib.database.dao.webapi.WebApiUserPermissionsDaoImpl;
import de.fenlenex.itraceheitelcommlib.domain.CamServer;
import de.fenlenex.itraceheitelcommlib.domain.DeviceInformation;
import de.fenlenex.itraceheitelcommlib.domain.DraririxCameraInfo;
import de.fenlenex.itraceheitelcommlib.domain.MessageInputInformation;
import de.fenlenex.itraceheitelcommlib.domain.PTZInformation;
import de.fenlenex.itraceheitelcommlib.domain.Relay;
import de.fenlenex.itraceheitelcommlib.domain.SiteArchiveTrackInformation;
import de.fenlenex.itraceheitelcommlib.domain.UserPermissions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.http.client.ClientProtocolException;

/**
 * One instance holds the state of the current server and is reused across connect, poll, switch
 * and disconnect calls.
 */
public class DraririxDeviceInfo {
    /**
     * Callbacks for requestAsync: at most one of the three fires per request, from onPostExecute
     * on the main thread, and none fires when no listener was given.
     */
    public interface DraririxDeviceInfoListener {
        void OnInfoReceived();

        void OnConnectFailed();

        void OnCredentialsFailed();
    }

    public interface DraririxDeviceDisconnectListener {
        void OnDisconnected();
    }

    /**
     * Runs requestAll on a worker thread; requestAsync sets the listener field before execute, so
     * it is in place before onPostExecute reads it.
     */
    private class DraririxAsyncConnect extends AsyncTask<CamServer, Void, Boolean> {
        private DraririxDeviceInfoListener draririxDeviceInfoListener;
        /**
         * Set only when requestAll throws CredentialsException, so onPostExecute can tell a
         * refused login from any other failure.
         */
        private boolean credentialError = false;

        @Override
        protected void onPreExecute() {
            // Do nothing here
        }

        @Override
        protected Boolean doInBackground(CamServer... camServer) {
            try {
                // requestAll writes its results straight into the outer instance's fields; the
                // Boolean only reports whether every step completed.
                requestAll(camServer[0]);
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            } catch (CredentialsException e) {
                e.printStackTrace();
                credentialError = true;
                return false;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }

            return true;
        }

        @Override
        protected void onProgressUpdate(Void... values) {

        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (result) {
                if (this.draririxDeviceInfoListener != null)
                    this.draririxDeviceInfoListener.OnInfoReceived();
            } else {
                if (this.draririxDeviceInfoListener != null) {
                    if (credentialError)
                        this.draririxDeviceInfoListener.OnCredentialsFailed();
                    else
                        this.draririxDeviceInfoListener.OnConnectFailed();
                }
            }
        }
    }

    /**
     * Ends the polling thread and logs out of the session on a worker thread.
     */
    private class DraririxAsyncDisconnect extends AsyncTask<Void, Void, Boolean> {
        private DraririxDeviceDisconnectListener draririxDeviceDisconnectListener;

        @Override
        protected void onPreExecute() {
            // Do nothing here
        }

        @Override
        protected Boolean doInBackground(Void... paras) {
            // An empty session id is treated as already disconnected and returns success without
            // touching the connection or the poller.
            if ("".equals(sessionId))
                return true;
            try {
                // Interrupting stops the poller at its next sleep: either the current sleep throws
                // at once, or the interrupt flag stays set and the next sleep throws, which sets
                // giveup.
                if (watchRelaysThread != null) {
                    watchRelaysThread.interrupt();
                    watchRelaysThread = null;
                }

                if (connection != null)
                    connection.disconnect(sessionId);
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
            return true;
        }

        @Override
        protected void onProgressUpdate(Void... values) {

        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Runs on the main thread whatever the result, so after any disconnect attempt
            // switchRelay and switchArmDisarm find no connection and do nothing.
            connection = null;
            if (this.draririxDeviceDisconnectListener != null)
                this.draririxDeviceDisconnectListener.OnDisconnected();
        }
    }

    /**
     * Loads the archive track list on a worker thread, one request per permitted track number, and
     * hands it to the listener.
     */
    private class DraririxAsyncGetArchiveList extends AsyncTask<Void, Void, List<SiteArchiveTrackInformation>> {
        final DraririxGetArchiveListListener draririxGetArchiveListListener;

        public DraririxAsyncGetArchiveList(DraririxGetArchiveListListener draririxGALListener) {
            draririxGetArchiveListListener = draririxGALListener;
        }

        @Override
        protected void onPreExecute() {
            // Do nothing here
        }

        @Override
        protected List<SiteArchiveTrackInformation> doInBackground(Void... paras) {
            List<SiteArchiveTrackInformation> siteArchiveTrackInformationList;
            // An empty session id gives the listener null, the same value it gets on failure.
            if ("".equals(sessionId))
                return null;

            try {
                siteArchiveTrackInformationList = new ArrayList<SiteArchiveTrackInformation>();

                // Needs an open connection and the permissions from requestAll with keepSession
                // set; if requestAll already closed the session, connection is null and the catch
                // below returns null.
                for (int trackNo : getUserPermissions().getSitearchivetrackList()) {
                    Log.d(TAG, "Load tracks for trackNumber " + trackNo);
                    // Each track's name comes from getTrackname, which looks up the camera with
                    // the same id as the track number.
                    SiteArchiveTrackInformation siteArchiveTrackInformation = siteArchiveTrackInformationDao
                            .getInformation(
                                    connection.getSiteArchiveTrackInformation(
                                            sessionId,
                                            trackNo,
                                            mArchivePassword1,
                                            mArchivePassword2),
                                    getTrackname(trackNo));
                    siteArchiveTrackInformationList.add(siteArchiveTrackInformation);
                }
                return siteArchiveTrackInformationList;
            }
            catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onProgressUpdate(Void... values) {

        }

        @Override
        protected void onPostExecute(List<SiteArchiveTrackInformation> result) {
            // The result is passed on as is, so listeners must accept null.
            if (this.draririxGetArchiveListListener != null)
                this.draririxGetArchiveListListener.onArchiveListReceived(result);
        }
    }

    public interface DraririxGetArchiveListListener {
        void onArchiveListReceived(List<SiteArchiveTrackInformation> trackList);
    }
    /**
     * The handler may be null; the poller then still updates the relay states but sends no events.
     */
    public DraririxDeviceInfo(HTDeviceInfoEvents eventHandler) {
        this.eventHandler = eventHandler;
    }
    private HTDeviceInfoEvents eventHandler = null;

    private static final String TAG = HTConnector.class.getSimpleName();
    /**
     * Pause in milliseconds between two poll cycles of the relay and arm watcher.
     */
    private static final int RELAY_UPDATE_THREAD_SLEEP_TIME = 2000;

    private CamServer camServer;
    private DraririxCameraInfo activeCam;
    private HTViewQuality quality;
    private int ptzPreset;

    private UserPermissions userPermissions;
    private DeviceInformation deviceInformation;
    private List<DraririxCameraInfo> cameraList = null;
    private List<Relay> relayList = null;
    private WebApiDeviceInformationDaoImpl deviceInformationDao;
    private WebApiUserPermissionsDaoImpl userPermissionsDao;
    private WebApiPTZInformationDaoImpl ptzInformationDao;
    private PTZInformation ptzInformation;
    private WebApiSiteArchiveInformationDaoImpl siteArchiveInformationDao;
    private WebApiMessageInputInformationDaoImpl messageInputInformatioDao;
    private WebApiRelayDaoImpl relayDao;
    private WebApiSiteArchiveTrackInformationDaoImpl siteArchiveTrackInformationDao;
    private WebApiCameraDaoImpl cameraDao;
    private boolean showArmedStatus = false;
    private boolean canBeArmed = false;
    private boolean audioOn = false;
    private boolean isArmed = false;
    /**
     * Set by requestNeedArchivePasswords during requestAll.
     */
    private boolean needArchivePasswords = false;
    /**
     * Both archive passwords are sent with every site archive and track request, so they must be
     * set before requestAll or the archive list calls; null passes through to the connector
     * unchanged.
     */
    private String mArchivePassword1;
    private String mArchivePassword2;

    public CamServer getCamServer() {
        return camServer;
    }

    public void setCamServer(CamServer camServer) {
        // The first server, or one with a different id, resets the PTZ preset to 0 and clears the
        // active camera; the same id keeps both, e.g. current id 3 and new id 3 keeps them, new id
        // 5 resets them.
        if (this.camServer == null || this.camServer.getId() != camServer.getId()) {
            setPtzPreset(0);
            setActiveCam(null);
        }
        this.camServer = camServer;
    }

    public DraririxCameraInfo getActiveCam() {
        return activeCam;
    }

    public void setActiveCam(DraririxCameraInfo activeCam) {
        this.activeCam = activeCam;
    }

    public HTViewQuality getQuality() {
        return quality;
    }

    public void setQuality(HTViewQuality quality) {
        this.quality = quality;
    }

    public int getPtzPreset() {
        return ptzPreset;
    }

    public boolean getNeedArchivePasswords() {
        return needArchivePasswords;
    }

    public void setPtzPreset(int ptzPreset) {
        this.ptzPreset = ptzPreset;
    }


    public UserPermissions getUserPermissions() {
        return userPermissions;
    }

    public void setUserPermissions(UserPermissions userPermissions) {
        this.userPermissions = userPermissions;
    }

    public DeviceInformation getDeviceInformation() {
        return deviceInformation;
    }

    public void setDeviceInformation(DeviceInformation deviceInformation) {
        this.deviceInformation = deviceInformation;
    }

    public List<DraririxCameraInfo> getCameraList() {
        return cameraList;
    }

    public void setCameraList(List<DraririxCameraInfo> cameraList) {
        this.cameraList = cameraList;
    }

    public List<Relay> getRelayList() {
        return relayList;
    }

    public void setRelayList(List<Relay> relayList) {
        this.relayList = relayList;
    }

    public boolean isAudioOn() {
        return audioOn;
    }
    public void setAudioOn(boolean audioOn) {
        this.audioOn = audioOn;
    }
    public boolean isShowArmedStatus() {
        return showArmedStatus;
    }

    public void setShowArmedStatus(boolean showArmedStatus) {
        this.showArmedStatus = showArmedStatus;
    }

    public boolean isCanBeArmed() {
        return canBeArmed;
    }

    public void setCanBeArmed(boolean canBeArmed) {
        this.canBeArmed = canBeArmed;
    }

    public String getArchivePassword1() {return mArchivePassword1; }
    public void setArchivePassword1(String pw) {mArchivePassword1 = pw;}

    public String getArchivePassword2() {return mArchivePassword2; }
    public void setArchivePassword2(String pw) {mArchivePassword2 = pw;}

    /**
     * Stays null until requestAll logs in, and stays null when the login is refused.
     */
    private String sessionId = null;

    /**
     * Blocks on network requests and fills all cached fields; requestAsync runs it on an AsyncTask
     * worker and maps its exceptions to listener callbacks.
     */
    public void requestAll(CamServer camServer) throws IOException, CredentialsException {
        deviceInformationDao = new WebApiDeviceInformationDaoImpl();
        userPermissionsDao = new WebApiUserPermissionsDaoImpl();
        ptzInformationDao = new WebApiPTZInformationDaoImpl();
        siteArchiveInformationDao = new WebApiSiteArchiveInformationDaoImpl();
        messageInputInformatioDao = new WebApiMessageInputInformationDaoImpl();
        relayDao = new WebApiRelayDaoImpl();
        cameraDao = new WebApiCameraDaoImpl();
        // Each call builds fresh DAOs and a fresh connector, replacing those from any earlier
        // call.
        connection = HTConnector.create(camServer, HTViewQuality.POOR, 1, false);

        try {
            // Device information is read before login because its best web API version selects the
            // protocol for connect and the arm check below.
            deviceInformation = deviceInformationDao.getInformation(connection.getDeviceInformation());
        }
        catch (ClientProtocolException ex) {
            throw new CredentialsException();
        }

        // Login, do requests and logout, if we keep no connection to the server...
        sessionId = connection.connect(deviceInformation.getBestWebapiVersion());
        // A null session id means the login was refused: the connection is dropped, any disconnect
        // error is ignored, and the caller gets CredentialsException.
        if (sessionId == null) {
            try {
                connection.disconnect(sessionId);
                connection = null;
            }
            catch (IOException e) {
            }
            throw new CredentialsException();
        }

        // Must follow connect because it uses sessionId; an IOException from the archive request
        // is read as a need for archive passwords.
        needArchivePasswords = requestNeedArchivePasswords();

        userPermissions = userPermissionsDao.getUserPermissions(connection
                .getUserPermissions(sessionId));

        ptzInformation = ptzInformationDao.getInformation(connection.getPtzInformation(sessionId));
        relayList = relayDao.getAllRelays(connection.getRelayInformation(sessionId));
        // Both flags are cleared before the check, so a server below web API 1.6 or without a
        // matching trigger mode reports false for both.
        canBeArmed = false;
        showArmedStatus = false;
        Properties armProperties = null;
        if (HTWebapiVersion.satisfiesVersion(deviceInformation.getBestWebapiVersion(), HTWebapiVersion.API_1_6)) {
            try {
                Properties armStatus = connection.getArmInformation(sessionId);
                // The arm status is shown only when triggermode is exactly "software" or "input";
                // arming is allowed only if the user also has the arm permission, and only then
                // are the message-input properties fetched for the camera DAO, otherwise
                // armProperties stays null.
                if (armStatus.getProperty("triggermode") != null && (armStatus.getProperty("triggermode")
                        .compareTo("software") == 0 || armStatus.getProperty("triggermode").compareTo("input") == 0)) {
                    showArmedStatus = true;
                    if(getUserPermissions().isArm()) {
                        canBeArmed = true;
                        armProperties = connection.getMessageInputInformation(sessionId);
                    }
                }
            } catch (IOException ioEx) {

            }
        }
        // Camera building uses the PTZ data, the permitted camera list and the arm properties, so
        // those three must be loaded first.
        cameraList = cameraDao.getAllActiveCameras(connection.getCameraInformation(sessionId),
                ptzInformation, getUserPermissions().getCameraList(), armProperties);
        // Without keepSession the session ends here and connection becomes null, so archive, relay
        // and arm calls made later have no connection.
        if (!isKeepSession()) {
            try {
                connection.disconnect(sessionId);
            } catch (IOException e) {
            }
            connection = null;
        }
        // These setters store the values already held in the fields; the ones with effect are the
        // active camera cleared, quality set to GOOD, audio off, and setCamServer's preset reset
        // when the server id changed.
        setDeviceInformation(deviceInformation);
        setUserPermissions(userPermissions);
        setCameraList(cameraList);
        setRelayList(relayList);
        setActiveCam(null);
        setQuality(HTViewQuality.GOOD);
        setCamServer(camServer);
        setShowArmedStatus(showArmedStatus);
        setCanBeArmed(canBeArmed);
        setAudioOn(false);
        // The poller runs only for a kept session, since it needs the open connection and session
        // id.
        if (isKeepSession()) {
            watchRelaysAndArmDisarm();
        }
    }

    /**
     * Must be set before requestAll to decide whether the session stays open and the poller
     * starts.
     */
    private boolean keepSession = false;

    public boolean isKeepSession() {
        return keepSession;
    }

    public void setKeepSession(boolean keepSession) {
        this.keepSession = keepSession;
    }

    private HTConnector connection = null;

    private static DraririxDeviceInfo instance = null;

    /**
     * Non-null while a poller exists; the disconnect task interrupts it and clears the field.
     */
    private Thread watchRelaysThread = null;

    /**
     * Synchronized so two callers cannot both see a null thread field and start two pollers.
     */
    private synchronized void watchRelaysAndArmDisarm() {
        if (watchRelaysThread == null) {
            watchRelaysThread = new Thread() {
                private boolean giveup = false;
                // While true, a cycle reports every matched relay and the arm state even if
                // unchanged, so the handler first gets a full snapshot.
                private boolean initial = true;

                public void run() {
                    while (!giveup) {
                        try {
                            // Each cycle reads all relays from the server and compares them by id
                            // with the cached list.
                            List<Relay> rl = relayDao.getAllRelays(connection.getRelayInformation(sessionId));
                            if (rl.size() > 0 && relayList.size() > 0) {
                                // Every cached relay is compared with every fetched one; e.g.
                                // cached relay id 2 off and server relay id 2 on sets the cached
                                // relay on and sends it to the handler.
                                for (int i = 0; i < relayList.size(); i++)
                                    for (int j = 0; j < rl.size(); j++) {
                                        Relay rlocal = relayList.get(i);
                                        Relay rcheck = rl.get(j);
                                        if (rlocal.getId() == rcheck.getId()
                                                && (rlocal.isState() != rcheck.isState() || initial)) {
                                            rlocal.setState(rcheck.isState());
                                            if (eventHandler != null)
                                                eventHandler.OnRelayStateChanged(rlocal);
                                        }
                                    }
                            }

                            MessageInputInformation info = messageInputInformatioDao.getInformation(
                                    connection.getMessageInputInformation(sessionId));
                            boolean armStatus = info.isArmed();
                            // isArmed is updated only when a handler exists, so without one every
                            // later cycle still sees the state as changed.
                            if ((armStatus != isArmed || initial) && eventHandler != null) {
                                isArmed = armStatus;
                                eventHandler.OnArmDisarmStateChanged(isArmed);
                            }

                            // Cleared only after a full successful cycle; an IOException keeps it
                            // true, so the next successful cycle still sends the full snapshot.
                            if (initial) initial = false;
                        } catch (IOException e) {
                        }
                        try {
                            // Sleeping is the only place an interrupt stops the loop; IOExceptions
                            // above only skip the rest of the cycle.
                            sleep(RELAY_UPDATE_THREAD_SLEEP_TIME);
                        } catch (InterruptedException eI) {
                            giveup = true;
                        }
                    }
                }
            };
            watchRelaysThread.start();
        }
    }


    /**
     * Returns true only when the archive request throws IOException; any other exception reaches
     * the caller, and a null connection throws before the request.
     */
    public boolean requestNeedArchivePasswords() {
        boolean passwordNeeded = false;
        try {
            siteArchiveInformationDao.getInformation(
                    connection.getSiteArchiveInformation(sessionId, mArchivePassword1, mArchivePassword2));
        } catch (IOException ex) {
            passwordNeeded = true;
        }
        return passwordNeeded;
    }

    /**
     * Each call uses a new task, since an AsyncTask runs only once; the listener may be null.
     */
    public void requestAsync(CamServer camServer, DraririxDeviceInfoListener draririxDeviceInfoListener) {
        DraririxAsyncConnect connectTask = new DraririxAsyncConnect();
        connectTask.draririxDeviceInfoListener = draririxDeviceInfoListener;
        connectTask.execute(camServer);
    }

    /**
     * The listener is called after every attempt, successful or not, because onPostExecute ignores
     * the result.
     */
    public void disconnectAsync(DraririxDeviceDisconnectListener draririxDeviceDisconnectListener) {
        DraririxAsyncDisconnect disconnectTask = new DraririxAsyncDisconnect();
        disconnectTask.draririxDeviceDisconnectListener = draririxDeviceDisconnectListener;
        disconnectTask.execute();
    }

    /**
     * The track DAO is created before execute, so the worker finds it already in place.
     */
    public void getArchiveListAsync(DraririxGetArchiveListListener draririxGetArchiveListListener) {
        DraririxAsyncGetArchiveList getArchiveListTask = new DraririxAsyncGetArchiveList(draririxGetArchiveListListener);
        siteArchiveTrackInformationDao = new WebApiSiteArchiveTrackInformationDaoImpl();
        getArchiveListTask.execute();
    }

    /**
     * Blocking variant of getArchiveListAsync that skips the empty session check; an IOException
     * on any track returns null for the whole list, and other exceptions reach the caller.
     */
    public List<SiteArchiveTrackInformation> getArchiveList() {

        List<SiteArchiveTrackInformation> siteArchiveTrackInformationList;
        siteArchiveTrackInformationDao = new WebApiSiteArchiveTrackInformationDaoImpl();
        siteArchiveTrackInformationList = new ArrayList<SiteArchiveTrackInformation>();

        for (int trackNo : getUserPermissions().getSitearchivetrackList()) {
            Log.d(TAG, "Load tracks for trackNumber " + trackNo);
            SiteArchiveTrackInformation siteArchiveTrackInformation = null;
            try {
                siteArchiveTrackInformation = siteArchiveTrackInformationDao
                        .getInformation(
                                connection.getSiteArchiveTrackInformation(
                                        sessionId,
                                        trackNo,
                                        mArchivePassword1,
                                        mArchivePassword2),
                                getTrackname(trackNo));
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }

            siteArchiveTrackInformationList.add(siteArchiveTrackInformation);
        }
        return siteArchiveTrackInformationList;
    }

    public String getSessionId() {
        return sessionId;
    }

    /**
     * Switches the relay on a new thread and returns at once; the connection is read once into a
     * local, so a disconnect during the call cannot turn it null between check and use, and
     * failures are only logged.
     */
    public void switchRelay(final Relay r, final boolean state) {
        Thread t = new Thread() {
            public void run() {
                HTConnector connector = connection;
                if (connector != null) {
                    try {
                        connector.setRelay(r, state, sessionId);
                    } catch (IOException e) {
                        Log.e(TAG, "Failed to switch relay:" + r.getName());
                    }
                }
            }
        };
        t.start();
    }

    /**
     * Sends arm or disarm on a new thread; the parameter hides the isArmed field, which changes
     * only when the poller sees the server report the new state.
     */
    public void switchArmDisarm(final boolean isArmed) {
        Thread t = new Thread() {
            public void run() {
                HTConnector connector = connection;
                try {
                    if (connector != null) {
                        connector.setArmStatus(sessionId, isArmed ? ArmFunction.ARM : ArmFunction.DISARM);
                    }
                } catch (IOException e) {
                    Log.e(TAG, "Failed to arm/disarm");
                }
            }
        };
        t.start();
    }

    /**
     * Linear search of the cached cameras for the id equal to the track number; returns an empty
     * string when none matches.
     */
    private String getTrackname(int trackNo) {
        for (DraririxCameraInfo camera : cameraList) {
            if (camera.getId() == trackNo)
                return camera.getName();
        }
        return "";
    }
}
