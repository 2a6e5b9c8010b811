/*
 * Shows one alarm notification event for the current site and lets the user look at its cameras as
 * a live stream or as a set of three quad images. The event comes from a URL argument parsed in
 * onCreate, and it is merged into a per-site history of up to ten events that is stored as JSON in
 * shared preferences. onAttach obtains the host listener, onCreateView builds the views and loads
 * the history, and onFragmentSelected calls setupEvent, which filters the site's cameras by the
 * event's bit mask, enables the matching buttons and calls startEventAction. Two self-reposting
 * 500 ms handlers run while a mode is active: one fades the button grid in landscape and refreshes
 * the stream labels, and the other cycles the quad images. Asynchronous results come back through
 * the ILiveViewEvents callbacks at the end of the class.
 */
package com.ralretix.adpro.itrace.fragments;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.commonsware.cwac.merge.MergeAdapter;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ralretix.adpro.itrace.CameraProperty;
import com.ralretix.adpro.itrace.MainVideoActivity;
import com.ralretix.adpro.itrace.OnVideoFragmentListener;
import com.ralretix.adpro.itrace.R;
import com.ralretix.adpro.itrace.TaggedMergeAdapter;
import com.ralretix.adpro.itrace.VideoFragment;
import com.ralretix.adpro.itrace.VideoFragmentHelper;
import com.ralretix.adpro.itrace.compoundviews.ILiveViewEvents;
import com.ralretix.adpro.itrace.compoundviews.LiveView;
import com.ralretix.adpro.itrace.dialogs.EventListViewArrayAdapter;
import com.ralretix.itrace.communication.Helper;
import com.ralretix.itrace.communication.data.HYNotificationEvent;
import com.ralretix.itrace.mgr.DeviceController;
import com.ralretix.itrace.mgr.ICamera;
import com.ralretix.itrace.mgr.SiteController;
import com.ralretix.itrace.settings.GeneralSettings;
import com.ralretix.itrace.ui.buttongrid.ButtonGridAdapter;
import com.ralretix.itrace.util.Logger;

import java.lang.reflect.Type;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class EventViewFragment extends VideoFragment implements ILiveViewEvents
{
	/**
	 * Log tag passed to Logger.
	 */
	private static final String TAG = "EventViewFrag";
	private static final int FRAMES_TO_SHOW_BUFFERING = 2;
	/**
	 * Bundle key that newInstance writes the event URL under and that onCreate reads it back from.
	 */
	private static final String ARG_PARAM_EVENTURL = "eventUrl";
	
	
	
	private SharedPreferences mPrefs;
	LiveView mLiveView;
	private List<ICamera> mCamList;
	private LinearLayout mQuadImagesView;
	private LinearLayout mVideoLiveView;
	private LinearLayout mVideoStatsView;
	private LinearLayout mEventInfoView;
	private TextView mEventInfoText1;
	private TextView mEventInfoText2;
	private EditText mPTZEditText;
	private EditText mBitRateEditText;
	private EditText mResolutionEditText;
	private GeneralSettings mGeneralSettings;
	private EditText mCmsPriorityText;
	
	
	
	/**
	 * Cached enum values, so that the button view id (the ordinal given to addButton) can be
	 * mapped back to a ButtonID in the grid click listener.
	 */
	static ButtonID[] sButtonID = ButtonID.values();
	private GridView mGridView;
	private ButtonGridAdapter mButtonGridAdapter;	
	/**
	 * Row-map keys made by createItem; SimpleAdapter binds ITEM_ICON, ITEM_NAME and ITEM_CHECK to
	 * row views, and the picker reads ITEM_ID back on click.
	 */
	public static final String ITEM_NAME = "name";
	public static final String ITEM_ICON = "icon";
	public static final String ITEM_CHECK = "check";
	public static final String ITEM_ID = "id";
    public static final String ITEM_STATE = "state";
    

	private String mSiteName;
	private Context mContext;
	private ListView mPopupListview;
	private Dialog mPopupDialog;
	private OnVideoFragmentListener mListener;
	/**
	 * Starting value only; onCreateView replaces it with the quality from GeneralSettings.
	 */
	private ICamera.LiveStreamQuality mLiveStreamQuality = ICamera.LiveStreamQuality.MEDIUM;
	/**
	 * Kept so that OnQuadImagesReceived can cancel the "loading" toast shown by requestQuadImages.
	 */
	private Toast visibleToast  = null;
	/**
	 * True only in landscape (set by updateUIConfig); it gates every fade-out and hide of the grid
	 * and action bar.
	 */
	private boolean mEnableButtonsFadeOut = false;
	/**
	 * Fade-out and fade-in animations for the button grid; their listeners and durations are set
	 * in onCreateView, the live timer and handleOnClicked.
	 */
	final Animation mAnimationOut = new AlphaAnimation(1.0f, 0.0f);
	final Animation mAnimationIn = new AlphaAnimation(0.0f, 1.0f);
	/**
	 * True gives a single alphabetical "All Cameras" section in the camera picker; false groups
	 * the cameras by device name.
	 */
	private Boolean mSortCamrasByName = false;
	private Boolean mShowBufferingDialog = true;
	private int mShowBufferingLoopCount = FRAMES_TO_SHOW_BUFFERING;
		
	
	/**
	 * Number of quad images; it sizes both arrays and bounds the parse and animation loops, and a
	 * quad response only counts as complete when exactly this many images are extracted.
	 */
	static int mMaxQuadImages = 3;
	private ImageView mQuadImageViews[] = new ImageView[mMaxQuadImages];
	private Bitmap[] mQuadImageBitmaps = new Bitmap[mMaxQuadImages];
	/**
	 * Fourth image view, which shows the three quad bitmaps in turn while the animation runs.
	 */
	private ImageView mAnimatedImageView;
	private int mAnimationIndex = 0;
	private boolean mAnimateQuadImages = false;
	private ImageView mImageEventType;
	/**
	 * Camera from mCamList last used for a stream or a quad request; it is null until the first
	 * one, and label refresh and updateTitle read it.
	 */
	private ICamera mCurrentStreamingCamera = null;
	private View mRootView = null;
	/**
	 * Time of the last fade-in; 0 means a fade-out has already been started and must not be
	 * repeated.
	 */
	private long mLastFadeInTime;
	/**
	 * Obtained from the listener in onCreateView; getStoredEvents, saveEvents and updateCameraList
	 * all need it.
	 */
	private SiteController mSiteController;
	
	/**
	 * Once startEventAction has run, setupEvent does nothing until this is cleared again by
	 * onFragmentSelected or by a pick from the history list.
	 */
	private boolean mEventActionStarted = false;

	/**
	 * Index into mCamList (the same value as CameraProperty.mId) of the chosen camera, or -1
	 * before any is chosen.
	 */
	private Integer mSelectedCameraId = -1;
	/**
	 * Cameras of the current event whose bit is set in the event's camera mask; each mId keeps the
	 * camera's index in mCamList. It is null when the site reports no live cameras.
	 */
	List<CameraProperty> mCameras = null;
	/**
	 * Event decoded from the fragment's URL argument; it is null when there are no arguments or
	 * when parsing throws.
	 */
	private HYNotificationEvent mNotificationEvent;
	private HYNotificationEvent mEvent;			// current assigned event
	/**
	 * Event history, oldest first because new events are appended; onCreateView caps it at ten
	 * entries.
	 */
	private List<HYNotificationEvent> mAvailableEvents = null;
	private EventListViewArrayAdapter mEventListAdapter;
	private TaggedMergeAdapter mPopupAdapter;
	private String mEventUrlString;
	
	/**
	 * Reads the JSON list stored under this site's preference key and returns null when nothing is
	 * stored, so that the caller can start an empty list; mPrefs and mSiteController must already
	 * be set.
	 */
	private List<HYNotificationEvent> getStoredEvents()
	{
		List<HYNotificationEvent> eventList = null;
		String eventListString = mPrefs.getString(HYNotificationEvent.getEventListPreferencesName(mSiteController.getName()),"");
		if ((eventListString != null) && (eventListString.length() > 0))
		{
			Gson gson = new Gson();
			// The anonymous TypeToken subclass keeps the generic element type, so Gson builds
			// HYNotificationEvent objects instead of generic maps.
			Type type = new TypeToken<List<HYNotificationEvent>>() {}.getType();
			eventList = gson.fromJson(eventListString, type);
		}
		return eventList;
	}
	
	/**
	 * Serialises the whole list over the previous value for this site; commit writes
	 * synchronously, and the method returns true whatever the outcome.
	 */
	private boolean saveEvents(List<HYNotificationEvent> events)
	{
		Gson gson = new Gson();
		Type type = new TypeToken<List<HYNotificationEvent>>() {}.getType();
		String eventString = gson.toJson(events, type);
		SharedPreferences.Editor editor = mPrefs.edit();
		editor.putString(HYNotificationEvent.getEventListPreferencesName(mSiteController.getName()), eventString);
		editor.commit();
		return true;
	}


	/**
	 * Ordinals are used as the button ids in the grid and as indexes into sButtonID, so the
	 * constant order must match the order of the addButton calls.
	 */
	private enum ButtonID {
		CAMSEL,
		LIVECAM,
		QUADVIEW,
		SNAPSHOT,
		EVENTLIST		
	};
	
	/**
	 * Use this factory method to create a new instance of
	 * this fragment for the given event URL.
	 * 
	 * @param eventSchemeUrl URL describing the event to show.
	 * @return A new instance of fragment EventViewFragment.
	 */
	public static EventViewFragment newInstance(String eventSchemeUrl)
	{
		// Stores the URL in the arguments bundle so that it survives recreation through the public
		// no-argument constructor.
		EventViewFragment fragment = new EventViewFragment();
		Bundle args = new Bundle();
		args.putString(ARG_PARAM_EVENTURL, eventSchemeUrl);
		fragment.setArguments(args);
		return fragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		if (getArguments() != null)
		{
			// The event is encoded in the URI path: the path is decoded, its leading slash is
			// removed and the rest is parsed by HYNotificationEvent, so a path of "/abc" passes
			// "abc". Any exception, such as a missing path, leaves mNotificationEvent null.
			mEventUrlString = getArguments().getString(ARG_PARAM_EVENTURL);
			try 
			{
				Uri eventUri = Uri.parse(mEventUrlString);
				String pathStr = Uri.decode(eventUri.getPath()).substring(1); 
				mNotificationEvent = new HYNotificationEvent(pathStr);
			}
			catch (Exception ex)
			{
				mNotificationEvent = null;
			}
		}
	}

	/**
	 * Builds one picker row; check is a drawable id, or 0 for no checkmark.
	 */
	public Map<String, ?> createItem(int id, int icon, String name, int check) {
		Map<String, Object> item = new HashMap<String, Object>();
		item.put(ITEM_ID, id);
		item.put(ITEM_ICON, icon);
		item.put(ITEM_NAME, name);
		item.put(ITEM_CHECK, check);
		return item;
	}
	
	/**
	 * Makes one row per camera, with a PTZ or plain icon and a checkmark only on the camera equal
	 * to mSelectedCameraId; a null list gives an empty adapter.
	 */
	private SimpleAdapter buildCameraList(List<CameraProperty> camerasForList)
	{
		List<Map<String, ?>> cameras = new LinkedList<Map<String, ?>>();
		if (camerasForList != null) 
		{
        	for (int i = 0; i < camerasForList.size(); i++) 
        	{
        		CameraProperty cam = camerasForList.get(i);
    			cameras.add(createItem(cam.mId, cam.mHasPTZ ? R.drawable.icon_camera_ptz : R.drawable.icon_camera, cam.mName, mSelectedCameraId == cam.mId ? R.drawable.icon_checkmark : 0));
        	}
		}
		return new SimpleAdapter(getActivity(), cameras, R.layout.cameralist_item, new String[] { ITEM_ICON, ITEM_NAME, ITEM_CHECK }, new int[] { R.id.list_icon, R.id.list_name, R.id.list_checked });
	}
	
	private View buildLabel(String label)
	{
		// Inflates the section layout but returns only the TextView inside it, filled with the
		// label, for use as a section header in the merge adapter.
		View ll = getActivity().getLayoutInflater().inflate(R.layout.list_section, null, true);
		TextView result=(TextView)ll.findViewById(R.id.list_section);
		result.setText(label);
		return(result);
	}

    final Handler timerQuadViewAnimationHandler = new Handler();
    /**
     * Every 500 ms, while the quad view is visible and a complete image set has arrived, it shows
     * the next bitmap in the fourth view. It reposts itself whatever the state, so it keeps
     * running until stopAllActions removes it.
     */
    Runnable timerQuadViewAnimationRunnable = new Runnable() {

        @Override
        public void run() {

        	if (mQuadImagesView.getVisibility() == View.VISIBLE && mAnimateQuadImages)
        	{
        		mAnimatedImageView.setImageBitmap(mQuadImageBitmaps[mAnimationIndex]);
        		// The index runs 0, 1, 2 and then wraps back to 0 when it reaches mMaxQuadImages.
        		mAnimationIndex++;
        		if (mAnimationIndex >= mMaxQuadImages)
        		{
        			mAnimationIndex = 0;
        		}        		
        	}
        	//Re-run after 500 msec.
        	timerQuadViewAnimationHandler.postDelayed(this, 500);
        }
    };

    /**
     * With no camera all labels are hidden. An active CMS priority shows its label in place of the
     * PTZ label, and the bitrate and resolution labels are refreshed and shown only when the
     * camera reports those values.
     */
    private void updateLiveViewLabelVisibility()
    {
    	if (mCurrentStreamingCamera == null)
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
    		
			if (mCurrentStreamingCamera.knowsBitAndFrameRate())
    		{
    			updateBitrateLabel();
    			mBitRateEditText.setVisibility(View.VISIBLE);
    		}
    		else
    		{
    			mBitRateEditText.setVisibility(View.INVISIBLE);
    		}

    		if (mCurrentStreamingCamera.knowsResolution())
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
     * Frame rate is rounded to whole fps, and bitrate is printed in the largest unit whose
     * threshold it reaches: 25 fps at 1,400,000 bps gives " 25fps, 1Mbps ", and 640,000 bps gives
     * "640kbps ".
     */
    private void updateBitrateLabel()
    {
    	if (mCurrentStreamingCamera != null)
    	{
        	float fps = mCurrentStreamingCamera.getFrameFrate();
        	String frameRate = String.format(" %.0ffps", fps);
        	String bitRate;
        	float bps = mCurrentStreamingCamera.getBitrate();
        	if (bps >= 1000000f)
        	{
        		bitRate = String.format("%.0fMbps ", bps/1000000f);
        	}
        	else if (bps >= 1000f)
        	{ 
        		bitRate = String.format("%.0fkbps ", bps/1000f);
        	}
        	else
        	{
        		bitRate = String.format("%.0fbps ", bps);
        	}
        	mBitRateEditText.setText(frameRate + ", " + bitRate);
    	}
    }
    
    private void updateResolutionLabel()
    {
    	if (mCurrentStreamingCamera != null)
    	{
    		// Prints the width and height with padding, for example " 1280x720 ".
    		mResolutionEditText.setText(String.format(" %dx%d ", mCurrentStreamingCamera.getResolutionX(), mCurrentStreamingCamera.getResolutionY()));
    	}
    }

    /**
     * Reloads the site's live cameras and keeps only those whose bit is set in the event's camera
     * mask; for example, a mask of 0x5 keeps the cameras at indexes 0 and 2. A null event gives an
     * empty, non-null list.
     */
    private void updateCameraList(HYNotificationEvent event)
    {
        String SiteName = mSiteController.getName();
    	mCamList = mSiteController.getLiveStreamCameraList();
		Logger.LOGI(TAG, String.format("Found %d cameras for site '%s'", mCamList == null ? 0 : mCamList.size(), SiteName));
		if (mCamList == null || mCamList.size() <= 0)
		{
			mCameras = null;
		}
		else
		{
	        int camerasAvailable = mCamList.size();
	        if (camerasAvailable > 0)
	        {
		    	mCameras = new ArrayList<CameraProperty>();
		    	
		        for (int i = 0; i < camerasAvailable; i++) 
		        {
		        	CameraProperty cam = new CameraProperty();
		        	cam.mName = mCamList.get(i).getName();
		        	// The position in mCamList is stored as the id, so lookups still work after
		        	// sorting reorders mCameras.
		        	cam.mId = i;
		        	cam.mHasPTZ = mCamList.get(i).hasPTZ();
		        	if (event != null)
		        	{
			        	if ((event.cameraMask & (1 << i)) != 0)
			        	{
			        		// camera is part of this event
			        		mCameras.add(cam);
			        	}
		        	}
		        }
		    	if (mSortCamrasByName)
		    	{
			    	Collections.sort(mCameras, new Comparator<CameraProperty>() {
				        @Override
				        public int compare(CameraProperty cam1, CameraProperty cam2) {
				        	return(cam1.mName.compareTo(cam2.mName));
				        	}});
		    	}
	        }			
	        else
	        { 
	        	mCameras = null;
	        	mButtonGridAdapter.setButtonEnable(ButtonID.CAMSEL.ordinal(), false);
	        }
		}		
		// Setting the adapter again redraws the grid with the button enable states changed above.
		mGridView.setAdapter(mButtonGridAdapter);
    }
	
    /**
     * Every 500 ms, in landscape, it starts a 1.5 s fade-out of the grid once 4 s have passed
     * since the last fade-in; setting mLastFadeInTime to 0 starts it only once per fade-in. It
     * refreshes the stream labels while the live view is visible, then reposts itself.
     */
    Runnable timerLiveViewRunnable = new Runnable() {
    	
        @Override
        public void run() {
        	if (mEnableButtonsFadeOut && mLastFadeInTime != 0 && System.currentTimeMillis() - mLastFadeInTime > 4000)
        	{
    			mAnimationOut.setDuration(1500);
    			mLastFadeInTime = 0;
    			mGridView.startAnimation(mAnimationOut);
        	}
        	if (mVideoLiveView.getVisibility() == View.VISIBLE)
        	{
        		updateLiveViewLabelVisibility();
        	}
        	//Re-run after 500 msec.
        	timerLiveViewHandler.postDelayed(this, 500);
        }
    };
    /**
     * A Handler made with no arguments binds to the Looper of the thread that constructs the
     * fragment, and both timer runnables run there.
     */
    final Handler timerLiveViewHandler = new Handler();

    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		mRootView = inflater.inflate(R.layout.fragment_event_view, container, false);
		mContext = getActivity();
		// mPrefs must be set here because getStoredEvents reads it later in this method.
		mPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
    	mGeneralSettings = new GeneralSettings(mContext);		

		mGridView = (GridView) mRootView.findViewById(R.id.gridview);
		
		mVideoStatsView = (LinearLayout) mRootView.findViewById(R.id.VideoStatsView);
		
		mVideoLiveView = (LinearLayout) mRootView.findViewById(R.id.VideoAndStats);
		// Taps on the video or the quad view bring the faded button grid back (only in landscape;
		// see handleOnClicked).
		mVideoLiveView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				handleOnClicked();
			}
		});
		
		mQuadImagesView = (LinearLayout) mRootView.findViewById(R.id.QuadImagesView);
		mQuadImagesView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				handleOnClicked();
			}
		});

		mEventInfoView = (LinearLayout) mRootView.findViewById(R.id.EventInfoView);
		mEventInfoView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tapping the event info opens a popup that lists every event field, with viewType
				// mapped to a short word; it does nothing while no event is assigned.
				if (mEvent != null)
				{
					String vt;
					switch (mEvent.viewType)
					{
					case EAVT_DURESS:
						vt = "duress";
						break;
					case EAVT_LIVE:
						vt = "live";
						break;
					case EAVT_QUAD:
						vt = "quad";
						break;
					case EAVT_TEXT:
						vt = "text";
						break;
					default:
						vt = "other";
						break;
							
					}
					mPopupDialog = new Dialog(mContext);
					mPopupDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					mPopupDialog.setContentView(R.layout.popup_info_view);
					mPopupDialog.setCancelable(true);
					TextView title = (TextView)mPopupDialog.findViewById(R.id.info_view_title);
					title.setText(getResources().getText(R.string.event_info_title));
					TextView text = (TextView)mPopupDialog.findViewById(R.id.info_view_text);
					// Day month year with time to the second; a reviewDate still null prints as an
					// empty value.
					DateFormat df = new SimpleDateFormat("dd MM yyyy HH:mm:ss");
					String infoText = "Event date   :\t" + df.format(mEvent.eventDate) + "\r\n";
					infoText += "Received date:\t" + df.format(mEvent.receivedDate) + "\r\n";					
					infoText += "Review date  :\t" + (mEvent.reviewDate != null ? df.format(mEvent.reviewDate) : "") + "\r\n";
					infoText += "Text         :\t" + mEvent.alarmText + "\r\n";
					infoText += "Alarm number :\t" + mEvent.alarmNumber + "\r\n";
					infoText += "Alarm type   :\t" + mEvent.alarmType + "\r\n";
					infoText += "Sign         :\t" + mEvent.alarmSign + "\r\n";					
					infoText += "View         :\t" + vt + "\r\n";
					infoText += "Zone number  :\t" + mEvent.zoneNumber + "\r\n";
					infoText += "Zone text    :\t" + mEvent.zoneText + "\r\n";					
					// Quad id and camera mask are printed in lowercase hex, so a mask of 26 shows
					// as "1a".
					infoText += "Quad ID      :\t" + Long.toHexString(mEvent.quadId) + "\r\n";
					infoText += "Camera mask  :\t" + Integer.toHexString(mEvent.cameraMask) + "\r\n";
					infoText += "Email ID     :\t" + mEvent.emailId.trim();
					text.setText(infoText);
					Button bok = (Button)mPopupDialog.findViewById(R.id.info_view_button_ok);
					bok.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (mPopupDialog != null)
							{
								mPopupDialog.dismiss();
							}
						}
					});
					mPopupDialog.show();
				}
			}
		});		
		
		mLiveView = (LiveView)mRootView.findViewById(R.id.LiveEventView);
		// Registers this fragment for LiveView callbacks such as OnImageSnapshot and
		// OnQuadImagesReceived.
		mLiveView.setEventsReceiver(this, 0);		
		
		// Three static quad slots, with the fourth view used for the animation.
		mQuadImageViews[0] = (ImageView)mRootView.findViewById(R.id.QuadView1);
		mQuadImageViews[1] = (ImageView)mRootView.findViewById(R.id.QuadView2);
		mQuadImageViews[2] = (ImageView)mRootView.findViewById(R.id.QuadView3);
		mAnimatedImageView = (ImageView)mRootView.findViewById(R.id.QuadView4);
		
		mImageEventType = (ImageView) mRootView.findViewById(R.id.ImageEventType);
		
		// Settings are read only here, so they change only when the view is rebuilt.
		mSortCamrasByName = (mGeneralSettings.getCamListOrder() == GeneralSettings.CamListOrder.SORT_BY_ALPHABET);
		mLiveStreamQuality = mGeneralSettings.getDefaultQuality();
		
		mPTZEditText = (EditText)mRootView.findViewById(R.id.ptz);
		mResolutionEditText = (EditText)mRootView.findViewById(R.id.resolution);
		mBitRateEditText = (EditText)mRootView.findViewById(R.id.frame_bit_rate);
		mCmsPriorityText = (EditText)mRootView.findViewById(R.id.cms_priority);

		mEventInfoText1 = (TextView)mRootView.findViewById(R.id.EventInfoText1);
		mEventInfoText2 = (TextView)mRootView.findViewById(R.id.EventInfoText2);

		// Buttons are added in ButtonID order, using their ordinals as ids; LIVECAM and QUADVIEW
		// also get a selected-state drawable so that setButtonSelected can mark the active mode.
		mButtonGridAdapter = new ButtonGridAdapter(getActivity());

		mButtonGridAdapter.addButton(ButtonID.CAMSEL.ordinal(),
				R.drawable.button_camera,
				R.drawable.selector_button,
				false,
				true);
		
		mButtonGridAdapter.addButton(ButtonID.LIVECAM.ordinal(),
				R.drawable.live,
				R.drawable.selector_button,
				R.drawable.selector_button_selected,
				false,
				true);
		
		
		mButtonGridAdapter.addButton(ButtonID.QUADVIEW.ordinal(),
				R.drawable.quad,
				R.drawable.selector_button,
				R.drawable.selector_button_selected,
				false,
				true);
		
		mButtonGridAdapter.addButton(ButtonID.SNAPSHOT.ordinal(),
				R.drawable.button_photo,
				R.drawable.selector_button,				
				false,
				true);
		
		mButtonGridAdapter.addButton(ButtonID.EVENTLIST.ordinal(),
				R.drawable.eventhist,
				R.drawable.selector_button,				
				false,
				true);
		
		mEventInfoText1.setText(getResources().getText(R.string.event_info_not_avail));

		// Square buttons, using the same dimension for width and height.
		int dimen = getResources().getDimensionPixelSize(R.dimen.gridview_button_size); 
		mButtonGridAdapter.setLayoutParams(dimen, dimen);
		
		mButtonGridAdapter.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(final View v)
			{
				// The view id is the ordinal passed to addButton, which maps back to the ButtonID.
				Integer ButtonId = v.getId();
				switch (sButtonID[ButtonId])
				{
					case CAMSEL:
					{
						// Camera picker: a title-less, cancelable dialog whose list is a merge
						// adapter of section headers and camera lists.
						mPopupDialog = new Dialog(mContext);
						mPopupDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
						mPopupDialog.setContentView(R.layout.popup_dialog);
						mPopupDialog.setCancelable(true);
						mPopupListview = (ListView)mPopupDialog.findViewById(R.id.PopupListView);
						mPopupAdapter = new TaggedMergeAdapter();
				    	if (mSortCamrasByName)
				    	{
							mPopupAdapter.addView(buildLabel("All Cameras"));
							mPopupAdapter.addAdapter(buildCameraList(mCameras));
				    	}
				    	else 
				    	{
				    		// Walks mCameras in order and starts a new section when the device
				    		// name changes, so the devices A, A, B give sections A (two cameras)
				    		// and B (one); the final group is added after the loop.
				    		List<CameraProperty> camLst = null;
				    		String currentDeviceName = null;
				    		for (CameraProperty cam : mCameras)
				    		{
				    			ICamera devCam = mCamList.get(cam.mId);
				    			if (!devCam.getDeviceName().equals(currentDeviceName))
				    			{
				    				// The null name check skips adding a section before the first
				    				// group has been collected.
				    				if (camLst != null && currentDeviceName != null)
				    				{
					    				mPopupAdapter.addView(buildLabel(currentDeviceName));
				    					mPopupAdapter.addAdapter(buildCameraList(camLst));				    					
				    				}
				    				camLst = new ArrayList<CameraProperty>();
				    				currentDeviceName = devCam.getDeviceName(); 				    				
				    			}
				    			camLst.add(cam);
				    		}
				    		if (camLst != null && currentDeviceName != null)
				    		{
			    				mPopupAdapter.addView(buildLabel(currentDeviceName));
			    				mPopupAdapter.addAdapter(buildCameraList(camLst));				    					
				    		}				    		
				    	}
						// Records which button opened this popup adapter.
						mPopupAdapter.Tag = sButtonID[ButtonId];
						mPopupListview.setOnItemClickListener(new AdapterView.OnItemClickListener(){
							@Override
							public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id)
							{
								// The item at the clicked position is the row map from createItem,
								// and ITEM_ID is the mCamList index. It switches the camera in
								// whichever mode is visible; with neither visible the dialog is
								// only dismissed.
								ListView lView = (ListView)parent;
								MergeAdapter adapter = (MergeAdapter)lView.getAdapter();
								@SuppressWarnings("unchecked")
								HashMap<String,Object> hm = (HashMap<String, Object>) adapter.getItem(position);
								if (mVideoLiveView.getVisibility() == View.VISIBLE)
								{
									startStream((Integer)hm.get(ITEM_ID), false);
								}
								else if (mQuadImagesView.getVisibility() == View.VISIBLE)
								{
									requestQuadImages((Integer)hm.get(ITEM_ID), false);
								}
								if (mPopupDialog != null)
								{
									mPopupDialog.dismiss();
								}
							}});
						mPopupListview.setAdapter(mPopupAdapter);
						mPopupDialog.show();
						// Posted so that the list has laid out before scrolling. The flat position
						// counts header rows: one header in sorted mode, or one for each new
						// device. With devices A, A, B and the third camera selected, the count
						// gives 4, which is headerA, cam0, cam1, headerB and then the camera.
						mPopupListview.post(new Runnable() {
							@Override
							public void run() 
							{
								int nSelectedItem = 0; 							
						    	if (mSortCamrasByName)
						    	{
									for (CameraProperty c : mCameras)
									{
										if (c.mId == mSelectedCameraId)
											break;
										nSelectedItem++;
									}
									nSelectedItem++;		// Account for category tag
						    	}
								else	// cameras grouped by device
								{
									String currentDeviceName = null;
							    	for (CameraProperty cam : mCameras)
							    	{
							    		ICamera devCam = mCamList.get(cam.mId);
							    		if (!devCam.getDeviceName().equals(currentDeviceName))
							    		{
							    			currentDeviceName = devCam.getDeviceName(); 				    				
							    			nSelectedItem++;	// Account for category tag
							    		}
							    		if (cam.mId == mSelectedCameraId)
							    		{
							    			break;
							    		}
							    		nSelectedItem++;
							    	}										
								}
								mPopupListview.smoothScrollToPosition(nSelectedItem);
							}});

						break;
					}
					
					case LIVECAM:
					{
						// Runs only when the live view is not already showing and event and camera
						// data exist; force restarts the stream even on the same camera.
						if ((mVideoLiveView.getVisibility() == View.INVISIBLE) && (mEvent != null) && (mCameras != null) && (mCamList != null))
						{
							startStream(mSelectedCameraId, true);
						}
						break;
					}
					
					case QUADVIEW:
					{
						// Same rule as LIVECAM, applied to the quad view.
						if ((mQuadImagesView.getVisibility() == View.INVISIBLE) && (mEvent != null) && (mCameras != null) && (mCamList != null))
						{
							requestQuadImages(mSelectedCameraId, true);
						}
						break;						
					}
					
					case SNAPSHOT:
					{
						// if Live View is visible, request snapshot
						if (mVideoLiveView.getVisibility() == View.VISIBLE)
						{
							mLiveView.requestSnapshot();
						}
						else if (mQuadImagesView.getVisibility() == View.VISIBLE)
						{
							// In quad mode, saves each slot that holds a bitmap, with Q1 to Q3 and
							// a timestamp in the file name.
							for (int i = 0 ; i < mMaxQuadImages; i++)
							{
								if (mQuadImageBitmaps[i] != null)			// make sure there is an image to save
								{
									String imgName = "iTrace-Q" + (i+1) + "-" + new SimpleDateFormat("yyy-MM-dd_hh-mm-ss").format(new Date()) + ".JPG";
									VideoFragmentHelper.savePicture(getActivity(), mQuadImageBitmaps[i], imgName);
								}
							}
						}			
						break;
						
					}			
					
					case EVENTLIST:
					{
						mPopupDialog = new Dialog(mContext);
						mPopupDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
						mPopupDialog.setContentView(R.layout.popup_dialog);
						mPopupDialog.setCancelable(true);						
						mPopupListview = (ListView)mPopupDialog.findViewById(R.id.PopupListView);

						// The adapter gets the history list and the current event.
						mEventListAdapter = new EventListViewArrayAdapter(mContext, R.layout.eventlist_layout_item, mAvailableEvents, mEvent);
						
						mPopupListview.setAdapter(mEventListAdapter);
						mPopupListview.setOnItemClickListener(new AdapterView.OnItemClickListener()
						{
							@Override
							public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) 
							{
								// The bounds check guards against a position outside the history
								// list; clearing the flag first lets setupEvent run and start the
								// chosen event's action.
								if ((position >= 0) && (position < mAvailableEvents.size()))
								{
									mEventActionStarted = false;
									setupEvent(mAvailableEvents.get(position));
									mPopupDialog.dismiss();									
								}
							}
						});
						mPopupDialog.show();
						mEventListAdapter.notifyDataSetChanged();
						break;
					}
				}
			}});
		
		mGridView.setAdapter(mButtonGridAdapter);
		
		// mListener was set in onAttach, which comes before onCreateView.
		mSiteController = mListener.onGetSiteController();
		// Starts the 4 s fade-out countdown from view creation.
		mLastFadeInTime = System.currentTimeMillis();
		
	    mAnimationIn.setAnimationListener(new Animation.AnimationListener()
	    {
	        @Override  
	        public void onAnimationStart(Animation animation) {} 

			@Override
			public void onAnimationEnd(Animation animation) 
			{
				// Makes the grid visible again after it fades in, undoing the INVISIBLE set at the
				// end of a fade-out.
				mGridView.setVisibility(View.VISIBLE);
			}
			@Override  
	        public void onAnimationRepeat(Animation animation) {}
		}); 
	    
	    mAnimationOut.setAnimationListener(new Animation.AnimationListener() 
	    {
	    	@Override
	        public void onAnimationEnd(Animation animation) 
	    	{
	    		// Hides the grid and action bar only while fade-out is still enabled, so a
	    		// rotation to portrait during the animation leaves them visible.
	    		if (mEnableButtonsFadeOut)
	    		{
	    			mGridView.setVisibility(View.INVISIBLE);
	    			getActivity().getActionBar().hide();
	    		}
	        }

	        @Override
	        public void onAnimationRepeat(Animation animation) {}
	        
	        @Override
	        public void onAnimationStart(Animation animation) {}
	    });
	    
	    // Applies the current orientation before the first display.
	    updateUIConfig(getResources().getConfiguration());
		updateLiveViewLabelVisibility();
		
		// create / restore stored event list
				
		mAvailableEvents = getStoredEvents();
		if (mAvailableEvents == null)
		{
			mAvailableEvents = new LinkedList<HYNotificationEvent>();
		}
		
		if (mNotificationEvent != null)
		{
			// check if received event is already in available events list 
			boolean bStored = false;
			// Events are matched by emailId. A stored match becomes mEvent, so its saved
			// reviewDate is kept and later saves update that same object; a new event is appended
			// and later becomes mEvent through onFragmentSelected.
			for (HYNotificationEvent e : mAvailableEvents)
			{
				if (e.emailId.compareTo(mNotificationEvent.emailId) == 0)
				{
					mEvent = e;
					bStored = true;
					break;
				}
			}
			
			if (!bStored)
			{
				mAvailableEvents.add(mNotificationEvent);
				saveEvents(mAvailableEvents);				
			}
			// At most one event is added per call, so removing the single oldest entry keeps the
			// stored history at ten.
			if (mAvailableEvents.size() > 10)
			{
				mAvailableEvents.remove(0);
				saveEvents(mAvailableEvents);
			}
		}

		return mRootView;
	}
	
    /**
     * Landscape enables fade-out, hides the event info and uses 8 columns; portrait disables
     * fade-out, shows the grid and info and uses 5 columns. Other orientations change nothing, and
     * nothing happens before the view exists.
     */
    private void updateUIConfig(Configuration config)
    {
    	if (mRootView != null)
    	{
	    	if(config.orientation == Configuration.ORIENTATION_LANDSCAPE)
	    	{
	    		mEnableButtonsFadeOut = true;
	    		mEventInfoView.setVisibility(View.INVISIBLE);
	    		mVideoStatsView.setVisibility(View.VISIBLE);
	    		mLastFadeInTime = System.currentTimeMillis();
	    		mGridView.setNumColumns(8);
	    	}
	    	else if(config.orientation == Configuration.ORIENTATION_PORTRAIT)
	    	{
	    		mEnableButtonsFadeOut = false;
	    		mEventInfoView.setVisibility(View.VISIBLE);
	    		mGridView.setVisibility(View.VISIBLE);
	    		mVideoStatsView.setVisibility(View.VISIBLE);
	    		mGridView.setNumColumns(5);	    		
	    	}    	
    	}
    }
    
	/**
	 * Only in landscape: shows the action bar, fades the grid in over 200 ms and restarts the 4 s
	 * countdown to the next fade-out.
	 */
	private void handleOnClicked()
	{
		if (mEnableButtonsFadeOut)
		{
			getActivity().getActionBar().show();
			mAnimationIn.setDuration(200);
			mGridView.startAnimation(mAnimationIn);	
			mLastFadeInTime = System.currentTimeMillis();
		}
	}
	
	/**
	 * The title is site name, separator and camera name; mCurrentStreamingCamera must be set
	 * first, and the host must be a MainVideoActivity because of the cast.
	 */
	private void updateTitle()
	{
		ActionBar actionBar = getActivity().getActionBar();
		actionBar.setTitle(mSiteName + getString(R.string.site_camera_separator) + mCurrentStreamingCamera.getName());
		((MainVideoActivity)getActivity()).CurrentDisplayedCameraIndex = mCurrentStreamingCamera.getIndex();
	}
	
	/**
	 * Duress and live events stream the first camera of mCameras, quad events request images from
	 * it, and text events do nothing. The flag is set even when no camera matched, so later
	 * setupEvent calls, including those from camera-list changes, are skipped until it is cleared.
	 */
	private void startEventAction()
	{
		if (mEvent != null)
		{
			// the event's camera mask may match none of the site's live cameras
			boolean hasCamera = mCameras != null && !mCameras.isEmpty();
			
			switch (mEvent.viewType)
			{
			case EAVT_DURESS:
			case EAVT_LIVE:
				if (hasCamera)
					startStream(mCameras.get(0).mId, true);				
				break;
			case EAVT_QUAD:
				if (hasCamera)
					requestQuadImages(mCameras.get(0).mId, true);				
				break;
			case EAVT_TEXT:
			case EAVT_OTHER:
				break;
			}		
			
			mEventActionStarted = true;			
		}
	}
	
	/**
	 * Skipped once an event action has started. Otherwise it rebuilds the camera subset for the
	 * given event, disables every button and enables those the view type allows, fills in the info
	 * lines, records the first review and starts the action. The history button is enabled
	 * whenever the history is non-empty, even for a null event.
	 */
	private void setupEvent(HYNotificationEvent event)
	{
		if (!mEventActionStarted)
		{
			updateCameraList(event);			
			
			mEvent = event;
			
			mButtonGridAdapter.setButtonEnable(ButtonID.CAMSEL.ordinal(), false);
			mButtonGridAdapter.setButtonEnable(ButtonID.LIVECAM.ordinal(), false);
			mButtonGridAdapter.setButtonEnable(ButtonID.QUADVIEW.ordinal(), false);
			mButtonGridAdapter.setButtonEnable(ButtonID.SNAPSHOT.ordinal(), false);
			mButtonGridAdapter.setButtonEnable(ButtonID.EVENTLIST.ordinal(), false);		
			
			if (mEvent != null)
			{
				switch (mEvent.viewType)
				{
				case EAVT_DURESS:
					mImageEventType.setImageDrawable(getResources().getDrawable(R.drawable.event_duress));
					mButtonGridAdapter.setButtonEnable(ButtonID.CAMSEL.ordinal(), true);
					mButtonGridAdapter.setButtonEnable(ButtonID.LIVECAM.ordinal(), true);
					mButtonGridAdapter.setButtonEnable(ButtonID.QUADVIEW.ordinal(), true);
					mButtonGridAdapter.setButtonEnable(ButtonID.SNAPSHOT.ordinal(), true);		
					break;
				
				case EAVT_LIVE:
					mImageEventType.setImageDrawable(getResources().getDrawable(R.drawable.event_live));
					mButtonGridAdapter.setButtonEnable(ButtonID.CAMSEL.ordinal(), true);
					mButtonGridAdapter.setButtonEnable(ButtonID.LIVECAM.ordinal(), true);
					mButtonGridAdapter.setButtonEnable(ButtonID.SNAPSHOT.ordinal(), true);		
					break;
					
				case EAVT_QUAD:
					mImageEventType.setImageDrawable(getResources().getDrawable(R.drawable.event_quad));
					mButtonGridAdapter.setButtonEnable(ButtonID.CAMSEL.ordinal(), true);
					mButtonGridAdapter.setButtonEnable(ButtonID.QUADVIEW.ordinal(), true);
					mButtonGridAdapter.setButtonEnable(ButtonID.SNAPSHOT.ordinal(), true);		
					break;
				case EAVT_TEXT:
				case EAVT_OTHER:
					mVideoLiveView.setVisibility(View.INVISIBLE);
					mQuadImagesView.setVisibility(View.INVISIBLE);
					mImageEventType.setImageDrawable(getResources().getDrawable(R.drawable.event_text));
					break;
				}
				
				// Short day-month and time format for the info line, followed by the alarm type.
				SimpleDateFormat df = new SimpleDateFormat("dd-MM HH:mm");
				mEventInfoText1.setText(df.format(mEvent.eventDate) + " " + mEvent.alarmType);
				mEventInfoText2.setText(mEvent.alarmText);
				if (mEvent.reviewDate == null)
				{
					// Set only on the first display, so later views keep the first review time;
					// the whole list is saved because mEvent is one of its entries.
					mEvent.reviewDate = new Date();
					saveEvents(mAvailableEvents);					
				}
				startEventAction();
			}
		    else if (mAvailableEvents.size() <= 0)
			{
				mEventInfoText1.setText(getResources().getText(R.string.event_info_not_avail));
			}
			
			if (mAvailableEvents.size() > 0)
	    	{
				mButtonGridAdapter.setButtonEnable(ButtonID.EVENTLIST.ordinal(), true);				
	    	}
		}	
	}
		
	/**
	 * Does nothing for the camera already selected unless forced. The images arrive asynchronously
	 * in OnQuadImagesReceived, which cancels the loading toast and turns the animation on only for
	 * a complete set.
	 */
	private void requestQuadImages(int cameraIndex, boolean force)
	{
		if ((mSelectedCameraId != cameraIndex) || force)
		{
			// Must run before the visibility changes, because stopAllActions decides what to stop
			// from what is currently visible.
			stopAllActions();
			mVideoLiveView.setVisibility(View.INVISIBLE);
			mQuadImagesView.setVisibility(View.VISIBLE);
			mAnimateQuadImages = false;
			visibleToast = Toast.makeText(mContext, getResources().getString(R.string.event_loading_quad_images), Toast.LENGTH_SHORT);
			visibleToast.setGravity(Gravity.CENTER, 0, 0);
			visibleToast.show();
			// cameraIndex is an mCamList index, the same as a CameraProperty mId.
			mCurrentStreamingCamera = mCamList.get(cameraIndex);
			mSiteController.RequestQuadImages(mCurrentStreamingCamera, mEvent.quadId);
			mSelectedCameraId = cameraIndex;
			mButtonGridAdapter.setButtonSelected(ButtonID.LIVECAM.ordinal(), false);
			mButtonGridAdapter.setButtonSelected(ButtonID.QUADVIEW.ordinal(), true);
			updateTitle();
		}		
		if (mPopupDialog != null)
		{
			mPopupDialog.dismiss();
		}
	}
	
	/**
	 * Same switching rule as requestQuadImages, for live streaming. The live timer is posted
	 * immediately so that the labels appear without waiting 500 ms.
	 */
	private void startStream(int cameraIndex, boolean force)
	{
		if ((mSelectedCameraId != cameraIndex) || force)
		{
			stopAllActions();				
			mVideoLiveView.setVisibility(View.VISIBLE);
			mQuadImagesView.setVisibility(View.INVISIBLE);
			mCurrentStreamingCamera = mCamList.get(cameraIndex);
			mLiveView.StartStreamWithCamera(mCurrentStreamingCamera, mLiveStreamQuality, null);
			mSelectedCameraId = cameraIndex;
			timerLiveViewHandler.postDelayed(timerLiveViewRunnable, 0);
			mButtonGridAdapter.setButtonSelected(ButtonID.LIVECAM.ordinal(), true);
			mButtonGridAdapter.setButtonSelected(ButtonID.QUADVIEW.ordinal(), false);
			updateTitle();
		}	
		
		if (mPopupDialog != null)
		{
			mPopupDialog.dismiss();
		}				
	}

	/**
	 * Stops only the mode that is visible: the stream and the label timer for live, or the image
	 * cycling for quad. The null check covers calls that come before onCreateView.
	 */
	private void stopAllActions()
	{
		if (mVideoLiveView != null)
		{
			if (mVideoLiveView.getVisibility() == View.VISIBLE)
			{
				mLiveView.StopStream();
				timerLiveViewHandler.removeCallbacks(timerLiveViewRunnable);
			}
			else if (mQuadImagesView.getVisibility() == View.VISIBLE)
			{
				timerQuadViewAnimationHandler.removeCallbacks(timerQuadViewAnimationRunnable);
			}					
		}
	}


	/**
	 * Used by the framework when it recreates the fragment; the event URL comes back through the
	 * arguments bundle.
	 */
	public EventViewFragment() {
		// Required empty public constructor
	}

	@Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity must implement OnVideoFragmentListener; otherwise a
            // ClassCastException with a clearer message is thrown.
            mListener = (OnVideoFragmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnFragmentInteractionListener");
        }
		mListener.onFragmentReady(this);
 
    }	
	
	@Override
	public void onDetach() 
	{
		super.onDetach();
		// From here on, mListener is null, so onCreateView and onFragmentSelected must run only
		// while the fragment is attached.
		mListener = null;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		// Re-applies the orientation layout on the existing views without rebuilding them.
		updateUIConfig(newConfig);
	}

    public interface OnFragmentInteractionListener {
        public void onFragmentInteraction(Uri uri);
    }

	/**
	 * The site callbacks with empty bodies are ignored; this fragment reacts only to camera-list
	 * changes, quad images and snapshots.
	 */
	@Override
	public void onSiteAvailable() {
		
	}

	@Override
	public void onStopFragment() 
	{
		// Stops any running stream or animation when the host stops this fragment.
		stopAllActions();
	}

	@Override
	public void onFragmentDeselected() 
	{
		// Stops any running stream or animation when another fragment is selected.
		stopAllActions();
	}

	/**
	 * Clears the started flag so that the event action runs again, then picks the event: the
	 * current one, else the one from the URL, else the oldest stored entry. With no live cameras
	 * only a toast is shown, and the live timer is posted either way.
	 */
	@Override
	public void onFragmentSelected(boolean switchToIndex, int initialViewIdx) 
	{		
		mSiteName = mListener.onGetSiteController().getName();
		ActionBar actionBar = getActivity().getActionBar();
		actionBar.setTitle(mSiteName);
		
		
		List<ICamera> availCams = mSiteController.getLiveStreamCameraList();
		mEventActionStarted = false;
		if ((availCams == null) || (availCams.size() == 0))
		{
			visibleToast = Toast.makeText(mContext, getResources().getString(R.string.no_live_cameras), Toast.LENGTH_LONG);
			visibleToast.setGravity(Gravity.CENTER, 0, 0);
			visibleToast.show();
		}
		else
		{
			if ((mEvent == null) && (mNotificationEvent != null))
			{
				setupEvent(mNotificationEvent);				
			}
			else if (mEvent == null)
			{
				if (mAvailableEvents.size() > 0)
				{
					setupEvent(mAvailableEvents.get(0));
				}
			}
			else
			{
				setupEvent(mEvent);
			}		
		}
		timerLiveViewHandler.postDelayed(timerLiveViewRunnable, 0);
	}

	@Override
	public void OnSiteConnected(int numDevicesMissing) 
	{
	}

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

	@Override
	public void OnDeviceInfosUpdated() {
		
	}

	/**
	 * May be called off the UI thread, so setupEvent is run on it; setupEvent has an effect only
	 * while no event action has started.
	 */
	@Override
	public void OnCameraListChanged() {
		Logger.LOGI(TAG, "OnCameraListChanged");
		if (getActivity() != null)
		{
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					setupEvent(mEvent);
				}
			});
		}
		
	}

	@Override
	public void OnCommandStateChanged(ICamera.ControlCommand command) {
		
	}

	@Override
	public void OnCMSPriorityChanged()
	{
		
	}
	
	@Override
	public void onArchiveListChanged() {
		
	}

	@Override
	public void OnArchivePasswordRequired(DeviceController forDevice) {
		
	}

	/**
	 * The payload is up to three records, each a 4-byte length read by Helper.byteArrayToInt
	 * followed by that many image bytes, so three images of 1000, 800 and 900 bytes need 2712
	 * bytes. Parsing stops at a zero length or a record that runs past the end. Fewer than three
	 * images shows a failure toast and leaves the animation off.
	 */
	@Override
	public void OnQuadImagesReceived(final Object data)
	{
		Logger.LOGI(TAG, "Quad images received:");
		// The data must be a byte array; any other type throws ClassCastException here.
		final byte[] qdata = (byte[])data;
		
		getActivity().runOnUiThread(new Runnable() {
		    @Override
		    public void run() {
		    	int offset = 0;
		    	int imgLen;
		    	int nExtracted = 0;
		    	// Removes the loading toast from requestQuadImages before the result is shown.
		    	if (visibleToast != null)
		    	{
		    		visibleToast.cancel();
		    	}
		    	
		    	for (int i = 0 ; i < mMaxQuadImages; i++)
				{
		    		// At least one byte must follow the length field before a record is read.
		    		if ((offset+4) < qdata.length)
		    		{
		    			imgLen = Helper.byteArrayToInt(qdata, offset);		    			
		    			offset += 4;
		    			if (imgLen != 0 && (offset+imgLen) <= qdata.length)
		    			{
		    				mQuadImageBitmaps[i] = BitmapFactory.decodeByteArray(qdata, offset, imgLen);
				    		mQuadImageViews[i].setImageBitmap(mQuadImageBitmaps[i]);
				    		
				    		offset += imgLen;
				    		nExtracted++;
		    			}
		    			else
		    			{
		    				break;
		    			}
		    		}
		    		else
		    		{
		    			break;
		    		}
				}

		    	if (nExtracted != mMaxQuadImages)		// not all images received
		    	{
		    		visibleToast = Toast.makeText(mContext, getResources().getString(R.string.event_loading_quad_images_failed), Toast.LENGTH_SHORT);
		    		visibleToast.setGravity(Gravity.CENTER, 0, 0);
		    		visibleToast.show();
		    	}
		    	else
		    	{
					mAnimateQuadImages = true;
					// A complete set starts the 500 ms cycling runnable immediately.
					timerQuadViewAnimationHandler.postDelayed(timerQuadViewAnimationRunnable, 0);
		    	}
		    }
		});
	}

	@Override
	public void OnDoubleTapOnView(int id) {
		
	}	
	
	/**
	 * Called after LiveView.requestSnapshot and saves the frame with a timestamped file name.
	 */
	@Override
	public void OnImageSnapshot(Bitmap b) {
		String imgName = "iTrace-" + new SimpleDateFormat("yyy-MM-dd_hh-mm-ss").format(new Date()) + ".JPG";
		VideoFragmentHelper.savePicture(getActivity(), b, imgName);
	}

	/**
	 * Stream lifecycle callbacks are not acted on; stream state is shown only through the label
	 * timer.
	 */
	@Override
	public void OnStreamStarted(ICamera camera) {
		
	}

	@Override
	public void OnStreamTimeout(ICamera camera) {
		
	}

	@Override
	public void OnStreamError(ICamera camera) {
		
	}

	@Override
	public void OnStreamPermanentlyFailed(ICamera camera) {
		
	}
}
