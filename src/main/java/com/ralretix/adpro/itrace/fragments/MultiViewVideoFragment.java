/*
 * Shows the live streams of several cameras of the current site in a grid of tiles, whose shape
 * and camera assignment come from a list of layout configurations that the site controller stores
 * as a string. onAttach must run before onCreateView, because onCreateView reads the site
 * controller through the host listener. onCreateView loads the layout list, wires the fade
 * animations and the layout button, and measures the usable screen height. onFragmentSelected then
 * builds the camera list, configures the grid, starts streaming and starts a timer that fades the
 * button out in landscape. The layout dialog's callbacks edit the list, restart the streams when
 * the shown layout changes, and write the list back to the site controller; pausing, deselecting
 * or stopping the fragment stops every tile.
 */
package com.ralretix.adpro.itrace.fragments;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.Toast;

import com.ralretix.adpro.itrace.CameraProperty;
import com.ralretix.adpro.itrace.OnVideoFragmentListener;
import com.ralretix.adpro.itrace.R;
import com.ralretix.adpro.itrace.VideoFragment;
import com.ralretix.adpro.itrace.compoundviews.ILiveViewEvents;
import com.ralretix.adpro.itrace.compoundviews.LiveView;
import com.ralretix.adpro.itrace.dialogs.LayoutDialog;
import com.ralretix.adpro.itrace.dialogs.MultiViewLayoutConfigListener;
import com.ralretix.adpro.itrace.helper.LayoutConfiguration;
import com.ralretix.adpro.itrace.helper.LayoutConfigurationArray;
import com.ralretix.itrace.mgr.DeviceController;
import com.ralretix.itrace.mgr.ICamera;
import com.ralretix.itrace.mgr.SiteController;
import com.ralretix.itrace.ui.buttongrid.ButtonGridAdapter;
import com.ralretix.itrace.util.Logger;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class MultiViewVideoFragment extends VideoFragment implements
		View.OnTouchListener, ILiveViewEvents {
	private static final boolean AUTO_HIDE = true;
	private static final String TAG = "MultiViewVideoFrag";

    private ProgressDialog mDialog;

	private OnVideoFragmentListener mListener;

	private Context mContext;
	private GridView m_VideoSplit;
	private List<CameraProperty> mCameraList;
	private String mSiteName;
	private View mRootView;
	private boolean alertDialogIsActive = false;

	public static final String STATE_SITE_CAMIDX = "LAST_CAM_IDX";
	public static final String STATE_SITE_NAME = "LAST_SITE_NAME";

	private LayoutConfigurationArray mLayoutConfigurationList = null;
	private Boolean mShowBufferingDialog = true;
	/**
	 * Index of the shown layout in mLayoutConfigurationList; -1 means no layout is shown, and
	 * configureLiveGrid then builds an empty grid.
	 */
	private int mCurrentLayoutIndex;
	private int mImgWidth = -1;
	private int mImgHeight = -1;
	private boolean mMakeScreenshot = false;
	private int mNetworkType = 0;
	private ICamera.LiveStreamQuality mLiveStreamQuality = ICamera.LiveStreamQuality.LOW;
	private LiveViewGridAdapter mLiveGridAdapter;
	private SiteController mSiteController;
	private LayoutDialog layoutSelecter;

	private GridView mGridView;
	private ButtonGridAdapter mButtonGridAdapter;
	private boolean mEnableButtonsFadeOut = false;

	/**
	 * Use this factory method to create a new instance of this fragment.
	 * 
	 * @return A new instance of fragment MultiViewVideoFragment.
	 */
	public static MultiViewVideoFragment newInstance() {
		MultiViewVideoFragment fragment = new MultiViewVideoFragment();
		return fragment;
	}

	public MultiViewVideoFragment() {
		// Required empty public constructor
	}
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // One dialog instance is kept and reused; showLayoutSelector replaces its listener and its
        // layout list each time it opens it.
        layoutSelecter = new LayoutDialog(getActivity());
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// mListener is set in onAttach, so this depends on the fragment already being attached.
		mSiteController = mListener.onGetSiteController();
		 mContext = getActivity();
		 if (savedInstanceState != null){
			 final String saveSiteName = savedInstanceState.getString(STATE_SITE_NAME);
			 if (saveSiteName != null && saveSiteName.equals(mSiteController.getName())){
			 }
		 }	
		mRootView = inflater.inflate(R.layout.fragment_multi_split, container,
				false);

		m_VideoSplit = (GridView) mRootView.findViewById(R.id.gridviewMultiSplit);

		
		String layoutConfigString = mSiteController
				.getLayoutConfigString();
		// A string that cannot be parsed, or one that parses without a list, is replaced by an
		// empty list, so later code can call getList() on it.
		mLayoutConfigurationList = LayoutConfigurationArray.FromString(layoutConfigString);
		if (mLayoutConfigurationList == null || mLayoutConfigurationList.getList() == null) {
			mLayoutConfigurationList = new LayoutConfigurationArray();
			mLayoutConfigurationList.setList(new ArrayList<>());
		}
		mCurrentLayoutIndex = mLayoutConfigurationList
				.getLastSelectedConfiguration();

		final SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yy HH:mm:ss");
		Calendar cf = Calendar.getInstance();

		// Starts the fade-out countdown from creation, so the timer can hide the button about four
		// seconds after streaming begins in landscape.
		mLastFadeInTime = System.currentTimeMillis();
		mAnimationIn.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation arg0) {
			}

			@Override
			public void onAnimationRepeat(Animation arg0) {
			}

			@Override
			public void onAnimationEnd(Animation arg0) {
				// Visibility is set when the fade-in ends, so the button stays visible after the
				// alpha animation has finished.
				mGridView.setVisibility(View.VISIBLE);
			}
		});
		mAnimationOut.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation arg0) {
			}

			@Override
			public void onAnimationRepeat(Animation arg0) {
			}

			@Override
			public void onAnimationEnd(Animation arg0) {
				// The check is made again when the 1.5 s fade-out ends, so a rotation to portrait
				// during the animation does not hide the button or the action bar.
				if (mEnableButtonsFadeOut) {
					mGridView.setVisibility(View.INVISIBLE);
					getActivity().getActionBar().hide();
				}
			}
		});


		mDialog = new ProgressDialog(getActivity());

		// A tap on any tile in the live grid brings back the hidden controls in landscape.
		m_VideoSplit.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position,
					long id) {
				handleOnClicked();
			}
		});

		mGridView = (GridView) mRootView.findViewById(R.id.gridview);
		mButtonGridAdapter = new ButtonGridAdapter(getActivity());
		// The button grid holds one button, and it opens the layout selection dialog.
		mButtonGridAdapter.addButton(0, R.drawable.quad, R.drawable.selector_button, R.drawable.selector_button_selected, true, true);
		int btnSize = getResources().getDimensionPixelSize(R.dimen.gridview_button_size);
		mButtonGridAdapter.setLayoutParams(btnSize, btnSize);
		mButtonGridAdapter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showLayoutSelector();
			}
		});
		mGridView.setAdapter(mButtonGridAdapter);

        // Before the first layout pass mGridView.getHeight() returns 0, so measuring after a short
        // delay lets the portrait reduction include the height of the button rows.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    mEnableButtonsFadeOut = true;
                    updateScreenSize(getLandscapeReduction());
                } else {
                    mEnableButtonsFadeOut = false;
                    updateScreenSize(getPortraitReduction());
                }

            }
        }, 150);

		return mRootView;
	}

	/**
	 * Opens the layout dialog with the current list and selection; each callback changes
	 * mLayoutConfigurationList in place and saves it through setLayoutConfigString, so the stored
	 * string always follows the list.
	 */
	private void showLayoutSelector() {

		Logger.LOGI(TAG, "Show layout selection dialog\n");
		layoutSelecter.setDialogListener(new MultiViewLayoutConfigListener() {
			public void onLayoutSelected(int idx) {
			
				// Choosing the layout that is already shown does nothing; otherwise the tiles are
				// stopped, the grid is rebuilt for the new layout, streams are started and the
				// choice is saved as the last selected one.
				if (idx != mCurrentLayoutIndex) {
					stopLiveStreaming(false);
					
					mCurrentLayoutIndex = idx;
					mLayoutConfigurationList
							.setLastSelectedConfiguration(mCurrentLayoutIndex);
					configureLiveGrid();
					startLiveStreming();
					mSiteController.setLayoutConfigString(mLayoutConfigurationList.ToString());
				}
			}

			public void onLayoutDeleteRequest(int index) {
				
				// Deleting the shown layout stops its streams and leaves no layout selected (-1).
				// For example, with layout 3 shown, deleting layout 1 moves the selection to 2,
				// and it still points at the same layout.
				if (index == mCurrentLayoutIndex) {
					stopLiveStreaming(false);
					mCurrentLayoutIndex = -1;
					
				}
				else if (index < mCurrentLayoutIndex) {
					// the layouts after the deleted one move up
					mCurrentLayoutIndex--;
					mLayoutConfigurationList.setLastSelectedConfiguration(mCurrentLayoutIndex);
				}
				mLayoutConfigurationList.getList().remove(index);
				layoutSelecter.updateLayouts(mLayoutConfigurationList
						.getList(), mCurrentLayoutIndex);
				mSiteController.setLayoutConfigString(mLayoutConfigurationList.ToString());

			}

			// The new layout is appended with an empty camera list and is not selected; the value
			// returned is its position, which is size - 1 after the add.
			public int onNewLayoutRequest(String name) {
				LayoutConfiguration lc = new LayoutConfiguration();
				lc.Name = name;
				lc.ItemList = new ArrayList<>();
				mLayoutConfigurationList.getList().add(lc);
				layoutSelecter.updateLayouts(mLayoutConfigurationList
						.getList(), mCurrentLayoutIndex);
				mSiteController.setLayoutConfigString(mLayoutConfigurationList.ToString());
				return (mLayoutConfigurationList.getList().size() - 1); // return
																// idx
																// position
			}

			public LayoutConfiguration getLayoutConfiguration(int index) {
				
				// Returns null for an index at or past the end of the list.
				if (index < mLayoutConfigurationList.getList().size()) {
					
					return mLayoutConfigurationList.getList().get(index);
				}

				return null;
			}

			public void onLayoutChanged(int index,
					LayoutConfiguration newConfiguration) {
				// if currentView set to changed, reconnect all 

				mLayoutConfigurationList.getList().set(index,
						newConfiguration);
				// Streams are restarted only when the edited layout is the one on screen; edits to
				// other layouts only update the dialog and the stored string.
				if (index == mCurrentLayoutIndex) {
					stopLiveStreaming(false);

					configureLiveGrid();
					startLiveStreming();
				}

				layoutSelecter.updateLayouts(mLayoutConfigurationList
						.getList(), mCurrentLayoutIndex);
				mSiteController.setLayoutConfigString(mLayoutConfigurationList.ToString());
			}

			public List<CameraProperty> GetCurrentCameraList() {

				// Holds the cameras built in onFragmentSelected, and is null until that method has
				// run.
				return mCameraList;

			}
		});

		layoutSelecter.setLayouts(mLayoutConfigurationList.getList(),mCurrentLayoutIndex);
		layoutSelecter.show();

	}

	/**
	 * Replaces the tile adapter with a fresh LiveViewGridAdapter sized to the current layout's
	 * rows and columns for the present orientation; with no layout selected it installs a 0 x 0
	 * adapter with one column, which shows no tiles. Callers stop the old tiles before this and
	 * start the new ones after it.
	 */
	private void configureLiveGrid() {

		if (mCurrentLayoutIndex != -1) {
			boolean needRebuild = (mLiveGridAdapter == null);
			if (!needRebuild) {
				if (mLayoutConfigurationList.getList()
						.get(mCurrentLayoutIndex).Layout == LayoutConfiguration.eLayout.elSingle) {
					needRebuild = (mLiveGridAdapter.getCount() != 1);
				} else if (mLayoutConfigurationList.getList()
						.get(mCurrentLayoutIndex).Layout == LayoutConfiguration.eLayout.elQuad) {
					needRebuild = (mLiveGridAdapter.getCount() != 4);
				} else {
					needRebuild=(mLiveGridAdapter.getCount() != 0);
				}
			}

			if (true) {
				boolean isLandscape = (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
			
				LayoutConfiguration lc = mLayoutConfigurationList.getList()
						.get(mCurrentLayoutIndex);

				mLiveGridAdapter = new LiveViewGridAdapter(
						mContext,lc.getRows(isLandscape), lc.getColumns(isLandscape));

				m_VideoSplit.setNumColumns(lc.getColumns(isLandscape));
				mLiveGridAdapter.notifyDataSetChanged();
				m_VideoSplit.setAdapter(mLiveGridAdapter);

			}
		} else {
			mLiveGridAdapter = new LiveViewGridAdapter(mContext,0,0);

			m_VideoSplit.setNumColumns(1);
			mLiveGridAdapter.notifyDataSetChanged();
			m_VideoSplit.setAdapter(mLiveGridAdapter);
		}

	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// The host activity must implement OnVideoFragmentListener; any other activity fails
			// here with a ClassCastException.
			mListener = (OnVideoFragmentListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnFragmentInteractionListener");
		}

        // Tells the host that the fragment is attached, so the host can start calling it.
        mListener.onFragmentReady(this);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Cleared so the fragment holds no reference to a detached activity; startLiveStreming and
		// OnDoubleTapOnView check for null before using it.
		mListener = null;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		Logger.LOGV(TAG, "onStart");
	}
		
	@Override
	public void onResume() {
		super.onResume();
		Logger.LOGV(TAG, "onResume");
	}

	@Override
	public void onPause() {
		super.onPause();
		Logger.LOGI(TAG, "onPause");

        Logger.LOGI(TAG, "stopStream");
        // Streams are stopped whenever the fragment pauses, and the layout dialog is closed with
        // them.
        stopLiveStreaming(false);

        layoutSelecter.hide();
        layoutSelecter.dismiss();
    }

	@Override
	public void onStop() {
		super.onStop();
		Logger.LOGV(TAG, "onStop");
	}
	
	public void onStopFragment() {

        Logger.LOGI(TAG, "stopStream");
        stopLiveStreaming(false);
        // Also ends the fade timer loop, which otherwise reposts itself every 500 ms, and closes
        // any progress dialog.
        timerHandler.removeCallbacks(timerRunnable);
        mDialog.dismiss();
	}

	public void onFragmentDeselected() {
        stopLiveStreaming(false);
	}

	/**
	 * Makes the fragment the visible one: it sets the title to the site name, takes an optional
	 * layout index (used only when it lies inside the list), rebuilds the camera list, rebuilds
	 * the grid and starts streaming after a 100 ms delay. onCreateView must have run first,
	 * because this reads mLayoutConfigurationList.
	 */
	public void onFragmentSelected(boolean switchToIndex, int initialViewIdx) {
		
		mSiteName = mListener.onGetSiteController().getName();
		ActionBar actionBar =getActivity().getActionBar();
		actionBar.setTitle(mSiteName);
				
		List<ICamera> liveCams = mListener.onGetSiteController().getLiveStreamCameraList();
		List<CameraProperty> camList = new ArrayList<CameraProperty>();

		if ((switchToIndex) && (initialViewIdx < mLayoutConfigurationList.getList().size())){
			mCurrentLayoutIndex=initialViewIdx;		
		}
			
		// Each camera's mId is its position in the site's live stream list, and that is the value
		// a layout item's CameraIndex is matched against in startLiveStreming.
		for (int i = 0; i < liveCams.size(); i++) {

			CameraProperty p = new CameraProperty();
			p.mId = i;
			ICamera c = liveCams.get(i);
			
			p.camera = c;
			p.mName = p.camera.getName();			
			camList.add(p);
		}		
		mCameraList = camList;

		if (mLayoutConfigurationList != null) {
			configureLiveGrid();
			getActivity().runOnUiThread(new Runnable() {
				public void run() {
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            if (isResumed()) // not once the screen has paused: nothing would stop the tiles
                                startLiveStreming();
                        }
                    }, 100);
				}
			});
		}

		// Starts the timer loop at once; each run then schedules the next one.
		timerHandler.postDelayed(timerRunnable, 0);
	}
	
	
	
	

	/**
	 * Works only while fading is enabled (landscape): it shows the action bar, fades the button
	 * back in over 200 ms, and restarts the four-second countdown.
	 */
	private void handleOnClicked() {
		if (mEnableButtonsFadeOut) {
			getActivity().getActionBar().show();
			mAnimationIn.setDuration(200);
			mGridView.startAnimation(mAnimationIn);
			mLastFadeInTime = System.currentTimeMillis();
		}
	}
	  

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Nothing changes while no layout is selected. Otherwise the grid columns and the
		// adapter's rows and columns are switched to the new orientation's values, and the usable
		// height is measured again.
		if (mCurrentLayoutIndex != -1) {
			boolean isLandscape = (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE);
			LayoutConfiguration lc = mLayoutConfigurationList.getList().get(mCurrentLayoutIndex);
			m_VideoSplit.setNumColumns(lc.getColumns(isLandscape));
			if (mLiveGridAdapter != null) {
				mLiveGridAdapter.setNumColumns(lc.getColumns(isLandscape));
				mLiveGridAdapter.setNumRows(lc.getRows(isLandscape));
			}
			if (isLandscape) {
				updateScreenSize(getLandscapeReduction());
				mEnableButtonsFadeOut = true;
				mLastFadeInTime = System.currentTimeMillis();
			}
			else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
				mEnableButtonsFadeOut = false;
				mGridView.setVisibility(View.VISIBLE);
				updateScreenSize(getPortraitReduction());
				// Zero stops the timer from starting a fade-out while in portrait.
				mLastFadeInTime = 0;
			}
		}
	}
	
	private int getActionBarHeight(){
    	int actionBarHeight = 0;
    	TypedValue tv = new TypedValue();
    	// Resolves the theme's actionBarSize attribute and converts it to pixels for the current
    	// display; the result is 0 if the theme does not define it.
    	if (getActivity().getTheme().resolveAttribute(android.R.attr.actionBarSize,tv,true))
    	{
    	    actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data,getResources().getDisplayMetrics());
    	}
		
		return actionBarHeight;
	}

	public int getTitleBarHeight() {
		int result = 0;
		// getIdentifier returns 0 when the system has no such dimension, and the method then
		// returns 0.
		int resourceId = getResources().getIdentifier("status_bar_height",
				"dimen", "android");
		if (resourceId > 0) {
			result = getResources().getDimensionPixelSize(resourceId);
		}
		return result;
	}
	
	private int getPortraitReduction(){
		// In portrait, the status bar, the action bar and twice the button grid height are taken
		// off the tile area. For example, 24 + 56 + 2 * 120 = 320 pixels.
		return getTitleBarHeight() + getActionBarHeight() + (2 * mGridView.getHeight());
	}

	private int getLandscapeReduction(){
		// In landscape only the status bar is taken off, because the button and the action bar are
		// hidden and overlay the tiles.
		return getTitleBarHeight();
	}
	
	/**
	 * Stores the display size minus reducedPixels in mScreenSize, which the adapter's getView
	 * divides among the rows and columns. invalidateViews makes the tiles take the new size. For
	 * example, on a 1080 x 1920 display with a 320 pixel reduction, mScreenSize becomes 1080 x
	 * 1600.
	 */
	private void updateScreenSize(int reducedPixels){
		DisplayMetrics metrics = new DisplayMetrics();
		this.getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int heightpixels = metrics.heightPixels;
		int widthInpixels = metrics.widthPixels;
		
		Log.i(TAG,"Display metrics "+ widthInpixels + " : " + heightpixels);

		if (mScreenSize == null) {
			mScreenSize = new Point();
		}
		mScreenSize.x = widthInpixels;
		mScreenSize.y = heightpixels;
		mScreenSize.y -= reducedPixels;
		m_VideoSplit.invalidateViews();
	}
	

 
	/**
	 * The area the tiles may fill. It must be set by updateScreenSize before the live grid draws,
	 * because getView reads it.
	 */
	private Point mScreenSize;
	/**
	 * Time of the last fade-in in milliseconds; 0 means no fade-out is pending.
	 */
	private long mLastFadeInTime;

	final Animation mAnimationOut = new AlphaAnimation(1.0f, 0.0f);
	final Animation mAnimationIn = new AlphaAnimation(0.0f, 1.0f);

	Handler timerHandler = new Handler();
	/**
	 * Runs every 500 ms. In landscape it starts a 1.5 s fade-out once more than 4000 ms have
	 * passed since the last fade-in, so a fade-in at t = 0 is faded out on the tick at about 4500
	 * ms. Zeroing mLastFadeInTime makes it fade only once until the next tap.
	 */
	Runnable timerRunnable = new Runnable() {
		@Override
		public void run() {
			if (mEnableButtonsFadeOut)
				if (mLastFadeInTime != 0)
					if (System.currentTimeMillis() - mLastFadeInTime > 4000) {
						mAnimationOut.setDuration(1500);
						mLastFadeInTime = 0;
						mGridView.startAnimation(mAnimationOut);
					}
			timerHandler.postDelayed(this, 500);
		}
	};
	
	private ILiveViewEvents getLiveEventsReceiver() {
		return this;
	}
	
	/**
	 * Runs on the UI thread. For each tile i it looks up the camera whose mId equals item i's
	 * CameraIndex in the current layout and starts that camera at the item's quality. Tiles past
	 * the layout's item list, and tiles whose camera is not in mCameraList, are stopped instead.
	 * mCurrentLayoutIndex must be a valid index whenever the adapter has tiles.
	 */
	private void startLiveStreming() {

		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				m_VideoSplit.invalidateViews();

			    boolean atLeastOnStarted = false;
				
				if (mLiveGridAdapter != null) {

					mLiveGridAdapter.setLabelVisibility(View.VISIBLE);
					
					for (int i = 0; i < mLiveGridAdapter.getCount(); i++) {
						LiveView lv = mLiveGridAdapter.getItem(i);
						if (lv != null) {

							ICamera cam = null;
							for (CameraProperty c : mCameraList) {
								if (i < mLayoutConfigurationList.getList()
										.get(mCurrentLayoutIndex).ItemList.size()) {
									if (c.mId == mLayoutConfigurationList
											.getList()
											.get(mCurrentLayoutIndex).ItemList
											.get(i).CameraIndex) {
										cam = c.camera;
										break;
									}
								}
							}
							if (cam != null) {
								// The tile index is passed along so that OnDoubleTapOnView
								// receives the grid position of the tapped tile.
								lv.setEventsReceiver(getLiveEventsReceiver(),i);
								Logger.LOGI(TAG,"Start live stream for camera " + cam.getName() + " at " + i);
								lv.StartStreamWithCamera(cam,mLayoutConfigurationList.getList().get(mCurrentLayoutIndex).ItemList.get(i).CameraQuality,null);
								atLeastOnStarted = true;							}
							else
							{
								lv.StopStream();
							}
						}
					}
				}
	
				// The buffering dialog is shown only if at least one tile started streaming;
				// OnStreamStarted, OnStreamTimeout and OnStreamError dismiss it.
				if (atLeastOnStarted) {
				   mDialog.setMessage(getResources().getString(R.string.progress_buffering));
				   if (!mDialog.isShowing()) {
					  Logger.LOGI(TAG, "Show buffering dialog");
					  mDialog.show();
				   }
				}
	
				if (mListener != null) {
					// Reports the shown layout index to the host each time streaming starts.
					mListener.onFragmentViewIdxChanged(mCurrentLayoutIndex);
				}
	
				m_VideoSplit.invalidateViews();
			}
		});
	}

	/**
	 * Runs on the UI thread. It stops every tile, detaches this fragment as the tiles' event
	 * receiver and hides their labels. When called on the UI thread, runOnUiThread runs the work
	 * at once, so a stop, a rebuild and a start in a row take effect in that order.
	 */
	private void stopLiveStreaming(final boolean reconnect) {
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    if (mLiveGridAdapter != null) {

                        mLiveGridAdapter.setLabelVisibility(View.INVISIBLE);

                        for (int i = 0; i < mLiveGridAdapter.getCount(); i++) {
                            LiveView lv = mLiveGridAdapter.getItem(i);
                            if (lv != null) {

                                lv.StopStream();
                                lv.setEventsReceiver(null,0);
                            }
                        }
                        m_VideoSplit.invalidateViews();
                    }

                }
            });
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Save the current site name
		savedInstanceState.putString(STATE_SITE_NAME, mSiteName);
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	public void OnDeviceInfosUpdated() {
		Logger.LOGV(TAG, "OnDeviceInfosUpdated");
		if (getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {
				public void run() {
				}
			});
		}
	}

	@Override
	public void OnSiteConnected(int numDevicesMissing) {
	}

	@Override
	public void onSiteAvailable() {
	}

	// Define the listener
	DialogInterface.OnClickListener alertDialogListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			alertDialogIsActive = false;
			getActivity().finish();
		}
	};

	private void showConnectionInterruptedDialog() {
		// The flag lets only one alert be shown at a time; the dialog cannot be cancelled, so its
		// button is the only way to close it.
		if (alertDialogIsActive)
			return;
		alertDialogIsActive = true;
		AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
		alert.setCancelable(false);
		alert.setTitle(R.string.siteconnection_interrupted_title);
		alert.setMessage(R.string.connection_interrupted).setNeutralButton(android.R.string.yes, alertDialogListener);
        alert.show();
    }

	/**
	 * Shows the alert dialog to inform the user that
	 * Mobile streaming limit exceeded.
	 */
	private void showMobileLimitExceededDialog() {
		// Uses the same guard and the same activity-closing button as the connection dialog.
		if (alertDialogIsActive)
			return;
		alertDialogIsActive = true;
		AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
		alert.setCancelable(false);
		alert.setTitle(R.string.vidact_mobile_streaming_limit_exceeded_title);
		alert.setMessage(R.string.vidact_mobile_streaming_limit_exceeded).setNeutralButton(android.R.string.ok, alertDialogListener);
		alert.show();
	}

	@Override
	public void OnSiteConnectionFailed(DeviceController forDevice) {
	}


	@Override
	public void OnSiteConnectionInterrupted(DeviceController forDevice) {
	}


	@Override
	public void OnSiteConnectionCommunicationError(DeviceController forDevice) {
	}


	@Override
	public void OnCameraListChanged() {
		Logger.LOGI(TAG,"OnCameraListChanged");
		if (getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {
				public void run() {
				}
			});
		}
	}

	private void restartStream(Integer CamNum) {
		Logger.LOGI(TAG, "Restart stream with camera:" + CamNum);
		startStream(CamNum);
	}

	/**
	 * Shows the starting message in the progress dialog, reusing the dialog if it is already on
	 * screen.
	 */
	private void startStream(Integer CamNum) {

		mDialog.setMessage(getResources().getString(R.string.progress_starting));
		if (!mDialog.isShowing()) {
			mDialog.show();
		}

		Logger.LOGI(TAG,"Start stream with camera:" + CamNum + " processed");

	}

	private void stopStream() {
		// Checks isShowing first, so calling this after the dialog has been dismissed does
		// nothing.
		if (mDialog.isShowing()) {
			mDialog.dismiss();
		}
	}
	

	@Override
	public void OnCommandStateChanged(ICamera.ControlCommand command) {
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Passes the event on to the root view and tells the host that touch interception is
		// allowed; returning true consumes the event.
		getView().onTouchEvent(event);
		mListener.requestDisallowInterceptTouchEvent(false);
		
		return true;

	}

	/**
	 * Holds the fragment only weakly, so queued messages do not keep it in memory; messages that
	 * arrive after the fragment has been collected are dropped.
	 */
	private static class ParameterizedVideoFragmentHandler extends Handler {
		private final WeakReference<MultiViewVideoFragment> mFragment;

		public ParameterizedVideoFragmentHandler(MultiViewVideoFragment fragment) {
			mFragment = new WeakReference<MultiViewVideoFragment>(fragment);
		}

		@Override
		public void handleMessage(Message msg) {
			MultiViewVideoFragment fragment = mFragment.get();
			if (fragment != null) {
				switch (msg.what) {

				case 1:

					break;
				}
			}
		}
	}

	private final ParameterizedVideoFragmentHandler updateHandler = new ParameterizedVideoFragmentHandler(
			this);



	@Override
	public void OnStreamStarted(final ICamera camera) {
		if (getActivity() != null) {
			if (camera != null) {
				Logger.LOGV(TAG, "OnStreamStarted: " + camera.getIndex());
				getActivity().runOnUiThread(new Runnable() {
					public void run() {
						// Dismissed only if the dialog is still up, so when several tiles start,
						// only the first start refreshes the tiles.
						if (mDialog.isShowing()) {
							mDialog.dismiss();
							m_VideoSplit.invalidateViews();
						}
						
					}
				});
			} else {
				Logger.LOGE(TAG, "OnStreamStarted: with camera == null");
			}
		}
	}

	@Override
	public void OnStreamTimeout(ICamera camera) {
		Logger.LOGE(TAG,"video stream timed out for camera:" + camera.getName());
		if (getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {
				public void run() {
					// Any one tile timing out ends the whole view: the dialog that opens finishes
					// the activity when the user confirms.
					mDialog.dismiss();
					stopStream();

					showConnectionInterruptedDialog();
				}
			});
		}

	}

	@Override
	public void OnStreamError(ICamera camera) {
		Logger.LOGE(TAG,"video stream error for camera:" + camera.getName());

		if (getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {
				public void run() {
					// An error on one tile shows a centred toast and leaves the other tiles
					// running.
					mDialog.dismiss();
					stopStream();
					final Toast t = Toast.makeText(mContext, getResources().getString(R.string.camera_failed), Toast.LENGTH_LONG);
					t.setGravity(Gravity.CENTER, 0, 0);
					t.show();
				}
			});
		}
	}
				

	@Override
	public void OnStreamPermanentlyFailed(ICamera camera) {

	}

	@Override
	public void OnImageSnapshot(Bitmap b) {

	}

	@Override
	public void OnDoubleTapOnView(int id) {
		Log.d(TAG,"OnDoubleTapOnView on " + String.valueOf(id));
		if (mListener != null){
			// id is the tile index given to setEventsReceiver; it is mapped through the current
			// layout to a camera index, and the host opens that camera alone.
			int camIdx = mLayoutConfigurationList.getList().get(mCurrentLayoutIndex).ItemList.get(id).CameraIndex;
			mListener.onRequestLiveView(camIdx);
		}
	}

	@Override
	public void OnCMSPriorityChanged() {
		Logger.LOGI(TAG,"CMS priority changed");
		if (getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {
				public void run() {
				}
			});
		}

	}



	/**
	 * Creates rows * columns LiveViews when it is built and keeps reusing them. getCount uses the
	 * current row and column values, which onConfigurationChanged may change, and getItem returns
	 * null for positions past the views it created.
	 */
	public class LiveViewGridAdapter extends BaseAdapter  {
		private Context mContext;
		private ArrayList<LiveView> mLiveViews;
		private int mColumns=0;
		private int mRows=0;
		/**
		 * Applied to the tiles in getView, so a change only shows after the grid redraws; the
		 * start and stop methods call invalidateViews for this reason.
		 */
		private int mLabelVisibility=View.INVISIBLE;


		public LiveViewGridAdapter(Context context,int rows, int columns) {
			mContext = context;
			mRows = rows;
			mColumns=columns;
			mLiveViews = new ArrayList<LiveView>();
			for (int i = 0; i < (rows*columns); i++) {
				mLiveViews.add(new LiveView(mContext));
			}
		}
		
		public void setNumColumns(int numColumns) {
			mColumns=numColumns;
		}
		public void setNumRows(int numRows) {
			mRows=numRows;

		}
		
		public void setLabelVisibility(int labelVisibilty) {
			mLabelVisibility = labelVisibilty;
		}
		
		public int getColumns(){
			return mColumns;
		}

		public int getRows(){
			return mRows;
		}
		public int getCount() {
			return mColumns*mRows;
		}

		public LiveView getItem(int position) {
			return position < mLiveViews.size() ? mLiveViews.get(position) : null;
		}

		public long getItemId(int position) {
			return position;
		}
		
		// returns the LiveView for the position, sized to fill its grid cell
		public View getView(int position, View convertView, ViewGroup parent) {		

			
			Log.v(TAG,"LiveViewAdapter.getView rows "+getRows() + " columns "+getColumns());
			Log.v(TAG,"LiveViewAdapter.screenSize x "+mScreenSize.x + " y "+mScreenSize.y);

			// Each tile gets an equal share of mScreenSize, rounded down by integer division: 1600
			// / 2 rows = 800 high and 1080 / 2 columns = 540 wide.
			int minh = mScreenSize.y / getRows();
			int minw = mScreenSize.x / getColumns();
			
			LiveView liveView;
			if (convertView == null) {
				liveView = mLiveViews.get(position);
			} else {
				liveView = (LiveView) convertView;
			}
			if (liveView != null) {
				ViewGroup.LayoutParams params = liveView.getLayoutParams();
				// Layout params are set again only when the size differs, which avoids a new
				// layout pass on every redraw; a view with no layout params keeps its size.
				if (params != null && (params.height != minh || params.width != minw)) {
					params.height = minh;
					params.width = minw;
					liveView.setLayoutParams(params);						
					Log.v(TAG,"LiveViewAdapter.getView  setLayoutParamter pos "+position+" minh:minw  "+minh+":"+minw);
				
				}
				liveView.setLabelVisibility(mLabelVisibility);
			} else {
				Log.v(TAG,"LiveViewAdapter.getView  pos "+position+" for an invalid view");
			}
			return liveView;
		}		
	}

	@Override
	public void OnQuadImagesReceived(Object data) {
		
	}

	@Override
	public void onArchiveListChanged() {
		
	}

	@Override
	public void OnArchivePasswordRequired(DeviceController forDevice) {
	}

}
