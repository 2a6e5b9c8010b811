/*
 * Plays back one recorded track of a camera archive server. A background viewer thread polls a
 * shared player state, turns it into an archive image request on the connector, then decodes H.264
 * frames or takes a ready bitmap and hands each item to the registered listener. The navigation
 * methods only set that state. The thread acts on it on its next pass and then sets it back to
 * STOP unless playing. For event tracks, openArchive and reloadEventList first fetch an event list
 * in an AsyncTask and start the thread only when the list arrives. openArchive must run first,
 * because it creates the connector that the thread and the event requests use.
 */
package com.ralretix.itrace.mgr;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;

import com.ralretix.itrace.codec.video.ffmpegH264Decoder;
import com.ralretix.itrace.mgr.data.HTImageHeader;
import com.ralretix.itrace.mgr.data.ReviewCamera;

import de.fenlenex.itraceheitelcommlib.database.dao.webapi.WebApiSiteArchiveEventDaoImpl;
import de.fenlenex.itraceheitelcommlib.domain.ArchiveTrack;
import de.fenlenex.itraceheitelcommlib.domain.SiteArchiveEvent;
import de.fenlenex.itraceheitelcommlib.viewer.ArchiveImageFunction;
import de.fenlenex.itraceheitelcommlib.viewer.ArchiveRecordingType;
import de.fenlenex.itraceheitelcommlib.viewer.DateHelper;
import de.fenlenex.itraceheitelcommlib.viewer.HTConnector;
import de.fenlenex.itraceheitelcommlib.viewer.HTDecoderException;
import de.fenlenex.itraceheitelcommlib.viewer.HTStreamResult;
import de.fenlenex.itraceheitelcommlib.viewer.HTViewQuality;
import de.fenlenex.itraceheitelcommlib.viewer.DraririxDeviceInfo;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import org.apache.http.client.ClientProtocolException;

public class DraririxArchiveEntry implements IArchiveEntry {

	private static final String TAG = DraririxArchiveEntry.class.getSimpleName();
	/**
	 * Number of events asked for in one list request. The two-direction request asks for half of
	 * it, 30 / 2 = 15, in each direction.
	 */
	private static int NUMBER_EVENTS = 30;

	private ArchiveTrack archiveTrack;
	private Date startDate;
	private Date endDate;
	private Date currentDate = null;
	private IArchiveInterface archiveEventListener;
	/**
	 * Command shared with the viewer thread. Navigation methods write it from the caller's thread,
	 * and the thread's loop reads it and resets it.
	 */
	private ArchivePlayerState state;

	private HTArchiveViewThread thread;
	private int progress = 0;
	/**
	 * Initially the track's count; later replaced by the server's "piccount" property. A value of
	 * 0 is treated as an unknown count when stepping forward or back.
	 */
	private int totalNumItems = 0;
	/**
	 * Set to Integer.MAX_VALUE on FIRST, so no picture counts as post-alarm until an alarm picture
	 * has been seen.
	 */
	private int alarmPicNo = 0;
	/**
	 * The server's "picnumber" for the last fetched picture.
	 */
	private int currentPicNo = 0;

	private HTConnector htConnector;

	/**
	 * Loop flag of the viewer thread. closeArchive and reloadEventList clear it so that join can
	 * return.
	 */
	private boolean runThread = false;

	private int index = 0;

	private DraririxDeviceInfo draririxDeviceInfo;

	private WebApiSiteArchiveEventDaoImpl siteArchiveEventDao;
	public int getProgress() {
		return progress;
	}

	public void setProgress(int progress) {
		this.progress = progress;
	}

	/**
	 * One decoder for the entry's lifetime, so SPS/PPS data sent once stays in effect for later
	 * frames.
	 */
	private ffmpegH264Decoder mFFDec = new ffmpegH264Decoder( 1 );

	/**
	 * Copy of the SPS/PPS last fed to the decoder. New parameters are sent only when a frame
	 * header carries different ones.
	 */
	private byte[] currentSPSPPS = null;
	boolean waitForIFrame = true;
	/**
	 * Pixel buffer and bitmap are reused across frames and reallocated only when the decoded size
	 * changes.
	 */
	byte[] imgBuffer = null;
	Bitmap imgBitmap = null;

	private boolean mUpdateImageSize = false;
	private int mVideoWidth = 0;
	private int mVideoHeight = 0;

	private long presentationTime = 0;

	/**
	 * Start, end and count come from the track as initial values; setTimestamps later overwrites
	 * them from server replies. The DAO turns event-list properties into SiteArchiveEvent objects.
	 */
	public DraririxArchiveEntry(DraririxDeviceInfo draririxDeviceInfo, ArchiveTrack at) {
		super();
		this.archiveTrack = at;
		this.draririxDeviceInfo = draririxDeviceInfo;
		startDate = at.getStartDate();
		endDate = at.getEndDate();
		totalNumItems = at.getCount();
		siteArchiveEventDao = new WebApiSiteArchiveEventDaoImpl();
	}

	@Override
	public String getDeviceName() {
		return draririxDeviceInfo.getDeviceInformation().getName();
	}

	@Override
	public String getDescription() {
		return null;
	}

	@Override
	public int getIndex() {
		return index;
	}

	@Override
	public void setIndex(int index) {
		this.index = index;
	}

	/**
	 * Lets the anonymous callbacks and the inner thread pass the outer entry to the listener.
	 */
	public IArchiveEntry getEntry() {
		return this;
	}

	@Override
	public void setDeviceController(Object controller) {
		// The controller must be a DraririxDeviceInfo, or the cast throws ClassCastException.
		draririxDeviceInfo = (DraririxDeviceInfo) controller;
	}

	@Override
	public List<ReviewCamera> getCameras() {
		return null;
	}

	@Override
	public void setReviewCamera(ReviewCamera camera) {

	}

	@Override
	public eArchiveType getArchiveType() {
		// Any track type other than CONTINUOUS is reported as EVENT.
		return archiveTrack.getType() == ArchiveRecordingType.CONTINUOUS ? IArchiveEntry.eArchiveType.CONTINUOUS : IArchiveEntry.eArchiveType.EVENT;
	}

	@Override
	public String getName() {
		return archiveTrack.getName();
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
		return totalNumItems;
	}

	@Override
	public void reloadEventList(Date startDate) {
		// Only event tracks reload; for continuous tracks the call does nothing. The list is
		// requested around the given date and the viewer thread is then restarted.
		if (archiveTrack.getType() == ArchiveRecordingType.EVENT) {
			final DraririxArchiveEntry entry = this;
			EventListRequestAsyncTask asyncTask = new EventListRequestAsyncTask(new EventListRequestAsyncTaskListener() {
				@Override
				public void onArchiveEventListRead(List<SiteArchiveEvent> eventList) {
					if (archiveEventListener == null)
						return; // closed while the events were read
					// the viewer thread of the opened archive ends before its successor starts
					runThread = false;
					if (thread != null) {
						try {
							// Blocks the calling thread until the old loop sees runThread false.
							// An interrupt skips the wait.
							thread.join();
						} catch (InterruptedException e) {
						}
					}
					thread = new HTArchiveViewThread(entry);
					runThread = true;
					// The new thread starts idle and waits for a navigation call.
					state = ArchivePlayerState.STOP;
					thread.start();

					archiveEventListener.onArchiveEventListRead(getEntry(), eventList);
				}
			});

			EventListRequest eventListRequest = new EventListRequest();
			eventListRequest.between = true;
			eventListRequest.date = startDate;
			asyncTask.execute(eventListRequest);
		}
	}

	@Override
	public void openArchive(final IArchiveInterface eventListener) {

		this.archiveEventListener = eventListener;

		// The connector must exist before the thread starts or an event request runs, since both
		// use htConnector.
		htConnector = HTConnector.create(draririxDeviceInfo.getCamServer(), HTViewQuality.POOR, 1, false);

		// Continuous tracks keep INITIALIZE, so the thread's first pass requests the last picture.
		// Event tracks replace it with STOP once their list arrives.
		state = ArchivePlayerState.INITIALIZE;

		if (archiveTrack.getType() == ArchiveRecordingType.EVENT) {
			final DraririxArchiveEntry entry = this;
			EventListRequestAsyncTask asyncTask = new EventListRequestAsyncTask(new EventListRequestAsyncTaskListener() {
				@Override
				public void onArchiveEventListRead(List<SiteArchiveEvent> eventList) {
					if (archiveEventListener == null)
						return; // closed while the events were read
					thread = new HTArchiveViewThread(entry);
					runThread = true;
					state = ArchivePlayerState.STOP;
					thread.start();

					eventListener.onArchiveEventListRead(getEntry(), eventList);
				}
			});

			EventListRequest eventListRequest = new EventListRequest();
			// One request for NUMBER_EVENTS events, with no date given.
			eventListRequest.between = false;
			eventListRequest.date = null;
			asyncTask.execute(eventListRequest);

			// Opening is reported right away, before the event list arrives and before the thread
			// exists.
			if (eventListener != null) {
				eventListener.onArchiveOpened(this, true);
			}
		} else {
			// Continuous tracks need no event list, so the thread starts at once.
			setStartDate(archiveTrack.getStartDate());
			setEndDate(archiveTrack.getEndDate());
			thread = new HTArchiveViewThread(this);
			runThread = true;
			thread.start();
			if (eventListener != null) {
				eventListener.onArchiveOpened(this, true);
			}
		}
	}

	@Override
	public void closeArchive() {
		// The listener is cleared first so that a pending event-list callback returns early and
		// the thread stops reporting items.
		this.archiveEventListener = null;
		state = ArchivePlayerState.STOP;
		runThread = false;
		boolean retry = true;
		if(this.thread != null) {
			// Retries the join after each interrupt until the thread has ended.
			while(retry) {
	
				try {
					thread.join();
					thread = null;
					retry=false;
				} catch (InterruptedException e) {
	
				}
			}
		}
	}

	@Override
	public boolean restart() {
		// The thread re-requests the opening image on its next pass.
		state = ArchivePlayerState.INITIALIZE;
		return true;
	}

	@Override
	public boolean gotoFirst() {
		state = ArchivePlayerState.FIRST;
		return true;
	}

	@Override
	public boolean gotoPrev() {
		state = ArchivePlayerState.PREVIOUS;
		return true;
	}

	@Override
	public boolean gotoNext() {
		state = ArchivePlayerState.NEXT;
		return true;
	}

	@Override
	public boolean gotoLast() {
		state = ArchivePlayerState.LAST;
		return true;
	}

	@Override
	public boolean gotoTimestamp(Date timestamp) {
		// The date is set before the state, so the thread reads the new timestamp when it sees
		// TIMESTAMP.
		this.setCurrentDate(timestamp);
		state = ArchivePlayerState.TIMESTAMP;
		return true;
	}

	@Override
	public boolean play() {
		state = ArchivePlayerState.PLAY;
		return true;
	}

	@Override
	public boolean pause() {
		// Pausing uses STOP, the same idle state the thread falls back to after every single
		// command.
		state = ArchivePlayerState.STOP;
		return true;
	}

	@Override
	public boolean isPlaying() {
		return state == ArchivePlayerState.PLAY;
	}

	/**
	 * Copies the properties of a server reply into the entry's dates and counters, then recomputes
	 * progress. When the properties are empty, only progress is recomputed.
	 */
	private void setTimestamps(Properties properties) {

		if (archiveTrack.getType() == ArchiveRecordingType.CONTINUOUS) {
			if (properties.getProperty("timestamp_start") != null) {
				setStartDate(DateHelper.strToDate(properties.getProperty("timestamp_start")));
				if (archiveTrack.getType() == ArchiveRecordingType.EVENT) {
					setStartDate(DateHelper.addSeconds(getStartDate(), 1));

				}
			}
		}

		if (properties.getProperty("timestamp") != null) {
			setCurrentDate(DateHelper.strToDate(properties.getProperty("timestamp")));
		}

		if (properties.getProperty("timestamp_end") != null) {
			setEndDate(DateHelper.strToDate(properties.getProperty("timestamp_end")));
		}

		if (properties.getProperty("picnumber") != null) {
			currentPicNo = Integer.parseInt(properties.getProperty("picnumber"));
		}

		if (properties.getProperty("piccount") != null) {
			totalNumItems = Integer.parseInt(properties.getProperty("piccount"));
		} else {
			// If the server gives no piccount after a LAST request while the count is unknown, the
			// last picture's number becomes the count. For example, picnumber 120 sets
			// totalNumItems and currentPicNo to 120.
			if( state == ArchivePlayerState.LAST && properties.getProperty("picnumber") != null && totalNumItems == 0 ) {
				totalNumItems = Integer.parseInt(properties.getProperty("picnumber"));
				currentPicNo = totalNumItems;
			}
		}

		// Example: picture 25 of 200 gives 12.5, which rounds to 13.
		setProgress((int) Math.round(((float) currentPicNo / (float) totalNumItems) * 100.0));
	}

	@Override
	public Date getCurrentDate() {
		return currentDate;
	}

	@Override
	public void setCurrentDate(Date currentDate) {
		this.currentDate = currentDate;
	}

	public Date getStartDate() {
		return startDate;
	}

	@Override
	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public Date getEndDate() {
		return endDate;
	}

	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}

	public class HTArchiveViewThread extends Thread {

		private final DraririxArchiveEntry parentArchive;

		public HTArchiveViewThread(DraririxArchiveEntry parent) {
			parentArchive = parent;
		}

		/**
		 * Each pass maps the state to an archive function, fetches data or reuses buffered data,
		 * resets the state, builds an ArchiveData and calls the listener. Idle passes sleep 50 ms.
		 * result and nCurrentFrame survive across passes, so NEXT can step through frames already
		 * received.
		 */
		@Override
		public void run() {

			int nCurrentFrame = 0;
			HTStreamResult result = null;
			// The session id and connector are read once when the thread starts.
			String sessionId = draririxDeviceInfo.getSessionId();
			HTConnector htConn = htConnector;

			while (runThread) {

				// A null state is treated as a request for the first picture.
				if (state == null)
					state = ArchivePlayerState.FIRST;

				if (state != ArchivePlayerState.STOP) {

					// Playback stops at or past the last picture, for example when currentPicNo is
					// 200 of 200.
					if ((currentPicNo > 0) && (currentPicNo >= totalNumItems)) {
						if (state == ArchivePlayerState.PLAY)
							state = ArchivePlayerState.STOP;
					}

					ArchiveImageFunction function = ArchiveImageFunction.NOOP;
					switch (state) {
					case TIMESTAMP:
						function = ArchiveImageFunction.TIMESTAMP;
						break;
					case FIRST:
						function = ArchiveImageFunction.FIRST;
						alarmPicNo = Integer.MAX_VALUE;
						break;
					case TIMESTAMP_AND_PLAY:
						function = ArchiveImageFunction.TIMESTAMP;
						break;
					case PLAY:
					case NEXT:
						// NEXT runs while below the count or when the count is unknown (0).
						// Otherwise the function is NOOP, the state stays as it is, and the pass
						// only sleeps.
						if (!((currentPicNo < totalNumItems) || (totalNumItems == 0)))
							function = ArchiveImageFunction.NOOP;
						else
							function = ArchiveImageFunction.NEXT;
						break;
					case PREVIOUS:
						// PREVIOUS runs while above picture 1 or when the count is unknown.
						if (!((currentPicNo > 1) || (totalNumItems == 0)))
							function = ArchiveImageFunction.NOOP;
						else
							function = ArchiveImageFunction.PREVIOUS;
						break;
					case LAST:
						function = ArchiveImageFunction.LAST;
						break;
					// Covers INITIALIZE. Mapping it to TIMESTAMP makes it non-NOOP, so the
					// INITIALIZE branch below runs.
					default:
						function = ArchiveImageFunction.TIMESTAMP;
						break;
					}

					if (function != ArchiveImageFunction.NOOP) {
						try {

							Properties properties = new Properties();

							boolean requestedData = false;

							try {
								// Event tracks open at the track start date by TIMESTAMP;
								// continuous tracks open with LAST and no date.
								if (state == ArchivePlayerState.INITIALIZE) {
									requestedData = true;
									result = htConn.getSiteArchiveImage(sessionId, archiveTrack.getTrackNumber(), archiveTrack.getType(), archiveTrack.getType() == ArchiveRecordingType.EVENT ? ArchiveImageFunction.TIMESTAMP : ArchiveImageFunction.LAST,
											archiveTrack.getType() == ArchiveRecordingType.EVENT ? getStartDate() : null, false, true, draririxDeviceInfo.getArchivePassword1(), draririxDeviceInfo.getArchivePassword2(), properties);
								} else if (function == ArchiveImageFunction.FIRST && archiveTrack.getStartDate() != null) {

									requestedData = true;
									// When the previous result was H.264, FIRST goes through
									// getNextIFrame so that decoding starts at an I-frame. This
									// branch needs a track start date; otherwise FIRST falls to
									// the final request with no date.
									if (result != null && result.isH264) {
										requestedData = true;
										result = getNextIFrame(ArchiveImageFunction.FIRST, properties);
									} else {
										result = htConn.getSiteArchiveImage(sessionId, archiveTrack.getTrackNumber(), archiveTrack.getType(), ArchiveImageFunction.FIRST, getStartDate(), false, false, draririxDeviceInfo.getArchivePassword1(),
												draririxDeviceInfo.getArchivePassword2(), properties);
									}
								} else if (function == ArchiveImageFunction.TIMESTAMP) {

									requestedData = true;
									result = htConn.getSiteArchiveImage(sessionId, archiveTrack.getTrackNumber(), archiveTrack.getType(), ArchiveImageFunction.TIMESTAMP, getCurrentDate(), false, false, draririxDeviceInfo.getArchivePassword1(),
											draririxDeviceInfo.getArchivePassword2(), properties);
								} else if (function == ArchiveImageFunction.NEXT) {

									// Use the next buffered H.264 frame if there is one, otherwise fetch more
									if (result != null && result.isH264 && result.h264Data != null && result.h264Data.size() > (nCurrentFrame + 1)) {
										// Example: with 4 frames buffered and nCurrentFrame at 1,
										// the pass shows frame 2 without a request.
										nCurrentFrame++;
									} else {
										requestedData = true;

										result = htConn.getSiteArchiveImage(sessionId, archiveTrack.getTrackNumber(), archiveTrack.getType(), ArchiveImageFunction.NEXT, null, false, false, draririxDeviceInfo.getArchivePassword1(),
												draririxDeviceInfo.getArchivePassword2(), properties);

									}

								} else if (function == ArchiveImageFunction.PREVIOUS) {

									// Backward steps in H.264 also go through getNextIFrame, so
									// the shown frame starts at an I-frame.
									if (result != null && result.isH264) {
										requestedData = true;
										result = getNextIFrame(ArchiveImageFunction.PREVIOUS, properties);
									} else {
										requestedData = true;
										result = htConn.getSiteArchiveImage(sessionId, archiveTrack.getTrackNumber(), archiveTrack.getType(), ArchiveImageFunction.PREVIOUS, null, false, false, draririxDeviceInfo.getArchivePassword1(),
												draririxDeviceInfo.getArchivePassword2(), properties);

									}
								} else {
									requestedData = true;
									result = htConn.getSiteArchiveImage(sessionId, archiveTrack.getTrackNumber(), archiveTrack.getType(), function, null, false, false, draririxDeviceInfo.getArchivePassword1(),
											draririxDeviceInfo.getArchivePassword2(), properties);
								}
								// Also runs after a buffered NEXT step; those properties are
								// empty, so only progress is recomputed.
								setTimestamps(properties);

							} catch (ClientProtocolException e) {

								// Protocol and decoder errors become a null result. The item is
								// then reported without an image, and the request branch below
								// stops playback.
								result = null;
							} catch (HTDecoderException e) {

								result = null;
							}

							// A new request restarts at its first frame. A request that returns
							// nothing stops playback.
							if (requestedData) {
								if (result == null) {
									state = ArchivePlayerState.STOP;
								}

								// this is just for proper next and previous
								// handling
								nCurrentFrame = 0;
							}

							// After the seek, TIMESTAMP_AND_PLAY continues as PLAY. Every other
							// non-PLAY state drops back to STOP, so each navigation command runs
							// once.
							if (state == ArchivePlayerState.TIMESTAMP_AND_PLAY)
								state = ArchivePlayerState.PLAY;

							if (state != ArchivePlayerState.PLAY)
								state = ArchivePlayerState.STOP;

							// we reached end and datacount > 0
							if ((currentPicNo > 0) && (currentPicNo >= totalNumItems)) {
								if (state == ArchivePlayerState.PLAY)
									state = ArchivePlayerState.STOP;
							}

							// A closed archive gets no items.
							if (archiveEventListener != null) {

								// Call listener to update image on screen
								IArchiveInterface.ArchiveData ad = new IArchiveInterface.ArchiveData();
								ad.state = state;
								if (result != null && result.isH264) {
									if (result.h264Data != null && result.h264Data.size() > 0 && result.h264Data.size() > nCurrentFrame) {
										byte[] h264data = result.h264Data.get(nCurrentFrame);
										HTImageHeader header = HTImageHeader.getHeader(h264data);
										// Checks that the image slice given by the header lies
										// inside the frame array before it is copied.
										if (header != null && header.SPSPPS != null && header.OffsetToImageData >= 0 && header.ImageSize >= 0
												&& header.OffsetToImageData <= h264data.length && header.ImageSize <= h264data.length - header.OffsetToImageData) {
											// Send SPS/PPS data
											if (currentSPSPPS == null || !Arrays.equals(currentSPSPPS, header.SPSPPS)) {

												currentSPSPPS = new byte[header.SPSPPS.length];
												System.arraycopy(header.SPSPPS, 0, currentSPSPPS, 0, header.SPSPPS.length);

												// The decoder takes a direct buffer, so the bytes
												// are copied into one.
												ByteBuffer buffer = ByteBuffer.allocateDirect(currentSPSPPS.length);
												buffer.clear();
												buffer.put(currentSPSPPS, 0, currentSPSPPS.length);
												mFFDec.consumeNalUnitsFromDirectBuffer(buffer, currentSPSPPS.length,0);												
											}
											// Send data
										
											ByteBuffer imgbuffer = ByteBuffer.allocateDirect(header.ImageSize);
											imgbuffer.clear();
											imgbuffer.put(h264data, header.OffsetToImageData, header.ImageSize);
											mFFDec.consumeNalUnitsFromDirectBuffer(imgbuffer, header.ImageSize, presentationTime);

											// The listener is still called when the decoder has no
											// frame ready; the item then carries no bitmap.
											if (mFFDec.isFrameReady()) {
												Log.d(TAG, "Decoded image of type:" + header.FrameType);
												int imgSize = mFFDec.getOutputByteSize();
												if (imgSize > 0) {
													// Check if dimension has
													// changed
													if (mVideoHeight != mFFDec.getHeight() || mVideoWidth != mFFDec.getWidth() || imgBuffer == null) {
														mVideoHeight = mFFDec.getHeight();
														mVideoWidth = mFFDec.getWidth();
														imgBuffer = new byte[imgSize];

														imgBitmap = Bitmap.createBitmap(mVideoWidth, mVideoHeight, Bitmap.Config.RGB_565);
													}

													mFFDec.decodeFrameToByteArray(imgBuffer);

													java.nio.Buffer pixelBuffer = ByteBuffer.wrap(imgBuffer, 0, imgSize);
													imgBitmap.copyPixelsFromBuffer(pixelBuffer);
													ad.bitmap = imgBitmap;
													// Adds the offset into the buffered frames. For
													// example, picnumber 40 with the third buffered
													// frame (index 2) gives item 42.
													ad.currentItemNo = currentPicNo + nCurrentFrame;
												}
											}
										}

									} else
										ad.currentItemNo = -1;
								} else {
									if (result != null && result.bitmap != null)
										ad.bitmap = result.bitmap;
									else
										ad.bitmap = null;

									// A picture without a bitmap is reported as item -1.
									ad.currentItemNo = (ad.bitmap != null) ? currentPicNo : -1;
								}
								ad.progressPercent = getProgress();
								ad.timeStamp = getCurrentDate();
								ad.totalItemNo = totalNumItems;

								// Event pictures are PRE_ALARM by default and POST_ALARM after the
								// alarm picture number. A reply with alarmpic "1" is ALARM and
								// records that picture's number.
								if (archiveTrack.getType() == ArchiveRecordingType.EVENT) {
									ad.archiveDataType = IArchiveInterface.eArchiveDataType.PRE_ALARM;
									if (currentPicNo > alarmPicNo)
										ad.archiveDataType = IArchiveInterface.eArchiveDataType.POST_ALARM;
									if (properties.getProperty("alarmpic") != null) {
										if (properties.getProperty("alarmpic").compareTo("1") == 0) {
											ad.archiveDataType = IArchiveInterface.eArchiveDataType.ALARM;
											alarmPicNo = currentPicNo;
										}
									}
								} else {
									ad.archiveDataType = IArchiveInterface.eArchiveDataType.NORMAL;
								}

								archiveEventListener.onArchiveItemReady(getEntry(), ad);
							}
						} catch (SocketTimeoutException ste) {
						} catch (IOException e) {
							// Other I/O errors are reported and stop playback, but only while a
							// listener is set.
							if (archiveEventListener != null) {
								archiveEventListener.onArchiveItemFailed(getEntry());
								state = ArchivePlayerState.STOP;

							}
						} catch (Throwable e) {
							// Any other error is rethrown and ends the thread.
							throw e;

						}
						// Lets other threads run after each handled command.
						yield();
					} else {
						try {
							// A NOOP function waits 50 ms before the state is checked again.
							sleep(50);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				} else {
					yield();
					try {
						sleep(50);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}

	}

	/**
	 * Runs createEventList off the calling thread. The listener gets the list in onPostExecute, or
	 * null when an IOException occurred.
	 */
	private class EventListRequestAsyncTask extends AsyncTask<EventListRequest, Void, List<SiteArchiveEvent>> {

		final EventListRequestAsyncTaskListener listener;

		public EventListRequestAsyncTask(EventListRequestAsyncTaskListener listener) {
			this.listener = listener;
		}

		@Override
		protected List<SiteArchiveEvent> doInBackground(EventListRequest... paras) {
			EventListRequest elr = paras[0];
			List<SiteArchiveEvent> eventList = null;
			try {
				eventList = createEventList(elr);
			} catch (IOException e) {
				e.printStackTrace();
			}
			return eventList;
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected void onProgressUpdate(Void... values) {
	    }

		@Override
		protected void onPostExecute(List<SiteArchiveEvent> result) {
			if (listener != null) {
				listener.onArchiveEventListRead(result);
			}
		}
	}

	private interface EventListRequestAsyncTaskListener {
		void onArchiveEventListRead(List<SiteArchiveEvent> eventList);
	}

	/**
	 * between selects the two-direction request around date; otherwise one request is made.
	 */
	private class EventListRequest {
		public Date date;
		public boolean between;
	}

	// Requests frames and drops those before the first I-frame; retries in the
	// matching direction when frames without an I-frame were returned, until the
	// archive's first or last picture
	private HTStreamResult getNextIFrame(ArchiveImageFunction function, Properties properties) {

		HTStreamResult result = null;
		try {
			// An IOException leaves result null, and the check below returns null.
			result = htConnector.getSiteArchiveImage(draririxDeviceInfo.getSessionId(), archiveTrack.getTrackNumber(), archiveTrack.getType(), function, null, false, false, draririxDeviceInfo.getArchivePassword1(), draririxDeviceInfo.getArchivePassword2(),
					properties);
		} catch (IOException e) {
			e.printStackTrace();
		}

		if (result != null && result.isH264 && result.h264Data != null && result.h264Data.size() > 0) {
			int nIFrameIndex = -1;
			int nItem= 0;
			for (byte[] data : result.h264Data) {
				HTImageHeader h = HTImageHeader.getHeader(data);
				// The first frame whose header type is 5 is taken as the I-frame to start from.
				if (h.FrameType == 5) {
					nIFrameIndex = nItem;
					break;
				}
				nItem++;
			}
			// Handle proper index frames
			if (nIFrameIndex != -1) {
				// Frames before the I-frame are removed from the front. For example, an I-frame at
				// index 3 means three removals.
				if (nIFrameIndex > 0) {
					for (int i = 0; i < nIFrameIndex; i++)
						result.h264Data.remove(0);
				}
				return result;
			}
		}

		// nothing to retry: no frames (the request failed), or no picture further in the retry's direction
		boolean backwards = function == ArchiveImageFunction.PREVIOUS || function == ArchiveImageFunction.LAST;
		String picNumber = properties.getProperty("picnumber");
		if (result == null || !result.isH264 || picNumber != null && picNumber.equals(backwards ? "1" : properties.getProperty("piccount")))
			return result;

		if (function == ArchiveImageFunction.NEXT) {
			Log.d( TAG, "Try next" );
			// Clears the properties so that the retry's reply is not mixed with the last one.
			properties.clear();
			result = getNextIFrame(ArchiveImageFunction.NEXT, properties);
		}else if(function == ArchiveImageFunction.PREVIOUS){
			Log.d( TAG, "Try previous" );
			properties.clear();
			result = getNextIFrame(ArchiveImageFunction.PREVIOUS, properties);
		}else if(function == ArchiveImageFunction.FIRST){
			Log.d( TAG, "Try next after first" );
			properties.clear();
			// After FIRST the search continues forward, and after LAST it continues backward.
			result = getNextIFrame(ArchiveImageFunction.NEXT, properties);
		}else if(function == ArchiveImageFunction.LAST){
			Log.d( TAG, "Try previous after last" );
			properties.clear();
			result = getNextIFrame(ArchiveImageFunction.PREVIOUS, properties);
		}

		return result;
	}

	/**
	 * The two-direction mode fetches 15 events with the flag false and 15 with the flag true, then
	 * merges them. For example, lists [a,b] and [c,d] become [b,a], then [b,a,c,d], then
	 * [d,c,a,b]. The reverse calls need the DAO to return modifiable lists.
	 */
	private List<SiteArchiveEvent> createEventList(EventListRequest eventListRequest) throws IOException {
		String sessionId = draririxDeviceInfo.getSessionId();

		List<SiteArchiveEvent> eventList;
		if (!eventListRequest.between) {
			Properties getEventProperties = htConnector.getSiteArchiveEventList(sessionId, archiveTrack.getTrackNumber(), false, null, eventListRequest.date, NUMBER_EVENTS, draririxDeviceInfo.getArchivePassword1(),
					draririxDeviceInfo.getArchivePassword2());
			eventList = siteArchiveEventDao.getEvents(getEventProperties);
		} else {
			Properties getEventProperties = htConnector.getSiteArchiveEventList(sessionId, archiveTrack.getTrackNumber(), false, eventListRequest.date, null, Math.round(NUMBER_EVENTS / 2), draririxDeviceInfo.getArchivePassword1(),
					draririxDeviceInfo.getArchivePassword2());
			eventList = siteArchiveEventDao.getEvents(getEventProperties);
			Collections.reverse(eventList);
			getEventProperties = htConnector.getSiteArchiveEventList(sessionId, archiveTrack.getTrackNumber(), true, eventListRequest.date, null, Math.round(NUMBER_EVENTS / 2), draririxDeviceInfo.getArchivePassword1(), draririxDeviceInfo.getArchivePassword2());
			List<SiteArchiveEvent> eventListAfter = siteArchiveEventDao.getEvents(getEventProperties);
			eventList.addAll(eventListAfter);

			Collections.reverse(eventList);
		}

		if (eventListRequest.date != null) {
			int selectedIndex = eventList.size() - 1;

			for (int i = eventList.size() - 1; i >= 0; i--) {
				Date date = eventList.get(i).getTimestamp();

				if (!eventList.get(i).getTimestamp().before(eventListRequest.date)) {
					if (eventList.get(i).getTimestamp().equals(eventListRequest.date)) {
					}
				}

			}
		}
		return eventList;
	}

}
