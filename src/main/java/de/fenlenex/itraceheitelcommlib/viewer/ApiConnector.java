/*
 * Declares the calls a viewer makes against a DVS web API: site-archive event lists and images,
 * PTZ moves and presets, session keep-alive, relays, arming, live audio, message input, and
 * camera, permission and device queries. Every call except getDeviceInformation takes the session
 * id of an established session. Some queries return Properties and others return the
 * implementation-chosen ApiResponseType, while commands report success as a boolean. Any call may
 * throw IOException.
 */
package de.fenlenex.itraceheitelcommlib.viewer;

import de.fenlenex.itraceheitelcommlib.domain.DraririxCameraInfo;
import de.fenlenex.itraceheitelcommlib.domain.Relay;

import java.io.IOException;
import java.util.Date;
import java.util.Properties;

/**
 * The ApiResponseType parameter lets each implementation choose the parsed form of its structured
 * responses.
 */
public interface ApiConnector<ApiResponseType> {
	Properties getSiteArchiveEventList(String sessionId, int trackNo, boolean ascending, Date start, Date end, int maxhits, String password1, String password2) throws IOException;
	/**
	 * modus selects which image to fetch relative to timestamp: at it, next, previous, first or
	 * last.
	 */
	HTStreamResult getSiteArchiveImage(String sessionId, int trackNo, ArchiveRecordingType type, ArchiveImageFunction modus, Date timestamp, boolean preview, boolean alarmpic, String password1, String password2, Properties options) throws IOException;

	ApiResponseType getPtzInformation(String sessionId) throws IOException;
	boolean setPTZMove(String sessionId, DraririxCameraInfo camera, PTZMove direction, boolean mouseDown) throws IOException;
	boolean setPTZPreset(String sessionId, DraririxCameraInfo camera, int position) throws IOException;
	boolean keepSessionAlive(String sessionId) throws IOException;
	Properties getSiteArchiveInformation(String sessionId, String password1, String password2) throws IOException;
	Properties getSiteArchiveTrackInformation(String sessionId, int trackNo, String password1, String password2) throws IOException;
	Properties getLiveAudioInformation(String sessionId) throws IOException;
	ApiResponseType getRelayInformation(String sessionId) throws IOException;
	boolean setRelay(Relay relay, boolean state, String sessionId) throws IOException;
	Properties getArmInformation(String sessionId) throws IOException;
	boolean setArmStatus(String sessionId, ArmFunction onOff) throws IOException;
	Properties getMessageInputInformation(String sessionId) throws IOException;
	ApiResponseType getCameraInformation(String sessionId) throws IOException;
	ApiResponseType getUserPermissions(String sessionId) throws IOException;
	ApiResponseType getDeviceInformation() throws IOException;

	}
