/*
 * Full-screen live view for one site's cameras: it connects the site's devices on resume, picks a
 * camera, starts its live stream and paints each decoded frame into a PlaySurfaceView. A button
 * grid offers camera choice, PTZ presets, stream quality, audio playback, talk-back, switchable
 * camera commands and screenshots. SiteController and ICamera report back through the
 * SiteControllerEvents and ICameraEvents callbacks, which may arrive off the UI thread, so UI work
 * is posted with runOnUiThread or the weakly referenced handler. mCameraEnabled, the index into
 * mCamList of the streaming camera, is the state most methods test, and startStream always calls
 * stopStream first so at most one camera streams. Drags on a PTZ camera become pan, tilt and zoom
 * commands, and in landscape the controls fade out a few seconds after the last tap.
 */
package com.ralretix.adpro.itrace;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.commonsware.cwac.merge.MergeAdapter;
import com.ralretix.itrace.codec.audio.AudioOut;
import com.ralretix.itrace.mgr.DeviceController;
import com.ralretix.itrace.mgr.ICamera;
import com.ralretix.itrace.mgr.ICameraEvents;
import com.ralretix.itrace.mgr.PTZHandler;
import com.ralretix.itrace.mgr.PTZPreset;
import com.ralretix.itrace.mgr.SiteController;
import com.ralretix.itrace.mgr.SiteControllerEvents;
import com.ralretix.itrace.settings.GeneralSettings;
import com.ralretix.itrace.streaming.NALUReceivedEvent;
import com.ralretix.itrace.streaming.StreamInformation;
import com.ralretix.itrace.ui.buttongrid.ButtonGridAdapter;
import com.ralretix.itrace.ui.codec.PlaySurfaceView;
import com.ralretix.itrace.util.Logger;
import com.ralretix.itrace.util.NetworkType;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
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

public class VideoActivity extends Activity implements SiteControllerEvents, View.OnTouchListener, ICameraEvents {
	private static final String TAG = "itrace_VideoActivity";
	/**
	 * Time of the last ACTION_DOWN seen by onTouch; the matching ACTION_UP compares against it to
	 * tell a tap from a drag.
	 */
	private long startClickTime;
	/**
	 * Upper bound in milliseconds for a touch to count as a tap: a press released after 150 ms
	 * opens the controls, one released after 250 ms does not.
	 */
	private static final int MAX_CLICK_DURATION = 200;

	/**
	 * Its callback ignores every unit it receives; onCreate creates the only instance.
	 */
	public class ReceiveNal implements NALUReceivedEvent {
		@Override
		public void naluReceived(byte[] data, int dlen, long ts, StreamInformation streamInformation) {
		}
	}

	/**
	 * Button identities of the grid; each ordinal is both the id passed to ButtonGridAdapter and,
	 * through sButtonID, the key the click listener switches on, so reordering the constants
	 * changes which button does what.
	 */
	private enum ButtonID {
		LIVECAM, PTZ, SETRESOLUTION, SPARE, AUDIO, MIC, CAMERACOMMANDS, SCREENSHOT
	};

	/**
	 * Cached values() so the click listener can map a view id back to its constant without
	 * building an array per click.
	 */
	static ButtonID[] sButtonID = ButtonID.values();

	private ButtonGridAdapter mButtonGridAdapter;
	private GridView mGridView;

	private LinearLayout mVideoStatsView;
	private EditText mResolutionEditText;
	private EditText mPTZEditText;
	private EditText mBitRateEditText;
	private EditText mCmsPriorityText;

	private SiteController mSiteController;
	/**
	 * Live-stream cameras as returned by the site controller; mCameraEnabled, CameraProperty.mId
	 * and mLastStreamingCameraIndex are all indices into this list.
	 */
	private List<ICamera> mCamList;
	/**
	 * Progress dialog reused for the connecting, starting and buffering states; created in
	 * onResume and dismissed in onPause, on errors, or once frames arrive.
	 */
	private ProgressDialog mDialog;
	private Context mContext;
	private Dialog mPopupDialog;
	private ListView mPopupListview;
	/**
	 * Adapter of the popup last opened; its Tag records the button that opened it, so
	 * OnCameraCommandChanged only touches the command popup.
	 */
	private TaggedMergeAdapter mPopupAdapter;
	private SurfaceHolder mSurfaceHolder;
	/**
	 * Playback view size in pixels, refreshed on each PTZ touch; getSpeed returns 0 while either
	 * is still zero.
	 */
	private int mSurfaceHeight;
	private int mSurfaceWidth;

	/**
	 * User's playback toggle; OnStreamStarted resets it to false on every new stream.
	 */
	private Boolean mAudioEnabled;
	private AudioOut mAudioOut;
	/**
	 * Stream handle from AudioOut.setupNewStream, or -1 when no audio stream is set up; the start
	 * and stop calls on mAudioOut in the audio toggle and in stopStream are guarded by it.
	 */
	private int mAudioOutStreamId;

	private PlaySurfaceView mPlaybackView;
	private View mVideoView;
	private View mFrameView;
	private ImageButton mLiveButton;
	private ImageButton mPlaybackButton;
	private LinearLayout mBottomTabBar;
	private Boolean mVideoStatsEnabled;
	/**
	 * Timestamp of the stream measurement last shown; labels and mobile limits are only
	 * re-evaluated when the camera reports a different one.
	 */
	private long mLastStreamInfoUpdateTimeInMilli;

	private Boolean mRevertPTZControls = false;
	private Boolean mPTZVirtualJoystick = false;
	private Boolean mSortCamrasByName = false;
	private ReceiveNal mNaluHandler = null;
	/**
	 * mShowBufferingDialog is raised by startStream and cleared by the first frame;
	 * mShowBufferingLoopCount then counts frames down until the progress dialog is dismissed,
	 * ending at -1.
	 */
	private Boolean mShowBufferingDialog = true;
	private int mShowBufferingLoopCount = FRAMES_TO_SHOW_BUFFERING;
	/**
	 * Set by the screenshot button; the next frame painted is saved and the flag cleared.
	 */
	private boolean mMakeScreenshot = false;
	/**
	 * Keeps the three activity-ending alerts from stacking; only cleared when one of them is
	 * confirmed, which also finishes the activity.
	 */
	private boolean alertDialogIsActive = false;
	private boolean mCMSPriorityActive = false;
	
	private static final int FRAMES_TO_SHOW_BUFFERING = 2;
	/**
	 * Network type read in onResume; TYPE_MOBILE turns on the streaming time and volume limits.
	 */
	private int mNetworkType = 0;

	/**
	 * Atomic because the timeout thread reads it while the UI thread changes it.
	 */
	private AtomicBoolean mAudioTransmitEnabled = new AtomicBoolean(false);
	/**
	 * Remaining 100 ms ticks before talk-back is stopped automatically.
	 */
	private int mAudioTransmitTimeout = 0;
	private ICamera mAudioTransmitCamera = null; // talked to, also once its stream has stopped

	/**
	 * Index into mCamList of the camera currently streaming, or -1 when none; stopStream resets
	 * it.
	 */
	private Integer mCameraEnabled = -1;

	/**
	 * Row of mStreamQualities for the chosen quality (0 High, 1 Medium, 2 Low), kept in step with
	 * mLiveStreamQuality.
	 */
	private Integer mLiveStreamQualityIndex = -1;
	private ICamera.LiveStreamQuality mLiveStreamQuality = ICamera.LiveStreamQuality.MEDIUM;
	
	private GeneralSettings mGeneralSettings;
	/**
	 * Camera to stream after (re)connecting; it survives stopStream and is saved in
	 * onSaveInstanceState, and -1 means the first listed camera is picked.
	 */
	private int mLastStreamingCameraIndex = -1;
	/**
	 * Camera reported by OnStreamStarted; labels, bitrate and audio playback use it and stopStream
	 * clears it.
	 */
	private ICamera mCurrentStreamingCamera = null;
	/**
	 * Start of the last fade-in; 0 means the fade-out has already run and waits for the next tap.
	 */
	private long mLastFadeInTime; //in milliseconds
	/**
	 * True only in landscape and while no command popup is being shown; gates both the fade-out
	 * timer and the fade-in on tap.
	 */
	private boolean mEnableButtonsFadeOut = false;
	final Animation mAnimationOut = new AlphaAnimation(1.0f, 0.0f);
	final Animation mAnimationIn = new AlphaAnimation(0.0f, 1.0f);
	/**
	 * Gesture interpreter for the playback view; onTouch reads its PTZMove values and deltas.
	 */
	private SimpleMultitouchListener mZoomPinchListener;

	/**
	 * Maps a quality to its row in mStreamQualities and the quality popup, so the checkmark lands
	 * on the saved default: HIGH gives 0, MEDIUM 1, LOW 2, and any other value falls back to 0.
	 */
	private int QualityToIndex(ICamera.LiveStreamQuality q) {
		int idx = 0;
		switch (q) {
		case LOW:
			idx = 2;
			break;
		case MEDIUM:
			idx = 1;
			break;
		case HIGH:
			idx = 0;
			break;
		default:
			break;
		}
		return idx;
	}

	/**
	 * Inverse of QualityToIndex for popup rows; an index outside 0..2 yields LOW, so position 5
	 * would select LOW.
	 */
	private ICamera.LiveStreamQuality IndexToQuality(int idx) {
		ICamera.LiveStreamQuality res = ICamera.LiveStreamQuality.LOW;
		switch (idx) {
		case 0:
			res = ICamera.LiveStreamQuality.HIGH;
			break;
		case 1:
			res = ICamera.LiveStreamQuality.MEDIUM;
			break;
		case 2:
			res = ICamera.LiveStreamQuality.LOW;
			break;
		default:
			res = ICamera.LiveStreamQuality.LOW;
			break;
		}
		return res;
	}

	/**
	 * Keys shared by the row maps and the SimpleAdapter from-arrays; ITEM_ID is never bound to a
	 * view but is read back by the click listeners to find the camera, preset or command.
	 */
	public static final String ITEM_ID = "id";
	public static final String ITEM_ICON = "icon";
	public static final String ITEM_NAME = "name";
	public static final String ITEM_CHECK = "check";
	public static final String ITEM_STATE = "state";

	/**
	 * Builds one icon row; a checkicon of 0 leaves the checkmark image empty, any drawable id
	 * shows it.
	 */
	public Map<String, ?> createItem(int ID, int icon, String name, int checkicon) {
		Map<String, Object> item = new HashMap<String, Object>();
		item.put(ITEM_ID, ID);
		item.put(ITEM_ICON, icon);
		item.put(ITEM_NAME, name);
		item.put(ITEM_CHECK, checkicon);
		return item;
	}

	/**
	 * Builds one command row whose ITEM_STATE boolean drives the row's switch.
	 */
	public Map<String, ?> createCommandItem(int ID, String name, boolean state) {
		Map<String, Object> item = new HashMap<String, Object>();
		item.put(ITEM_ID, ID);
		item.put(ITEM_NAME, name);
		item.put(ITEM_STATE, state);
		return item;
	}

	/**
	 * Popup row source for one camera; mId is its index into mCamList, so sorting a list of these
	 * keeps the lookup valid.
	 */
	private class CameraProperty {
		public int mId;
		public String mName;
		public boolean mHasPTZ;
	}

	private class StreamQuality {
		public int mId;
		public int mIconId;
		public String mName;
	}

	List<CameraProperty> mCameras = null;
	/**
	 * Order must stay High, Medium, Low so array positions agree with QualityToIndex and
	 * IndexToQuality.
	 */
	StreamQuality[] mStreamQualities = new StreamQuality[] {
			new StreamQuality() {
				{
					mId = 0;
					mName = "High";
					mIconId = R.drawable.icon_resolution_high;
				}
			},
			new StreamQuality() {
				{
					mId = 1;
					mName = "Medium";
					mIconId = R.drawable.icon_resolution_medium;
				}
			},
			new StreamQuality() {
				{
					mId = 2;
					mName = "Low";
					mIconId = R.drawable.icon_resolution_low;
				}
			} };

	/**
	 * Turns one camera group into rows for the camera popup, ticking the row whose mId equals
	 * mCameraEnabled; a null list gives an empty adapter so a section label can still be added.
	 */
	private SimpleAdapter buildCameraList(List<CameraProperty> camerasForList) {
		List<Map<String, ?>> cameras = new LinkedList<Map<String, ?>>();
		if (camerasForList != null) {
			for (int i = 0; i < camerasForList.size(); i++) {
				CameraProperty cam = camerasForList.get(i);
				cameras.add(createItem(cam.mId, cam.mHasPTZ ? R.drawable.icon_camera_ptz : R.drawable.icon_camera,
						cam.mName, (mCameraEnabled == cam.mId) ? R.drawable.icon_checkmark : 0));
			}
		}
		return new SimpleAdapter(this, cameras, R.layout.cameralist_item, new String[] { VideoActivity.ITEM_ICON,
				VideoActivity.ITEM_NAME, VideoActivity.ITEM_CHECK }, new int[] { R.id.list_icon, R.id.list_name,
				R.id.list_checked });
	}

	/**
	 * One row per mStreamQualities entry with the tick on mLiveStreamQualityIndex; row i of this
	 * adapter becomes popup position i + 1 behind the header.
	 */
	private SimpleAdapter buildQualityList() {
		List<Map<String, ?>> qualities = new LinkedList<Map<String, ?>>();
		if (mStreamQualities != null) {
			for (int i = 0; i < mStreamQualities.length; i++) {
				qualities.add(createItem(i, mStreamQualities[i].mIconId, mStreamQualities[i].mName,
						(mLiveStreamQualityIndex == i) ? R.drawable.icon_checkmark : 0));
			}
		}
		return new SimpleAdapter(this, qualities, R.layout.cameralist_item, new String[] { VideoActivity.ITEM_ICON,
				VideoActivity.ITEM_NAME, VideoActivity.ITEM_CHECK }, new int[] { R.id.list_icon, R.id.list_name,
				R.id.list_checked });
	}

	/**
	 * Requires mCameraEnabled to index mCamList; row i is preset i, which the click listener sends
	 * back as position - 1.
	 */
	private SimpleAdapter buildPTZPresetList() {
		List<PTZPreset> ptzPresets = mCamList.get(mCameraEnabled).ptzPresets(); // the camera asked for, started or not
		List<Map<String, ?>> presets = new LinkedList<Map<String, ?>>();
		if (ptzPresets != null) {
			for (int i = 0; i < ptzPresets.size(); i++) {
				presets.add(createItem(i,
						ptzPresets.get(i).mIsHomePosition ? R.drawable.icon_ptz_home : R.drawable.icon_ptz,
						ptzPresets.get(i).mName, 0));
			}
		}
		return new SimpleAdapter(this, presets, R.layout.cameralist_item, new String[] { VideoActivity.ITEM_ICON,
				VideoActivity.ITEM_NAME, VideoActivity.ITEM_CHECK }, new int[] { R.id.list_icon, R.id.list_name,
				R.id.list_checked });
	}

	private class CommandListData {
		public int CommandsInSection;
		public int IndexOffset;
	}

	/**
	 * One switchable command of the enabled camera; mId is its index in mCameraCommands and mType
	 * is 1 for arm/disarm commands and 0 otherwise, which picks its popup section.
	 */
	private class CameraCommand {
		public String mName;
		public int mId;
		public ICamera.ControlCommand mCommand;
		public boolean mState;
		public int mType;
	}

	/**
	 * Rebuilt by updateCameraControls; read by the command popup and by OnCommandStateChanged.
	 */
	CameraCommand[] mCameraCommands = null;

	/**
	 * Collects commands of the given type, keeping their mCameraCommands index as ITEM_ID; returns
	 * null when there are none so showCommandList can skip the whole section, label included.
	 */
	private SimpleAdapter buildCameraCommandList(int Type) {
		List<Map<String, ?>> commands = new LinkedList<Map<String, ?>>();
		if (mCameraCommands != null) {
			for (int i = 0; i < mCameraCommands.length; i++) {
				if (mCameraCommands[i].mType == Type) {
					commands.add(createCommandItem(i, mCameraCommands[i].mName, mCameraCommands[i].mState));
				}
			}
			if (commands.size() > 0) {
				return new SimpleAdapter(this, commands, R.layout.commandlist_item, new String[] {
						VideoActivity.ITEM_NAME, VideoActivity.ITEM_STATE }, new int[] { R.id.commandlist_name,
						R.id.commandlist_switch });
			}
		}
		return null;
	}

	/**
	 * Inflates a section header and returns only its TextView, which the merge adapter shows as an
	 * extra row; every popup position below it is therefore shifted by one.
	 */
	private View buildLabel(String label) {
		LayoutInflater l = getLayoutInflater();
		View myLayout = l.inflate(R.layout.list_section, null, true);
		TextView result = (TextView) myLayout.findViewById(R.id.list_section);
		result.setText(label);
		return result;
	}

	/**
	 * Tap on the video: hides the statistics panel if shown and, in fade-out mode, brings back the
	 * action bar and fades the grid in, restarting the four-second fade-out countdown.
	 */
	private void handleOnClicked() {
		if (mVideoStatsEnabled) {
			mVideoStatsView.setVisibility(View.INVISIBLE);
			mVideoStatsEnabled = false;
		}

		if (mEnableButtonsFadeOut) {
			getActionBar().show();

			mAnimationIn.setDuration(200);
			mGridView.startAnimation(mAnimationIn);

			mLastFadeInTime = System.currentTimeMillis();
		}
	}
	
	/**
	 * Loads settings, builds the button grid and its click dispatch, wires the fade animations and
	 * orientation layout, and creates the SiteController; connecting waits until onResume and
	 * streaming until OnSiteConnected.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.LOGV(TAG, "onCreate");

		mContext = this;

		// Load user settings
		this.mGeneralSettings = new GeneralSettings(this);
		this.mRevertPTZControls = mGeneralSettings.isPTZReverted();
		this.mPTZVirtualJoystick = mGeneralSettings.isPTZVirtualJoystick();
		// The PTZ handlers are configured before any touch: pan and tilt follow the
		// virtual-joystick setting, zoom always gets auto-retrigger.
		ptzHorizontalAction.SetAutoRetrigger(mPTZVirtualJoystick);
		ptzVerticalAction.SetAutoRetrigger(mPTZVirtualJoystick);
		ptzZoomAction.SetAutoRetrigger(true);
		this.mSortCamrasByName = (mGeneralSettings.getCamListOrder() == GeneralSettings.CamListOrder.SORT_BY_ALPHABET);

		mLiveStreamQuality = mGeneralSettings.getDefaultQuality();
		// Index derived from the saved default so the quality popup ticks it, e.g. MEDIUM gives
		// row 1.
		mLiveStreamQualityIndex = QualityToIndex(mLiveStreamQuality);

		setContentView(R.layout.activity_video);

		this.getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// Audio, talk-back and statistics all start off; OnStreamStarted and updateCameraControls
		// turn the relevant buttons on per camera.
		mAudioEnabled = false;
		mAudioTransmitEnabled.set(false);
		mVideoStatsEnabled = false;
		mLastStreamInfoUpdateTimeInMilli = 0;
		mEnableButtonsFadeOut = false;

		mBottomTabBar = (LinearLayout) findViewById(R.id.bottomTabBar);
		mLiveButton = (ImageButton) findViewById(R.id.tabButtonLive);
		// The live tab is the current screen, so only the playback tab is enabled.
		mLiveButton.setEnabled(false);
		mPlaybackButton = (ImageButton) findViewById(R.id.tabButtonPlayback);
		mPlaybackButton.setEnabled(true);

		mVideoStatsView = (LinearLayout) findViewById(R.id.VideoStatsView);

		mZoomPinchListener = new SimpleMultitouchListener();
		mZoomPinchListener.setIsVirtualJoystick(mPTZVirtualJoystick);

		mPlaybackView = (PlaySurfaceView) findViewById(R.id.PlaybackView);
		// Receives raw touches for tap detection and PTZ gestures; see onTouch.
		mPlaybackView.setOnTouchListener(this);

		mNaluHandler = new ReceiveNal();

		mAudioOut = new AudioOut();
		mAudioOutStreamId = -1;

		mFrameView = findViewById(R.id.VideoOutput);
		mVideoView = findViewById(R.id.VideoLayoutGroup);
		// Taps on the surrounding layout reach handleOnClicked directly; taps on a PTZ camera's
		// surface get there through onTouch.
		mVideoView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				handleOnClicked();
			}
		});

		mPTZEditText = (EditText) findViewById(R.id.ptz);
		mResolutionEditText = (EditText) findViewById(R.id.resolution);
		mBitRateEditText = (EditText) findViewById(R.id.frame_bit_rate);
		mCmsPriorityText = (EditText) findViewById(R.id.cms_priority);

		mGridView = (GridView) findViewById(R.id.gridview);
		mButtonGridAdapter = new ButtonGridAdapter(this);

		// Ids are ordinals so the click listener can map them back through sButtonID.
		mButtonGridAdapter.addButton(ButtonID.LIVECAM.ordinal(), R.drawable.button_camera,
				R.drawable.selector_button, false, true);
		mButtonGridAdapter.addButton(ButtonID.PTZ.ordinal(), R.drawable.button_ptz, R.drawable.selector_button,
				true, true);
		mButtonGridAdapter.addButton(ButtonID.SETRESOLUTION.ordinal(), R.drawable.button_resolution,
				R.drawable.selector_button, true, true);
		// Placeholder with no icon or selector; a click on it falls to the default branch.
		mButtonGridAdapter.addButton(ButtonID.SPARE.ordinal(), 0, 0, false, false);

		mButtonGridAdapter.addButton(ButtonID.AUDIO.ordinal(), R.drawable.button_noaudio,
				R.drawable.selector_button, true, true);
		mButtonGridAdapter.addButton(ButtonID.MIC.ordinal(), R.drawable.button_nomic, R.drawable.selector_button,
				false, false);
		mButtonGridAdapter.addButton(ButtonID.CAMERACOMMANDS.ordinal(), R.drawable.button_switch,
				R.drawable.selector_button, true, true);
		mButtonGridAdapter.addButton(ButtonID.SCREENSHOT.ordinal(), R.drawable.button_photo,
				R.drawable.selector_button, true, false);

		// Set button size
		int dim = this.getResources().getDimensionPixelSize(R.dimen.gridview_button_size);
		mButtonGridAdapter.setLayoutParams(dim, dim);

		// The clicked view's id is used as a ButtonID ordinal, so it must match the id given to
		// addButton.
		mButtonGridAdapter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				Integer ButtonId = v.getId();
				switch (sButtonID[ButtonId]) {
				case LIVECAM:
					mPopupDialog = new Dialog(VideoActivity.this);
					mPopupDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					mPopupDialog.setContentView(R.layout.popup_dialog);
					mPopupDialog.setCancelable(true);
					mPopupListview = (ListView) mPopupDialog.findViewById(R.id.PopupListView);

					mPopupAdapter = new TaggedMergeAdapter();
					// Sorted mode shows one section of all cameras; otherwise consecutive cameras
					// from the same device share a section headed by the device name, so a device
					// whose cameras are not adjacent in mCamList would get two sections.
					if (mSortCamrasByName) {
						mPopupAdapter.addView(buildLabel("All Cameras"));
						mPopupAdapter.addAdapter(buildCameraList(mCameras));
					} else {
						String currentDeviceName = null;
						List<CameraProperty> camLst = null;
						for (CameraProperty cam : mCameras) {
							ICamera devCam = mCamList.get(cam.mId);
							// A change of device name closes the previous group, adding it with
							// its label before a new group starts; the first camera only opens a
							// group since currentDeviceName is still null.
							if (!devCam.getDeviceName().equals(currentDeviceName)) {
								// add the camera section to the adapter
								if (camLst != null && currentDeviceName != null) {
									mPopupAdapter.addView(buildLabel(currentDeviceName));
									mPopupAdapter.addAdapter(buildCameraList(camLst));
								}
								camLst = new ArrayList<CameraProperty>();
								currentDeviceName = devCam.getDeviceName();
							}
							camLst.add(cam);
						}
						// The last group has no following device change to flush it, so it is
						// added here.
						if (camLst != null && currentDeviceName != null) {
							// add the camera section to the adapter
							mPopupAdapter.addView(buildLabel(currentDeviceName));
							mPopupAdapter.addAdapter(buildCameraList(camLst));
						}
					}
					mPopupAdapter.Tag = sButtonID[ButtonId];
					mPopupListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@SuppressWarnings("unchecked")
						@Override
						public void onItemClick(final AdapterView<?> parent, final View view, final int position,
								final long id) {
							ListView lView = (ListView) parent;
							MergeAdapter adapter = (MergeAdapter) lView.getAdapter();
							// Section labels make positions differ from camera indices, so the
							// index is read from the row's ITEM_ID instead.
							int cameraIndex = (Integer) ((HashMap<String, Object>) adapter.getItem(position)).get(ITEM_ID);
							// Choosing the camera already streaming only closes the popup.
							if (mCameraEnabled != cameraIndex)
								restartStream(cameraIndex);

							mPopupDialog.dismiss();
						}
					});

					mPopupListview.setAdapter(mPopupAdapter);
					mPopupDialog.show();

					// Give the list a chance the draw itself before
					// scrolling to the correct item
					mPopupListview.post(new Runnable() {
						@Override
						public void run() {
							int nSelectedItem = 0;
							// In sorted mode the count is the camera's place in name order plus
							// the single label, e.g. the third camera by name sits at position 3.
							if (mSortCamrasByName) {
								for (CameraProperty c : mCameras) {
									if (c.mId == mCameraEnabled) {
										break;
									}
									nSelectedItem++;
								}
								nSelectedItem += 1; // add 1 for the section label
							} else {
								String currentDeviceName = null;
								for (CameraProperty cam : mCameras) {
									ICamera devCam = mCamList.get(cam.mId);
									if (!devCam.getDeviceName().equals(currentDeviceName)) {
										currentDeviceName = devCam.getDeviceName();
										nSelectedItem += 1; // for the section label
									}
									if (cam.mId != mCameraEnabled) {
										nSelectedItem++;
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
					mPopupDialog = new Dialog(VideoActivity.this);
					mPopupDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					mPopupDialog.setContentView(R.layout.popup_dialog);
					mPopupDialog.setCancelable(true);
					mPopupListview = (ListView) mPopupDialog.findViewById(R.id.PopupListView);

					mPopupAdapter = new TaggedMergeAdapter();
					mPopupAdapter.addView(buildLabel("Select PTZ Preset"));
					mPopupAdapter.addAdapter(buildPTZPresetList());
					mPopupAdapter.Tag = sButtonID[ButtonId];
					mPopupListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(final AdapterView<?> parent, final View view, final int position,
								final long id) {								
							// Presets go to the enabled camera, whose preset list filled the
							// popup.
							ICamera curr = mCamList.get(mCameraEnabled);
							curr.gotoPTZPreset(position - 1); // -1 for the section header
							
							mPopupDialog.dismiss();
						}
					});

					mPopupListview.setAdapter(mPopupAdapter);
					mPopupDialog.show();
					break;

				case SETRESOLUTION:
					mPopupDialog = new Dialog(VideoActivity.this);
					mPopupDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					mPopupDialog.setContentView(R.layout.popup_dialog);
					mPopupDialog.setCancelable(true);
					mPopupListview = (ListView) mPopupDialog.findViewById(R.id.PopupListView);

					mPopupAdapter = new TaggedMergeAdapter();
					mPopupAdapter.addView(buildLabel("Select Stream Quality"));
					mPopupAdapter.addAdapter(buildQualityList());
					mPopupAdapter.Tag = sButtonID[ButtonId];
					mPopupListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(final AdapterView<?> parent, final View view, final int position,
								final long id) {
							
							mLiveStreamQualityIndex = position - 1; // -1 for the header
							mLiveStreamQuality = IndexToQuality(mLiveStreamQualityIndex);
							
							// The new quality goes to the streaming camera now and, through
							// mLiveStreamQuality, to every camera startStream starts later.
							ICamera curr = mCamList.get(mCameraEnabled);
							curr.setQuality(mLiveStreamQuality);
							
							mPopupDialog.dismiss();
						}
					});
					mPopupListview.setAdapter(mPopupAdapter);
					mPopupDialog.show();
					break;

				case AUDIO:
					// Toggles playback: the icon follows the new state, AudioOut is only started
					// or stopped when OnStreamStarted set up a stream, and the streaming camera is
					// asked to start or stop sending audio.
					mAudioEnabled = (!mAudioEnabled) ? true : false;
					mButtonGridAdapter.setButton(ButtonID.AUDIO.ordinal(),
							(mAudioEnabled) ? R.drawable.button_audio : R.drawable.button_noaudio,
							R.drawable.selector_button, true, true);
					// Setting the adapter again makes the grid rebuild its buttons with the
					// changed icon; the same is done after every button change in this class.
					mGridView.setAdapter(mButtonGridAdapter);
					if (mAudioOut != null) {
						if (mAudioEnabled) {
							if (mAudioOutStreamId != -1)
								mAudioOut.start();
							if(mCurrentStreamingCamera != null) {
								mCurrentStreamingCamera.startAudioPlayback();
							}
						} else {
							if (mAudioOutStreamId != -1)
								mAudioOut.stop();
							if(mCurrentStreamingCamera != null) {
								mCurrentStreamingCamera.stopAudioPlayback();
							}
						}
					}
					break;
					
				case MIC:
					// This only issues the request; the button state changes when
					// OnAudioTransmitStarted, Stopped or Failed arrives.
					if (mAudioTransmitEnabled.get())
						controlAudioTransmitState(false);
					else
						controlAudioTransmitState(true);
					break;					
					
				case SCREENSHOT:
					// Consumed by the next frame painted in OnStreamingItemReceived.
					mMakeScreenshot = true;
					break;

				case CAMERACOMMANDS:
					showCommandList();
					break;
					
				default:
					break;
					
				}
			}
		});
		mGridView.setAdapter(mButtonGridAdapter);

		// These need a connected camera and are enabled later by startStream, OnStreamStarted and
		// updateCameraControls.
		mButtonGridAdapter.setButtonEnable(ButtonID.CAMERACOMMANDS.ordinal(), false);
		mButtonGridAdapter.setButtonEnable(ButtonID.PTZ.ordinal(), false);
		mButtonGridAdapter.setButtonEnable(ButtonID.SETRESOLUTION.ordinal(), false);
		mButtonGridAdapter.setButtonEnable(ButtonID.AUDIO.ordinal(), false);

		// Create the site controller for the selected site.
		long selectedSiteId = getIntent().getLongExtra("site_id", -1);
		mSiteController = new SiteController(selectedSiteId, this);
		
		// Check if the activity was killed and restored by the Android OS
		// and then restore needed state.
		if(savedInstanceState != null) {
			String saveSiteName = savedInstanceState.getString(STATE_SITE_NAME);
			if(saveSiteName != null && saveSiteName.equals(mSiteController.getName())) {
				mLastStreamingCameraIndex = savedInstanceState.getInt(STATE_SITE_CAMIDX);
			}
		}
		
		mLastFadeInTime = System.currentTimeMillis();
		// The grid is made visible only when the fade-in ends, and the fade-out hides grid and
		// action bar only if fade-out mode is still on at its end, so rotating to portrait
		// mid-animation keeps them shown.
		mAnimationIn.setAnimationListener(new Animation.AnimationListener() {
			@Override public void onAnimationStart(Animation animation) { }
			@Override public void onAnimationRepeat(Animation animation) { }
			@Override public void onAnimationEnd(Animation animation) {
				mGridView.setVisibility(View.VISIBLE);
			}
		});
		
		mAnimationOut.setAnimationListener(new Animation.AnimationListener() {
			@Override public void onAnimationStart(Animation animation) { }
			@Override public void onAnimationRepeat(Animation animation) { }
			@Override public void onAnimationEnd(Animation animation) {
				if (mEnableButtonsFadeOut) {
					mGridView.setVisibility(View.INVISIBLE);
					getActionBar().hide();
				}
			}
		});
		
		// Initial orientation layout: landscape hides the action bar and statistics and fits eight
		// buttons per row, portrait shows them with four per row; later rotations go through
		// onConfigurationChanged.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			mEnableButtonsFadeOut = true;
			getActionBar().hide();
			mVideoStatsView.setVisibility(View.INVISIBLE);
			mGridView.setNumColumns(8);
			
		} else {
			mEnableButtonsFadeOut = false;
			getActionBar().show();
			mVideoStatsView.setVisibility(View.VISIBLE);
			mGridView.setNumColumns(4);
		}
		
		updateFrameViewPadding(getResources().getConfiguration().orientation);
		updateLiveViewLabelVisibility();
	}

	/**
	 * Sends the talk-back request. Starting records the enabled camera in mAudioTransmitCamera and
	 * stopping targets that recorded camera; both buttons are redrawn with false trailing flags
	 * until a transmit callback redraws them.
	 */
	private void controlAudioTransmitState(boolean transmitEnabled) {
		if (transmitEnabled) {
			mAudioTransmitCamera = mCamList.get(mCameraEnabled);
		}
		ICamera curr = mAudioTransmitCamera;
		if (transmitEnabled) {
			curr.startAudioTransmit();
		} else {
			curr.stopAudioTransmit();
		}

		mButtonGridAdapter.setButton(ButtonID.AUDIO.ordinal(),
				(mAudioEnabled) ? R.drawable.button_audio : R.drawable.button_noaudio, R.drawable.selector_button, false, false);
		mButtonGridAdapter.setButton(ButtonID.MIC.ordinal(), R.drawable.button_mic, R.drawable.selector_button, false,
				false);

		mGridView.setAdapter(mButtonGridAdapter);

	}

	/**
	 * Polls every 100 ms on a worker thread; Timeout is in seconds, so 10 gives 100 ticks, about
	 * 10 s. At zero it stops talk-back on the UI thread, and it exits early once
	 * mAudioTransmitEnabled reads false.
	 */
	private void startAudioTransmitTimeout(int Timeout) {
		mAudioTransmitTimeout = Timeout * 10;
		Runnable waitForTimeout = new Runnable() {
			@Override
			public void run() {
				try {
					for (;;) {
						Thread.sleep(100);
						mAudioTransmitTimeout--;

						if (mAudioTransmitTimeout <= 0) {
							Logger.LOGD(TAG, "Stop audio transmit after timeout");
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									controlAudioTransmitState(false);
								}
							});
							break;
						}

						if (!mAudioTransmitEnabled.get()) {
							Logger.LOGD(TAG, "Audio transmit stopped by user");
							break;
						}
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		};
		new Thread(waitForTimeout).start();
		Logger.LOGD(TAG, "Audio timeout timer started");
	}

	/**
	 * Applies a confirmed talk-back state: starting pauses playback on the camera and AudioOut if
	 * it was on, marks transmit active and starts the 10 s auto-stop; stopping restores both
	 * buttons and resumes playback if mAudioEnabled is still set.
	 */
	private void setAudioTransmitState(boolean transmitActive) {
		if (transmitActive) {

			if (mAudioEnabled) {
				if(mCurrentStreamingCamera != null) {
					mCurrentStreamingCamera.stopAudioPlayback();
				}
				if (mAudioOutStreamId != -1)
					mAudioOut.stop();
			}

			mButtonGridAdapter.setButton(ButtonID.AUDIO.ordinal(),
					(mAudioEnabled) ? R.drawable.button_audio : R.drawable.button_noaudio, R.drawable.selector_button, false, false);
			mButtonGridAdapter.setButton(ButtonID.MIC.ordinal(), R.drawable.button_mic, R.drawable.selector_button, true,
					true);
			mGridView.setAdapter(mButtonGridAdapter);

			// Set before the timer starts, since the timer exits as soon as it reads false.
			mAudioTransmitEnabled.set(true);
			startAudioTransmitTimeout(10);
		} else {
			mButtonGridAdapter.setButton(ButtonID.MIC.ordinal(), R.drawable.button_nomic, R.drawable.selector_button,
					true, true);
			mButtonGridAdapter.setButton(ButtonID.AUDIO.ordinal(),
					(mAudioEnabled) ? R.drawable.button_audio : R.drawable.button_noaudio, R.drawable.selector_button, true,
					true);
			mGridView.setAdapter(mButtonGridAdapter);

			if (mAudioEnabled) {
				mAudioOut.start();
				if(mCurrentStreamingCamera != null) {
					mCurrentStreamingCamera.startAudioPlayback();
				}
			}

			mAudioTransmitEnabled.set(false);
		}
	}
	
	/**
	 * Runs every 500 ms between onStart and onStop; in fade-out mode, once 4000 ms have passed
	 * since the last fade-in it starts a 1500 ms fade-out and zeroes mLastFadeInTime so it fires
	 * only once per tap.
	 */
	Handler timerHandler = new Handler();
	Runnable timerRunnable = new Runnable() {
	    @Override 
	    public void run() {
	        if (mEnableButtonsFadeOut && mLastFadeInTime != 0 && System.currentTimeMillis()-mLastFadeInTime > 4000) {
	        	mAnimationOut.setDuration(1500);
	        	mLastFadeInTime = 0;
	        	mGridView.startAnimation(mAnimationOut);
	        }
	        timerHandler.postDelayed(this, 500);
	    }
	};
	
	@Override
	protected void onStart() {
		super.onStart();
		Logger.LOGV(TAG, "onStart");
		
		// First tick runs at once; onStop removes the callbacks so the loop does not run while the
		// activity is stopped.
		timerHandler.postDelayed(timerRunnable, 0);
	}

	/**
	 * Each resume reconnects the whole site and shows the connecting dialog; OnSiteConnected
	 * carries on by starting a stream.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		Logger.LOGV(TAG, "onResume");

		mNetworkType = NetworkType.getNetworkType(mContext);
		Logger.LOGI(TAG, "NetworkType: " + NetworkType.getNetworkTypeStatusString(mContext, mNetworkType));
		
		// Connect to the devices in the site
		mSiteController.connectAllDevices();

		mDialog = new ProgressDialog(this);
		mDialog.setMessage(getResources().getString(R.string.progress_connecting));
		mDialog.setCancelable(true);
		mDialog.show();
	}

	/**
	 * Undoes onResume: disconnects, stops the stream and closes dialogs, so a later resume starts
	 * over from connecting.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		Logger.LOGI(TAG, "onPause");

		// Disconnect devices
		mSiteController.disconnectAllDevices();

		Logger.LOGI(TAG, "stopStream");
		stopStream();

		mDialog.dismiss();
		if (mPopupDialog != null)
			mPopupDialog.dismiss();
	}

	@Override
	protected void onStop() {
		super.onStop();
		Logger.LOGV(TAG, "onStop");
		
		timerHandler.removeCallbacks(timerRunnable);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		Logger.LOGV(TAG, "onRestart");
	}
	
	/**
	 * Height of the theme's action bar in pixels, or 0 if the theme does not resolve
	 * actionBarSize.
	 */
	private int getActionBarHeight() {
        int result = 0;
        TypedValue tv = new TypedValue();
        if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            result = TypedValue.complexToDimensionPixelSize(tv.data,getResources().getDisplayMetrics());
        }
        return result;
    }
	
	/**
	 * Applies a rotation to the existing views. Landscape: fade-out mode, hidden action bar and
	 * tab bar, eight columns, grid pinned to the bottom edge. Portrait: the reverse, with the grid
	 * placed above the tab bar.
	 */
	@Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
        	mEnableButtonsFadeOut = true;
        	getActionBar().hide();
        	mVideoStatsView.setVisibility(View.VISIBLE);
        	mLastFadeInTime = System.currentTimeMillis();
        	mGridView.setNumColumns(8);
        	mBottomTabBar.setVisibility(View.GONE);
        	View viewToLayout = findViewById(R.id.gridButtonLayout);
        	RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) viewToLayout.getLayoutParams();
        	// A rule value of 0 removes that rule, so the two rules are swapped rather than both
        	// set.
        	params.addRule(RelativeLayout.ABOVE, 0);
        	params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        	
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
        	mEnableButtonsFadeOut = false;
        	mGridView.setVisibility(View.VISIBLE);
        	mVideoStatsView.setVisibility(View.VISIBLE);
        	getActionBar().show();
        	mGridView.setNumColumns(4);
        	mBottomTabBar.setVisibility(View.VISIBLE);
        	View viewToLayout = findViewById(R.id.gridButtonLayout);
        	RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) viewToLayout.getLayoutParams();
        	params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
        	params.addRule(RelativeLayout.ABOVE, R.id.bottomTabBar);
        }
        
        updateFrameViewPadding(newConfig.orientation);
    }
	
    // If the activity is killed and restored by the OS, still some state
	// needs to be saved.
	public static final String STATE_SITE_NAME = "LAST_SITE_NAME";
	public static final String STATE_SITE_CAMIDX = "LAST_CAM_IDX";
	
	private String mSiteName;
	
	/**
	 * mSiteName is set in OnSiteConnected; before that a null name is saved, which onCreate skips
	 * when restoring.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		savedInstanceState.putString(STATE_SITE_NAME, mSiteName);
		savedInstanceState.putInt(STATE_SITE_CAMIDX, mLastStreamingCameraIndex);
		
	    // Always call the superclass so it can save the view hierarchy state
	    super.onSaveInstanceState(savedInstanceState);
	}
	
	public static final int FRAME_VIEW_OFFET_TO_ACTION_BAR = 50;
	
	/**
	 * Portrait pushes the video below the action bar by its height plus a border; landscape uses
	 * the full frame because the action bar is hidden there.
	 */
	private void updateFrameViewPadding(int orientation) {
		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			mFrameView.setPadding(0, 0, 0, 0);
    	} else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
    		int paddingTop = getActionBarHeight() + getResources().getDimensionPixelSize(R.dimen.va_boarder_to_imageview);
    		mFrameView.setPadding(0, paddingTop, 0, 0);
    	}
	}
	
	/**
	 * Opens the command popup with up to two sections, type 0 commands then arm/disarm commands,
	 * each omitted when empty; fade-out mode is switched off before the popup is shown.
	 */
	private void showCommandList() {
		if (mPopupDialog != null && mPopupDialog.isShowing()) {
			mPopupDialog.dismiss();
			mEnableButtonsFadeOut = true;
		}
		
		mPopupDialog = new Dialog(VideoActivity.this);
		mPopupDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mPopupDialog.setContentView(R.layout.popup_dialog);
		mPopupDialog.setCancelable(true);
		mPopupListview = (ListView) mPopupDialog.findViewById(R.id.PopupListView);

		mPopupAdapter = new TaggedMergeAdapter();
		mPopupAdapter.Tag = ButtonID.CAMERACOMMANDS;

		SimpleAdapter camCmdAdapter = buildCameraCommandList(0);
		if (camCmdAdapter != null) {
			mPopupAdapter.addView(buildLabel("Camera commands"));
			mPopupAdapter.addAdapter(camCmdAdapter);
		}

		SimpleAdapter siteCmdAdapter = buildCameraCommandList(1);
		if (siteCmdAdapter != null) {
			mPopupAdapter.addView(buildLabel("Arm/Disarm"));
			mPopupAdapter.addAdapter(siteCmdAdapter);
		}

		mPopupListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@SuppressWarnings("unchecked")
			@Override
			public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
				ListView lView = (ListView) parent;
				MergeAdapter adapter = (MergeAdapter) lView.getAdapter();
				// ITEM_ID is the command's index in mCameraCommands; labels and the other section
				// shift popup positions.
				int pos = (Integer) ((HashMap<String, Object>) adapter.getItem(position)).get(ITEM_ID);
				LinearLayout layout = (LinearLayout) view;
				// The row's second child is the switch; its checked state decides whether the
				// command is switched off or on, and the switch and cached state are set to match
				// without waiting for OnCommandStateChanged.
				CompoundButton swt = (CompoundButton) layout.getChildAt(1);
				if (swt.isChecked()) {
					mSiteController.switchCommand(mCameraCommands[pos].mCommand, false);

					swt.setChecked(false);
					mCameraCommands[pos].mState = false;
				} else {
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
	 * Refreshes the command list and the command and microphone buttons for DevCam, or for the
	 * enabled camera when DevCam is null; with neither it returns unchanged. E.g. three commands,
	 * one of them arm/disarm, fill mCameraCommands with ids 0 to 2 and types 0, 0 and 1 in list
	 * order.
	 */
	private void updateCameraControls(ICamera DevCam) {
		ICamera CamToUse = DevCam;
		if(CamToUse == null) {
			if (mCameraEnabled == -1) {
				return;
			}
			
			// Get commands of currently active camera
			CamToUse = mCamList.get(mCameraEnabled);			
		}
		
		List<ICamera.ControlCommand> cmds = mSiteController.getCommands(CamToUse);
		if (cmds != null && cmds.size() > 0) {
			mCameraCommands = new CameraCommand[cmds.size()];
			int idx = 0;
			for (ICamera.ControlCommand cc : cmds) {
				mCameraCommands[idx] = new CameraCommand();
				mCameraCommands[idx].mCommand = cc;
				mCameraCommands[idx].mId = idx;
				mCameraCommands[idx].mName = cc.name;
				mCameraCommands[idx].mState = cc.isOn;
				mCameraCommands[idx].mType = (cc.isArmDisarm ? 1 : 0);
				idx++;
			}
			mButtonGridAdapter.setButtonEnable(ButtonID.CAMERACOMMANDS.ordinal(), true);
		} else {
			mButtonGridAdapter.setButtonEnable(ButtonID.CAMERACOMMANDS.ordinal(), false);
		}

		if(CamToUse != null) {
			mButtonGridAdapter.setButtonEnable(ButtonID.MIC.ordinal(), CamToUse.hasAudioTransmit());
		}
		mGridView.setAdapter(mButtonGridAdapter);
	}

	/**
	 * Rebuilds mCameras from the controller's live cameras, sorted by name if set, and enables the
	 * camera button only when at least one exists; mCameras is null when the list is empty.
	 */
	private void updateCameraList() {
		String SiteName = mSiteController.getName();

		mCamList = mSiteController.getLiveStreamCameraList();
		Logger.LOGI(TAG, String.format("Found %d cameras for site '%s'", mCamList.size(), SiteName));

		if (mCamList != null && mCamList.size() > 0) {
			int nCameras = mCamList.size();
			if (nCameras > 0) {
				mCameras = new ArrayList<>();
				for (int n = 0; n < nCameras; n++) {
					CameraProperty cam = new CameraProperty();
					cam.mId = n;
					cam.mName = mCamList.get(n).getName();
					cam.mHasPTZ = mCamList.get(n).hasPTZ();
					mCameras.add(cam);
				}
				
				// Sorting reorders only mCameras; each mId still points at its mCamList index.
				if (mSortCamrasByName) {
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
		} else {
			mCameras = null;
			mButtonGridAdapter.setButtonEnable(ButtonID.LIVECAM.ordinal(), false);
		}
		
		mGridView.setAdapter(mButtonGridAdapter);
	}
	
	/**
	 * Frame rate is rounded to whole fps and bitrate scaled to the largest fitting unit: 24.6 fps
	 * and 750000 bps show as " 25fps, 750kbps ".
	 */
	private void updateBitrateLabel() {
		if(mCurrentStreamingCamera != null) {
			float fr = mCurrentStreamingCamera.getFrameFrate();
			String frs = String.format(" %.0ffps", fr);
			float br = mCurrentStreamingCamera.getBitrate();
			String brs;
			if (br >= 1000000) {
				brs = String.format("%.0fMbps ", (br / 1000000));
			} else if (br >= 1000) {
				brs = String.format("%.0fkbps ", (br / 1000));
			} else {
				brs = String.format("%.0fbps ", br);
			}
			mBitRateEditText.setText(frs + ", " + brs);
		}
	}
	
	private void updateResolutionLabel() {
		if(mCurrentStreamingCamera != null) {
			int resx = mCurrentStreamingCamera.getResolutionX();
			int resy = mCurrentStreamingCamera.getResolutionY();
			mResolutionEditText.setText(String.format(" %dx%d ", resx, resy));
		}
	}
	
	/**
	 * Shows each label only when the streaming camera can fill it, and hides all of them when none
	 * streams; the CMS priority notice takes the PTZ label's place, and the stats labels are
	 * refreshed before being shown.
	 */
	private void updateLiveViewLabelVisibility() {
		if(mCurrentStreamingCamera == null) {
			mPTZEditText.setVisibility(View.INVISIBLE);
			mBitRateEditText.setVisibility(View.INVISIBLE);
			mResolutionEditText.setVisibility(View.INVISIBLE);
			mCmsPriorityText.setVisibility(View.GONE);
		} else {
			if(mCurrentStreamingCamera.cmsPriorityActive()) {
				mCmsPriorityText.setVisibility(View.VISIBLE);
				mPTZEditText.setVisibility(View.GONE);
			} else {
				mCmsPriorityText.setVisibility(View.GONE);
				if(mCurrentStreamingCamera.hasPTZ()) {
					mPTZEditText.setVisibility(View.VISIBLE);
				} else {
					mPTZEditText.setVisibility(View.INVISIBLE);
				}	
			}

			if(mCurrentStreamingCamera.knowsBitAndFrameRate()) {
				updateBitrateLabel();
				mBitRateEditText.setVisibility(View.VISIBLE);
			} else {
				mBitRateEditText.setVisibility(View.INVISIBLE);
			}
			
			if(mCurrentStreamingCamera.knowsResolution()) {
				updateResolutionLabel();
				mResolutionEditText.setVisibility(View.VISIBLE);
			} else {
				mResolutionEditText.setVisibility(View.INVISIBLE);
			}
		}
	}

	/**
	 * Device info may change the enabled camera's commands, so they are rebuilt on the UI thread.
	 */
	@Override
	public void OnDeviceInfosUpdated() {
		Logger.LOGV(TAG, "OnDeviceInfosUpdated");
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				updateCameraControls(null);
			}
		});
	}

	/**
	 * Connection finished: titles the screen with the site, warns if devices are missing, loads
	 * the cameras and starts the remembered camera or the first listed one; with no cameras the
	 * progress dialog gives way to a toast.
	 */
	@Override
	public void OnSiteConnected(int numDevicesMissing) {
		Logger.LOGI(TAG, String.format("OnSiteConnected with %d devices missing", numDevicesMissing));
		final int numDevicesInSiteMissing = numDevicesMissing;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mSiteName = mSiteController.getName();
				
				ActionBar actionBar = getActionBar();
				actionBar.setTitle(mSiteName);

				if (numDevicesInSiteMissing > 0) {
					showAlert(getResources().getString(R.string.siteconnection_failed_title),
						getResources().getString(R.string.site_connect_devices_missing));
				}

				updateCameraList();
				if (mCameras != null) {
					if (mLastStreamingCameraIndex == -1) {
						// In sorted mode the first listed camera is the first by name, not
						// mCamList index 0.
						mLastStreamingCameraIndex = mCameras.get(0).mId;
					}
					startStream(mLastStreamingCameraIndex);
				} else {
					mDialog.dismiss();

					Toast t = Toast.makeText(mContext, getResources().getString(R.string.no_live_cameras),
							Toast.LENGTH_LONG);
					t.setGravity(Gravity.CENTER, 0, 0);
					t.show();
				}
			}
		});
	}

	/**
	 * Informational alert that only closes itself, unlike the connection dialogs below that finish
	 * the activity.
	 */
	private void showAlert(String Title, String Message) {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);
		alertDialogBuilder.setTitle(Title);
		alertDialogBuilder.setMessage(Message).setCancelable(false)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}

	/**
	 * Shared by the connection failure, interruption and mobile-limit dialogs: confirming ends the
	 * activity.
	 */
	android.content.DialogInterface.OnClickListener alertDialogListener = new android.content.DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			alertDialogIsActive = false;
			finish();
		}
	};
	
	private void showConnectionFailedDialog() {
		if(!alertDialogIsActive) {
			alertDialogIsActive = true;
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setCancelable(false);
			alert.setTitle(R.string.siteconnection_failed_title);
			alert.setMessage(R.string.connection_failed)
				.setNeutralButton(android.R.string.ok, alertDialogListener);
			alert.show();
		}
	}
	
	private void showConnectionInterruptedDialog() {
		if(!alertDialogIsActive) {
			alertDialogIsActive = true;
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setCancelable(false);
			alert.setTitle(R.string.siteconnection_interrupted_title);
			alert.setMessage(R.string.connection_interrupted)
				.setNeutralButton(android.R.string.yes, alertDialogListener);
			alert.show();
		}
	}
	
	private void showMobileLimitExceededDialog() {
		if(!alertDialogIsActive) {
			alertDialogIsActive = true;
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setCancelable(false);
			alert.setTitle(R.string.vidact_mobile_streaming_limit_exceeded_title);
			alert.setMessage(R.string.vidact_mobile_streaming_limit_exceeded)
				.setNeutralButton(android.R.string.ok, alertDialogListener);
			alert.show();
		}
	}

	/**
	 * Shared handling for a failing device. In a site with more than one device nothing is done
	 * while no stream runs, and a device not carrying the stream is only reported and
	 * disconnected. Otherwise, including every site with one device, the stream stops and a dialog
	 * leads out of the activity.
	 */
	private void onDeviceConnectionFailedOrInterrupted(DeviceController forDevice) {
		if (mSiteController.getDevices().size() > 1) {
			if (mCurrentStreamingCamera == null) {
				// Currently no stream, so no error handling needed
				return;
			}
			if (!mCurrentStreamingCamera.getDeviceName().equals(forDevice.getName())) {
				// Device is not related to current stream, so only inform
				// the user and disconnect the device.
				showAlert(getResources().getString(R.string.siteconnection_failed_title),
						getResources().getString(R.string.site_connect_devices_missing));
				forDevice.disconnect();
				return;
			}
		}

		mDialog.dismiss();
		stopStream();
		showConnectionFailedDialog();
	}

	@Override
	public void OnSiteConnectionFailed(final DeviceController forDevice) {
		Logger.LOGE(TAG, "OnSiteConnectionFailed");
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				onDeviceConnectionFailedOrInterrupted(forDevice);
			}
		});
	}

	@Override
	public void OnSiteConnectionInterrupted(final DeviceController forDevice) {
		Logger.LOGE(TAG, "OnSiteConnectionInterrupted");
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				onDeviceConnectionFailedOrInterrupted(forDevice);
			}
		});
	}

	@Override
	public void OnSiteConnectionCommunicationError(final DeviceController forDevice) {
		Logger.LOGE(TAG, "OnSiteConnectionCommunicationError");
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				onDeviceConnectionFailedOrInterrupted(forDevice);
			}
		});
	}

	/**
	 * Only the camera list is refreshed; the running stream is not restarted.
	 */
	@Override
	public void OnCameraListChanged() {
		Logger.LOGI(TAG, "OnCameraListChanged");
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				updateCameraList();
			}
		});
	}

	private class RestartOperation extends AsyncTask<Integer, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Integer... params) {
			Boolean failed = false;

			return failed;
		}

		@Override
		protected void onPostExecute(Boolean result) {
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected void onProgressUpdate(Void... values) {
		}
	}

	/**
	 * Called when the user picks a different camera; startStream stops the old stream itself.
	 */
	private void restartStream(Integer CamNum) {
		Logger.LOGI(TAG, "Restart stream with camera:" + CamNum);
		startStream(CamNum);
	}

	// Start and Stop stream
	private void startStream(Integer CamNum) {
		String msg = (CamNum != mCameraEnabled) ? "Restart" : "Start";

		Logger.LOGI(TAG, msg + " stream with camera:" + CamNum);
		mDialog.setMessage(getResources().getString(R.string.progress_starting));
		if (!mDialog.isShowing())
			mDialog.show();

		Logger.LOGI(TAG, "Stop live stream");
		// Stopping first resets mCameraEnabled to -1, so frames arriving before the new index is
		// set are logged and dropped in OnStreamingItemReceived.
		stopStream();
		Logger.LOGI(TAG, "Live stream stopped");

		mLastStreamInfoUpdateTimeInMilli = 0;

		if (CamNum >= 0 && CamNum < mCamList.size()) {
			mPlaybackView.start();

			mButtonGridAdapter.setButtonEnable(ButtonID.PTZ.ordinal(), mCamList.get(CamNum).hasPTZ());
			mGridView.setAdapter(mButtonGridAdapter);

			ICamera streamCam = mCamList.get(CamNum);
			streamCam.setQuality(mLiveStreamQuality);
			streamCam.setCameraEventHandler(this);
			streamCam.startLiveStream(ICamera.LiveStreamQuality.LOW);

			// Re-arms the buffering dialog for the first frame of the new stream.
			mShowBufferingDialog = true;
			mCameraEnabled = CamNum;
			mLastStreamingCameraIndex = CamNum;
			
			ActionBar actionBar = getActionBar();
			actionBar.setTitle(mSiteName + getString(R.string.site_camera_separator) + streamCam.getName());
			
			updateCameraControls(streamCam);
		}

		Logger.LOGI(TAG, "Start stream with camera:" + CamNum + " processed");
	}

	/**
	 * With no camera enabled it only logs, so calling it twice is harmless. Otherwise it stops the
	 * camera's stream if the index still fits mCamList, which OnCameraListChanged can replace,
	 * stops the view and audio stream, and clears the streaming state.
	 */
	private void stopStream() {

		if (mCameraEnabled >= 0) {
			if(mCameraEnabled < mCamList.size()) {
				mCamList.get(mCameraEnabled).stopLiveStream();
			}

			mCameraEnabled = -1;

			if (mPlaybackView != null) {
				mPlaybackView.stop();
			} else {
				Logger.LOGE(TAG, "stopStream with mPlaybackView == null!");
			}

			if (mAudioOutStreamId != -1) {
				mAudioOut.stop();
				mAudioOutStreamId = -1;
			}
			
			mCurrentStreamingCamera = null;

		} else {
			Logger.LOGE(TAG, "stopStream with mCameraEnabled:" + mCameraEnabled);
		}
	}

	/**
	 * Updates the cached state of the matching command and, only when it changed, hands it to
	 * updateHandler with what 1 so the popup row is updated on the handler's thread.
	 */
	@Override
	public void OnCommandStateChanged(ICamera.ControlCommand command) {
		if (mCameraCommands != null) {

			for (CameraCommand c : mCameraCommands) {
				if (c.mCommand.equals(command)) {
					if (c.mState != command.isOn) {
						c.mState = command.isOn;

						Message msg = updateHandler.obtainMessage();

						if (msg != null) {
							msg.what = 1; // update camera command
							msg.obj = c;
							updateHandler.sendMessage(msg);
						}
					}
				}
			}
		}
	}

	/**
	 * Reflects a command's new state in the open command popup; other popups, or none, are left
	 * alone.
	 */
	public void OnCameraCommandChanged(CameraCommand command) {
		if (mPopupDialog != null && mPopupDialog.isShowing()) {
			ButtonID tag = (ButtonID) mPopupAdapter.Tag;
			if (tag == ButtonID.CAMERACOMMANDS) {

				HashMap<String, Object> hm = null;
				// the command's row: section labels and commands of the other type may come before it
				for (int i = 0; i < mPopupAdapter.getCount(); i++) {
					Object item = mPopupAdapter.getItem(i);
					if (item instanceof HashMap && Integer.valueOf(command.mId).equals(((HashMap<?, ?>) item).get(ITEM_ID))) {
						hm = (HashMap<String, Object>) item;
					}
				}
				if (hm != null) {
					// The row map is the one the adapter holds, so changing it and notifying
					// redraws the switch.
					hm.remove(ITEM_STATE);
					hm.put(ITEM_STATE, command.mState);
					mPopupAdapter.notifyDataSetChanged();
				}
			}
		}
	}

	@Override
	public void OnQuadImagesReceived(Object data) {
	}

	/**
	 * Writes the frame as a quality-100 JPEG into the public Pictures directory, then asks the
	 * media scanner to index it so galleries list it; any exception ends in the failure toast.
	 */
	private void savePicture(Bitmap bm, String imgName) {
		String strDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).toString();

		File f = new File(strDirectory, imgName);
		try {
			OutputStream fOut = new FileOutputStream(f);

			bm.compress(Bitmap.CompressFormat.JPEG, 100, fOut);

			fOut.flush();
			fOut.close();

			MediaScannerConnection.scanFile(this, new String[] { f.getPath() }, new String[] { "image/jpeg" }, null);

			Toast.makeText(getApplicationContext(), R.string.snapshot_success, Toast.LENGTH_SHORT).show();
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(getApplicationContext(), R.string.snapshot_failed, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * PTZ speed from the gesture's displacement relative to the view size: a ratio r gives 200 * r
	 * truncated and is capped at 100 above 0.5, e.g. r = 0.25 gives 50 and r = 0.6 gives 100; a
	 * zero size gives 0.
	 */
	private int getSpeed(Boolean horizontal) {
		int res = 0;
		if (mSurfaceHeight == 0 || mSurfaceWidth == 0)
			return res;

		double disp;
		if (horizontal)
			disp = mZoomPinchListener.getDeltaX() / mSurfaceWidth;
		else
			disp = mZoomPinchListener.getDeltaY() / mSurfaceHeight;

		if (disp > 0.5)
			res = 100;
		else
			res = (int) (200 * disp);

		Logger.LOGD(TAG, String.format("PTZ Speed (%s):%d", horizontal ? "H" : "V", res));
		return res;
	}

	/**
	 * True while a PTZ gesture is running; tap detection is skipped until the gesture reports
	 * STOP.
	 */
	private Boolean didPerformPtz = false;

	/**
	 * One handler per axis so pan, tilt and zoom run and stop independently.
	 */
	PTZHandler ptzHorizontalAction = new PTZHandler();
	PTZHandler ptzVerticalAction = new PTZHandler();
	PTZHandler ptzZoomAction = new PTZHandler();

	/**
	 * Only acts while a PTZ camera streams; otherwise it returns false and leaves the touch
	 * unconsumed. A short press is handled as a tap; everything else goes to mZoomPinchListener,
	 * whose moves become PTZ actions, and the event is consumed.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		super.onTouchEvent(event);

		if (mCamList != null && mCameraEnabled != -1) {
			ICamera curr = mCamList.get(mCameraEnabled);
			if (!curr.hasPTZ())
				return false;

			mSurfaceHeight = mPlaybackView.getHeight();
			mSurfaceWidth = mPlaybackView.getWidth();

			if(!didPerformPtz) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					startClickTime = Calendar.getInstance().getTimeInMillis();
					break;
				case MotionEvent.ACTION_UP:
					long clickDuration = Calendar.getInstance().getTimeInMillis() - startClickTime;
					if (clickDuration < MAX_CLICK_DURATION) {
						handleOnClicked();
						return true;
					}
				}
			}

			mZoomPinchListener.setPTZ(curr.hasPTZ());
			if (mZoomPinchListener.onTouch(v, event)) {
				if (mZoomPinchListener.isPTZ()) {
					
					int speed = 50;
					
					// Gesture directions are sent inverted by default (UP drives DOWN, LEFT drives
					// RIGHT); the revert setting sends them unchanged.
					PTZMove ptzMove = mZoomPinchListener.getPTZMove(false);
					switch (ptzMove) {
					case STOP:
						ptzHorizontalAction.StopAction();
						ptzVerticalAction.StopAction();
						ptzZoomAction.StopAction();
						didPerformPtz = false;
						break;
					case UP:
						didPerformPtz = true;
						ptzVerticalAction.PerformAction(curr, mRevertPTZControls ? ICamera.PTZAction.UP : ICamera.PTZAction.DOWN,
								getSpeed(false));
						break;
					case DOWN:
						didPerformPtz = true;
						ptzVerticalAction.PerformAction(curr, mRevertPTZControls ? ICamera.PTZAction.DOWN : ICamera.PTZAction.UP,
								getSpeed(false));
						break;
					case LEFT:
						didPerformPtz = true;
						ptzHorizontalAction.PerformAction(curr, mRevertPTZControls ? ICamera.PTZAction.LEFT : ICamera.PTZAction.RIGHT,
								getSpeed(true));
						break;
					case RIGHT:
						didPerformPtz = true;
						ptzHorizontalAction.PerformAction(curr, mRevertPTZControls ? ICamera.PTZAction.RIGHT : ICamera.PTZAction.LEFT,
								getSpeed(true));
						break;
					case ZOOMIN:
						didPerformPtz = true;
						// Zoom uses the fixed speed of 50 rather than getSpeed.
						ptzZoomAction.PerformAction(curr, ICamera.PTZAction.ZOOMIN, speed);
						break;
					case ZOOMOUT:
						didPerformPtz = true;
						ptzZoomAction.PerformAction(curr, ICamera.PTZAction.ZOOMOUT, speed);
						break;
					}
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * Static with a weak reference so a queued message does not keep a destroyed activity alive;
	 * messages arriving after the activity is gone are dropped.
	 */
	private static class ParameterizedVideoActivityHandler extends Handler {
		private final WeakReference<VideoActivity> mActivity;

		public ParameterizedVideoActivityHandler(VideoActivity activity) {
			mActivity = new WeakReference<VideoActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			VideoActivity activity = mActivity.get();
			if (activity != null) {
				switch (msg.what) {
				case 1: // update camera command
					activity.OnCameraCommandChanged((CameraCommand) msg.obj);
					break;
				}
			}
		}
	}

	/**
	 * Built during construction of the activity on the main thread, so its messages are handled
	 * there.
	 */
	private final ParameterizedVideoActivityHandler updateHandler = new ParameterizedVideoActivityHandler(this);

	/**
	 * Stream is up: remembers the camera, resets audio to off with the audio button following
	 * whether the camera has playback, enables quality selection, and sets up an AudioOut stream
	 * from the camera's codec info when it has audio. The UI part is posted to the UI thread; the
	 * audio setup runs on the calling thread.
	 */
	@Override
	public void OnStreamStarted(ICamera camera) {
		if (camera != null) {
			
			Logger.LOGV(TAG, "OnStreamStarted: " + camera.getIndex());
			
			final boolean cameraHasAudio = camera.hasAudioPlayback();
			mCurrentStreamingCamera = camera;
			
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mAudioEnabled = false;
					mButtonGridAdapter.setButton(ButtonID.AUDIO.ordinal(), R.drawable.button_noaudio,
						R.drawable.selector_button, cameraHasAudio, cameraHasAudio);
					mButtonGridAdapter.setButtonEnable(ButtonID.SETRESOLUTION.ordinal(), true);
					mGridView.setAdapter(mButtonGridAdapter);
					
					updateLiveViewLabelVisibility();
				}
			});
			
			if(cameraHasAudio) {
				ICamera.AudioCodecInformation audioCodecInfo = mCurrentStreamingCamera.getAudioPlaybackCodecInformation();
				if(audioCodecInfo != null) {
					mAudioOutStreamId = mAudioOut.setupNewStream(audioCodecInfo.codec, audioCodecInfo.channels,
							audioCodecInfo.sampleRate, audioCodecInfo.bitsPerSample);
				}
			}
		} else {
			Logger.LOGE(TAG, "OnStreamStarted: with camera == null");
		}
	}
	
	/**
	 * Handled like a stream error: the stream stops and the interruption dialog finishes the
	 * activity once confirmed.
	 */
	@Override
	public void OnStreamTimeout(ICamera camera) {
		Logger.LOGE(TAG, "video stream timed out for camera:"+camera.getName());
		
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mDialog.dismiss();
				stopStream();
				showConnectionInterruptedDialog();
			}
		});
	}
	
	/**
	 * Audio chunks go to AudioOut while playback is on. Both video kinds take the same path: the
	 * first frame after startStream shows the buffering dialog, each frame is painted and saved
	 * once if a screenshot is pending, and each new stream measurement refreshes the labels and
	 * checks the mobile limits.
	 */
	@Override
	public void OnStreamingItemReceived(ICamera camera, EStreamingType item, ICameraEvents.StreamingData streamingData) {
		switch (item) {
		case FT2_AUDIO:
			if (mAudioEnabled) {
				mAudioOut.addSamples(mAudioOutStreamId, streamingData.buffer);
			}
			break;
		case HT_FRAME:
			if (mCameraEnabled != -1) {

				// The first frame queues the dialog with a count of 2 ahead of its own runnable,
				// so the count drops 2 to 1 to 0 on the first two frames and the third dismisses
				// the dialog and parks the count at -1.
				if (mShowBufferingDialog) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							mDialog.setMessage(getResources().getString(R.string.progress_buffering));
							if (!mDialog.isShowing()) {
								Logger.LOGI(TAG, "Show buffering dialog");
								mDialog.show();
							}
							mShowBufferingLoopCount = FRAMES_TO_SHOW_BUFFERING;
						}
					});
					mShowBufferingDialog = false;
				}

				final Bitmap bitmapToShow = streamingData.bitmap;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (mShowBufferingLoopCount == 0 && mDialog.isShowing()) {
							Logger.LOGI(TAG, "Dismiss progress dialog");
							mDialog.dismiss();
							mShowBufferingLoopCount = -1;
						}
						if (mShowBufferingLoopCount > 0) {
							mShowBufferingLoopCount--;
						}

						if (bitmapToShow != null) {
							mPlaybackView.setImageBitmap(bitmapToShow);
							
							if(mMakeScreenshot) {
								String imgName = "iTrace-" + new SimpleDateFormat("yyy-MM-dd_hh-mm-ss").format(new Date()) + ".JPG";
								savePicture(bitmapToShow, imgName);
								mMakeScreenshot = false;
							}
						}
					}
				});

				if(camera.getStreamInformation() != null) {
					long lastMeasurement = camera.getStreamInformation().getLastMeasurementMilli();
					if(lastMeasurement != mLastStreamInfoUpdateTimeInMilli) {
						
						mLastStreamInfoUpdateTimeInMilli = lastMeasurement;
						
						// Only on mobile networks; once either total reaches its limit the stream
						// stops with a dialog that finishes the activity.
						if(mNetworkType == NetworkType.TYPE_MOBILE) {
							if(camera.getStreamInformation().getTotalTimeInMilli() >= 600000 || camera.getStreamInformation().getTotalBytesReceived() >= 5000000 ) {
								
								Logger.LOGI(TAG, "Time (10m) or data volume (5MB) limit reached while streaming over mobile network");
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										stopStream();
										showMobileLimitExceededDialog();
									}
								});
							}
						} 
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								updateBitrateLabel();
								updateResolutionLabel();
							}
						});
					}
				}
			} else {
				Logger.LOGE(TAG, "OnStreamingItemReceived (FT2) called with mCameraEnabled = " + mCameraEnabled);
			}
			break;
		// Same sequence as HT_FRAME; a change to one branch needs the same change in the other.
		case FT2_H264:
			if (mCameraEnabled != -1) {
				if (mShowBufferingDialog) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							mDialog.setMessage(getResources().getString(R.string.progress_buffering));
							if (!mDialog.isShowing()) {
								Logger.LOGI(TAG, "Show buffering dialog");
								mDialog.show();
							}
							mShowBufferingLoopCount = FRAMES_TO_SHOW_BUFFERING;
						}
					});
					mShowBufferingDialog = false;
				}

				final Bitmap bitmapToShow = streamingData.bitmap;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (mShowBufferingLoopCount == 0 && mDialog.isShowing()) {
							Logger.LOGI(TAG, "Dismiss progress dialog");
							
							mDialog.dismiss();
							mShowBufferingLoopCount = -1;
						}
						if (mShowBufferingLoopCount > 0) {
							mShowBufferingLoopCount--;
						}

						if (bitmapToShow != null) {
							mPlaybackView.setImageBitmap(bitmapToShow);
							
							if(mMakeScreenshot) {
								String imgName = "iTrace-" + new SimpleDateFormat("yyy-MM-dd_hh-mm-ss").format(new Date()) + ".JPG";
								savePicture(bitmapToShow, imgName);
								mMakeScreenshot = false;
							}
						}
					}
				});

				if(camera.getStreamInformation() != null) {
					long lastMeasurement = camera.getStreamInformation().getLastMeasurementMilli();
					if(lastMeasurement != mLastStreamInfoUpdateTimeInMilli) {
						
						mLastStreamInfoUpdateTimeInMilli = lastMeasurement;
						
						if(mNetworkType == NetworkType.TYPE_MOBILE) {
							if(camera.getStreamInformation().getTotalTimeInMilli() >= 600000 || camera.getStreamInformation().getTotalBytesReceived() >= 5000000 ) {
								
								Logger.LOGI(TAG, "Time (10m) or data volume (5MB) limit reached while streaming over mobile network");
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										stopStream();
										showMobileLimitExceededDialog();
									}
								});
							}
						} 
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								updateBitrateLabel();
								updateResolutionLabel();
							}
						});
					}
				}
			} else {
				Logger.LOGE(TAG, "OnStreamingItemReceived (FT2) called with mCameraEnabled = " + mCameraEnabled);
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void OnStreamBufferOverflow(ICamera camera) {
	}

	@Override
	public void OnStreamError(ICamera camera) {
		Logger.LOGE(TAG, "video stream error for camera:"+camera.getName());
		
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mDialog.dismiss();
				stopStream();
				showConnectionInterruptedDialog();
			}
		});
	}

	/**
	 * Transmit callbacks may come from any thread; the button and playback changes are posted to
	 * the UI thread.
	 */
	@Override
	public void OnAudioTransmitStarted(ICamera camera) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Logger.LOGI(TAG, "Audio transmit started");
				setAudioTransmitState(true);
			}
		});
	}

	@Override
	public void OnAudioTransmitStopped(ICamera camera) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Logger.LOGI(TAG, "Audio transmit stopped");
				setAudioTransmitState(false);
			}
		});
	}

	/**
	 * Kept in a field for the failure dialog built later on the UI thread.
	 */
	private String audioTransmitError = null;

	@Override
	public void OnAudioTransmitFailed(ICamera camera, final String reason) {
		audioTransmitError = reason;

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Logger.LOGI(TAG, "Audio transmit failed");

				// If talk-back was active it is fully undone, which also resumes playback;
				// otherwise the buttons are restored from the pending state left by
				// controlAudioTransmitState.
				if (mAudioTransmitEnabled.get()) {
					setAudioTransmitState(false);
				} else {
					mButtonGridAdapter.setButton(ButtonID.AUDIO.ordinal(),
							mAudioEnabled ? R.drawable.button_audio : R.drawable.button_noaudio,
							R.drawable.selector_button, true, true);
					mButtonGridAdapter.setButton(ButtonID.MIC.ordinal(), R.drawable.button_nomic,
							R.drawable.selector_button, true, true);
					mGridView.setAdapter(mButtonGridAdapter);
				}

				AlertDialog.Builder builder = new AlertDialog.Builder(VideoActivity.this);
				builder.setMessage(
						getResources().getString(R.string.audio_transmit_failed) + "-" + VideoActivity.this.audioTransmitError)
						.setPositiveButton(getResources().getString(android.R.string.ok), null);
				builder.show();
			}
		});
	}
	
	@Override
	public void onArchiveListChanged() {
		// Do nothing
	}
	
	@Override
	public void OnArchivePasswordRequired(DeviceController forDevice) {
		// Do nothing
	}
	
	/**
	 * CMS priority switches between showing the priority notice and the PTZ label.
	 */
	@Override
	public void OnCMSPriorityChanged() {
		Logger.LOGI(TAG, "CMS priority changed");
		
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				updateLiveViewLabelVisibility();
			}
		});
	}
}
