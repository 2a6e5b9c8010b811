package com.ralretix.itrace.mgr;

import com.ralretix.itrace.streaming.StreamInformation;
import com.ralretix.itrace_db.DbItraceDevice;

import java.util.List;

/**
 * Part of abstraction layer for cameras with support for dynamic streaming quality, PTZ, Audio playback, PTZ presets and audio transmission
 */
public interface ICamera {
    /**
     * A plain holder. getAudioPlaybackCodecInformation may return null instead, for an unsupported
     * codec.
     */
    class AudioCodecInformation {
        public String codec;
        public int bitsPerSample;
        public int channels;
        public int sampleRate;
    }

    /**
     * A named switchable command. deviceType starts as DEVICE_TYPE_UNKNOWN until set, and
     * RefObject is left to the caller.
     */
    class ControlCommand {
        public String name;
        public DbItraceDevice.eTraceDeviceType deviceType = DbItraceDevice.eTraceDeviceType.DEVICE_TYPE_UNKNOWN;
        public boolean isArmDisarm;                     //True if ControlCommand belongs to call Arm/Disarm modes
        public boolean isOn;                            //state of command
        public Object RefObject;                        //reference object
    }

    /**
     * The coarse quality levels used by startLiveStream(LiveStreamQuality) and
     * setQuality(LiveStreamQuality). Each implementation maps them to its own device levels.
     */
    enum LiveStreamQuality {
        LOW,
        MEDIUM,
        HIGH
    }

    /**
     * UNKNOWN names no direction. DraririxCamera turns it into a stop, the same as a speed of 0.
     */
    enum PTZAction {
        UNKNOWN,
        UP,
        DOWN,
        LEFT,
        RIGHT,
        ZOOMIN,
        ZOOMOUT
    }

    /**
     * When enabled, an implementation may report OnStreamBufferOverflow. DraririxCamera ignores
     * the setting.
     */
    void setEnableOverflowDetection(boolean enable);

    /**
     * Tells callers whether setQuality(int, int, int, int) can apply while streaming.
     * DraririxCamera returns false and leaves that method empty.
     */
    boolean canSetDynamicQuality();

    /**
     * sets the live stream quality
     * @param width
     * @param height
     * @param frameRate in fps
     * @param bitrate in kbits/s
     */
    void setQuality(int width, int height, int frameRate, int bitrate);

    /**
     * starts a live stream from a camera
     * @param width the width of the stream in pixels
     * @param height the height of the stream in pixels
     * @param frameRate in fps
     * @param bitrate in kbits/s
     * @return true if the camera supports the resolution, frame rate and bit rate or false otherwise
     */
    boolean startLiveStream(int width, int height, int frameRate, int bitrate);

    /**
     * Implementations report this themselves; DraririxCamera always returns true.
     */
    boolean isAvailable();

    boolean isAnalogCamera();

    /**
     * When false, startLiveStream should not be offered for this camera.
     */
    boolean liveStreamAllowed();

    boolean recordViewAllowed();

    /**
     * Starts the live stream on a specified or default video quality level.
     *
     * @param quality : the requested quality. The device determines if it can apply the exact quality
     * @return true on success, otherwise false
     */
    boolean startLiveStream(LiveStreamQuality quality);

    /**
     * Stops a previously started live stream from that device on the specified connection.
     */
    void stopLiveStream();

    /**
     * sets the event handler.
     *
     * @param eventHandler
     */
    void setCameraEventHandler(ICameraEvents eventHandler);

    /**
     * Sets the quality of the video data stream received from the device. Device tries to apply the requested quality as this can't be done dynamically.
     * This requires a call to Stop and Restart of the video.
     *
     * @param quality
     */
    void setQuality(LiveStreamQuality quality);

    /**
     * Determines if the camera can set the quality.
     *
     * @return true if it can, false otherwise
     */
    boolean canSetQuality();

    /**
     * Gets the current video quality for the stream of the specified connection.
     *
     * @return the current quality
     */
    LiveStreamQuality getQuality();

    /**
     * Determines if the device/camera supports PTZ functionality
     *
     * @return true if supported, otherwise false
     */
    boolean hasPTZ();

    /**
     * True if the camera needs the stream to restart after an PTZ operation e.g. for zoom
     * @return true or false
     */
    boolean needsAutoRetrigger();

    /**
     * moves the PTZ camera to a specified preset
     *
     * @param preset : the index of the PTZ preset
     * */
    void gotoPTZPreset(int preset);

    /**
     * moves the PTZ camera into a specified direction on a specified speed
     *
     * @param action
     * @param speed  : speed, 0 means stop
     */
    void performPTZ(PTZAction action, int speed);

    /**
     * gets a list of PTZ preset names. The position in the list equals the preset index
     *
     * @return a list of presets or null if not supported
     */
    List<PTZPreset> ptzPresets();

    /**
     * returns true if the camera supports audio
     *
     * @return true if it has audio, otherwise false
     */
    boolean hasAudioPlayback();

    /**
     * returns true if the camera supports audio that can be transmitted from the client
     *
     * @return
     */
    boolean hasAudioTransmit();

    //device info
    String getName();

    /**
     * The name of the device that owns the camera, as opposed to getName, which is the camera's
     * own name.
     */
    String getDeviceName();

    /**
     * The camera's index on its device. DraririxCamera returns the camera id.
     */
    int getIndex();

    /**
     * returns true if the dvr and the camera supports the aplication of a CMS priority and that priority has been set
     *
     * @return true or false
     */
    boolean cmsPriorityActive();

    /**
     * Gets the audio codec information or null if the codec is not supported
     *
     * @return the audio codec information
     */
    AudioCodecInformation getAudioPlaybackCodecInformation();

    /**
     * starts the audio playback
     *
     * @return true on success and false otherwise
     */
    boolean startAudioPlayback();

    /**
     * stops the audio playback immediately
     */
    void stopAudioPlayback();

    /**
     * starts the audio transmission from the client to the device
     *
     * @return true if success and false otherwise
     */
    boolean startAudioTransmit();

    /**
     * stops the audio transmission or player playback
     */
    void stopAudioTransmit();

    //stream information
    boolean knowsBitAndFrameRate();

    float getBitrate();

    float getFrameFrate();

    boolean knowsResolution();

    int getResolutionX();

    int getResolutionY();

    StreamInformation getStreamInformation();
}
