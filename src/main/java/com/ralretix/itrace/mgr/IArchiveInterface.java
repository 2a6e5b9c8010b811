package com.ralretix.itrace.mgr;

import android.content.Context;
import android.graphics.Bitmap;

import de.fenlenex.itraceheitelcommlib.domain.SiteArchiveEvent;

import java.util.Date;
import java.util.List;

/**
 * Archive callback interface for the client to receive image data and archive state changes
 */
public interface IArchiveInterface {
    /**
     * The kind of recording an item belongs to, passed in ArchiveData.archiveDataType.
     */
    enum eArchiveDataType {
        NORMAL,
        PRE_ALARM,
        ALARM,
        POST_ALARM
    }

    /**
     * A plain holder filled once per delivered item. currentItemNo and progressPercent are 0 for
     * event archives and alarm lists; totalItemNo is documented for continuous archives.
     */
    class ArchiveData {
        public eArchiveDataType archiveDataType;
        public IArchiveEntry.ArchivePlayerState state; //state of the archive playback. If it is a continuous (continuous) archive, this will specifiy if the timestamp was set or change or if there are no more images at the beginning or end of playback list
        public Bitmap bitmap; //the bitmap of the image if present
        public int progressPercent; //the progress on a continuous archive or 0 for a event archive or alarm list
        public int currentItemNo;  //the current image no for a continuous archive or 0 for a event archive or alarm list
        public int totalItemNo;    //the total number of images for a continuous archive
        public Date timeStamp; //the timestamp of this archive item
    }

    /**
     * Every navigation request ends in either this call or onArchiveItemReady.
     */
    void onArchiveItemFailed(IArchiveEntry archive); //on a timeout or other error after calling gotoFirst, last, prev, next or gotoTimestamp

    void onArchiveItemReady(IArchiveEntry archive, ArchiveData data); //called on e.g. first, last, prev , next or gotoTS request. OnPlaybackStopped is called when playback stops. To continue playback, playImage has to be called again

    /**
     * returns the current playing event list. This may happen when obtaining extra pages of an event list e.g. when requesting last image on a device that has no continuous archive but 50 pages of event list
     *
     * @param archive:      the archive playback object
     * @param eventEntries: a list of event archive entries containing the list
     */
    void onArchiveEventListRead(IArchiveEntry archive, List<SiteArchiveEvent> eventEntries); //if there is error in reading the event list, the eventEntries parameter is null

    /**
     * returns false if the archive could not be opened e.g. if there is no continuous recording or no event list
     *
     * @param archive : the archive object that was tried to be opened
     * @param result  : true if the archive could be opened, otherwise false
     */
    void onArchiveOpened(IArchiveEntry archive, boolean result);

    /**
     * called when a the general playback of an archive has started or after restart of the playback
     */
    void onArchivePlaybackStarted(IArchiveEntry archive);

    /**
     * called when the general playback of an archive has stopped
     */
    void onArchivePlaybackStopped(IArchiveEntry archive);

    /**
     * obtains the context to pass e.g. to the open archive functions
     *
     * @return the context
     */
    Context getPlaybackContext();
}
