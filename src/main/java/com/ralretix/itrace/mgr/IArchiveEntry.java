package com.ralretix.itrace.mgr;

import com.ralretix.itrace.mgr.data.ReviewCamera;

import java.util.Date;
import java.util.List;

/***
 * An interface representing a playback of an archive (for continuous and event archives) as well as
 * a camera list archive
 * <p>
 * In contrast to live view, for archives only one camera at a time can be associated to an Archive
 * object. A list of cameras is kept anyway for multi camera functionality e.g. continuous playback
 * in in archive review (prev and next ImageId requests)
 * So the associated camera runs on index 0 of the cameras list, all other cameras coming from eid
 */
public interface IArchiveEntry {
    /**
     * The kind of archive returned by getArchiveType. Navigation through gotoFirst, gotoLast,
     * gotoNext, gotoPrev and gotoTimestamp is documented as not applying to event lists.
     */
    enum eArchiveType {
        CONTINUOUS,
        EVENT,
        CAMERALIST
    }

    /**
     * Playback states and navigation requests. IArchiveInterface.ArchiveData.state carries one of
     * these with each delivered item, and for continuous archives it also marks a set timestamp or
     * the start or end of the playback list.
     */
    enum ArchivePlayerState {
        STOP,
        PLAY,
        FIRST,
        LAST,
        NEXT,
        PREVIOUS,
        TIMESTAMP_AND_PLAY,
        TIMESTAMP,
        INITIALIZE
    }

    /**
     * Sets the device controller instance this Archive entry is associated to
     *
     * @param deviceController: a device controller instance
     */
    void setDeviceController(Object deviceController);

    /**
     * returns the cameras this is associated to
     *
     * @return the cameras of the archive
     */
    List<ReviewCamera> getCameras();

    /**
     * sets the camera this is associated to
     *
     * @param reviewCam
     */
    void setReviewCamera(ReviewCamera reviewCam);

    /**
     * return the name of this archive entry. For live archives, this may be the same as the camera name. For event
     * archives, this may be e.g. Id Camera name at date-time
     *
     * @return the human readable name of this archive item
     */
    String getName();

    /**
     * the optional description e.g. the reason why the archive was triggered.
     *
     * @return a description or null/empty string
     */
    String getDescription();

    /**
     * return the device this is associated to
     *
     * @return the device controller name
     */
    String getDeviceName();

    /**
     * return the eid of the associated device
     *
     * @return the device controller ID or -1
     */
    int getIndex();

    /**
     * Counterpart of getIndex, which documents -1 for no device controller.
     */
    void setIndex(int index);

    /**
     * The archive date time. This is the begin date of live archives or the alarm time date for
     * event archives
     *
     * @return the archive start date
     */
    Date getStartTime();

    /**
     * To set the archive date time. In live/continuous archive, this is the begin date of the
     * archive(instead of Future date) For now this will only be used for setting continuous archive
     * start date
     */
    void setStartDate(Date startDate);

    /**
     * Gets the stop date for the archive. For live archives, this may return current time-1s
     *
     * @return the archive stop date
     */
    Date getStopTime();

    /**
     * Gets the number of images of the archive item or null if this cannot be obtained
     *
     * @return the number of images
     */
    Integer getNumImages();

    /**
     * returns the type of this archive --> continuous , event , other
     *
     * @return the type of the archive
     */
    eArchiveType getArchiveType();

    /**
     * Starts playback of an archived entry. Archive needs to be opened before being able to start playback
     * @return true if successful. Will report back on archive playback stopped and archive item ready etc
     */
    boolean play();

    /**
     * Stops playback of an archived entry.
     * @return true if successful
     */
    boolean pause();
    /*
     * Gets the current date for the playback archive.
     * And returns NULL of current date is not set
     */
    Date getCurrentDate();

    /**
     * Sets the current date for the playback archive.
     */
    void setCurrentDate(Date currentDate);
    /**
     * Reloads the event list
     *@param startFrom
     */
    void reloadEventList(Date startFrom);

    /**
     * retrieves the first image of the archive item (not for event list!).
     * If the archive is not playing, this should perform dispatchItemReady() or dispatchItemFailed() to post the image to the client
     * Otherwise this will only apply when the archive is restarted
     *
     * @return true if operation could be started, false otherwise
     */
    boolean gotoFirst();

    /**
     * Retrieves the last image of the archive (not for event list!). If camera is not playing, this should perform dispatchItemReady()
     * or dispatchItemFailed() to post the image to the client. Otherwise this will only apply when the archive is restarted or when performing gotoFirst()
     *
     * @return true if operation could be started, false otherwise
     */
    boolean gotoLast();

    /**
     * retrieves the next image of the archive (not for event list). If the archive is not playing, this should perform dispatchItemReady() or dispatchItemFailed() to post the image to
     * the client. Otherwise this will only apply when the archive is restarted
     *
     * @return true if operation could be started, false otherwise
     */
    boolean gotoNext();

    /**
     * retrieves the previous image of the archive (not for event list)
     *
     * @return true if operation could be started, false otherwise
     */
    boolean gotoPrev();

    /**
     * retrieves the image closest the timestamp (not for event list)
     *
     * @return true if operation could be started, false otherwise
     */
    boolean gotoTimestamp(Date stamp);

    /*
     * restarts the archive playback
     */
    boolean restart();

   /*
    * to check if archive playback is playing or not
   */
    boolean isPlaying();

   /*
   *open the archive
    */
    void openArchive(IArchiveInterface archiveInterface);

    /*
   *close the archive
    */
    void closeArchive();
}
