/*
 * Shows the live video of one camera from the site the host activity supplies, with a grid of
 * buttons to pick a camera, go to a PTZ preset, set stream quality, toggle audio playback and
 * microphone transmit, switch camera commands and save a screenshot. Everything revolves around
 * mCamList and mCameraEnabled, the index of the camera now streaming or -1. startStream first
 * stops any running stream, then starts the chosen camera and registers the fragment as its event
 * handler. The ICameraEvents callbacks then feed frames, audio and state changes back, and most of
 * their UI work is posted with runOnUiThread. onAttach must run before onCreateView, which reads
 * the site controller through the listener, and onFragmentSelected builds the camera list before
 * it starts a stream.
 */
package com.ralretix.adpro.itrace.fragments;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.commonsware.cwac.merge.MergeAdapter;
import com.ralretix.adpro.itrace.CameraProperty;
import com.ralretix.adpro.itrace.MainVideoActivity;
import com.ralretix.adpro.itrace.OnVideoFragmentListener;
import com.ralretix.adpro.itrace.PTZMove;
import com.ralretix.adpro.itrace.R;
import com.ralretix.adpro.itrace.SimpleMultitouchListener;
import com.ralretix.adpro.itrace.TaggedMergeAdapter;
import com.ralretix.adpro.itrace.VideoFragment;
import com.ralretix.adpro.itrace.VideoFragmentHelper;
import com.ralretix.itrace.codec.audio.AudioOut;
import com.ralretix.itrace.mgr.DeviceController;
import com.ralretix.itrace.mgr.ICamera;
import com.ralretix.itrace.mgr.ICameraEvents;
import com.ralretix.itrace.mgr.PTZHandler;
import com.ralretix.itrace.mgr.PTZPreset;
import com.ralretix.itrace.mgr.SiteController;
import com.ralretix.itrace.settings.GeneralSettings;
import com.ralretix.itrace.ui.buttongrid.ButtonGridAdapter;
import com.ralretix.itrace.ui.codec.PlaySurfaceView;
import com.ralretix.itrace.ui.layout.FixedAspectRatioFrameLayout;
import com.ralretix.itrace.util.Logger;
import com.ralretix.itrace.util.NetworkType;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Listens to touches on the playback view, where drags on a PTZ camera become pan, tilt and zoom
 * moves, and receives the camera and site events of every camera that startStream starts.
 */
public class LiveVideoFragment extends VideoFragment
									implements View.OnTouchListener, ICameraEvents
{
    /**
     * Keys for the saved state; onCreateView restores the camera index only when the saved site
     * name matches the current site controller's name.
     */
    public static final String STATE_SITE_NAME      = "LAST_SITE_NAME";
    public static final String STATE_SITE_CAMIDX    = "LAST_CAM_IDX";

	public static final int FRAME_VIEW_OFFET_TO_ACTION_BAR = 50;
	
    /**
     * Frames that must pass after the buffering dialog is shown before it is dismissed; see the
     * frame runnable in OnStreamingItemReceived for the count.
     */
    private static final int FRAMES_TO_SHOW_BUFFERING   = 2;
    /**
     * Longest gap in milliseconds between finger down and up for a touch on a PTZ camera to count
     * as a tap instead of a drag.
     */
    private static final int MAX_CLICK_DURATION         = 200;

	private static final String TAG                     = "LiveVideoFrag";
	
	/**
	 * Each constant's ordinal is the id given to the button grid, and the click listener maps
	 * v.getId() back through sButtonID, so the order here must match the addButton calls.
	 */
	private enum ButtonID {
		LIVECAM ,
		PTZ,
		SETRESOLUTION,
		SPARE,
		AUDIO,
		MIC,
		CAMERACOMMANDS,
		SCREENSHOT,
	}
    /**
     * Loaded from GeneralSettings in onCreateView; when true, onTouch sends each PTZ direction as
     * it is dragged instead of the opposite one.
     */
    private Boolean         mRevertPTZControls      = false;
    private Boolean         mPTZVirtualJoystick     = false;
    /**
     * When true the camera popup shows one alphabetical list, otherwise cameras are grouped under
     * their device names.
     */
    private Boolean         mSortCamrasByName       = false;

    /**
     * Set by startStream; the first frame after that posts the buffering dialog and clears it, so
     * the dialog is shown once per stream start.
     */
    private Boolean         mShowBufferingDialog    = true;
    /**
     * Frames still to pass before the buffering dialog closes; -1 means it has already been
     * dismissed for this stream.
     */
    private int             mShowBufferingLoopCount = FRAMES_TO_SHOW_BUFFERING; 
    /**
     * Size of the last frame applied to the aspect-ratio layout; -1 makes the first frame of any
     * size trigger a layout update.
     */
    private int mImgWidth = -1;
    private int mImgHeight = -1;
    /**
     * Cached ButtonID.values(), indexed by the button id from a click.
     */
    static ButtonID[] sButtonID = ButtonID.values();
	/**
	 * Set by the screenshot button and cleared once the next non-null frame has been saved.
	 */
	private boolean 		mMakeScreenshot = false;
	
	/**
	 * Keys of the row maps shared by the SimpleAdapter bindings and the click handlers, which read
	 * ITEM_ID back to find the chosen camera, quality, preset or command.
	 */
	public static final String ITEM_ID="id";
	public static final String ITEM_ICON="icon";
	public static final String ITEM_NAME="name";
	public static final String ITEM_CHECK="check";
	public static final String ITEM_STATE="state";

    /**
     * Live-stream cameras of the current site; mCameraEnabled and CameraProperty.mId are positions
     * in this list, so it must be re-read together with them in updateCameraList.
     */
    private List<ICamera> mCamList;
    private SiteController mSiteController;
    
    private GeneralSettings     mGeneralSettings;
	
	private View mRootView;
	private EditText mPTZEditText;
    private EditText mResolutionEditText;
	private EditText mBitRateEditText;
    private EditText mCmsPriorityText;

	private GridView mGridView;
    private ButtonGridAdapter mButtonGridAdapter;
    
	private Context mContext;
    private OnVideoFragmentListener     mListener;
    private GestureDetector mGestureDetecture;
	private PlaySurfaceView mPlaybackView;
	private AudioOut mAudioOut;
	/**
	 * User's playback toggle; OnStreamStarted turns it off for every new stream, and FT2_AUDIO
	 * samples are dropped while it is false.
	 */
	private Boolean mAudioEnabled;
	/**
	 * Id returned by AudioOut.setupNewStream, or -1 when no output stream is set up; the audio
	 * button and stopStream only start or stop mAudioOut when it is not -1.
	 */
	private int mAudioOutStreamId;

	private View mFrameView;
	private View mVideoView;
	
	/**
	 * Playback view size, refreshed on every touch of a PTZ camera; while either is zero getSpeed
	 * returns 0.
	 */
	private int mSurfaceWidth;
	private int mSurfaceHeight;
	
	private SimpleMultitouchListener mZoomPinchListener;

	/**
	 * Keeps a single connection alert on screen: each show method returns at once while it is
	 * true, and alertDialogListener clears it.
	 */
	private boolean 		alertDialogIsActive = false;
	private boolean			mCMSPriorityActive = false;
	private LinearLayout	mVideoStatsView;
	private ProgressDialog	mDialog;

	/**
	 * The mobile streaming limits in OnStreamingItemReceived apply only while this equals
	 * NetworkType.TYPE_MOBILE.
	 */
	private int mNetworkType = NetworkType.TYPE_NOT_CONNECTED;
	
	/**
	 * One popup at a time, shared by the camera, preset, quality and command lists;
	 * mPopupAdapter.Tag records which button opened it so OnCameraCommandChanged can tell whether
	 * the command list is showing.
	 */
	private Dialog                      mPopupDialog;
	private ListView                    mPopupListview;
	private TaggedMergeAdapter          mPopupAdapter;
    /**
     * Atomic because the timeout thread started by startAudioTransmitTimeout polls it; it changes
     * only when the camera confirms a transmit start or stop.
     */
    private AtomicBoolean               mAudioTransmitEnabled = new AtomicBoolean(false);
    /**
     * Remaining 100 ms ticks before the transmit is stopped; set by startAudioTransmitTimeout and
     * counted down by its thread.
     */
    private int                         mAudioTransmitTimeout = 0;
    private ICamera                     mAudioTransmitCamera = null; // talked to, also once its stream has stopped
	/**
	 * Index into mCamList of the camera whose stream was started, or -1 when none; startStream
	 * sets it and stopStream resets it.
	 */
	private Integer                     mCameraEnabled = -1;
    /**
     * Position 0 to 2 in mStreamQualities of the chosen quality, kept in step with
     * mLiveStreamQuality through QualityToIndex and IndexToQuality.
     */
    private Integer                     mLiveStreamQualityIndex = -1;
    private ICamera.LiveStreamQuality              mLiveStreamQuality = ICamera.LiveStreamQuality.MEDIUM;
	/**
	 * Camera to stream when the fragment is selected again; it survives stopStream, goes into the
	 * saved state and is reset to -1 after a stream error.
	 */
	private int							mLastStreamingCameraIndex = -1;
	private String 						mSiteName;
	private SurfaceHolder mSurfaceHolder;
	/**
	 * Timestamp of the last stream measurement acted on; startStream resets it to 0 so the new
	 * stream's first measurement refreshes the labels.
	 */
	private long mLastStreamInfoUpdateTimeInMilli;
	/**
	 * Camera that reported OnStreamStarted; null until then and again after stopStream, and the
	 * labels and audio calls check it first.
	 */
	private ICamera                     mCurrentStreamingCamera = null;
	
	/**
	 * True in landscape; gates the fade-out timer, the fade-in on tap and hiding the action bar at
	 * the end of the fade-out.
	 */
	private boolean						mEnableButtonsFadeOut = false;
	
	private long startClickTime;

	/**
	 * Maps a quality to its row in mStreamQualities: HIGH is 0, MEDIUM 1, LOW 2; IndexToQuality is
	 * the inverse.
	 */
	private int QualityToIndex(ICamera.LiveStreamQuality quality)
	{
		int result = 0;
		switch(quality)
		{
		case HIGH:
			result = 0;
			break;
		case MEDIUM:
			result = 1;
			break;
		case LOW:
			result = 2;
			break;
		}
		return(result);
	}

	/**
	 * Any index other than 0 or 1, such as 2, 5 or -1, gives LOW.
	 */
	private ICamera.LiveStreamQuality IndexToQuality(int index)
	{
		ICamera.LiveStreamQuality result = ICamera.LiveStreamQuality.LOW;
		switch (index)
		{
		case 0:
			result = ICamera.LiveStreamQuality.HIGH;
			break;
		case 1:
			result = ICamera.LiveStreamQuality.MEDIUM;
			break;
		case 2:
		default:
			result = ICamera.LiveStreamQuality.LOW;
			break;
		}
		return(result);
	}

	/**
	 * One switchable command of the current camera; mType is 0 for a camera command and 1 for
	 * arm/disarm, and mId is its position in mCameraCommands, which rows store as ITEM_ID.
	 */
	private class CameraCommand
	{
		public String						mName;
		public int							mId;
        public boolean                      mState;
        public int                          mType;
		public ICamera.ControlCommand		mCommand;
	};
	
	private class CommandListData
	{
		public int CommandsInSection;
		public int IndexOffset;
	};
	

	/**
	 * Row map for the camera, quality and preset lists; check is a drawable id, and 0 leaves the
	 * checkmark empty.
	 */
	public Map<String, ?> createItem(int id, int icon, String title, int check) 
	{
		Map<String, Object> item = new HashMap<String, Object>();
		item.put(ITEM_ID, id);
		item.put(ITEM_ICON, icon);
		item.put(ITEM_NAME, title);
		item.put(ITEM_CHECK, check);
		return(item);
    }

	/**
	 * Row map for the command list; state is bound to the row's switch.
	 */
	public Map<String, ?> createCommandItem(int id, String title, boolean state) 
	{
		Map<String, Object> item = new HashMap<String, Object>();
		item.put(ITEM_ID, id);
		item.put(ITEM_NAME, title);
		item.put(ITEM_STATE, state);
		return(item);
    }

	/**
	 * Cameras in the order the popup lists them, alphabetical or in list order; each mId points
	 * into mCamList, and the field is null when the site has no live camera.
	 */
	List<CameraProperty> mCameras = null;

	/**
	 * One row per camera with a PTZ or plain icon; a null list gives an empty adapter.
	 */
	private SimpleAdapter buildCameraList(List <CameraProperty> camerasForList)
	{
		List<Map<String, ?>> cameras = new LinkedList<Map<String, ?>>();
		if(camerasForList != null)
		{
			for(int i = 0; i < camerasForList.size(); ++i)
			{
				CameraProperty cam = camerasForList.get(i);
				// The checkmark goes on the row whose mId equals mCameraEnabled, so with no stream
				// running no row is marked.
				cameras.add(createItem(
						cam.mId, 
						cam.mHasPTZ? R.drawable.icon_camera_ptz : R.drawable.icon_camera, 
						cam.mName,  
						((mCameraEnabled == cam.mId) ?  R.drawable.icon_checkmark : 0)));
			}
		}
		
		// The key array and the view id array pair up by position: icon, name, then checkmark.
		return new SimpleAdapter(getActivity(), cameras, R.layout.cameralist_item, new String[] { ITEM_ICON, ITEM_NAME, ITEM_CHECK }, new int[] { R.id.list_icon, R.id.list_name, R.id.list_checked });
	}

	private class StreamQuality
	{
		public int mId;
		public String mName;
		public int mIconId;
	}
	
	/**
	 * Entries must stay in the order QualityToIndex uses, since a row's position is taken as the
	 * quality index.
	 */
	StreamQuality[] mStreamQualities = 
		{
			new StreamQuality() 
			{
				{
					mId = 0;
					mName = "High";
					mIconId = R.drawable.icon_resolution_high;
				}
			},
			new StreamQuality() 
			{
				{
					mId = 1;
					mName = "Medium";
					mIconId = R.drawable.icon_resolution_medium;
				}
			},
			new StreamQuality() 
			{
				{
					mId = 2;
					mName = "Low";
					mIconId = R.drawable.icon_resolution_low;
				}
			}			
		};
	
	/**
	 * Lists the three qualities and marks the row equal to mLiveStreamQualityIndex.
	 */
	private SimpleAdapter buildQualityList()
	{
		List<Map<String, ?>> qualities = new LinkedList<Map<String, ?>>();
		if (mStreamQualities != null)
		{
			for(int i = 0; i < mStreamQualities.length; ++i)
			{
				qualities.add(createItem(
						i, 
						mStreamQualities[i].mIconId,
						mStreamQualities[i].mName, 
						((mLiveStreamQualityIndex ==  i) ? R.drawable.icon_checkmark : 0)));
			}
		}
		
		return new SimpleAdapter(getActivity(),
				qualities,
				R.layout.cameralist_item,
				new String[] { ITEM_ICON, ITEM_NAME, ITEM_CHECK },
				new int[] { R.id.list_icon, R.id.list_name, R.id.list_checked });
	}

    /**
     * Lists the presets of the camera at mCameraEnabled, which must be a valid index into
     * mCamList; a preset's row id is its position, matching the index gotoPTZPreset receives.
     */
    private SimpleAdapter buildPTZPresetList()
    {
        List<PTZPreset> ptzPresets = mCamList.get(mCameraEnabled).ptzPresets(); // the camera asked for, started or not
        List<Map<String, ?>> presets = new LinkedList<Map<String, ?>>();
        if(ptzPresets != null)
        {
            for(int i = 0; i < ptzPresets.size(); ++i)
            {
                presets.add(createItem(
                        i,
                        ptzPresets.get(i).mIsHomePosition? R.drawable.icon_ptz_home : R.drawable.icon_ptz,
                        ptzPresets.get(i).mName,
                        0));
            }
        }

        return new SimpleAdapter(getActivity(), presets, R.layout.cameralist_item, new String[] { ITEM_ICON, ITEM_NAME, ITEM_CHECK }, new int[] { R.id.list_icon, R.id.list_name, R.id.list_checked });
    }
    
	CameraCommand[] mCameraCommands = null;
	
	/**
	 * Returns the commands of one type, 0 for camera commands or 1 for arm/disarm, or null when
	 * there are none so the caller can skip that section and its label. A row's id is its index in
	 * the whole mCameraCommands array, not its position in this filtered list.
	 */
	private SimpleAdapter buildCameraCommandList(int Type)
	{
		List<Map<String, ?>> commands = new LinkedList<Map<String, ?>>();
		if(mCameraCommands != null)
		{
			for(int i = 0; i < mCameraCommands.length; ++i)
			{
				if(mCameraCommands[i].mType == Type)
				commands.add(createCommandItem(i, mCameraCommands[i].mName, mCameraCommands[i].mState));
			}
			if(commands.size() > 0)
				return new SimpleAdapter(getActivity(), commands, R.layout.commandlist_item, new String[] { ITEM_NAME, ITEM_STATE }, new int[] { R.id.commandlist_name, R.id.commandlist_switch });
		}
		
		return null;
	}
	
	/**
	 * Inflates a section header view; the merge adapter counts it as a row, which is why the
	 * preset and quality handlers subtract one from the clicked position.
	 */
	private View buildLabel(String label)
	{
		TextView result = (TextView)getActivity().getLayoutInflater().inflate(R.layout.list_section, null, true).findViewById(R.id.list_section);
		
		result.setText(label);
		
		return result;
	}
	
    /**
     * Handles a tap on the video: hides the stats overlay if it is up and, in landscape, shows the
     * action bar, fades the buttons back in and restarts the 4000 ms fade-out countdown.
     */
    private void handleOnClicked()
    {
        if(mVideoStatsEnabled)
        {
            mVideoStatsView.setVisibility(View.INVISIBLE);
            mVideoStatsEnabled = false;
        }
        
        if (mEnableButtonsFadeOut)
        {
	        getActivity().getActionBar().show();
	        mAnimationIn.setDuration(200);
	        mGridView.startAnimation(mAnimationIn);
	        mLastFadeInTime = System.currentTimeMillis();
        }
    }
    /**
     * Factory method to create a new instance of this fragment.
     *
     */
    public static LiveVideoFragment newInstance() {
    	LiveVideoFragment fragment = new LiveVideoFragment();
        return fragment;
    }

    public LiveVideoFragment() {
        // Required empty public constructor
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    
    /**
     * Builds the view, reads the settings and wires the button grid and touch handling; mListener
     * must already be set by onAttach, since the site controller is fetched through it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
    {
        // Inflate the layout for this fragment
        mRootView = inflater.inflate(R.layout.fragment_live_video, container, false);  

        mContext = getActivity();
        mGeneralSettings = new GeneralSettings(mContext);
        mRevertPTZControls = mGeneralSettings.isPTZReverted();
        mPTZVirtualJoystick = mGeneralSettings.isPTZVirtualJoystick();
        // Pan and tilt retrigger only in virtual-joystick mode, while zoom retriggers in every
        // mode.
        ptzHorizontalAction.SetAutoRetrigger(mPTZVirtualJoystick);
        ptzVerticalAction.SetAutoRetrigger(mPTZVirtualJoystick);
        ptzZoomAction.SetAutoRetrigger(true);
        mSortCamrasByName = mGeneralSettings.getCamListOrder() == GeneralSettings.CamListOrder.SORT_BY_ALPHABET;

        mLiveStreamQuality = mGeneralSettings.getDefaultQuality();
        // Keeps the index in step with the quality so the quality popup marks the default row.
        mLiveStreamQualityIndex = QualityToIndex(mLiveStreamQuality);
        mAudioEnabled = false;        
        mAudioTransmitEnabled.set(false);
        mVideoStatsEnabled = false;
        mLastStreamInfoUpdateTimeInMilli = 0;
        mEnableButtonsFadeOut = false;
        
        mVideoStatsView = (LinearLayout) mRootView.findViewById(R.id.VideoStatsView);

        mZoomPinchListener = new SimpleMultitouchListener();
        mZoomPinchListener.setIsVirtualJoystick(mPTZVirtualJoystick);
        
        mPlaybackView = (PlaySurfaceView) mRootView.findViewById(R.id.PlaybackView);
        mPlaybackView.setOnTouchListener(this);
        // A double tap on the video asks the host to switch to the multi-view.
        mGestureDetecture = new GestureDetector(mContext, new GestureDetector.SimpleOnGestureListener()
            {
                    @Override
                    public boolean onDoubleTap(MotionEvent motionEvent)
                    {
                        if (mListener != null)
						{
                            mListener.onRequestMultiView();
                        }
                        return super.onDoubleTap(motionEvent);
                    }
            });
        

       // The audio output exists for the view's lifetime, but it gets a stream only when a started
       // camera reports audio playback.
       mAudioOut = new AudioOut();
       mAudioOutStreamId = -1;
        mFrameView = mRootView.findViewById(R.id.VideoOutput);
        mVideoView = mRootView.findViewById(R.id.VideoLayoutGroup);
        // A click on the video area outside the playback view also counts as a tap.
        mVideoView.setOnClickListener(new View.OnClickListener()
        {

			@Override
			public void onClick(View v)
			{
				handleOnClicked();
			}
		});
        

		mPTZEditText = (EditText) mRootView.findViewById(R.id.ptz);		
		mResolutionEditText = (EditText) mRootView.findViewById(R.id.resolution);		

        mBitRateEditText = (EditText) mRootView.findViewById(R.id.frame_bit_rate);		
        
        mCmsPriorityText = (EditText) mRootView.findViewById(R.id.cms_priority);	

		mGridView = (GridView) mRootView.findViewById(R.id.gridview);
		
        mButtonGridAdapter = new ButtonGridAdapter(getActivity());

        // Each button's id is its ButtonID ordinal, which the click listener below turns back into
        // a ButtonID.
        mButtonGridAdapter.addButton(ButtonID.LIVECAM.ordinal(), R.drawable.button_camera, R.drawable.selector_button, false, true);
        mButtonGridAdapter.addButton(ButtonID.PTZ.ordinal(), R.drawable.button_ptz, R.drawable.selector_button, true, true);
        mButtonGridAdapter.addButton(ButtonID.SETRESOLUTION.ordinal(), R.drawable.button_resolution, R.drawable.selector_button, true, true);
        // The spare slot has no icon and no background.
        mButtonGridAdapter.addButton(ButtonID.SPARE.ordinal(), 0, 0, false, false);
        mButtonGridAdapter.addButton(ButtonID.AUDIO.ordinal(), R.drawable.button_noaudio, R.drawable.selector_button, true, true);
        mButtonGridAdapter.addButton(ButtonID.MIC.ordinal(), R.drawable.button_nomic, R.drawable.selector_button, false, false);
        mButtonGridAdapter.addButton(ButtonID.CAMERACOMMANDS.ordinal(), R.drawable.button_switch, R.drawable.selector_button, true, true);
        mButtonGridAdapter.addButton(ButtonID.SCREENSHOT.ordinal(), R.drawable.button_photo, R.drawable.selector_button, true, false);

        int dimen = getResources().getDimensionPixelSize(R.dimen.gridview_button_size);
        mButtonGridAdapter.setLayoutParams(dimen, dimen);
        
        // Dispatches every grid button; the three list buttons build a fresh popup dialog on each
        // click.
        mButtonGridAdapter.setOnClickListener(new View.OnClickListener()
        {
			@Override
			public void onClick(View v)
			{
				Integer ButtonId = v.getId();
				switch(sButtonID[ButtonId])
				{
					case LIVECAM:
						mPopupDialog = new Dialog(mContext);
						mPopupDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
						mPopupDialog.setContentView(R.layout.popup_dialog);
						mPopupDialog.setCancelable(true);
						
						mPopupListview = (ListView) mPopupDialog.findViewById(R.id.PopupListView);
				        mPopupAdapter = new TaggedMergeAdapter();

                        // Sorted mode puts all cameras under one label; otherwise consecutive
                        // cameras of the same device form a section. For cameras A1 and A2 on
                        // device X and B1 on Y the rows are: X, A1, A2, Y, B1.
                        if(mSortCamrasByName) {
                            mPopupAdapter.addView(buildLabel("All Cameras"));
                            mPopupAdapter.addAdapter(buildCameraList(mCameras));
                        } else {
                        String currentDeviceName = null;
                        List<CameraProperty> camLst = null;
                        for(CameraProperty cam : mCameras) {
                            ICamera devCam = mCamList.get(cam.mId);
                            // A section is flushed only when the device name changes, and the last
                            // one after the loop; cameras of one device that are not next to each
                            // other give two sections.
                            if(!devCam.getDeviceName().equals(currentDeviceName)) {
                                // On the first camera camLst is still null, so nothing is flushed
                                // yet.
                                if((null != camLst) && (null != currentDeviceName)) {
                                    mPopupAdapter.addView(buildLabel(currentDeviceName));
                                    mPopupAdapter.addAdapter(buildCameraList(camLst));
                                }
                                camLst = new ArrayList<CameraProperty>();
                                currentDeviceName = devCam.getDeviceName();
                            }                            
                            camLst.add(cam);
                        }
                        if((null != camLst) && (null != currentDeviceName)) {
                            mPopupAdapter.addView(buildLabel(currentDeviceName));
                            mPopupAdapter.addAdapter(buildCameraList(camLst));
                        }
                      }
						mPopupAdapter.Tag = sButtonID[ButtonId];
				        
				        mPopupListview.setOnItemClickListener(new OnItemClickListener()
				        {
				            @Override
				            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
				            {
				            	ListView lView = (ListView)parent;
				            	MergeAdapter adapter = (MergeAdapter)lView.getAdapter();
				            	
				            	@SuppressWarnings("unchecked")
								int cameraIndex = (Integer)((HashMap<?, ?>)adapter.getItem(position)).get(ITEM_ID);
								if(mCameraEnabled != cameraIndex)
									restartStream(cameraIndex);
				                mPopupDialog.dismiss();
				            }
				        });
				        

				        mPopupListview.setAdapter(mPopupAdapter);
						mPopupDialog.show();
						// Posted so the scroll runs after show() and after the adapter has been
						// set.
						mPopupListview.post(new Runnable()
						{
							@Override
							public void run()
							{
                                // Works out the row of the streaming camera. Sorted: its position
                                // in mCameras plus one for the label, so the third camera is row
                                // 3. Grouped: one row per new device label plus one per camera
                                // before it; for X, A1, A2, Y, B1 with B1 streaming the count is
                                // 4.
                                int nSelectedItem = 0;
                                if(mSortCamrasByName) {
                                    for(CameraProperty c : mCameras) {
                                        if(c.mId == mCameraEnabled)
                                            break;
                                        ++nSelectedItem;
                                    }
                                    nSelectedItem++;
                                } else {
                                String currentDeviceName = null;
                                for(CameraProperty cam : mCameras) {
                                    ICamera devCam = mCamList.get(cam.mId);
                                    if(!devCam.getDeviceName().equals(currentDeviceName)) {
                                         currentDeviceName = devCam.getDeviceName();
                                         ++nSelectedItem;
                                    }
                                    if(cam.mId != mCameraEnabled) {
                                        ++nSelectedItem;
                                        } else {
                                            break;
                                        }
                                }
                                }
								mPopupListview.smoothScrollToPosition(nSelectedItem);
							}
						});
						break;
						
					case PTZ:
                            mPopupDialog = new Dialog(mContext);
                            mPopupDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                            mPopupDialog.setContentView(R.layout.popup_dialog);
                            mPopupDialog.setCancelable(true);

                            mPopupListview = (ListView) mPopupDialog.findViewById(R.id.PopupListView);
                            mPopupAdapter = new TaggedMergeAdapter();
							// Row 0 is the label, so row 1 is preset 0.
							mPopupAdapter.addView(buildLabel("Select PTZ Preset"));
							mPopupAdapter.addAdapter(buildPTZPresetList());
							mPopupAdapter.Tag = sButtonID[ButtonId];

                            mPopupListview.setOnItemClickListener(new OnItemClickListener()
                            {
								@Override
								public void onItemClick(AdapterView<?> parent, View view, int position, long id)
								{
									// The preset goes to whichever camera is at mCameraEnabled
									// when the row is clicked.
									ICamera curr = mCamList.get(mCameraEnabled);	
									curr.gotoPTZPreset(position-1);	// skip sections label
									mPopupDialog.dismiss();
								}
                            });


                            mPopupListview.setAdapter(mPopupAdapter);
                            mPopupDialog.show();
						break;
						
					case SETRESOLUTION:
                        mPopupDialog = new Dialog(mContext);
                        mPopupDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        mPopupDialog.setContentView(R.layout.popup_dialog);
                        mPopupDialog.setCancelable(true);

                        mPopupListview = (ListView) mPopupDialog.findViewById(R.id.PopupListView);
                        mPopupAdapter = new TaggedMergeAdapter();
						mPopupAdapter.addView(buildLabel("Select Stream Quality"));
						mPopupAdapter.addAdapter(buildQualityList());
						mPopupAdapter.Tag = sButtonID[ButtonId];

                        mPopupListview.setOnItemClickListener(new OnItemClickListener()
                        {
							@Override
							public void onItemClick(AdapterView<?> parent, View view, int position, long id)
							{

							    mLiveStreamQualityIndex = position-1; //-1 because of headerItem
							    mLiveStreamQuality = IndexToQuality(mLiveStreamQualityIndex);

                                 // Applied to the current camera at once; startStream also applies
                                 // mLiveStreamQuality to every camera started later.
                                 ICamera curr = mCamList.get(mCameraEnabled);
                                 curr.setQuality(mLiveStreamQuality);
                                 mPopupDialog.dismiss();
							}
                        });


                        mPopupListview.setAdapter(mPopupAdapter);
                        mPopupDialog.show();
						break;

					// Flips playback and swaps the icon; mAudioOut is started or stopped only when
					// an output stream was set up, and the camera is asked to start or stop
					// sending audio.
					case AUDIO:
						mAudioEnabled = !mAudioEnabled;
						mButtonGridAdapter.setButton(ButtonID.AUDIO.ordinal(), mAudioEnabled?R.drawable.button_audio:R.drawable.button_noaudio, R.drawable.selector_button, true, true);
						// Setting the adapter again makes the grid re-read the changed button.
						mGridView.setAdapter(mButtonGridAdapter);
						if(mAudioOut != null)
						{
							if(mAudioEnabled == true)
							{
								if(mAudioOutStreamId != -1)
									mAudioOut.start();
								
								if(mCurrentStreamingCamera != null)
									mCurrentStreamingCamera.startAudioPlayback();
							}
							else
							{
								if(mAudioOutStreamId != -1)
									mAudioOut.stop();
								
								if(mCurrentStreamingCamera != null)
									mCurrentStreamingCamera.stopAudioPlayback();
							}
						}
						break;
						
					// Asks for the opposite of the transmit state last confirmed by the camera.
					case MIC:
                        if(mAudioTransmitEnabled.get())
                        {
                            controlAudioTransmitState(false);
                        }
                        else
                        {
                            controlAudioTransmitState(true);
                        }
						break;
						
					case SCREENSHOT:
						// The next frame that has a bitmap is saved as a picture.
						mMakeScreenshot = true;
						break;
						
					case CAMERACOMMANDS:
						// Builds and shows the command and arm/disarm popup.
						showCommandList();
						break;
				}
			}
        });
        
        // These buttons start disabled; startStream enables PTZ, OnStreamStarted enables quality
        // and audio, and updateCameraControls enables the commands when the camera has any.
        mGridView.setAdapter(mButtonGridAdapter);
        mButtonGridAdapter.setButtonEnable(ButtonID.CAMERACOMMANDS.ordinal(), false);
        mButtonGridAdapter.setButtonEnable(ButtonID.PTZ.ordinal(), false);
        mButtonGridAdapter.setButtonEnable(ButtonID.SETRESOLUTION.ordinal(), false);
        mButtonGridAdapter.setButtonEnable(ButtonID.AUDIO.ordinal(), false);
        
        mSiteController = mListener.onGetSiteController();

        // A saved index is restored only for the same site, since indexes of another site's camera
        // list would point at different cameras.
        if (savedInstanceState != null) 
        {
            String saveSiteName = savedInstanceState.getString(STATE_SITE_NAME);
			if(saveSiteName != null && saveSiteName.equals(mSiteController.getName()))
			{
				mLastStreamingCameraIndex = savedInstanceState.getInt(STATE_SITE_CAMIDX);
            }
        }
		// Starts the fade-out countdown from the moment the view is created.
		mLastFadeInTime = System.currentTimeMillis();
        
        // Makes the grid visible when the fade-in ends, including after a fade-out had hidden it.
        mAnimationIn.setAnimationListener (new AnimationListener()
													{
														@Override public void onAnimationStart(Animation arg0) { }
														@Override public void onAnimationRepeat(Animation arg0) { }
														
														@Override
														public void onAnimationEnd(Animation arg0)
														{
															mGridView.setVisibility(View.VISIBLE);
														}
        											}
        		);
        // At the end of a fade-out the grid and action bar are hidden only if fading is still on,
        // so turning to portrait during the animation leaves them shown.
        mAnimationOut.setAnimationListener (new AnimationListener()
													{
														@Override public void onAnimationStart(Animation arg0) { }
														@Override public void onAnimationRepeat(Animation arg0) { }
														
														@Override
														public void onAnimationEnd(Animation arg0)
														{
															if (mEnableButtonsFadeOut)
															{
																mGridView.setVisibility(View.INVISIBLE);
	    														getActivity().getActionBar().hide();
	    													}
														}
													}
        		);
        // Landscape uses one row of 8 buttons that fades out; portrait uses 4 columns with the
        // buttons and stats always visible.
        Configuration configuration = getResources().getConfiguration();
        if(configuration.orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
        	mEnableButtonsFadeOut = true;
        	mVideoStatsView.setVisibility(View.INVISIBLE);
        	mGridView.setNumColumns(8);
        }
        else
        {
        	mEnableButtonsFadeOut = false;
        	mVideoStatsView.setVisibility(View.VISIBLE);
        	mGridView.setNumColumns(4);
        }
                
        updateLiveViewLabelVisibility();
        
        // One progress dialog is reused for the "starting" and "buffering" messages.
        mDialog = new ProgressDialog(getActivity());
        return mRootView;
    }

    /**
     * The host activity must implement OnVideoFragmentListener, otherwise attaching throws a
     * ClassCastException; the host is then told the fragment is ready.
     */
    @Override
    public void onAttach(Activity activity)
	{
        super.onAttach(activity);

        try {
            mListener = (OnVideoFragmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
        mListener.onFragmentReady(this);
    }


    /**
     * mListener is null afterwards; onCreateView and onTouch call it without a check, so they
     * expect the fragment to be attached.
     */
    @Override
    public void onDetach()
	{
        super.onDetach();
        mListener = null;
    }

    /**
     * Only sends the request to the camera; mAudioTransmitEnabled and the buttons change when
     * OnAudioTransmitStarted, OnAudioTransmitStopped or OnAudioTransmitFailed reports back.
     */
    private void controlAudioTransmitState(boolean transmitEnabled)
    {
    	//--- Start audio transmit on the current camera, stop it on the camera it was started on
    	if (transmitEnabled)
    	{
    		mAudioTransmitCamera = mCamList.get(mCameraEnabled);
    	}
    	ICamera curr = mAudioTransmitCamera;
    	if (transmitEnabled)
    	{
			curr.startAudioTransmit();
    	}
    	else
    	{
			curr.stopAudioTransmit();
    	}

        //--- Update soft-button state (disable until callback is received)
        mButtonGridAdapter.setButton(ButtonID.AUDIO.ordinal(), mAudioEnabled?R.drawable.button_audio:R.drawable.button_noaudio, R.drawable.selector_button, false, false);
        mButtonGridAdapter.setButton(ButtonID.MIC.ordinal(), R.drawable.button_mic, R.drawable.selector_button, false, false);
        mGridView.setAdapter(mButtonGridAdapter);
    }

    /**
     * Stops the transmit after Timeout seconds, counted in 100 ms ticks on a separate thread: 10
     * seconds gives 100 ticks. The thread ends early when the user's stop has been confirmed.
     */
    private void startAudioTransmitTimeout(int Timeout)
    {
        mAudioTransmitTimeout = Timeout * 10;

        Runnable waitForTimeout = new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    while(true)
                    {
                        Thread.sleep(100);
                        // The tick is taken before the checks, so the first check happens 100 ms
                        // after the start.
                        --mAudioTransmitTimeout;

                        if(mAudioTransmitTimeout <= 0)
                        {
                            // With the fragment detached there is no UI thread to stop the
                            // transmit through, so the thread just ends.
                            if (getActivity() == null)
                            {
                                return;
                            }
                            Logger.LOGD(TAG, "Stop audio transmit after timeout");
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    controlAudioTransmitState(false);
                                }
                            });
                            break;
                        }
                        // Cleared by setAudioTransmitState(false) once the camera confirms the
                        // stop.
                        if(!mAudioTransmitEnabled.get())
                        {
                            Logger.LOGD(TAG, "Audio transmit stopped by user");
                            break;
                        }
                    }
                }
                catch(InterruptedException e)
                {
                    e.printStackTrace();
                }
            }
        };

        Thread t = new Thread(waitForTimeout);
        t.start();

        Logger.LOGD(TAG, "Audio timeout timer started");
    }

    /**
     * Applies a transmit state the camera has confirmed. While the microphone transmits, playback
     * is paused and the audio button disabled, and a 10 second timeout starts; when it stops, both
     * buttons are re-enabled and playback resumes if the user had it on.
     */
    private void setAudioTransmitState(boolean transmitActive)
    {
        if(transmitActive)
        {
            if (mAudioEnabled)
            {
                if(mCurrentStreamingCamera != null)
                    mCurrentStreamingCamera.stopAudioPlayback();
            	if (mAudioOutStreamId != -1)
            	{
            		mAudioOut.stop();
            	}
            }
            mButtonGridAdapter.setButton(ButtonID.AUDIO.ordinal(), mAudioEnabled?R.drawable.button_audio:R.drawable.button_noaudio, R.drawable.selector_button, false, false);
            mButtonGridAdapter.setButton(ButtonID.MIC.ordinal(), R.drawable.button_mic, R.drawable.selector_button, true, true);
            mGridView.setAdapter(mButtonGridAdapter);


            // Set before the timer starts, since its thread stops as soon as it reads false.
            mAudioTransmitEnabled.set(true);

            startAudioTransmitTimeout(10); // timeout 10s
        }
        else
        {
            // Reactivate  mic button and audio
            mButtonGridAdapter.setButton(ButtonID.MIC.ordinal(), R.drawable.button_nomic, R.drawable.selector_button, true, true);
            mButtonGridAdapter.setButton(ButtonID.AUDIO.ordinal(), mAudioEnabled?R.drawable.button_audio:R.drawable.button_noaudio, R.drawable.selector_button, true, true);
            mGridView.setAdapter(mButtonGridAdapter);
            if (mAudioEnabled)
            {
                mAudioOut.start();
                if(mCurrentStreamingCamera != null)
                    mCurrentStreamingCamera.startAudioPlayback();
            }

            // Ends a running timeout thread at its next 100 ms tick.
            mAudioTransmitEnabled.set(false);
        }
    }

	@Override
	public void onStart()
	{
		super.onStart();
		Logger.LOGV(TAG, "onStart");
	}

	@Override
	public void onResume()
	{
		super.onResume();
		Logger.LOGV(TAG, "onResume");
    }
    
	/**
	 * Each pause stops the stream; mLastStreamingCameraIndex is kept so onFragmentSelected can
	 * start the same camera again.
	 */
	@Override
    public void onPause() 
	{
        super.onPause();
		Logger.LOGI(TAG, "onPause");
		Logger.LOGI(TAG, "stopStream");
        stopStream();
     }

	@Override
	public void onStop()
	{
		super.onStop();
		Logger.LOGV(TAG, "onStop");
    }
    
    /**
     * Besides the stream, stops the fade timer and closes the progress dialog and any popup.
     */
    private void stopFragment()
    {
		Logger.LOGI(TAG, "stopStream");
    	stopStream();
    	
        timerHandler.removeCallbacks(timerRunnable);
        
        mDialog.dismiss();
        if (mPopupDialog != null)
        {
        	mPopupDialog.dismiss();
        }
    }
    
    @Override
    public void onStopFragment() 
    {
    	stopFragment();
    }

    /**
     * Only the stream stops here; the timer and dialogs are left as they are.
     */
    @Override
    public void onFragmentDeselected()
    {
    	stopStream();
    }

    /**
     * Sets the title, re-reads the cameras and picks one: the given position in mCameras, else the
     * last camera, else the activity's displayed camera or the first listed. With no live camera a
     * toast is shown instead. The fade timer is posted in both cases.
     */
    @Override
    public void onFragmentSelected(boolean switchToIndex, int initialViewIdx)
	{
        mSiteName = mListener.onGetSiteController().getName();
		ActionBar actionBar = getActivity().getActionBar();
		actionBar.setTitle(mSiteName);
		
		updateCameraList();
		if (mCameras != null)
		{
			if (switchToIndex) 
			{
				// initialViewIdx is a position in mCameras, which may be sorted, so it is turned
				// into an mCamList index through mId.
				mLastStreamingCameraIndex = mCameras.get(initialViewIdx).mId;
			} 
			else if (mLastStreamingCameraIndex == -1)
			{
				mLastStreamingCameraIndex = mCameras.get(0).mId; 
				
				// prefer the camera currently displayed by the activity
				if(((MainVideoActivity)getActivity()).CurrentDisplayedCameraIndex != -1)
				{
					mLastStreamingCameraIndex = ((MainVideoActivity)getActivity()).CurrentDisplayedCameraIndex;
				}
			}

			startStream(mLastStreamingCameraIndex);
		} 
		else 
		{
			Toast t = Toast.makeText(mContext, getResources().getString(R.string.no_live_cameras), Toast.LENGTH_LONG);
			t.setGravity(Gravity.CENTER, 0, 0);
			t.show();
		}
		timerHandler.postDelayed(timerRunnable, 0);
	}

	/**
	 * Landscape turns fading on and restarts its countdown; portrait turns it off and makes the
	 * grid visible, since a fade-out may have hidden it.
	 */
	@Override
    public void onConfigurationChanged(Configuration newConfig)
	{
        super.onConfigurationChanged(newConfig);
        
        if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
        	mEnableButtonsFadeOut = true;
            mVideoStatsView.setVisibility(View.VISIBLE);
            
            //restart the timer
            mLastFadeInTime = System.currentTimeMillis();

            mGridView.setNumColumns(8);
        }
        else if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
        {
        	mEnableButtonsFadeOut = false;
            mGridView.setVisibility(View.VISIBLE);
            mVideoStatsView.setVisibility(View.VISIBLE);
            
            mGridView.setNumColumns(4);
        }
    }

    /**
     * Stores the site and camera index that onCreateView checks against the current site.
     */
    @Override
	public void onSaveInstanceState(Bundle savedInstanceState) 
    {        
        savedInstanceState.putString(STATE_SITE_NAME, mSiteName);
        savedInstanceState.putInt(STATE_SITE_CAMIDX, mLastStreamingCameraIndex);
        super.onSaveInstanceState(savedInstanceState);
    }


    /**
     * Builds the command popup with up to two sections, camera commands and arm/disarm, and leaves
     * out a section with no entries. The fade-out is turned off when the popup opens, so the grid
     * stays visible while it is in use.
     */
    private void showCommandList()
    {
        if(mPopupDialog != null && mPopupDialog.isShowing())
        {
            mPopupDialog.dismiss();
            mEnableButtonsFadeOut = true;
        }

        mPopupDialog = new Dialog(getActivity());
        mPopupDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mPopupDialog.setContentView(R.layout.popup_dialog);
        mPopupDialog.setCancelable(true);

        mPopupListview = (ListView) mPopupDialog.findViewById(R.id.PopupListView);
        mPopupAdapter = new TaggedMergeAdapter();
		mPopupAdapter.Tag = ButtonID.CAMERACOMMANDS;
		SimpleAdapter camCmdAdapter = buildCameraCommandList(0);
		if(camCmdAdapter != null)
		{
			mPopupAdapter.addView(buildLabel("Camera commands"));
			mPopupAdapter.addAdapter(camCmdAdapter);
		}
		SimpleAdapter siteCmdAdapter = buildCameraCommandList(1);
		if(siteCmdAdapter != null)
		{
			mPopupAdapter.addView(buildLabel("Arm/Disarm"));
			mPopupAdapter.addAdapter(siteCmdAdapter);
		}

        mPopupListview.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // ITEM_ID is the command's index in mCameraCommands, whichever section its row is
                // in.
                ListView lView = (ListView) parent;
                MergeAdapter adapter = (MergeAdapter)lView.getAdapter();
                @SuppressWarnings("unchecked")
				int pos = (Integer)((HashMap<?, ?>)adapter.getItem(position)).get(ITEM_ID);
				
                LinearLayout layout = (LinearLayout) view;
                // The row layout holds the switch as its second child.
                CompoundButton swt = (CompoundButton) layout.getChildAt(1);
                // The switch and stored state change right away; OnCommandStateChanged later
                // compares the camera's report with mState, so a matching confirmation causes no
                // second update.
                if (swt.isChecked())
                {
                    mSiteController.switchCommand(mCameraCommands[pos].mCommand, false);
                    swt.setChecked(false); 
                    mCameraCommands[pos].mState = false;
                }
                else
                {
                    mSiteController.switchCommand(mCameraCommands[pos].mCommand, true);
					swt.setChecked(true);
                    mCameraCommands[pos].mState = true;
                }

            }
        });

		mEnableButtonsFadeOut = false;
        mPopupListview.setAdapter(mPopupAdapter);
        mPopupDialog.show();
    }

    /**
     * Rebuilds mCameraCommands for the given camera, or for the streaming one when null, and
     * returns when neither exists. The commands button is enabled only when the site controller
     * returns at least one command, and the mic button follows hasAudioTransmit.
     */
    private void updateCameraControls(ICamera forCamera)
    {
    	ICamera cam = forCamera;
        if(forCamera == null) {
            if(mCameraEnabled == -1)
                return;
            cam = mCamList.get(mCameraEnabled);
        }
        
        List<ICamera.ControlCommand> commandsForCamera = mSiteController.getCommands(cam);
        if(commandsForCamera != null && commandsForCamera.size() > 0)
        {
            mCameraCommands = new CameraCommand[commandsForCamera.size()];
            int idx = 0;
            for(ICamera.ControlCommand cc : commandsForCamera)
            {
                mCameraCommands[idx] = new CameraCommand();
                mCameraCommands[idx].mCommand = cc;
                mCameraCommands[idx].mId = idx;
                mCameraCommands[idx].mName = cc.name;
                mCameraCommands[idx].mState = cc.isOn;
                // Arm/disarm commands get type 1, matching the second section of showCommandList.
                mCameraCommands[idx].mType = cc.isArmDisarm?1:0;
                ++idx;
            }
            mButtonGridAdapter.setButtonEnable(ButtonID.CAMERACOMMANDS.ordinal(), true);
        }
        else
        {
            mButtonGridAdapter.setButtonEnable(ButtonID.CAMERACOMMANDS.ordinal(), false);
        }
        
        if (cam != null)
        {
        	mButtonGridAdapter.setButtonEnable(ButtonID.MIC.ordinal(), cam.hasAudioTransmit());
        }

        mGridView.setAdapter(mButtonGridAdapter);
    }

	/**
	 * Re-reads the site's live cameras and rebuilds mCameras with mId equal to each camera's new
	 * position; LIVECAM is enabled only while the list has cameras.
	 */
	private void updateCameraList()
	{
        String SiteName = mSiteController.getName();
        
        // The streaming camera object is taken from the old list before it is replaced so its
        // index can be looked up again.
        ICamera enabledCamera = (mCamList != null && mCameraEnabled >= 0 && mCameraEnabled < mCamList.size()) ? mCamList.get(mCameraEnabled) : null;
        mCamList = mSiteController.getLiveStreamCameraList();
        if (enabledCamera != null) {
            // If the camera has left the list, indexOf gives -1, the same value that means no
            // camera.
            mCameraEnabled = mCamList.indexOf(enabledCamera); // the camera shown keeps its index when other cameras join the list
        }
		Logger.LOGI(TAG, String.format("Found %d cameras for site '%s'", mCamList.size(), SiteName));
		
		if (mCamList != null && mCamList.size() > 0)
		{
            int camerasAvailable = mCamList.size();
            if (camerasAvailable > 0) {

                mCameras = new ArrayList<CameraProperty>();
            

            for (int i = 0; i < camerasAvailable; i++)
            {
                CameraProperty cam = new CameraProperty();
                cam.mName = mCamList.get(i).getName();
                cam.mId = i;
                cam.mHasPTZ = mCamList.get(i).hasPTZ();
                
                mCameras.add(cam);
            }
            if(mSortCamrasByName) {
            // String.compareTo is case-sensitive, so "b" sorts after "Z".
            Collections.sort(mCameras, new Comparator<CameraProperty>() {
                @Override
                public int compare(CameraProperty cam1, CameraProperty cam2) {
                    return cam1.mName.compareTo(cam2.mName);
                }
            });
            }
            } else {
                mCameras = null;
                mButtonGridAdapter.setButtonEnable(ButtonID.LIVECAM.ordinal(), false);
            }
			mButtonGridAdapter.setButtonEnable(ButtonID.LIVECAM.ordinal(), true);
        }
        else
        {
            mCameras = null;
            mButtonGridAdapter.setButtonEnable(ButtonID.LIVECAM.ordinal(), false);
        }
       mGridView.setAdapter(mButtonGridAdapter);
	}
	
	/**
	 * Formats the frame and bit rate with no decimals: 25 fps and 2,400,000 bps give " 25fps,
	 * 2Mbps ", and 850,000 bps gives "850kbps ".
	 */
	private void updateBitrateLabel()
	{
		if(mCurrentStreamingCamera != null)
		{
			float fps = mCurrentStreamingCamera.getFrameFrate();
			String frameRate = String.format(" %.0ffps", fps);
			
			float bps = mCurrentStreamingCamera.getBitrate();
			String bitRate;
			if (bps >= 1000000F)
			{
				bitRate = String.format("%.0fMbps ", bps / 1000000.0F);
			}
			else if (bps >= 1000F)
			{
				bitRate = String.format("%.0fkbps ", bps / 1000.0F);
			}
			else
			{
				bitRate = String.format("%.0fbps ", bps);
			}

            mBitRateEditText.setText(frameRate + ", " + bitRate);
		}
	}

    /**
     * Shows the camera's resolution, for example " 1920x1080 ".
     */
    private void updateResolutionLabel()
    {
        if(mCurrentStreamingCamera != null)
        {
            mResolutionEditText.setText(String.format(" %dx%d ", mCurrentStreamingCamera.getResolutionX(), mCurrentStreamingCamera.getResolutionY()));
        }
    }

    /**
     * With no camera all labels are hidden. Otherwise the CMS priority label takes the PTZ label's
     * place, the PTZ label shows only for PTZ cameras, and rate and resolution show only when the
     * camera knows them.
     */
    private void updateLiveViewLabelVisibility()
    {
        if(mCurrentStreamingCamera == null)
        {
			mPTZEditText.setVisibility(View.INVISIBLE);
			mBitRateEditText.setVisibility(View.INVISIBLE);
			mResolutionEditText.setVisibility(View.INVISIBLE);
			mCmsPriorityText.setVisibility(View.GONE);
        }
        else
        {
        	if (mCurrentStreamingCamera.cmsPriorityActive())
			{
        		mCmsPriorityText.setVisibility(View.VISIBLE);
				mPTZEditText.setVisibility(View.GONE);
        	}
        	else
        	{
				mCmsPriorityText.setVisibility(View.GONE);
        		if (mCurrentStreamingCamera.hasPTZ())
				{
					mPTZEditText.setVisibility(View.VISIBLE);
				}
				else
				{
					mPTZEditText.setVisibility(View.INVISIBLE);
				}
        	}
			if(mCurrentStreamingCamera.knowsBitAndFrameRate())
			{
				updateBitrateLabel();
				mBitRateEditText.setVisibility(View.VISIBLE);
			}
			else
			{
				mBitRateEditText.setVisibility(View.INVISIBLE);
			}
			
			if(mCurrentStreamingCamera.knowsResolution())
			{
		        updateResolutionLabel();
		        mResolutionEditText.setVisibility(View.VISIBLE);
			}
			else
			{
				mResolutionEditText.setVisibility(View.INVISIBLE);
			}
		}
    }
    
    /**
     * Refreshes the command and mic buttons on the UI thread; if the fragment is detached there is
     * nothing to update.
     */
    @Override
	public void OnDeviceInfosUpdated()
    {
		Logger.LOGV(TAG, "OnDeviceInfosUpdated");
    	
    	if (getActivity() == null)
    	{
    		return;
    	}
    	getActivity().runOnUiThread(
    		new Runnable()
			{
				public void run()
				{
					updateCameraControls(null);
				}
			});
    }

    @Override
	public void OnSiteConnected(int numDevicesMissing)
    {
    }
    
    @Override
	public void onSiteAvailable()
    {
    }
    
	/**
	 * Shows a non-cancelable alert whose button closes the whole activity; the flag keeps a second
	 * alert from stacking on it.
	 */
	private void showConnectionFailedDialog()
	{
		if (alertDialogIsActive == false)
		{
			alertDialogIsActive = true;
	        
			AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
	        alert.setCancelable(false);
	        alert.setTitle(R.string.siteconnection_failed_title);
			alert.setMessage(R.string.connection_failed)
	 			.setNeutralButton(android.R.string.ok, alertDialogListener);
	        alert.show();
		}
 	}
 	
	private void showConnectionInterruptedDialog()
	{
		if (alertDialogIsActive == false)
		{
			alertDialogIsActive = true;
	        
			AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
	        alert.setCancelable(false);
	        alert.setTitle(R.string.siteconnection_interrupted_title);
			alert.setMessage(R.string.connection_interrupted)
	 			.setNeutralButton(android.R.string.yes, alertDialogListener);
	        alert.show();
		}
 	}
 	
	private void showMobileLimitExceededDialog()
	{
		if (alertDialogIsActive == false)
		{
			alertDialogIsActive = true;
	        
			AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
	        alert.setCancelable(false);
	        alert.setTitle(R.string.vidact_mobile_streaming_limit_exceeded_title);
			alert.setMessage(R.string.vidact_mobile_streaming_limit_exceeded)
	 			.setNeutralButton(android.R.string.ok, alertDialogListener);
	        alert.show();
		}
 	}
 	
	/**
	 * Shared by the three connection alerts: clears the flag and finishes the activity.
	 */
	DialogInterface.OnClickListener alertDialogListener = new DialogInterface.OnClickListener() 
	{
		public void onClick(DialogInterface dialog, int which) 
		{
			alertDialogIsActive = false;
			getActivity().finish();
		}
	};
 	
    @Override
	public void OnSiteConnectionFailed(DeviceController forDevice)
    {
    }

    @Override
	public void OnSiteConnectionInterrupted(DeviceController forDevice)
    {
    }

    @Override
	public void OnSiteConnectionCommunicationError(DeviceController forDevice)
    {
    }

    /**
     * The camera list is rebuilt on the UI thread, where updateCameraList also touches the button
     * grid.
     */
    @Override
	public void OnCameraListChanged() {
		Logger.LOGI(TAG, "OnCameraListChanged");
		if (getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {
				public void run() {
					updateCameraList();
				}
			});
		}
	}

    
    /**
     * Handler() binds to the looper of the thread that constructs the fragment; it drives the fade
     * timer.
     */
    Handler timerHandler = new Handler();
    
	/**
	 * Whether the stats overlay is on; onCreateView sets it false and handleOnClicked hides the
	 * overlay when it is true.
	 */
	private Boolean mVideoStatsEnabled;
    final Animation mAnimationOut = new AlphaAnimation(1.0f, 0.0f);
    final Animation mAnimationIn = new AlphaAnimation(0.0f, 1.0f);	
    /**
     * Time of the last fade-in; 0 means the fade-out has already started and must not start again
     * before the next fade-in.
     */
    private long mLastFadeInTime;
    private static final long   VIDEO_OSD_DISPLAY_PERIOD = 4000; //  4 seconds
    private static final long   VIDEO_OSD_ANIMATION_PERIOD = 1500; // 
    /**
     * Runs every 500 ms. In landscape, once more than 4000 ms have passed since the last fade-in
     * it starts a 1500 ms fade-out and zeroes mLastFadeInTime; a fade-in at t is checked at t+4500
     * at the latest.
     */
    Runnable timerRunnable = new Runnable()
    {
        @Override public void run()
		{
    		if (mEnableButtonsFadeOut)
    		{
        		long now = System.currentTimeMillis();
        		if(mLastFadeInTime != 0 && (now - mLastFadeInTime > VIDEO_OSD_DISPLAY_PERIOD) )
        		{
    	            mAnimationOut.setDuration(VIDEO_OSD_ANIMATION_PERIOD);
    	            mLastFadeInTime = 0;
    	            
    	            mGridView.startAnimation(mAnimationOut);
        		}
    		}
            timerHandler.postDelayed(this, 500);
        } 
    };

	PTZHandler ptzHorizontalAction = new PTZHandler();	// Pan  : right/left
	PTZHandler ptzVerticalAction = new PTZHandler();	// Tilt : up/down
	PTZHandler ptzZoomAction = new PTZHandler();		// Zoom 

	/**
	 * True from the first PTZ move until the multitouch listener reports STOP; while it is true,
	 * the tap check is skipped so the end of a drag is not taken for a tap.
	 */
	private Boolean didPerformPtz = false;


	/**
	 * Turns the drag distance into a speed from the fraction of the view it covers times 200,
	 * capped at 100: on a 1000 px wide view a 150 px drag gives 30 and a 600 px drag gives 100. A
	 * zero-sized view gives 0.
	 */
	private int getSpeed(Boolean horizontal) 
	{
		int res = 0;
		double disp = 0;
		if(mSurfaceHeight != 0 && mSurfaceWidth != 0){
			
			if(horizontal){
				disp =  mZoomPinchListener.getDeltaX() / mSurfaceWidth;
			}else{
				disp =  mZoomPinchListener.getDeltaY() / mSurfaceHeight;
			}
			
			// at half of screen width/height, speed = 100
			if(disp > 0.5){
				res = 100;
			}else{
				res = (int)(200 * disp);
			}
			
			
			Logger.LOGD(TAG, String.format("PTZ Speed (%s):%d", horizontal? "H":"V", res));
		}
		
		return res;
	};

	/**
	 * Every event also goes to the root view and the double-tap detector. On a PTZ camera a short
	 * touch counts as a tap and drags become PTZ moves, and the parent is kept from intercepting;
	 * on other cameras the parent may take the event.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
        boolean result = false;

        getView().onTouchEvent(event);
        mGestureDetecture.onTouchEvent(event);

		if((mCamList != null) && (mCameraEnabled != -1))
		{
			ICamera curr = mCamList.get(mCameraEnabled);	
			if(curr.hasPTZ())
			{
		        // Read on every event so getSpeed uses the current view size.
		        mSurfaceHeight = mPlaybackView.getHeight();
		        mSurfaceWidth = mPlaybackView.getWidth();
		        
                if(!didPerformPtz) {
				switch(event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					startClickTime = Calendar.getInstance().getTimeInMillis();
					break;
				case MotionEvent.ACTION_UP:
					// Down at 1000 ms and up at 1150 ms is 150 ms, under 200, so it counts as a
					// tap and ends handling at once.
					if((Calendar.getInstance().getTimeInMillis() - startClickTime) < MAX_CLICK_DURATION) {
						handleOnClicked();
						// Allow parent to control the touch event
						mListener.requestDisallowInterceptTouchEvent(false);
						return result = true;
					}
					break;
				}
                }
                
                mZoomPinchListener.setPTZ( curr.hasPTZ());
                
                if (mZoomPinchListener.onTouch(v, event) && mZoomPinchListener.isPTZ())
		        {
                    // Zoom runs at a fixed speed of 50; pan and tilt take their speed from the
                    // drag distance.
                    int speed = 50;
                    PTZMove ptzMove = mZoomPinchListener.getPTZMove(false);
                    switch(ptzMove)
                    {
                        // STOP halts all three axes and re-arms the tap check.
                        case STOP :
                            ptzHorizontalAction.StopAction();
                            ptzVerticalAction.StopAction();
                            ptzZoomAction.StopAction();
                            didPerformPtz = false;
                            break;
                        case LEFT :
                            didPerformPtz = true;
                            // Unless reverted, each direction is sent as its opposite: a LEFT
                            // gesture pans RIGHT, an UP gesture tilts DOWN.
                            ptzHorizontalAction.PerformAction(curr, (mRevertPTZControls) ? ICamera.PTZAction.LEFT : ICamera.PTZAction.RIGHT, getSpeed(true));
                            break;
                        
                        case RIGHT :
                            didPerformPtz = true;
                            ptzHorizontalAction.PerformAction(curr, mRevertPTZControls ? ICamera.PTZAction.RIGHT : ICamera.PTZAction.LEFT, getSpeed(true));
                            break;
                        
                        case UP :
                            didPerformPtz = true;
                            ptzVerticalAction.PerformAction(curr, mRevertPTZControls ? ICamera.PTZAction.UP : ICamera.PTZAction.DOWN, getSpeed(false));
                            break;
                            
                        case DOWN :
                            didPerformPtz = true;
                            ptzVerticalAction.PerformAction(curr, mRevertPTZControls ? ICamera.PTZAction.DOWN : ICamera.PTZAction.UP, getSpeed(false));
                            break;
                            
                        case ZOOMIN :
                            didPerformPtz = true;
                            ptzZoomAction.PerformAction(curr, ICamera.PTZAction.ZOOMIN, speed);
                            break;
                            
                        case ZOOMOUT :
                            didPerformPtz = true;
                            ptzZoomAction.PerformAction(curr, ICamera.PTZAction.ZOOMOUT, speed);
                            break;
                            
                            default :
                             break;
                    }
                }
				// Prevent parent from controlling the touch event
				mListener.requestDisallowInterceptTouchEvent(true);
				result = true;
			}
			else
			{
				// Allow parent to control the touch event
				mListener.requestDisallowInterceptTouchEvent(false);
				result = true;
			}
		}
		else
		{
			// Allow parent to control the touch event
			mListener.requestDisallowInterceptTouchEvent(false);
		}
		return result;
	}

	@Override
	public void OnStreamBufferOverflow(ICamera camera)
    {
	}

	/**
	 * Records the camera and resets the buttons on the UI thread: audio off, enabled only if the
	 * camera plays audio, and the quality button following canSetQuality. With audio, an output
	 * stream is then set up from the camera's codec information.
	 */
	@Override
	public void OnStreamStarted(ICamera camera)
	{
    	if (getActivity() == null)
    	{
    		return;
    	}
    	
		if (camera != null)
		{
			Logger.LOGV(TAG, "OnStreamStarted: " + camera.getIndex());
		}
		else
		{
			Logger.LOGE(TAG, "OnStreamStarted: with camera == null");
			return;
		}
		
        final boolean cameraHasAudio = camera.hasAudioPlayback();
		// Assigned before the UI runnable is posted, so the label updates it runs see the new
		// camera.
		mCurrentStreamingCamera = camera;

		getActivity().runOnUiThread(new Runnable()
		{
            @Override
			public void run()
			{
				mAudioEnabled = false;
				mButtonGridAdapter.setButton(ButtonID.AUDIO.ordinal(), R.drawable.button_noaudio, R.drawable.selector_button, cameraHasAudio, cameraHasAudio);
				mButtonGridAdapter.setButtonEnable(ButtonID.SETRESOLUTION.ordinal(), camera.canSetQuality());
				mGridView.setAdapter(mButtonGridAdapter);
				updateLiveViewLabelVisibility();
            }
        });
	
    	// Without audio, or without codec information, mAudioOutStreamId keeps its earlier value,
    	// which stopStream leaves at -1.
    	if(cameraHasAudio)
    	{
    		ICamera.AudioCodecInformation audioCodecInfo = mCurrentStreamingCamera.getAudioPlaybackCodecInformation();
    		if (audioCodecInfo != null) {
    			mAudioOutStreamId = mAudioOut.setupNewStream(audioCodecInfo.codec, audioCodecInfo.channels, audioCodecInfo.sampleRate, audioCodecInfo.bitsPerSample);
            }
    	}
    }

	/**
	 * On the UI thread the progress dialog closes, the stream stops and the interrupted alert is
	 * shown, whose button finishes the activity.
	 */
	@Override
	public void OnStreamTimeout(ICamera camera)
    {
		Logger.LOGE(TAG, "video stream timed out for camera:" + camera.getName());

	    	if (getActivity() == null)
	    	{
	    		return;
	    	}
		getActivity().runOnUiThread(dialogShowerForTimeout);
    }
	
    Runnable dialogShowerForTimeout = new Runnable()
    {
        public void run()
        {
            mDialog.dismiss();
        	stopStream();
    		showConnectionInterruptedDialog();
        }
    };    

    /**
     * Resizes the video frame only when the frame size changes, so the layout is not touched for
     * every frame.
     */
    private void checkImageRatio(int width, int height)
    {
    	if((mImgWidth != width) || (mImgHeight != height))
    	{
    		FixedAspectRatioFrameLayout l = (FixedAspectRatioFrameLayout)mRootView.findViewById(R.id.VideoOutput);
    		l.setAspectRatio(width, height);
    		mImgHeight = height;
    		mImgWidth  = width;
    	}
    }
    
    /**
     * Handles each decoded item: frames are shown, saved on request and used to close the
     * buffering dialog and refresh the labels, while audio samples go to the output stream. Frames
     * arriving when no camera is enabled are dropped.
     */
    @Override
	public void OnStreamingItemReceived(ICamera camera, ICameraEvents.EStreamingType item, final ICameraEvents.StreamingData streamingData)
	{
    	if (getActivity() == null)
    	{
    		return;
    	}
    	
    	switch (item)
    	{
    	case HT_FRAME:
		if (mCameraEnabled == -1)
        	{
        		Logger.LOGE(TAG, "OnStreamingItemReceived (FT2) called with mCameraEnabled = " + mCameraEnabled);
        		return;
        	}
        	
        	// Cleared on the calling thread right after posting, so only the first frame after
        	// startStream shows the dialog.
        	if (mShowBufferingDialog)
        	{
        		getActivity().runOnUiThread(new Runnable() 
    			{
        			@Override
        			public void run()
        			{
        				mDialog.setMessage(getResources().getString(R.string.progress_buffering));
    					if (mDialog.isShowing() == false)
    					{
    						Logger.LOGI(TAG, "Show buffering dialog");
    						mDialog.show();
    					}
    					mShowBufferingLoopCount = FRAMES_TO_SHOW_BUFFERING;
        			}
        		});
        		mShowBufferingDialog = false;
        	}
        	
        	final Bitmap bitmapToShow = streamingData.bitmap;
	    	getActivity().runOnUiThread(new Runnable()
        	{
    			@Override
    			public void run()
    			{
    				// The dialog's post sets the count to 2; the first frame takes it to 1, the
    				// second to 0, and the third dismisses the dialog and sets -1 so this runs
    				// once.
    				if (mShowBufferingLoopCount == 0 && mDialog.isShowing())
    				{
    					Logger.LOGI(TAG, "Dismiss progress dialog");
    					mDialog.dismiss();
    					mShowBufferingLoopCount = -1;
    				}
    				if (mShowBufferingLoopCount > 0)
    				{
    					mShowBufferingLoopCount--; 
    				}
    				
    				if(bitmapToShow != null)
    				{
    					mPlaybackView.setImageBitmap(bitmapToShow);
    					
    					// The flag is consumed by the first frame that has a bitmap; the file name
    					// is built from the current date and time.
    					if(mMakeScreenshot)
    					{
    						String imgName = "iTrace-" + new SimpleDateFormat("yyy-MM-dd_hh-mm-ss").format(new Date()) + ".JPG";
    						
    						VideoFragmentHelper.savePicture(getActivity(), bitmapToShow, imgName);
    						mMakeScreenshot = false;
    					}
    				}
    			}
    		});
    		
    		if (camera.getStreamInformation() != null)
    		{
		    	long lastMeasurement = camera.getStreamInformation().getLastMeasurementMilli();
	    		// Work is done once per new measurement, not once per frame.
	    		if (lastMeasurement != mLastStreamInfoUpdateTimeInMilli)
	    		{
	    			mLastStreamInfoUpdateTimeInMilli = lastMeasurement;
					if (mNetworkType == NetworkType.TYPE_MOBILE)
					{
						// On a mobile network the stream stops after 600,000 ms, 10 minutes, or
						// 5,000,000 bytes, whichever comes first.
						if ((camera.getStreamInformation().getTotalTimeInMilli() >= (10 * 60 * 1000)) ||		// 10 minutes
						    (camera.getStreamInformation().getTotalBytesReceived() >= (5 * 1000 * 1000)))		// 5 MB
						{
							Logger.LOGI(TAG, "Time (10m) or data volume (5MB) limit reached while streaming over mobile network");
					    	getActivity().runOnUiThread(new Runnable()
				        	{
				    			@Override
				    			public void run()
				    			{
					    			stopStream();
				    				showMobileLimitExceededDialog();
				    			}
				    		});		
						}
					}
	    			// Labels refresh once per measurement.
	    			getActivity().runOnUiThread(new Runnable()
                	{
            			@Override
            			public void run()
            			{
	    					updateBitrateLabel();	
	    					updateResolutionLabel();
            			}
            		});
	    		}
    		}
    		
        	break;
        	
    	// Same handling as HT_FRAME, plus an aspect-ratio update from the frame's size.
    	case FT2_H264:
        	if (mCameraEnabled == -1)
        	{
        		Logger.LOGE(TAG, "OnStreamingItemReceived (FT2) called with mCameraEnabled = " + mCameraEnabled);
        		return;
        	}

        	// Shows the buffering dialog once per stream start, as in HT_FRAME.
        	if (mShowBufferingDialog)
        	{
        		getActivity().runOnUiThread(new Runnable() 
    			{
    				@Override
    				public void run()
    				{
        				mDialog.setMessage(getResources().getString(R.string.progress_buffering));
    					if (mDialog.isShowing() == false)
    					{
    						Logger.LOGI(TAG, "Show buffering dialog");
    						mDialog.show();
    					}
    					mShowBufferingLoopCount = FRAMES_TO_SHOW_BUFFERING;
    				}
        		});
        		mShowBufferingDialog = false;
			}
			
    		final Bitmap bitmapToShow2 = streamingData.bitmap;
	    	getActivity().runOnUiThread(new Runnable()
    		{
				@Override
				public void run()
    			{
    				if (mShowBufferingLoopCount == 0 && mDialog.isShowing())
    				{
    					Logger.LOGI(TAG, "Dismiss progress dialog");
    					mDialog.dismiss();
    					mShowBufferingLoopCount = -1;
    				}
    				if (mShowBufferingLoopCount > 0)
    				{
    					mShowBufferingLoopCount--; 
    				}

    				if(bitmapToShow2!=null)
			    	{
                        // Adjusts the frame before the bitmap is set so the image is shown at its
                        // own ratio.
                        checkImageRatio(bitmapToShow2.getWidth(), bitmapToShow2.getHeight());
			    		mPlaybackView.setImageBitmap(bitmapToShow2);
			    		
			    		if(mMakeScreenshot)
    					{
    						String imgName = "iTrace-" + new SimpleDateFormat("yyy-MM-dd_hh-mm-ss").format(new Date()) + ".JPG";								
    						VideoFragmentHelper.savePicture(getActivity(), bitmapToShow2, imgName);
    						mMakeScreenshot = false;
    					}
			    	}
    			}
    		});

    		// Same mobile limits and label refresh as in HT_FRAME.
    		if (camera.getStreamInformation() != null)
    		{
		    	long lastMeasurement = camera.getStreamInformation().getLastMeasurementMilli();
	    		if (lastMeasurement != mLastStreamInfoUpdateTimeInMilli)
	    		{
	    			mLastStreamInfoUpdateTimeInMilli = lastMeasurement;
					if (mNetworkType == NetworkType.TYPE_MOBILE)
					{
						if ((camera.getStreamInformation().getTotalTimeInMilli() >= (10 * 60 * 1000)) ||		// 10 minutes
						    (camera.getStreamInformation().getTotalBytesReceived() >= (5 * 1000 * 1000)))		// 5 MB
						{
							Logger.LOGI(TAG, "Time (10m) or data volume (5MB) limit reached while streaming over mobile network");
					    	getActivity().runOnUiThread(new Runnable()
				        	{
				    			@Override
				    			public void run()
				    			{
					    			stopStream();
				    				showMobileLimitExceededDialog();
				    			}
				    		});		
						}
					}
		    		getActivity().runOnUiThread(new Runnable()
            		{
            			@Override
            			public void run()
            			{
			    			updateBitrateLabel();
	    					updateResolutionLabel();
            			}
            		});
	    		}
    		}
        break;
        	
    	// Samples go to the stream set up in OnStreamStarted and are dropped while playback is
    	// off.
    	case FT2_AUDIO:
    		if(mAudioEnabled)
    		{
    			mAudioOut.addSamples(mAudioOutStreamId, streamingData.buffer);
    		}
    		break;

    	default:
    		break;
    	}

	}

    /**
     * On the UI thread the image is cleared, the stream stopped and a toast shown.
     */
    @Override
	public void OnStreamError(ICamera camera)
	{
		Logger.LOGE(TAG, "video stream error for camera:" + camera.getName());

	    	if (getActivity() == null)
	    	{
	    		return;
	    	}
	    	
	    	getActivity().runOnUiThread(new Runnable()
    		{
				@Override
				public void run()
    			{	
			    	mPlaybackView.setImageBitmap(null);
                    mDialog.dismiss();
		        	stopStream();

		        	// Forgets the failed camera so the next selection picks a default instead of
		        	// retrying it.
		        	mLastStreamingCameraIndex = -1;		

			        Toast t = Toast.makeText(mContext, getResources().getString(R.string.camera_failed), Toast.LENGTH_LONG);
			        t.setGravity(Gravity.CENTER, 0, 0);
		        	t.show();
    			}
    		});

    }

	/**
	 * Applies the confirmed start on the UI thread, which disables audio playback and starts the
	 * 10 second timeout.
	 */
	@Override
	public void OnAudioTransmitStarted(ICamera camera)
	{
    	if (getActivity() == null)
    	{
    		return;
    	}
    	
	    	getActivity().runOnUiThread(new Runnable()
    		{
				@Override
				public void run()
    			{
					Logger.LOGI(TAG, "Audio transmit started");
					setAudioTransmitState(true);
				}
    		});
	}

	/**
	 * Applies the confirmed stop, which re-enables the buttons and resumes playback if it was on.
	 */
	@Override
	public void OnAudioTransmitStopped(ICamera camera)
	{
    	if (getActivity() == null)
    	{
    		return;
    	}
    	
		getActivity().runOnUiThread(new Runnable()
    	{
			@Override
			public void run()
    		{
				Logger.LOGI(TAG, "Audio transmit stopped");
				setAudioTransmitState(false);
            }
    	});
	}
	
	/**
	 * Reason of the last transmit failure, kept for the alert text; stored even when the fragment
	 * is detached.
	 */
	private String audioTransmitError = null;

	/**
	 * If a transmit was running, the full stop path runs; otherwise a start request failed, so
	 * only the buttons disabled by controlAudioTransmitState are turned back on. Then an alert
	 * shows the reason after a '-'.
	 */
	@Override
	public void OnAudioTransmitFailed(ICamera camera, String reason)
	{
    	audioTransmitError = reason;

    	if (getActivity() == null)
    	{
    		return;
    	}
    	
		getActivity().runOnUiThread(new Runnable()
    	{
			@Override
			public void run()
    		{ 
				Logger.LOGI(TAG, "Audio transmit failed");
				
				if (mAudioTransmitEnabled.get())
				{
					setAudioTransmitState(false);
				} 
				else
				{
		            //--- Re-enable soft buttons
		            mButtonGridAdapter.setButton(ButtonID.AUDIO.ordinal(), mAudioEnabled?R.drawable.button_audio:R.drawable.button_noaudio, R.drawable.selector_button, true, true);
		            mButtonGridAdapter.setButton(ButtonID.MIC.ordinal(), R.drawable.button_nomic, R.drawable.selector_button, true, true);
			        mGridView.setAdapter(mButtonGridAdapter);
				}
		        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(getResources().getString(R.string.audio_transmit_failed) + '-' + audioTransmitError).setPositiveButton(getResources().getString(android.R.string.ok), null);
                builder.show();
            }
    	});
	}

	@Override
	public void onArchiveListChanged()
	{
	}

	@Override
	public void OnArchivePasswordRequired(DeviceController forDevice)
	{
	}

	@Override
	public void OnQuadImagesReceived(Object data)
	{
	}
	
	/**
	 * The label visibility is recomputed on the UI thread, where the CMS priority label may take
	 * the PTZ label's place.
	 */
	@Override
	public void OnCMSPriorityChanged()
	{
		Logger.LOGI(TAG, "CMS priority changed");
		
    	if (getActivity() == null)
    	{
    		return;
    	}
		
	    	getActivity().runOnUiThread(new Runnable()
    		{
				@Override
				public void run()
    			{
	    			updateLiveViewLabelVisibility();
				}
    		});
	}

	/**
	 * Delivers command state changes to the fragment on the looper the handler was created on; the
	 * WeakReference lets the fragment be collected while messages are queued, and such messages
	 * are then ignored.
	 */
	private static class ParameterizedVideoFragmentHandler extends Handler 
	{
		private final WeakReference<LiveVideoFragment> mFragment; 

		public ParameterizedVideoFragmentHandler(LiveVideoFragment fragment) 
		{
			mFragment = new WeakReference<LiveVideoFragment>(fragment);
		}
		
		@Override
		public void handleMessage(Message msg) 
		{
			LiveVideoFragment fragment = mFragment.get();	
			if (fragment != null) 
			{
				// Only message 1, a changed CameraCommand, is handled.
				if(msg.what == 1)
				{
					fragment.OnCameraCommandChanged((CameraCommand)msg.obj);
				}
			}
		}
	};
	
	private final ParameterizedVideoFragmentHandler updateHandler = new ParameterizedVideoFragmentHandler(this);

	/**
	 * Updates the stored state of the matching command and posts a redraw only when the reported
	 * state differs, so the echo of a user's own toggle causes no update.
	 */
	@Override
	public void OnCommandStateChanged(ICamera.ControlCommand command)
	{
		if(mCameraCommands != null)
		{
			for(CameraCommand c : mCameraCommands)
			{
				if(c.mCommand.equals(command))
					if(c.mState != command.isOn)
					{
						c.mState = command.isOn;
					
						Message msg = updateHandler.obtainMessage();
	
						if (msg != null)
						{
							msg.what = 1;
							msg.obj = c;
							updateHandler.sendMessage(msg);
						}
					}
			}
		}
	}
	
	/**
	 * Redraws a command's switch when the command popup is open; for any other popup or none it
	 * does nothing.
	 */
	public void OnCameraCommandChanged(CameraCommand command)
	{
        if(mPopupDialog != null && mPopupDialog.isShowing())
        {
        	ButtonID tag = (ButtonID)mPopupAdapter.Tag;
			if(tag == ButtonID.CAMERACOMMANDS)
			{
				HashMap<String, Object> hm = null;
				// the command's row: section labels and commands of the other type may come before it
				for(int i = 0; i < mPopupAdapter.getCount(); ++i)
				{
					Object item = mPopupAdapter.getItem(i);
					if(item instanceof HashMap && Integer.valueOf(command.mId).equals(((HashMap<?, ?>)item).get(ITEM_ID)))
						hm = (HashMap<String, Object>)item;
				}
				
				if(hm != null)
				{
					// The popup rows read their state from this map, so changing it and notifying
					// the adapter redraws the switch.
					hm.remove(ITEM_STATE);
					hm.put(ITEM_STATE, command.mState);
					mPopupAdapter.notifyDataSetChanged();
				}
			}
            	
	    }
	}

	/**
	 * Same as startStream apart from the extra log line.
	 */
	private void restartStream(Integer CamNum)
	{
		Logger.LOGI(TAG, "Restart stream with camera:" + CamNum);
		startStream(CamNum);
	}

	/**
	 * Shows the starting dialog, stops any current stream and starts camera CamNum. The quality
	 * the user chose is set first and the fragment registers as event handler; then the index is
	 * recorded, the title set, the controls rebuilt and the host told. An index outside mCamList
	 * leaves nothing streaming.
	 */
	private void startStream(Integer CamNum)
	{
		if (CamNum != mCameraEnabled)
		{
			Logger.LOGI(TAG, "Restart stream with camera:" + CamNum);
		}
		else
		{
			Logger.LOGI(TAG, "Start stream with camera:" + CamNum);
		}
		mDialog.setMessage(getResources().getString(R.string.progress_starting));
		
        if ((mDialog.isShowing() == false)) {
            mDialog.show();
        } 
		Logger.LOGI(TAG, "Stop live stream");
		stopStream();
		Logger.LOGI(TAG, "Live stream stopped");
        // Reset so the new stream's first measurement refreshes the labels.
        mLastStreamInfoUpdateTimeInMilli = 0;
		if(CamNum >= 0 && CamNum < mCamList.size())
		{
			mPlaybackView.start();
            
			mButtonGridAdapter.setButtonEnable(ButtonID.PTZ.ordinal(), mCamList.get(CamNum).hasPTZ());
			mGridView.setAdapter(mButtonGridAdapter);
	        
			ICamera streamCam = mCamList.get(CamNum);
            streamCam.setQuality(mLiveStreamQuality);
            streamCam.setCameraEventHandler(this);
            streamCam.startLiveStream(ICamera.LiveStreamQuality.LOW);
            // The next frame shows the buffering dialog.
            mShowBufferingDialog = true;
            mCameraEnabled = CamNum;
            mLastStreamingCameraIndex = CamNum;		
    		ActionBar actionBar = getActivity().getActionBar();
    		actionBar.setTitle(mSiteName + getString(R.string.site_camera_separator) + streamCam.getName());
    		
    		updateCameraControls(streamCam);
    		
    		if(mListener != null)
    		{
    			mListener.onFragmentViewIdxChanged(CamNum.intValue());
    		}
		}
		Logger.LOGI(TAG, "Start stream with camera:" + CamNum + " processed");
	}
	
	/**
	 * Stops the current camera and resets the stream state; with no camera enabled it only logs.
	 * An index past the end of a shrunk list skips stopLiveStream but still resets, and the audio
	 * stream id is cleared so the next start sets up a new one.
	 */
	private void stopStream()
	{
		if (mCameraEnabled >= 0)
		{
            if(mCameraEnabled < mCamList.size()) {
                ICamera curr = mCamList.get(mCameraEnabled);
                curr.stopLiveStream();
            }
			mCameraEnabled = -1;
            if(mPlaybackView != null) {
	            Log.i(TAG, "stoping live video :" + mCameraEnabled);
		        mPlaybackView.stop();
            } else {
				Logger.LOGE(TAG, "stopStream with mPlaybackView == null!");
            }
	        
	        if(mAudioOutStreamId != -1)
	        {
	        	mAudioOut.stop();
	        	mAudioOutStreamId = -1;
	        }
	        mCurrentStreamingCamera = null;
		}
		else
		{
			Logger.LOGE(TAG, "stopStream with mCameraEnabled:" + mCameraEnabled);
		}
	}
}
