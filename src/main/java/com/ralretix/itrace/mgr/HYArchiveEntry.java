/*
 * Plays back one recorded track of a device's cameras: it fetches still images for a chosen moment
 * and streams of H.264 units that are decoded into a shared bitmap. Navigation calls and play
 * queue PlaybackCommands through startCommand. A control thread takes one command at a time while
 * no request is running, and performCommand turns it into an RTSP URL and starts the streaming
 * client. Units arrive in naluReceived: a still image is decoded at once and ends its command,
 * while stream units fill frameCache, which a playback thread drains at recorded pace. openArchive
 * and setReviewCamera must run before any command executes.
 */
package com.ralretix.itrace.mgr;

import android.graphics.Bitmap;

import com.ralretix.itrace.codec.video.ffmpegH264Decoder;
import com.ralretix.itrace.communication.controllers.HYCameraController;
import com.ralretix.itrace.communication.controllers.HYDeviceController;
import com.ralretix.itrace.communication.data.HYArchiveTrack;
import com.ralretix.itrace.communication.data.HYDate;
import com.ralretix.itrace.communication.data.HYDateTimeHelper;
import com.ralretix.itrace.communication.data.HYTime;
import com.ralretix.itrace.communication.data.HYTimelineData;
import com.ralretix.itrace.mgr.data.ReviewCamera;
import com.ralretix.itrace.mgr.data.ReviewCameraComparator;
import com.ralretix.itrace.streaming.IStreamingEvents;
import com.ralretix.itrace.streaming.NALUReceivedEvent;
import com.ralretix.itrace.streaming.StreamInformation;
import com.ralretix.itrace.streaming.StreamingClient;
import com.ralretix.itrace.util.Logger;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Serves three roles: the archive entry the UI drives, the receiver of streaming lifecycle
 * callbacks, and the sink for the H.264 units the streaming client delivers to naluReceived.
 */
public class HYArchiveEntry implements IArchiveEntry, IStreamingEvents, NALUReceivedEvent {

	private static final String TAG = HYArchiveEntry.class.getSimpleName();
	
	/**
	 * In H.264, NAL unit type 7 is a sequence parameter set; decodeH264Nal compares the low five
	 * bits of each unit's header byte with it, so stream measurement can tell such units from
	 * picture data.
	 */
	private static final int H264_NALU_TYPE_SPS = 7;

	
	/**
	 * Drains frameCache and shows each frame at the pace it was recorded. It runs while
	 * runPlaybackThread is set, and performCommand starts it for a stream request when none is
	 * running.
	 */
	public class HYArchivePlaybackThread extends Thread {
        
		public HYArchivePlaybackThread() {
		}
		
        public void run() {
        	// Pacing state: the wall-clock time and frame timestamp of the first decoded frame,
        	// plus the timestamp of the last frame shown.
        	boolean isFirstItem = true;
        	long startTimeStamp = 0;
        	long lastTimeStamp = 0;
        	long firstImageTimeStamp = 0;
        	
        	CacheItem c = null;
        	Logger.LOGI(TAG, "Playback thread running");
        	while (runPlaybackThread.get()) {
        		try {
        			// get the next item
        			if (c == null) {
        				// mThreadLock guards frameCache together with naluReceived. When taking an
        				// item leaves fewer than cacheRestartLevel items after a cache-full stop,
        				// getStream asks for the next hour from lastStreamDate. getStream sets
        				// STREAM_REQUESTED, so the request fires once per refill. It also calls
        				// startCommand, which takes this lock again while it is held here; the
        				// reentrant lock allows that.
        				mThreadLock.lock();
        				if (frameCache.size() > 0) {
        					c = frameCache.removeFirst();
        					if (streamState == eStreamState.CACHE_FULL && frameCache.size() < cacheRestartLevel) {
        						Logger.LOGI(TAG, "Cache low, restart stream");
        						getStream(lastStreamDate);
        					}
        				}
                		mThreadLock.unlock();
        			}

        			// if we have one.. play it!
        			if (c != null) {
        				
        				// Now wait some time for the next image
        				if (!isFirstItem) {
	        				// skip images older than the last one shown
        					if (c.timestamp < lastTimeStamp) {
		        				// Items older than the last frame shown are dropped, so the shown
		        				// timestamps never go backwards, including across a stream
		        				// restart.
		        				c = null;
		        				continue;
        					} else {
		        				// Sleeps until the frame's offset from the first frame matches the
		        				// elapsed wall time. For example, with the first frame at ts
		        				// 10000, an item at ts 10400 gives tsImageDiff 400; if 250 ms have
		        				// passed since that first frame, the thread sleeps 150 ms.
		        				long tsImageDiff = c.timestamp - firstImageTimeStamp;
		        				long tsDiff = System.currentTimeMillis() - startTimeStamp;
		        				if (tsDiff < tsImageDiff) {
		        					long toSleep = tsImageDiff - tsDiff;
		        					Thread.sleep(toSleep);
		        				}
        					}
        				}
        				
        				// Decoding runs on this thread under mThreadLock. It returns true only
        				// when a complete picture was written to imgBitmap, so units that only
        				// feed the decoder are consumed without notifying the listener.
        				boolean decoded = decodeH264Nal(c.buffer, c.buffer.length, c.timestamp, null);
        				if (decoded && archiveEventListener != null) {

        					// the first image sets the start time
	    					if (isFirstItem) {
		    					// Timing is anchored at the first unit that actually decodes.
		    					// Items before it are shown without waiting.
		    					isFirstItem = false;			
		    					startTimeStamp = System.currentTimeMillis();
		    					firstImageTimeStamp = c.timestamp;
	    					}
	    					
	    					lastTimeStamp = c.timestamp;
	    					Calendar cal = Calendar.getInstance();
	    					cal.setTimeInMillis(c.timestamp);
	    					
    						// notify the archive events listener for all playback images with timestamps
	    					IArchiveInterface.ArchiveData ad = new IArchiveInterface.ArchiveData();
        					ad.archiveDataType = IArchiveInterface.eArchiveDataType.NORMAL;
	    					// The same Bitmap object is handed out every time and is overwritten
	    					// by the next decode, so a listener that keeps it sees later frames.
	    					ad.bitmap = imgBitmap;
	    					ad.currentItemNo = 0;
	    					ad.progressPercent = 0;
	    					ad.state = ArchivePlayerState.PLAY;
	    					// currentDate follows the shown frame, so navigation or a later play
	    					// continues from where playback stood.
	    					ad.timeStamp = currentDate = cal.getTime();
	    					ad.totalItemNo = 1;
	    					
	    					archiveEventListener.onArchiveItemReady(getEntry(), ad);
        				}
        				
        				c = null;
        			    
        			} else {
        			
        				// no image to send.. wait a bit
        				Thread.sleep(10);
        			}
        			
        		} catch (Exception exc) { }
        	}
			Logger.LOGI(TAG, "Playback thread stopped");
			
			// On exit the cache is emptied and playbackThread is cleared, so the next stream
			// command in performCommand starts a fresh thread.
			frameCache.clear();
			playbackState = ePlaybackState.STOPPED;
			playbackThread = null;
			if (archiveEventListener != null)
				archiveEventListener.onArchivePlaybackStopped(getEntry());
        }
         
	}
	
	/**
	 * STREAM_REQUESTED is set by getStream, STREAMING by performCommand once the client starts,
	 * and CACHE_FULL by naluReceived when the cache passes cacheMaxLevel. Only CACHE_FULL makes
	 * the playback thread restart the stream.
	 */
	public enum eStreamState {
		STOPPED,
		STREAM_REQUESTED,
		STREAMING,
		CACHE_FULL
	}

	/**
	 * START_REQUESTED covers the gap between play and performCommand starting the playback thread.
	 * isPlaying reports true for it as well as for PLAYING.
	 */
	public enum ePlaybackState {
		STOPPED,
		START_REQUESTED,
		PLAYING
	}
	
	/**
	 * performCommand acts only on GET_STILL_IMAGE and GET_IMAGE_STREAM.
	 */
	public enum eCommand {
		NONE,
		STOP,
		GET_STILL_IMAGE,
		GET_IMAGE_STREAM
	}
	
    /**
     * Runs commands one at a time. It waits while isExecutingRequest is set; performCommand sets
     * that flag when a request starts, and the stop thread in stopCurrentCommand clears it.
     */
    public class HYArchiveControlThread extends Thread {
        private final HYDeviceController parentDevice;
        
        public HYArchiveControlThread(HYDeviceController parent) {
            super();
            parentDevice = parent;
        }

        public void run() {
        	Logger.LOGI(TAG, "Control thread running");
        	while (runControlThread.get()) {
        		try {
        		
        			// only act when we are idle and we have a command to act on
        			if (!isExecutingRequest.get()) {
        				
        				PlaybackCommand c = null;
        			
		        		// determine if we have a still image or stream request queued
		        		mThreadLock.lock();
		        		if (pendingCommands.size() > 0) {
		        			c = pendingCommands.removeFirst();
		        		}
		        		mThreadLock.unlock();
		        		
		        		// request the image from the camera's streaming client
		        		if (c != null) {
		        			Logger.LOGI(TAG, "Perform command:" + c.Command);
		                	// When performCommand returns false (camera not connected or URL
		                	// rejected), the command is dropped and the flag stays clear, so the
		                	// next queued command is tried on the following loop.
		                	performCommand(c);
		        		}
		        		
		        	} else {
		        		Thread.sleep(10);
		        	}
        		} catch (Exception exc) { }
        	}
			Logger.LOGI(TAG, "Control thread stopped");
        }
    }
    
    private IArchiveInterface archiveEventListener;
    private ReviewCamera reviewCamera = null;
    private HYArchiveTrack archiveTrack;
    private HYDeviceController deviceController;
	private Date lastStreamDate;
    private Date endDate;
    private Date startDate;
    private Date currentDate = null;
    private HYArchiveControlThread controlThread;
    private HYArchivePlaybackThread playbackThread;
    /**
     * Gate between the control thread and the streaming client: true from a successful start until
     * the stop thread finishes.
     */
    private AtomicBoolean isExecutingRequest = new AtomicBoolean(false);
    /**
     * Commands waiting for the control thread. startCommand appends to it, and the control thread
     * removes from the front, both under mThreadLock.
     */
    private LinkedList<PlaybackCommand> pendingCommands = new LinkedList<>();
    /**
     * Copies of stream units in arrival order. naluReceived appends and the playback thread
     * removes, both under mThreadLock.
     */
    private LinkedList<CacheItem> frameCache = new LinkedList<>();
    private eStreamState streamState = eStreamState.STOPPED;
    /**
     * The running request. It is volatile because naluReceived reads it on the streaming client's
     * thread while the stop thread clears it.
     */
    private volatile PlaybackCommand currentCommand;
    private StreamingClient mStreamingClient;
    private ffmpegH264Decoder mFFDec;
    private int mVideoWidth;
    private int mVideoHeight;
    /**
     * Decoder output buffer and its Bitmap. They are reallocated only when the frame size changes.
     */
    byte[] imgBuffer;
    Bitmap imgBitmap;
	private AtomicBoolean runControlThread = new AtomicBoolean(false);
	private AtomicBoolean runPlaybackThread = new AtomicBoolean(false);
	ePlaybackState playbackState = ePlaybackState.STOPPED;
	private HYCameraController mController;
	private int progress;
	private int index;
	/**
	 * Reentrant because the playback thread calls getStream while holding the lock, and
	 * startCommand then locks it again.
	 */
	private ReentrantLock mThreadLock = null;
	/**
	 * The stream is stopped once more than 200 units are cached and restarted when playback leaves
	 * fewer than 50. For example, it stops at 201 and resumes after about 152 frames have been
	 * shown.
	 */
	private static final int cacheMaxLevel = 200;
	private static final int cacheRestartLevel = 50;

    @Override
    public void setDeviceController(Object controller) {
        deviceController = (HYDeviceController) controller;
    }
    
    /**
     * The decoder is created here, but the streaming client and control thread are created only in
     * openArchive.
     */
    public HYArchiveEntry(HYDeviceController parent, HYArchiveTrack item) {
    	mStreamingClient = null;
    	mFFDec = new ffmpegH264Decoder(1);
    	mVideoWidth = 0;
    	mVideoHeight = 0;
    	imgBuffer = null;
    	imgBitmap = null;
        archiveTrack = item;
        deviceController = parent;
    	mThreadLock = new ReentrantLock();
    }

    public IArchiveEntry getEntry() {
        return this;
    }
    
    public int getProgress() {
    	return progress;
    }
    
    public void setProgress(int value) {
    	this.progress = value;
    }

    @Override
    public String getDescription() {
        return (archiveTrack!=null?archiveTrack.getDescription():"");
    }

    @Override
    public int getIndex() {
    	return index;
    }
    
    @Override
    public void setIndex(int value) {
    	this.index = value;
    }
    
    @Override
    public String getDeviceName() {
        return deviceController.getDeviceName();
    }

    @Override
    public eArchiveType getArchiveType() {
        return eArchiveType.CAMERALIST;
    }

    @Override
    public String getName() {
        return deviceController.getDeviceName();
    }

    @Override
    public Date getStartTime() {
        return startDate;
    }

    @Override
    public Date getStopTime() {
        return endDate;
    }

    @Override
    public Integer getNumImages() {
        return null;
    }

    @Override
    public void setStartDate(Date start) {
        startDate = start;
    }

    @Override
    public void setCurrentDate(Date current) {
        currentDate = current;
    }

    @Override
    public Date getCurrentDate() {
    	// If no date is set yet, a default is computed from the midpoint of the review camera's
    	// first timeline segment on the track's date. It stays null until the timeline is loaded
    	// and a camera is chosen.
    	if (currentDate == null) {
    		if (archiveTrack != null && archiveTrack.getTimelineData() != null && reviewCamera != null) {
	    		HYTime midTime = archiveTrack.getTimelineData().get(reviewCamera.Index).get(0).getMidTime();
	    		HYDate recDate = this.archiveTrack.getDate();
	    		currentDate = HYDateTimeHelper.getDate(recDate, midTime);
    		}
    	}
        return currentDate;
    }

    @Override
    public void setReviewCamera(ReviewCamera camera) {
    	reviewCamera = camera;
    	for (HYCameraController hCam:deviceController.getCameraControllers()) {
    		if (hCam.index() == reviewCamera.Index) {
    			mController = hCam;
    			break;
    		}
    	}
    	// A still image is requested only if a date is already stored. The lazy default in
    	// getCurrentDate is not consulted here.
    	if (currentDate != null)
    		getStillImage();
    }

    @Override
    public List<ReviewCamera> getCameras() {
    	// Lists only cameras that have timeline data and a matching controller, sorted by
    	// ReviewCameraComparator. It returns null rather than an empty list when there is no track
    	// or timeline.
    	if (archiveTrack != null && archiveTrack.getTimelineData() != null) {
    		ArrayList<ReviewCamera> list = new ArrayList<>();
    		// only cameras that have timeline data in this track
    		for (Integer i:archiveTrack.getTimelineData().keySet()) {
    			for (HYCameraController hCam:deviceController.getCameraControllers()) {
    				if (hCam.index() == i.intValue()) {
    					list.add(new ReviewCamera(hCam.index(), hCam.name()));
    				}
    			}
    		}
    		Collections.sort(list, new ReviewCameraComparator());
    		return list;
    	}
    	return null;
    }

    @Override
    public void openArchive(final IArchiveInterface eventListener) {
    	// Clearing currentDate lets getCurrentDate derive its default again. Each open creates its
    	// own streaming client, with this object receiving both its data and its events.
    	currentDate = null;
    	mStreamingClient = new StreamingClient(this, null);
    	mStreamingClient.setStreamingEventHandler(this, null);
        archiveEventListener = eventListener;
        if (archiveTrack != null) {
        	// The control thread starts before the timeline is loaded. Commands can still run,
        	// since performCommand does not read timeline data.
        	controlThread = new HYArchiveControlThread(deviceController);
        	runControlThread.set(true);
        	controlThread.start();
            // Timeline data is loaded asynchronously only once per track. onArchiveOpened reports
            // false if the load returns null or there is no track.
            if (archiveTrack.getTimelineData() == null) {
            	Logger.LOGI(TAG, "Loading timeline data for:" + archiveTrack.getDate().getDescription());
            	deviceController.getArchiveTimelineDataAsync(archiveTrack.getDate(), new HYDeviceController.HYGetArchiveTrackDataListener() {
					@Override
					public void onArchiveListReceived(HashMap<Integer, List<HYTimelineData>> result) {
						if (result != null) {
							archiveTrack.setTimelineData(result);
			                if (eventListener != null)
			                    eventListener.onArchiveOpened(getEntry(), true);
						} else {
		                    if (eventListener != null)
		                        eventListener.onArchiveOpened(getEntry(), false);
						}
					}
				});
            } else {
            	Logger.LOGI(TAG, "Already got timeline data");
                if (eventListener != null)
                    eventListener.onArchiveOpened(getEntry(), true);
            }
        } else {
            if (eventListener != null)
                eventListener.onArchiveOpened(getEntry(), false);
        }
    }

    @Override
    public void closeArchive() {
    	// Stops the running request and the playback thread. The control thread leaves its loop
    	// once it sees the flag cleared.
    	stopCurrentCommand(true);
    	archiveEventListener = null; // a picture still on its way is not shown over the next archive's
    	runControlThread.set(false);
    	controlThread = null;
    	mStreamingClient = null;
    }
    
    /**
     * Requires currentDate to be set, since Calendar.setTime cannot take null.
     */
    private void incrementCurrentTime(int deltaSeconds) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(currentDate);
        cal.add(Calendar.SECOND, deltaSeconds);
        currentDate = cal.getTime();
    }
    
    @Override
    public boolean gotoFirst() {
    	// gotoFirst and gotoLast step five minutes back or forward rather than jumping to the
    	// track's ends. gotoPrev steps 3 s back and gotoNext 5 s forward.
    	incrementCurrentTime(-5 * 60);
        getStillImage();
        return true;
    }

    @Override
    public boolean gotoPrev() {
        incrementCurrentTime(-3);
        getStillImage();
        return true;
    }

    @Override
    public boolean gotoNext() {
        incrementCurrentTime(5);
        getStillImage();
        return true;
    }

    @Override
    public boolean gotoLast() {
    	incrementCurrentTime(5 * 60);
        getStillImage();
        return true;
    }

    @Override
    public boolean gotoTimestamp(Date timestamp) {
        
    	// find the hytimelinedata that ranges to this point in time
    	Calendar cal = Calendar.getInstance();
    	cal.setTime(timestamp);
    	byte hours = (byte) cal.get(Calendar.HOUR_OF_DAY);
    	byte minutes = (byte) cal.get(Calendar.MINUTE);
    	byte seconds = (byte) cal.get(Calendar.SECOND);
    	// Seconds since midnight, matched strictly inside the review camera's segments. For
    	// example, 13:05:20 gives 47120, which falls inside a segment from 47000 to 47200; exactly
    	// 47000 would not match.
    	int totalSeconds = minutes * 60 + seconds + hours * 3600;
    	if (archiveTrack!=null && archiveTrack.getTimelineData()!=null && reviewCamera != null) {
    		List<HYTimelineData> tld = archiveTrack.getTimelineData().get(reviewCamera.Index);
    		for (HYTimelineData d:tld) {
    			if (d.Start.TotalSeconds < totalSeconds && totalSeconds < d.End.TotalSeconds) {
            		currentDate = timestamp;
            		getStillImage();
                    return true;
    			}
    		}
    	}
    	// No matching segment leaves currentDate unchanged and queues nothing.
    	Logger.LOGE(TAG, "No image available for:" + timestamp.toString());
        return false;
    }

    @Override
    public boolean play() {
    	// Only a stopped entry can start. The stream begins at currentDate, which must be set;
    	// START_REQUESTED also blocks repeated calls until the thread has stopped.
    	if (playbackState == ePlaybackState.STOPPED) {
        	playbackState = ePlaybackState.START_REQUESTED;
            getStream(currentDate);
            return true;
    	}
        return false;
    }

    @Override
    public boolean pause() {
    	// Stopping through the queue path clears runPlaybackThread. The playback thread then
    	// reports onArchivePlaybackStopped itself as it exits.
    	stopCurrentCommand(true);
        return true;
    }

    @Override
    public boolean restart() { 
    	return false;
    }

    @Override
    public boolean isPlaying() {
    	return (playbackState != ePlaybackState.STOPPED);
    }

    @Override
    public void reloadEventList(final Date startDate) {
    	// not implemented
    }
    
    /**
     * The constructor decides the kind: one date is a still request and two dates are a stream
     * request. naluReceived updates StreamItemsReceived and Current for stream requests.
     */
    private class PlaybackCommand {
    	
    	public eCommand Command = eCommand.NONE;
    	public Date Start;
    	public Date Stop;
    	public Date Current;
    	public int StreamItemsReceived;
    	
    	
    	public PlaybackCommand(Date start) {
    		Command = eCommand.GET_STILL_IMAGE;
    		Start = start;
    	}
    	
    	public PlaybackCommand(Date start, Date stop) {
    		Command = eCommand.GET_IMAGE_STREAM;
    		Start = start;
    		Stop = stop;
    	}
    }
    
    /**
     * Needs mController and reviewCamera to be set. The request is dropped if the camera is not
     * connected, if setUrl fails, or if the command is NONE.
     */
    private boolean performCommand(PlaybackCommand command) {
    	
    	// we aren't executing anything, but get the url for the requested date and time
    	// from the selected camera controller
    	if (command.Command != eCommand.NONE && mController.getIsConnected()) {
    		if (command.Command == eCommand.GET_STILL_IMAGE) {
            	// build the url using the date/time and pass this to the camera controller
            	Calendar cal = Calendar.getInstance();
            	cal.setTime(command.Start);
            	// Calendar months are zero-based, hence the +1. The camera index is padded to two
            	// digits (3 becomes 03), and the time reads year-month-day-hour-minute-second.
            	String url = "rtsp://" + mController.getConnectionIP() + ":" + mController.getConnectionRTSPPort() + "/still?" + 
            						"camera=" + String.format("%02d", reviewCamera.Index) + "&" +
            						"time=" + String.format("%04d-%02d-%02d-%02d-%02d-%02d", cal.get(Calendar.YEAR), 
            								cal.get(Calendar.MONTH) + 1, 
            								cal.get(Calendar.DAY_OF_MONTH), 
            								cal.get(Calendar.HOUR_OF_DAY), 
            								cal.get(Calendar.MINUTE), 
            								cal.get(Calendar.SECOND));
            	Logger.LOGI(TAG, "Still image url : " + url);
            	String user = mController.getUserId();
            	String password = mController.getPassword();
            	boolean ret = mStreamingClient.setUrl(url, user, password);
            	if (ret) { 
            		// currentCommand and the flag are set before start, so naluReceived sees the
            		// command from the first unit.
            		currentCommand = command;
            		isExecutingRequest.set(true);
            	    mStreamingClient.start();
            	    return true;
            	}
    		} else if (command.Command == eCommand.GET_IMAGE_STREAM) {
            	// build the url using the date/time and pass this to the camera controller
            	Calendar cal = Calendar.getInstance();
            	cal.setTime(command.Start);
            	Calendar calTo = Calendar.getInstance();
            	calTo.setTime(command.Stop);
            	String url = "rtsp://" + mController.getConnectionIP() + ":" + mController.getConnectionRTSPPort() + "/rec?" + 
            						"camera=" + String.format("%02d", reviewCamera.Index) + "&" +
            						"from=" + String.format("%04d-%02d-%02d-%02d-%02d-%02d", cal.get(Calendar.YEAR), 
            								cal.get(Calendar.MONTH) + 1, 
            								cal.get(Calendar.DAY_OF_MONTH), 
            								cal.get(Calendar.HOUR_OF_DAY), 
            								cal.get(Calendar.MINUTE), 
            								cal.get(Calendar.SECOND)) + "&" +
            						"to=" + String.format("%04d-%02d-%02d-%02d-%02d-%02d", calTo.get(Calendar.YEAR), 
            								calTo.get(Calendar.MONTH) + 1, 
            								calTo.get(Calendar.DAY_OF_MONTH), 
            								calTo.get(Calendar.HOUR_OF_DAY), 
            								calTo.get(Calendar.MINUTE), 
            								calTo.get(Calendar.SECOND));
            	Logger.LOGI(TAG, "Stream image url : " + url);
            	String user = mController.getUserId();
            	String password = mController.getPassword();
            	boolean ret = mStreamingClient.setUrl(url, user, password);
            	if (ret) {
            		// STREAMING must be set before units arrive, because naluReceived checks for
            		// it before it marks the cache full.
            		streamState = eStreamState.STREAMING;
            		currentCommand = command;
            		isExecutingRequest.set(true);
            	    mStreamingClient.start();
            	    // After a cache-full restart the existing playback thread keeps running and
            	    // the cache is kept. Only a new thread starts with an empty cache.
            	    if (playbackThread == null) {
            	    	frameCache.clear();
        				Logger.LOGI(TAG, "Starting playback thread");
        				runPlaybackThread.set(true);
        				playbackState = ePlaybackState.PLAYING;
            	    	playbackThread = new HYArchivePlaybackThread();
            	    	playbackThread.start();
            	    }
            	    return true;
            	}
    		}
    	}
    	
    	return false;
    }
    
    private void getStillImage() {
    	
    	// stop the playback thread 
    	// and queue a still image request for the current date
    	runPlaybackThread.set(false);
    	// Clearing the flag ends playback at its next loop check. The still request waits in the
    	// queue until any running request has stopped.
    	startCommand(new PlaybackCommand(currentDate));
    }
    
    private void getStream(Date startDate) {
    	
    	streamState = eStreamState.STREAM_REQUESTED;
    	
    	// get at most the next 60 minutes of playback data
    	Calendar cal = Calendar.getInstance();
    	cal.setTime(startDate);
    	cal.add(Calendar.MINUTE, 60);
    	// This local endDate is separate from the field of the same name, which stays unchanged.
    	Date endDate = cal.getTime();
    	startCommand(new PlaybackCommand(startDate, endDate));
    }
    
	@Override
	public void onStreamStarted(Object context) {
		// stream started
		Logger.LOGI(TAG, "RTSP stream started");
	}

	@Override
	public void onStreamBufferOverflow(Object context) {
		Logger.LOGE(TAG, "Stream buffer overflow!");
	}

	@Override
	public void onStreamStopped(Object context) {
		// the stream is stopped
		Logger.LOGI(TAG, "RTSP stream stopped");
	}
	
	/**
	 * Trailing queued commands of the same kind are replaced, so rapid navigation fetches only the
	 * newest moment. For example, [STREAM, STILL, STILL] plus a STILL becomes [STREAM, STILL].
	 */
	public void startCommand(PlaybackCommand command) {
		mThreadLock.lock();
		// strip out previous identical commands
		while (true) {
			if (pendingCommands.size() > 0 && pendingCommands.getLast().Command == command.Command) {
				Logger.LOGI(TAG, "Remove same command:" + command.Command);
				pendingCommands.removeLast();
			} else {
				break;
			}
		}
		pendingCommands.add(command);
		mThreadLock.unlock();
	}
	
	/**
	 * With applyToQueue false (the cache-full case) the playback thread keeps running. With true
	 * it is told to exit; if it was never started, the state is reset and the listener is notified
	 * here instead.
	 */
	public void stopCurrentCommand(boolean applyToQueue) {
		
		if (applyToQueue) {
			runPlaybackThread.set(false);
			if (playbackState == ePlaybackState.START_REQUESTED) {
				Logger.LOGE(TAG, "Stop playback but not started!");
				playbackState = ePlaybackState.STOPPED;
				frameCache.clear();
				if (archiveEventListener!=null)
					archiveEventListener.onArchivePlaybackStopped(this);				
			}
		}
		if (currentCommand!=null) {
			// stop the command; closeArchive clears mStreamingClient at once, so the thread keeps its own reference
			final StreamingClient client = mStreamingClient;
			// client.stop runs on a new thread, so the caller, which may be a streaming callback,
			// returns without waiting for it.
			new Thread(new Runnable() { public void run() {
				try {
					client.stop();
					// cleared before the flag, so that a command the control thread starts next is kept
					currentCommand = null;
					isExecutingRequest.set(false);
				} catch (Exception exc) {}
			}}).start();
		}
	}
	
	@Override
	public void onStreamTimeout(Object context) {
		// network timeout
		Logger.LOGI(TAG, "RTSP stream timeout");
		// A timeout or communication error also ends playback, not only the request.
		stopCurrentCommand(true);
	}

	@Override
	public void onStreamingItemReceived(StreamingItem item, Object context) {
		Logger.LOGI(TAG, "RTSP stream item received");
	}

	@Override
	public void onStreamCommunicationError(Object context) {
		// rtsp communication failure
		Logger.LOGI(TAG, "RTSP stream communication error");
		stopCurrentCommand(true);
	}
	
	/**
	 * Decodes one unit into imgBitmap and returns true only when a frame was produced. mThreadLock
	 * keeps the playback thread and the streaming thread from using the decoder at the same time.
	 */
	public boolean decodeH264Nal(byte[] buffer, int size, long ts, StreamInformation streamInfo) {
		boolean res = false;
		mThreadLock.lock();
		try {
			// Reads the unit type from the fifth byte, the one after a four-byte start code.
			int nal_unit_type = buffer[4] & 0x1f;
			// The unit is copied into a direct buffer, which the native decoder reads.
			ByteBuffer bb = ByteBuffer.allocateDirect(size);
			bb.clear();
			bb.put(buffer, 0, size);
			mFFDec.consumeNalUnitsFromDirectBuffer(bb, size, ts);
			if (mFFDec.isFrameReady()) {
				int imgSize = mFFDec.getOutputByteSize();
				if (imgSize > 0) {
					// The buffer and RGB_565 bitmap are reallocated on the first frame and
					// whenever the decoded size changes.
					if (mVideoHeight != mFFDec.getHeight() || mVideoWidth != mFFDec.getWidth() || imgBuffer == null) {
						mVideoHeight = mFFDec.getHeight();
						mVideoWidth = mFFDec.getWidth();
						imgBuffer = new byte[imgSize];
						imgBitmap = Bitmap.createBitmap(mVideoWidth, mVideoHeight, Bitmap.Config.RGB_565);
						if (streamInfo != null)
							streamInfo.setResolution(mVideoWidth, mVideoHeight);
					}
					mFFDec.decodeFrameToByteArray(imgBuffer);
					ByteBuffer bbImg = ByteBuffer.wrap(imgBuffer, 0, imgSize);
					imgBitmap.copyPixelsFromBuffer(bbImg);
					res = true;
				}
			}
			if (streamInfo!=null) {
				// Passes whether the unit is something other than an SPS, together with its size.
				if (streamInfo.measureStreamParameters(nal_unit_type != H264_NALU_TYPE_SPS, size))
					Logger.LOGV(TAG, "FPS: " + streamInfo.getFpsString() + " " + streamInfo.getBpsString() + " " + streamInfo.getResolutionString());
			}
		} finally {
			mThreadLock.unlock();
		}
		return res;
	}

	/**
	 * One copied stream unit and its timestamp in milliseconds.
	 */
	private class CacheItem {
		public long timestamp;
		public byte[] buffer;
	}
	
	@Override
	public void naluReceived(byte[] buffer, int size, long ts, StreamInformation streamInfo) {
		// the stop thread may clear the command while the stream still delivers
		PlaybackCommand command = currentCommand;
		// Units that arrive after the stop thread has cleared the command are discarded.
		if (command == null)
			return;
		// A still request ends with its first decoded frame. That frame is reported with state
		// FIRST, and currentDate moves to its timestamp.
		if (command.Command == eCommand.GET_STILL_IMAGE) {
			boolean decoded = decodeH264Nal(buffer, size, ts, streamInfo);
			if (decoded && archiveEventListener != null) {
				Calendar cal = Calendar.getInstance();
				cal.setTimeInMillis(ts);
				IArchiveInterface.ArchiveData ad = new IArchiveInterface.ArchiveData();
				ad.archiveDataType = IArchiveInterface.eArchiveDataType.NORMAL;
				ad.bitmap = imgBitmap;
				ad.currentItemNo = 0;
				ad.progressPercent = 0;
				ad.state = ArchivePlayerState.FIRST;
				ad.timeStamp = currentDate = cal.getTime();
				ad.totalItemNo = 1;
				archiveEventListener.onArchiveItemReady(this, ad);
				
				// remove the current command completely
				stopCurrentCommand(true);
			}
		} else {
			
			// add to cache
			if (size > 22) {
				// Units of 22 bytes or fewer are not cached. The data is copied because the cache
				// outlives the caller's buffer.
				CacheItem c = new CacheItem();
				c.timestamp = ts;
				c.buffer = new byte[size];
				Calendar cal = Calendar.getInstance();
				cal.setTimeInMillis(ts);
				command.StreamItemsReceived++;
				command.Current = cal.getTime();
				System.arraycopy(buffer, 0, c.buffer, 0, size);
				mThreadLock.lock();
				frameCache.add(c);
				// The STREAMING check marks the cache full only once per stream. Units that arrive
				// before the stop completes are still cached.
				if (streamState == eStreamState.STREAMING && frameCache.size() > cacheMaxLevel) {
					Logger.LOGI(TAG, "Cache full!");
					// The restart point is this unit's time. getStream later requests the next
					// hour from it.
					lastStreamDate = cal.getTime();
					streamState = eStreamState.CACHE_FULL;
					stopCurrentCommand(false);
				}
				mThreadLock.unlock();
			}
		}
	}

}
