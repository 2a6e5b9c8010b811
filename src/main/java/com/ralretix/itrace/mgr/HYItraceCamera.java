/*
 * Adapts a camera controller into a live-stream camera. Starting a stream stops any previous one,
 * builds a StreamingClient and connects it on a worker thread. NAL units that the client hands
 * back are decoded into a reused RGB_565 bitmap, which is forwarded together with audio and stream
 * events to the registered ICameraEvents receiver. A ReentrantLock orders start, stop, the connect
 * thread and decoding, so all of them see the same mStarted and client. Quality is either a preset
 * or a dynamic width/height/fps/quality set pushed to the controller, and audio, PTZ and
 * permission queries delegate to the controller or client.
 */
package com.ralretix.itrace.mgr;

import android.graphics.Bitmap;

import com.ralretix.itrace.codec.video.ffmpegH264Decoder;
import com.ralretix.itrace.communication.controllers.HYCameraController;
import com.ralretix.itrace.communication.data.HYStreamQuality;
import com.ralretix.itrace.globals.FT2Properties;
import com.ralretix.itrace.mgr.ICameraEvents.EStreamingType;
import com.ralretix.itrace.mgr.ICameraEvents.StreamingData;
import com.ralretix.itrace.streaming.IStreamingEvents;
import com.ralretix.itrace.streaming.NALUReceivedEvent;
import com.ralretix.itrace.streaming.StreamInformation;
import com.ralretix.itrace.streaming.StreamingClient;
import com.ralretix.itrace.util.Logger;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

public class HYItraceCamera implements ICamera, IStreamingEvents, HYAudioTransmitterEvents, NALUReceivedEvent {
	
	private final static String TAG = "itrace_HYItraceCamera";
	
	/**
	 * Units of this type are reported to measureStreamParameters with a false first argument, so
	 * parameter sets are told apart from picture data in the statistics.
	 */
	private final static int H264_NALU_TYPE_SPS = 7;
	
	private int mIndex;
	private HYCameraController mController;
	private LiveStreamQuality mCurrentQuality = LiveStreamQuality.MEDIUM;
	private ICameraEvents mEventReceiver = null;
	private StreamingClient mStreamingClient = null;
  private HYAudioTransmitter mAudioTransmitter = null;
  /**
   * Set by the two width/height/fps/quality methods; while non-null, startLiveStream sends it to
   * the controller instead of the requested preset.
   */
  private HYStreamQuality mDynamicQuality = null;
  /**
   * Set true at the end of the locked setup in startLiveStream and false in stopLiveStream; the
   * connect thread and the decoder read it under mThreadLock.
   */
  private Boolean mStarted;
  private StreamInformation mStreamInformation;
  private boolean mAudioPlaybackEnabled;
  
  private ffmpegH264Decoder mFFDec = new ffmpegH264Decoder(1);
  /**
   * Raised on every start so that the first decoded frame of a stream reports its resolution to
   * the StreamInformation exactly once.
   */
  private boolean mUpdateImageSize = false;
  private int mVideoWidth = 0;
  private int mVideoHeight = 0;
  
  /**
   * The buffer and bitmap are reused across frames and are reallocated only when the decoded size
   * changes; receivers get this same Bitmap instance for every frame.
   */
  byte[] imgBuffer = null;
  Bitmap imgBitmap = null;
  private ReentrantLock mThreadLock = null;
  /**
   * Copied into each new StreamingClient at start, so a change takes effect on the next start.
   */
  private boolean mEnableOverflowDetection = false;
  
	public HYItraceCamera(int index, HYCameraController controller) {
	  mController = controller;
	  mIndex = index;
	  mStreamInformation = new StreamInformation();
	  mAudioPlaybackEnabled = false;
	  mThreadLock = new ReentrantLock();
	}
	
  @Override
  public boolean canSetDynamicQuality() {
    return true;
  }

  @Override
  public void setEnableOverflowDetection(boolean detect) {
    mEnableOverflowDetection = detect;
  }
  
  @Override
  public boolean startLiveStream(int width, int height, int fps, int quality) {
    HYStreamQuality q = new HYStreamQuality();
    mDynamicQuality = q.dynamic(width, height, fps, quality);
    // Because mDynamicQuality is already set, the preset passed here is not sent, and since
    // setQuality(LiveStreamQuality) is skipped, mCurrentQuality also keeps its old value.
    return startLiveStream(LiveStreamQuality.LOW); // will be overwritten later in this call
  }
  
  @Override
  public void setQuality(int width, int height, int fps, int quality) {
    HYStreamQuality q = new HYStreamQuality();
    mDynamicQuality = q.dynamic(width, height, fps, quality); 
    if (mController != null) {
      mController.setStreamQuality(mDynamicQuality);
    } else {
      Logger.LOGE(TAG, "Camera controller not ready");
    }
  }
  
  @Override
	public boolean startLiveStream(final LiveStreamQuality quality) {
	  // Stops and releases any running client first; stopLiveStream takes and releases the lock
	  // itself, so it is called before locking here.
	  stopLiveStream();
	  mThreadLock.lock(); 

    mUpdateImageSize = true;
    mStreamInformation.reset();
	  // The client decodes back into this object through naluReceived and shares
	  // mStreamInformation, which was reset just above for the new stream.
	  mStreamingClient = new StreamingClient(this, mStreamInformation);
	  mStreamingClient.setStreamingEventHandler(this, null);
	  mStreamingClient.setEnableOverflowDetection(mEnableOverflowDetection);
	  // Captured so the worker can tell whether a later start has replaced mStreamingClient before
	  // it connects.
	  final StreamingClient client = mStreamingClient;

    // The worker blocks on mThreadLock until the unlock below, so by the time it checks, mStarted
    // has been set true.
    Thread thr = new Thread(new Runnable() {
      @Override
      public void run() {
        // under the lock: a stop or a newer start that came first leaves this client unstarted
        mThreadLock.lock();
        try {
          if (mStarted && client == mStreamingClient && mController.getIsConnected()) {
            String url = "rtsp://" + mController.getConnectionIP() + ":" + mController.getConnectionRTSPPort() + "/live?camera=" + String.valueOf(mIndex);
            String user = mController.getUserId();
            String password = mController.getPassword();
            boolean ret = client.setUrl(url, user, password);
            if (ret) {
              client.start();
            }
          }
        } catch (Exception ex) {
          // A failure here only prints the stack trace; no streaming event is sent and the client
          // stays unstarted.
          ex.printStackTrace();
        } finally {
          mThreadLock.unlock();
        }
      }
    });
    thr.start();

    mStarted = true;
    mThreadLock.unlock();

	  // if dynamic quality, set it now as preset
    if (mDynamicQuality != null) {
      if (mController != null) {
        mController.setStreamQuality(mDynamicQuality);
      } else {
        Logger.LOGE(TAG, "Camera controller not ready");
      }
    } else {
  	  // The preset path also records the preset in mCurrentQuality.
  	  setQuality(quality);
    }
    
    // Returns false in every case; whether the stream really started is reported later through
    // onStreamStarted.
    return false;
	}
	
	/**
	 * Runs on the streaming client's thread and returns true only when this unit completed a frame
	 * that was copied into imgBitmap.
	 */
	public boolean decodeH264Nal(byte[] nalBuf, int nalLen, long presentationTimeUs, StreamInformation streamInformation) {
	  boolean res = false;
	  mThreadLock.lock();
    try {
      if (mStarted) {
        // Byte 4 is the header byte after a four-byte start code, and its low five bits are the
        // unit type, e.g. 0x67 & 0x1f = 7 (SPS); nalBuf must therefore hold at least five bytes.
        int nal_unit_type = nalBuf[4] & 0x1f;

        Logger.LOGD(TAG, "in: decode NAL unit_type " + nal_unit_type + " frame# " + presentationTimeUs);
        // A fresh direct buffer is made for each unit because the decoder consumes from a direct
        // buffer.
        ByteBuffer buffer = ByteBuffer.allocateDirect(nalLen);
        buffer.clear();
        buffer.put(nalBuf, 0, nalLen);

        mFFDec.consumeNalUnitsFromDirectBuffer(buffer, nalLen, presentationTimeUs);
        if (mFFDec.isFrameReady()) {
          int imgSize = mFFDec.getOutputByteSize();
          if ((imgSize > 0)) {
            // Reallocation happens on the first frame or when the decoder reports new dimensions,
            // e.g. a switch from 640x480 to 1280x720 replaces both the byte array and the bitmap.
            if ((mVideoHeight != mFFDec.getHeight()) || (mVideoWidth != mFFDec.getWidth()) || (imgBuffer == null)) {
              mVideoHeight = mFFDec.getHeight();
              mVideoWidth = mFFDec.getWidth();
              imgBuffer = new byte[imgSize];
              imgBitmap = Bitmap.createBitmap(mVideoWidth, mVideoHeight, Bitmap.Config.RGB_565);
            }
            if (mUpdateImageSize) {
              if (streamInformation != null)
                streamInformation.setResolution(mVideoWidth, mVideoHeight);
              mUpdateImageSize = false;
            }

            // The bitmap is overwritten in place, so a receiver still holding the previous frame's
            // reference sees the new pixels.
            mFFDec.decodeFrameToByteArray(imgBuffer);
            Buffer pixelBuffer = ByteBuffer.wrap(imgBuffer, 0, imgSize);
            imgBitmap.copyPixelsFromBuffer(pixelBuffer);
            res = true;
          }
        }
        // Statistics are taken for every unit, including ones that produced no frame.
        if (streamInformation != null) {
          if (streamInformation.measureStreamParameters((nal_unit_type != H264_NALU_TYPE_SPS), nalLen)) {
            Logger.LOGV(TAG, "FPS: " + streamInformation.getFpsString() + " " + streamInformation.getBpsString() + " " + streamInformation.getResolutionString());
          }
        }
      } else {
        // Units that arrive after stopLiveStream are dropped here.
        Logger.LOGE(TAG, "decodeNalAndDisplay() while not mStarted");
      }
    } finally {
      mThreadLock.unlock();
    }
    return res;
  }

  @Override
  public void naluReceived(byte[] nalBuf, int nalLen, long presentationTimeUs, StreamInformation streamInformation) {
    // The receiver is notified outside the lock and only when a full frame was decoded.
    boolean decoded = decodeH264Nal(nalBuf, nalLen, presentationTimeUs, streamInformation);
    if (decoded && (mEventReceiver != null)) {
      StreamingData data = new StreamingData();
      data.presentationTimeUs = presentationTimeUs;
      data.bitmap = imgBitmap;
      mEventReceiver.OnStreamingItemReceived(this, EStreamingType.FT2_H264, data);
    }
  }
  
  @Override
	public void stopLiveStream()  {
    Logger.LOGI(TAG, "StopLiveStream:" + mController.name());
    mThreadLock.lock();

	  Logger.LOGD(TAG, mController.name() + " locked...ok");
	  
	  // Only a running client is stopped, together with audio transmit and playback; the client
	  // reference is kept, so the audio queries still consult it afterwards.
	  if (mStreamingClient != null) {
	    if (mStreamingClient.isRunning()) {
	      mStreamingClient.stop();
	      stopAudioTransmit();
	      if (mAudioPlaybackEnabled) {
	        stopAudioPlayback();
	        mAudioPlaybackEnabled = false;
	      }
	    } else {
	      Logger.LOGE(TAG, "stopLiveStream but not running.");
	    }
	  }
    // The controller's stream quality is reset even when no client was running.
    mController.resetStreamQuality();
    mStarted = false;
    mAudioPlaybackEnabled = false; // by now stopped playback, so clear the field

    mThreadLock.unlock();
    Logger.LOGI(TAG, "StopLiveStream:" + mController.name() + " done!");
	}

	@Override
	public void setCameraEventHandler(ICameraEvents eventHandler) {
	  mEventReceiver = eventHandler;
	}

	@Override
	public void setQuality(LiveStreamQuality quality) {
	  // The value is stored before it is validated, so an unmatched value is kept even though
	  // nothing is sent.
	  mCurrentQuality = quality;
	  HYStreamQuality q;
	  switch (quality) {
	    case HIGH:
	      q = HYStreamQuality.high();
	      break;
	    case MEDIUM:
	      q = HYStreamQuality.medium();
	      break;
	    case LOW:
	      q = HYStreamQuality.low();
	      break;
	    default:
	      Logger.LOGE(TAG, "Invalid quality!");
	      return;
	  }
    if (mController != null) {
      mController.setStreamQuality(q);
    } else {
      Logger.LOGE(TAG, "Camera controller not ready");
    }
  }

	@Override
	public boolean canSetQuality() {
		return true;
	}

	@Override
	public LiveStreamQuality getQuality() {
		return mCurrentQuality;
	}

	@Override
	public boolean hasAudioPlayback() {
	  boolean result = false;
	  if (mStreamingClient != null) {
	    // The client's codec id decides whether the stream carries audio.
	    result = FT2Properties.Codec.hasAudio(mStreamingClient.getCodec());
	  }
		return result;
	}

	@Override
	public AudioCodecInformation getAudioPlaybackCodecInformation() {
	  AudioCodecInformation result = null;
	  if (mStreamingClient != null) {
	    int codecId = mStreamingClient.getCodec();
	    result = new AudioCodecInformation();
	    result.codec = FT2Properties.Codec.getAudioCodecString(codecId);
	    result.channels = FT2Properties.Codec.getAudioCodecChannels(codecId);
	    result.sampleRate = FT2Properties.Codec.getAudioCodecSampleRate(codecId);
	    result.bitsPerSample = FT2Properties.Codec.getAudioCodecBitsPerSample(codecId);
	  }
		return result;
	}

	@Override
	public boolean hasAudioTransmit() {
		return mController!= null && mController.canAudioTransmit();
	}

	@Override
    public boolean startAudioPlayback() {
        if (mStreamingClient != null) {
            // The flag follows the client's answer; without a client it keeps its previous value.
            mAudioPlaybackEnabled = mStreamingClient.startAudio();
        }
        return mAudioPlaybackEnabled;
    }

	@Override
	public void stopAudioPlayback() {
	  if (mStreamingClient != null) {
	    mStreamingClient.stopAudio();
	  }
	  mAudioPlaybackEnabled = false;
	}

	@Override
	public boolean startAudioTransmit() {
	  boolean result = false;
		// The transmitter reports back through AudioTransmitStarted, AudioTransmitStopped or
		// AudioTransmitFailed on this object.
		if (mController.canAudioTransmit()) {
		  mAudioTransmitter = new HYAudioTransmitter(
		      mController.getAddress(), 
		      mController.getAudioTransmitPort(), 
		      mController.getAudioTransmitProtocol(),
		      mController.getDeviceController().getCmsPriority());
		  result = mAudioTransmitter.Start(this);
		}
		return result;
	}

	@Override
	public void stopAudioTransmit() {
		if (mAudioTransmitter != null) {
		  mAudioTransmitter.Stop();
		}
	}

	@Override
	public boolean liveStreamAllowed() {
		return mController.liveStreamAllowed();
	}

	@Override
	public boolean recordViewAllowed() {
		return mController.recordViewAllowed();
	}

	@Override
	public boolean hasPTZ() {
		return mController.ptzAllowed();
	}

  @Override
  public boolean needsAutoRetrigger() {
    return true;
  }

  @Override
	public void gotoPTZPreset(int preset) {
	  mController.gotoPTZPreset(preset);
	}

	@Override
	public boolean cmsPriorityActive() {
		// The priority is read only while the controller is connected; otherwise false is
		// returned.
		return mController != null && mController.getIsConnected() ? mController.getDeviceController().getCmsPriority() : false; 
	}

	@Override
	public void performPTZ(PTZAction action, int speed) {
		// Actions without a case keep direction 0, the same code as LEFT.
		int direction = 0;
		
	    // Pelco direction codes [0-10]; a zero speed selects the following (stop) code
	    // We use: PTZ_UP(4), PTZ_DOWN(6), PTZ_LEFT(0), PTZ_RIGHT(2), PTZ_ZOOM_IN(8), PTZ_ZOOM_OUT(10)
	    switch (action) {
		  case UP:
			  direction = 4;
			  break;
		  case DOWN:
			  direction = 6;
			  break;
		  case LEFT:
			  direction = 0;
			  break;
		  case RIGHT:
			  direction = 2;
			  break;
		  case ZOOMIN:
			  direction = 8;
			  break;
		  case ZOOMOUT:
			  direction = 10;
			  break;
			  default:
				break;

	    }
	    // For example, UP with speed 0 sends code 5 instead of 4.
	    if (speed == 0) {
	    	direction++;
	    }
	    
	    mController.performPtz(direction, speed);
	}

	@Override
	public String getDeviceName() {
		return mController.getDeviceController().getDeviceName();
	}

	@Override
	public String getName() {
		return mController.name();
	}
	
	public HYCameraController getController() {
	  return mController;
	}

	@Override
	public boolean isAvailable() {
		return mController != null && mController.getIsConnected()? mController.isAvailable() : false;
	}

	@Override
	public boolean isAnalogCamera() {
		return mController != null && mController.getIsConnected() ? mController.isAnalogCamera() : false;
	}

	@Override
	public int getIndex() {
		// This is the controller's index, which can differ from the mIndex used in the RTSP URL.
		return mController == null ? -1 : mController.index();
	}

	
	/**
	 * A streaming event handler.
	 */
	@Override
	public void onStreamStarted(Object self) {
		Logger.LOGV(TAG, "onStreamStarted");
		if (mEventReceiver != null) {
			mEventReceiver.OnStreamStarted(this);
		}
	}

	@Override
	public void onStreamStopped(Object self) {
		Logger.LOGI(TAG, "onStreamStopped");
	}

	@Override
	public void onStreamBufferOverflow(Object self) {
	  Logger.LOGE(TAG, "Stream buffer overflow!");
	  if (mEventReceiver != null) {
	    mEventReceiver.OnStreamBufferOverflow(this);
	  }
	}
	
	@Override
	public void onStreamTimeout(Object self) {
		Logger.LOGE(TAG, "onStreamTimeout");
		if (mEventReceiver != null) {
			mEventReceiver.OnStreamTimeout(this);
		}	
	}

	/**
	 * A streamed item arrived.
	 * <br>A streamed item consists of a StreamingItem type and a data instance.
	 * <br><strong>NOTE: </strong> Calls to this method are coming from a different thread, so please protect your members that you set to this object from the other thread.
	 */
	@Override
	public void onStreamingItemReceived(StreamingItem item, Object data) { // <-- data for Audio = byte[] buffer
		// Only AUDIO items are forwarded, as raw byte arrays with a presentation time of 0; other
		// items are ignored.
		switch (item) {
	    case AUDIO:
	      if (mEventReceiver != null) {
	        StreamingData dataReceived = new StreamingData();
	        dataReceived.presentationTimeUs = 0;
	        dataReceived.buffer = (byte[])data;
	        mEventReceiver.OnStreamingItemReceived(this, EStreamingType.FT2_AUDIO, dataReceived);
	      }
	      break;
	    default:
	      break;
		}
	}

	@Override
	public void onStreamCommunicationError(Object self) {
		Logger.LOGE(TAG, "onStreamTimeout");
		if (mEventReceiver != null) {
			mEventReceiver.OnStreamError(this);
		}
	}

  @Override
  public boolean knowsBitAndFrameRate() {
    return true;
  }

  @Override
  public float getBitrate() {
    return mStreamInformation.getBitRate();
  }

  @Override
  public float getFrameFrate() {
    return mStreamInformation.getFrameRate();
  }

  @Override
  public boolean knowsResolution() {
    return true;
  }

  @Override
  public int getResolutionX() {
    return mStreamInformation.getWidth();
  }

  @Override
  public int getResolutionY() {
    return mStreamInformation.getHeight();
  }


	@Override
	public void AudioTransmitStarted(HYAudioTransmitter transmitter) {
	  // The controller request is made before the receiver is told that transmit started.
	  mController.requestVM22aSwitch();
		if (mEventReceiver != null) {
			mEventReceiver.OnAudioTransmitStarted(this);
		}
	}

	@Override
	public void AudioTransmitStopped(HYAudioTransmitter transmitter) {
      if (mEventReceiver != null) {
          mEventReceiver.OnAudioTransmitStopped(this);
      }
      // Clearing the reference makes a later stopAudioTransmit do nothing.
      mAudioTransmitter = null;
	}

	@Override
	public void AudioTransmitFailed(HYAudioTransmitter transmitter, String reason) {
      if (mEventReceiver != null) {
          mEventReceiver.OnAudioTransmitFailed(this, reason);
      }
      mAudioTransmitter = null;
	}

  @Override
  public StreamInformation getStreamInformation() {
    return mStreamInformation;
  }

  @Override
  public List<PTZPreset> ptzPresets() {
    // The list is fixed: id 0 is "Home", and ids 1 to 4 are labelled one higher, e.g. i=1 gives
    // "Preset 2".
    ArrayList<PTZPreset> res = new ArrayList<PTZPreset>();
    res.add(new PTZPreset(0, "Home", true));
    for(int i=1; i<5; ++i) {
      res.add(new PTZPreset(i, "Preset " + (i+1), false));
    }
    return res;
  }
}
