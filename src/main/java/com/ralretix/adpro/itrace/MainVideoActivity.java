/*
 * Shows one site's cameras as a pager of video fragments (live, multi view, playback, events)
 * linked to action bar tabs. onCreate reads the intent extras site_id, event_uri and use_favourite
 * and builds a SiteController. onResume starts connecting every device behind a progress dialog,
 * and onPause disconnects them. SiteController reports back through the SiteControllerEvents
 * callbacks here, and this class passes them on to each fragment in the adapter. Once the site
 * connects, updateActionBarAndTabPages enables the extra pages, rebuilds the tabs and picks a
 * start page, and onPageSelected hands the chosen fragment a camera index. The favourite view
 * lives in a UserFavourite that is saved as JSON through GeneralSettings.
 */
package com.ralretix.adpro.itrace;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralretix.adpro.itrace.fragments.EventViewFragment;
import com.ralretix.adpro.itrace.fragments.LiveVideoFragment;
import com.ralretix.adpro.itrace.fragments.MultiViewVideoFragment;
import com.ralretix.adpro.itrace.fragments.PlayArchiveFragment;
import com.ralretix.adpro.itrace.helper.UserFavourite;
import com.ralretix.adpro.itrace.helper.UserFavourite.eFavouriteView;
import com.ralretix.itrace.mgr.DeviceController;
import com.ralretix.itrace.mgr.ICamera;
import com.ralretix.itrace.mgr.SiteController;
import com.ralretix.itrace.mgr.SiteControllerEvents;
import com.ralretix.itrace.settings.GeneralSettings;
import com.ralretix.itrace.util.Logger;
import com.ralretix.itrace.util.NetworkType;

/**
 * Acts as the listener for the pager, for SiteController events and for the fragments' callbacks,
 * so the fragments reach the site and each other only through this class.
 */
public class MainVideoActivity extends Activity implements ViewPager.OnPageChangeListener, SiteControllerEvents, OnVideoFragmentListener {
        	
	private static final String TAG="MainVideoActivity";
    private Context mContext;
    SectionsPagerAdapter mSectionsPagerAdapter;
    long mSelectedSiteId;
    private String mSiteName;
    private SiteController mSiteController;
    private boolean alertDialogIsActive = false;
    private int mNetworkType = 0;
    /**
     * Page to reopen after the site connects; starts at 0 and keeps its value across reconnects
     * within one instance, because the adapter and fields are kept.
     */
    private Integer mLastSelectedPage = 0;
    /**
     * Null until the first page selection after connection, which is why the menu and pause
     * handlers check it before use.
     */
    private VideoFragment mSelectedFragment;
    private GeneralSettings mGeneralSettings;
    private UserFavourite mFavouriteSettings;
    private MenuItem favoriteMenuEntry;
    /**
     * Latest view index reported by the selected fragment through onFragmentViewIdxChanged;
     * compared with the stored favourite index to decide the star state.
     */
    private int mSelectedFragmentViewIdx;

    /**
     * The listeners set in onCreate hide the action bar when the fade-out ends and show it when
     * the fade-in ends.
     */
    final Animation mAnimationOut = new AlphaAnimation(1.0f, 0.0f);
    final Animation mAnimationIn = new AlphaAnimation(0.0f,1.0f);
	private boolean mSiteConnecting = false;
	private String mEventUri = null; 
	/**
	 * onPageSelected does its work only while this is false.
	 */
	private boolean mPageSelectedDuringInit = false;
	public Integer CurrentDisplayedCameraIndex = -1;
	
    private boolean mFavouriteIsShown = false;
    /**
     * One-shot flag: selectFragment clears it on the first selection, so only that selection opens
     * the favourite view index.
     */
    private boolean mUseFavoriteInOnCreate = false;
    /**
     * Starts true so the first onCreate of an instance can honour the favourite; onCreate clears
     * it and onStop sets it again.
     */
    private boolean mWasStopped = true;
    /**
     * Camera index that a fragment asked to open via onRequestLiveView; -1 means none, and
     * selectFragment passes it on only when it is 0 or more.
     */
    private int requestedCameraId = -1;

	private final boolean USE_EVENT_VIEW = false;
	
	private ProgressDialog mDialog;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_video);
        // Keeps the screen on while this window is visible, so running video does not let the
        // display sleep.
        this.getWindow().addFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        mContext = this;
        mGeneralSettings = new GeneralSettings(mContext);
        // The favourite is restored from the JSON string held by GeneralSettings and written back
        // there by setCurrentToFavourite.
        mFavouriteSettings = UserFavourite.FromJsonString(mGeneralSettings.getFavouriteSettings());
        // Must be read before the pager adapter is built, because the adapter's field initialisers
        // create the event fragment with this URI.
        mEventUri = getIntent().getStringExtra("event_uri");
        if(mEventUri!=null)
        {
        	Logger.LOGI(TAG, "Event uri:"+mEventUri);
        }
        boolean useFav = getIntent().getBooleanExtra("use_favourite", false);
        // Example: the extra is true on the first create of this instance, so mWasStopped is still
        // true and the favourite is used for the first selection.
        mUseFavoriteInOnCreate = useFav && mWasStopped;

        requestedCameraId = -1;
        
        final ActionBar actionBar = getActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        // Create the adapter that will return a fragment for each section
        // of the app.
        mSectionsPagerAdapter = new SectionsPagerAdapter(getFragmentManager());

        // Set up the ViewPager with the sections adapter.
        
        mViewPager = (ViewPager) findViewById(R.id.pager);
        mViewPager.setAdapter(mSectionsPagerAdapter);
        mViewPager.setOnPageChangeListener(this);
        
        mAnimationIn.setAnimationListener(new Animation.AnimationListener() { 
			@Override
			public void onAnimationStart(Animation animation) {}
			@Override
			public void onAnimationRepeat(Animation animation) {}
			@Override
			public void onAnimationEnd(Animation animation) {
				getActionBar().show();
			}});
        mAnimationOut.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {}
			@Override
			public void onAnimationRepeat(Animation animation) {}
			@Override
			public void onAnimationEnd(Animation animation) {
				getActionBar().hide();
			}});

        // A missing site_id gives -1, which is handed to SiteController unchanged.
        mSelectedSiteId = getIntent().getLongExtra("site_id", -1);
        mSiteController = new SiteController(mSelectedSiteId, this);
        mWasStopped = false;
    }

    /**
     * {@inheritDoc}
     */
        
    @Override
    protected void onResume() {
        super.onResume();
        Logger.LOGV(TAG, "onResume");
        // The network type is read again on each resume and is only logged here.
        mNetworkType = NetworkType.getNetworkType(mContext);
        Logger.LOGI(TAG, "NetworkType: "+NetworkType.getNetworkTypeStatusString(mContext, mNetworkType));

        // Connection starts on every resume and is dropped in onPause; the result comes back
        // through OnSiteConnected or one of the failure callbacks.
        mSiteController.connectAllDevices();

        mSiteName = mSiteController.getName();
    
        ActionBar actionBar = getActionBar();
        actionBar.setTitle(mSiteName);
        
        // A new progress dialog is shown on each resume; OnSiteConnected or
        // onDeviceConnectionFailedOrInterrupted dismisses it.
        mDialog = new ProgressDialog(this);
		mDialog.setMessage(getResources().getString(R.string.progress_connecting));
		mDialog.setCancelable(true);
		mDialog.show(); 

    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    protected void onPause() {
        super.onPause();
        Logger.LOGI(TAG, "onPause");
        // Devices are disconnected before the selected fragment is told to stop.
        mSiteController.disconnectAllDevices();
        // no fragment is selected until the site has connected
        if (mSelectedFragment != null) {
            mSelectedFragment.onStopFragment();
        }
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    protected void onStop() {
        super.onStop();
        Logger.LOGV(TAG, "onStop");
        mWasStopped = true;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        Logger.LOGV(TAG, "onRestart");
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The action bar is hidden in landscape and shown in portrait, which matches
        // updateFrameViewPadding removing the top padding in landscape.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            getActionBar().hide();
        } 
        else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            getActionBar().show();                        
        }
        final int newOrientation = newConfig.orientation;
        
        // getItem returns the adapter's kept fragment instances, so this notifies the existing
        // fragments instead of creating new ones; only pages within getCount are reached.
        for(int i=0;i<mSectionsPagerAdapter.getCount();i++)
        {
        	((VideoFragment)mSectionsPagerAdapter.getItem(i)).onConfigurationChanged(newConfig);
        }
        // post the view padding update to the view pager
        mViewPager.post(new Runnable() {
			@Override
			public void run() {
				updateFrameViewPadding(newOrientation);
			}});
    }
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_main_video, menu);
	    favoriteMenuEntry = menu.findItem(R.id.action_favourite);
	    Drawable favIconDrawable = favoriteMenuEntry.getIcon();
	    // apply white filter color
	    favIconDrawable.mutate();
	    // mutate() above gives this menu icon its own drawable state, so the colour filter does
	    // not tint other users of the same drawable resource.
	    favIconDrawable.setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_IN);
	    favoriteMenuEntry.setVisible(true);
	    // the site may have connected before the menu was made
	    if (mSelectedFragment != null) {
	        checkFavourite();
	    }
		return true;
	}
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returning false for other items leaves them to the framework's further handling.
        boolean handled = true;
        int id = item.getItemId();
        if (id == R.id.action_favourite) {
            // no fragment is selected until the site has connected
            if (mSelectedFragment != null) {
                setCurrentToFavourite(!mFavouriteIsShown);
            }
        }
        else if (id == android.R.id.home) {
            onBackPressed();
        }
        else {
        	handled = false;
        }
        return handled;
    }
    
    
    /**
     * Example with true: site 7, multi view, view index 2 stores useFavourite true, siteId 7,
     * viewIdx 2 and view MultiView. With false the settings are reset only if a favourite is
     * currently shown. In both cases the settings are then saved as JSON.
     */
    private void setCurrentToFavourite(boolean isFavourite) {
        if (isFavourite) {
        	mFavouriteIsShown = true;
            updateFavoriteIcon();
            mFavouriteSettings.useFavourite = true;
            // The long site id is narrowed to int here, and checkFavourite compares it against the
            // long id again.
            mFavouriteSettings.siteId = (int) mSelectedSiteId;
            mFavouriteSettings.viewIdx = mSelectedFragmentViewIdx;
            // Any fragment class other than LiveVideoFragment is stored as MultiView;
            // checkFavourite hides the star on pages other than live and multi view.
            mFavouriteSettings.view = mSelectedFragment.getClass() == LiveVideoFragment.class ? eFavouriteView.Live : eFavouriteView.MultiView;
        } 
        else {
            if(mFavouriteIsShown) {
                mFavouriteIsShown = false;
                mFavouriteSettings.useFavourite = false;
                mFavouriteSettings.siteId = -1;
                mFavouriteSettings.viewIdx = 0;
                mFavouriteSettings.view = eFavouriteView.Live;
                updateFavoriteIcon();
            }
        }
        mGeneralSettings.setFavouriteSettigns(mFavouriteSettings.ToJsonString());
    }
    
    /**
     * Updates the favourite menu icon to the current favourite state
     */
    private void updateFavoriteIcon() {
	    int colorToUse;
	    // A filled yellow star marks the current view as the favourite, and an outline white star
	    // means it is not.
	    if(mFavouriteIsShown) {
	       	colorToUse = R.color.yellow; 
	       	favoriteMenuEntry.setIcon(R.drawable.star_filled);
	    }	
	    else {
	      	colorToUse = R.color.white;
	       	favoriteMenuEntry.setIcon(R.drawable.star);
	    } 
   	    Drawable favIconDrawable = favoriteMenuEntry.getIcon();
    	// apply filter color
    	favIconDrawable.mutate();
    	favIconDrawable.setColorFilter(getResources().getColor(colorToUse), PorterDuff.Mode.SRC_IN);
    }
    
  	@Override
	public SiteController onGetSiteController() {
  	  return mSiteController;
  	}
    
  	@Override
	public void onFragmentReady(VideoFragment fragment) {}

  	@Override
	public void onSiteCommunicationError(VideoFragment fragment, DeviceController failedDevice) {
    	// Fragment errors take the same path as site communication errors: the progress dialog is
    	// dismissed and the failed dialog appears, whose OK finishes the activity.
    	OnSiteConnectionCommunicationError(failedDevice);
    }
    
	@Override
  	public void requestDisallowInterceptTouchEvent(boolean disallowIntercept) {
  		// Lets a fragment stop the pager from taking touch gestures, so swipes inside a video view
  		// do not turn into page changes.
  		mViewPager.requestDisallowInterceptTouchEvent(disallowIntercept);
  	}

    @Override
    public void onFragmentViewIdxChanged(int newViewIdx) {
      mSelectedFragmentViewIdx = newViewIdx;
      checkFavourite();
    }

	@Override
	public void onRequestLiveView(int camId) {
		requestedCameraId = camId;
		// Runs the selection logic for page 0 directly, so selectFragment gives the live fragment
		// this camera index.
		onPageSelected(0);
	}

	@Override
	public void onRequestMultiView() {
		// Switches to multi view only after a live camera request has set a camera index.
		if(requestedCameraId >= 0)
		{
			onPageSelected(1);
		}
	}
    
    
    /**
     * Holds one instance of each fragment, created together with the adapter, and maps positions 0
     * to 3 to live, multi view, playback and events.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {
    	private OnVideoFragmentListener mFragementListener;
    	private boolean playbackFragmentIsEnabled = false;
    	private boolean eventFragmentIsEnabled = false;
    	
    	LiveVideoFragment liveVideoFragment = LiveVideoFragment.newInstance();
      	PlayArchiveFragment playArchiveFragment = PlayArchiveFragment.newInstance();
      	MultiViewVideoFragment multiViewFragment = MultiViewVideoFragment.newInstance();
      	/**
      	 * Takes mEventUri as it stands when onCreate builds the adapter.
      	 */
      	EventViewFragment eventViewFragment = EventViewFragment.newInstance(mEventUri);
    	
        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

    	public void enablePlaybackView(boolean enable) {
    		playbackFragmentIsEnabled = enable;
    	}

    	public void enableEventView(boolean enable) {
    		eventFragmentIsEnabled = enable;
    	}
    	
    	public boolean getEventViewEnabled() {
    		return eventFragmentIsEnabled;
    	}
    	
        @Override
        public Fragment getItem(int position) {
        	VideoFragment fragment=null;
            switch(position)
            {
            case 0:
            	fragment = liveVideoFragment;
            	break;
            case 1:
            	fragment = multiViewFragment;
            	break;
            case 2: 
            	fragment = playArchiveFragment;
            	break;
            case 3:
            	fragment = eventViewFragment;
            	break;
            default: break;
            }
            
            return fragment;
        }

        @Override
        public int getCount() {
        	// Live and multi view are always counted, and playback and events add one each.
        	// Example: with both enabled the count is 4, so positions 0 to 3 are reachable.
        	int res = 2;
        	if(playbackFragmentIsEnabled){
        		res++;
        	}
        	if(eventFragmentIsEnabled){
        		res++;
        	}
        	return res; 
        }
        
        public int getIconId(int position) {
        	// Positions outside 0 to 3 return -1.
        	int resId=-1;
        	switch(position)
        	{
        	case 0:
        		resId = R.drawable.tab_button_live;
        		break;
        	case 2:
        		resId = R.drawable.tab_button_playback;
        		break;
        	case 1:
        		resId = R.drawable.multisplit; 
        		break;
        	case 3:
        		resId = R.drawable.eventhist;
        		break;
        	default:
        		break;
        	}
        	return resId;
        }
        
        @Override
        public CharSequence getPageTitle(int position) {
        	// Titles are fixed English strings, and positions outside 0 to 3 give null.
        	String title = null;
        	switch(position)
        	{
        	case 0:
        		title = "LIVE";
        		break;
        	case 1:
        		title = "MULTIVIEW";
        		break;
        	case 2:
        		title = "PLAYBACK";
        		break;
        	case 3:
        		title = "EVENTS";
        		break;
        	default:
        		break;
        	}
       
            return title;
        }
    }


    ViewPager mViewPager;
    /* END VIEWPAGER */
     
	@Override
	public void OnSiteConnected(final int numDevicesInSiteMissing) {
		Logger.LOGI(TAG, String.format("OnSiteConnected with %d devices missing", numDevicesInSiteMissing));
		
		// Moved onto the UI thread because this work changes the action bar, dialogs and views.
		runOnUiThread(new Runnable() {
	        @Override
	        public void run() {
	        	// Builds the tabs and selects a page before the fragments receive onSiteAvailable.
	        	updateActionBarAndTabPages(false);
	      		mDialog.dismiss();
	            
	            // A partial connection still goes ahead, and the user gets an alert whose OK only
	            // closes it.
	            if(numDevicesInSiteMissing > 0) {
	        	    showAlert(getResources().getString(R.string.siteconnection_failed_title),getResources().getString(R.string.site_connect_devices_missing));
	            }
	            for(int i=0;i<mSectionsPagerAdapter.getCount();i++)
	     	    {
	     	       	((VideoFragment)mSectionsPagerAdapter.getItem(i)).onSiteAvailable();
	     	    }
	            // called after onSiteAvailable
	     	    updateFrameViewPadding(getResources().getConfiguration().orientation);
	        }});
	}

	@Override
	public void OnSiteConnectionFailed(final DeviceController forDevice) {
		Logger.LOGE(TAG, "OnSiteConnectionFailed");
		// Failure, interruption and communication error all end in the same handler on the UI
		// thread.
		runOnUiThread(new Runnable() {
	        @Override
	        public void run() {
	        	onDeviceConnectionFailedOrInterrupted(forDevice);
	        }});
	}

	@Override
	public void OnSiteConnectionInterrupted(final DeviceController forDevice) {
		runOnUiThread(new Runnable() {
	        @Override
	        public void run() {
	        	onDeviceConnectionFailedOrInterrupted(forDevice);
	        }});
	}

	@Override
	public void OnSiteConnectionCommunicationError(final DeviceController forDevice) {
		runOnUiThread(new Runnable() {
	        @Override
	        public void run() {
	        	onDeviceConnectionFailedOrInterrupted(forDevice);
	        }});
	}

	@Override
	public void OnDeviceInfosUpdated() {
		// This callback and the update callbacks below go to each fragment on the calling thread,
		// without runOnUiThread.
		for(int i=0;i<mSectionsPagerAdapter.getCount();i++)
	    {
	       	((VideoFragment)mSectionsPagerAdapter.getItem(i)).OnDeviceInfosUpdated();
	    }
	}

	@Override
	public void OnCameraListChanged() {
		for(int i=0;i<mSectionsPagerAdapter.getCount();i++)
	    {
	       	((VideoFragment)mSectionsPagerAdapter.getItem(i)).OnCameraListChanged();
	    }
	}

	@Override
	public void OnCommandStateChanged(ICamera.ControlCommand forCommand) {
		for(int i=0;i<mSectionsPagerAdapter.getCount();i++)
	    {
	       	((VideoFragment)mSectionsPagerAdapter.getItem(i)).OnCommandStateChanged(forCommand);
	    }
	}

	@Override
	public void OnCMSPriorityChanged() {
		for(int i=0;i<mSectionsPagerAdapter.getCount();i++)
	    {
	       	((VideoFragment)mSectionsPagerAdapter.getItem(i)).OnCMSPriorityChanged();
	    }
	}

	@Override
	public void onArchiveListChanged() {
		for(int i=0;i<mSectionsPagerAdapter.getCount();i++)
	    {
	       	((VideoFragment)mSectionsPagerAdapter.getItem(i)).onArchiveListChanged();
	    }
	}

	@Override
	public void OnArchivePasswordRequired(final DeviceController forDevice) {
		for(int i=0;i<mSectionsPagerAdapter.getCount();i++)
	    {
	       	((VideoFragment)mSectionsPagerAdapter.getItem(i)).OnArchivePasswordRequired(forDevice);
	    }
	}

	@Override
	public void OnQuadImagesReceived(Object forResult) {
		for(int i=0;i<mSectionsPagerAdapter.getCount();i++)
	    {
	        ((VideoFragment)mSectionsPagerAdapter.getItem(i)).OnQuadImagesReceived(forResult);
	    }
	}
	 
    
  	/**
  	 * Used for non-fatal notices: OK only closes this dialog, while the connection dialogs' OK
  	 * finishes the activity.
  	 */
  	private void showAlert(String Title, String Message) {
  		 AlertDialog.Builder  alertDialogBuilder = new AlertDialog.Builder(mContext);
  		 alertDialogBuilder.setTitle(Title);
     // set dialog message
  		 alertDialogBuilder
  		 .setMessage(Message)
  		 .setCancelable(false)
  		 .setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener() {
  			 public void onClick(DialogInterface dialog,int id) {
  				 dialog.cancel();
  				 
  				 }
  			 });
  		                	 
  		                // create alert dialog

  		                AlertDialog alertDialog = alertDialogBuilder.create();
  		                
  		                // show it
  		                alertDialog.show();
  		                 
  	}
	
	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

	@Override
	public void onPageSelected(int position) {
		Log.i(TAG, "onPageSelected, position: "+position);
		
		if(mPageSelectedDuringInit==false) {
		  // Keeps the tab bar in step whether the page changed by swiping or by a direct call to
		  // this method.
		  getActionBar().setSelectedNavigationItem(position);

		  // Every page except the new one is told it was deselected, and the new one is then
		  // selected with any pending camera index.
		  for(int i=0;i<mSectionsPagerAdapter.getCount();i++)
		  {
			  VideoFragment vf = (VideoFragment)mSectionsPagerAdapter.getItem(i);
			  if(i!=position)
			  {
			       vf.onFragmentDeselected();
			  }
		  }
      
		  mSelectedFragment = (VideoFragment)mSectionsPagerAdapter.getItem(position);
	  
		  // Saved so that a later updateActionBarAndTabPages returns to this page.
		  mLastSelectedPage = position;
		  selectFragment();
		  checkFavourite();
		}
	}
	
    /**
     * Example: with a favourite viewIdx of 2 the first selection calls onFragmentSelected(true,
     * 2); a later selection with requestedCameraId -1 calls onFragmentSelected(false, -1).
     */
    private void selectFragment() {
      int camIdx = -1;
      // first, check the favourite
      if(mUseFavoriteInOnCreate)
      {
        camIdx = mFavouriteSettings.viewIdx;
        mUseFavoriteInOnCreate = false;
      }
      else if(requestedCameraId>=0) {
        camIdx = requestedCameraId;
      }
      mSelectedFragment.onFragmentSelected(camIdx>=0, camIdx);
      
    }
	
    private void checkFavourite() {
      if (favoriteMenuEntry == null) {
        return; // no menu yet: onCreateOptionsMenu checks again
      }
      // Only live and multi view can be favourites, and other pages hide the star.
      if (mSelectedFragment.getClass() == LiveVideoFragment.class || mSelectedFragment.getClass() == MultiViewVideoFragment.class) {
        favoriteMenuEntry.setVisible(true);

        eFavouriteView curFavView;
        if (mSelectedFragment.getClass() == MultiViewVideoFragment.class) {
          curFavView = eFavouriteView.MultiView;
        }
        else {
          curFavView = eFavouriteView.Live;
        }

        mFavouriteIsShown = false;
        // Example: favourite site 5, MultiView, index 1. On site 5 with multi view at index 1 the
        // star is filled, and at index 0 it is an outline.
        if(mFavouriteSettings.useFavourite  
            && mFavouriteSettings.siteId == mSelectedSiteId
            && mFavouriteSettings.view == curFavView) {
          mFavouriteIsShown = mFavouriteSettings.viewIdx == mSelectedFragmentViewIdx;
        }
        updateFavoriteIcon();
      }
      else {
        favoriteMenuEntry.setVisible(false);
      }    
    }

	@Override
	public void onPageScrollStateChanged(int state) {}

	/**
	 * Takes the larger of the theme's actionBarSize in pixels and the bar's measured height, so a
	 * bar with no height yet still gives the theme value.
	 */
	private int getActionBarHeight() {
	  int height = 0; 
	  TypedValue tv = new TypedValue();
	  if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
	  {	
	  	int h = TypedValue.complexToDimensionPixelSize(tv.data,getResources().getDisplayMetrics());
	  	if(h > height) {
	  		height = h;
	  	}
	  }
	  int h = getActionBar().getHeight();
	  if(h > height)
	  {
	  	height = h;
	  }
	  Log.i(TAG, "Actionbar-Height is now " + height);
	  return height;
	}
	
	private void updateFrameViewPadding(final int orientation) {
	  if(orientation == Configuration.ORIENTATION_LANDSCAPE) {
        mViewPager.setPadding(0, 0, 0, 0);
      }
	  else if(orientation == Configuration.ORIENTATION_PORTRAIT) {
	        final int addToHeight = getResources().getDimensionPixelSize(R.dimen.va_boarder_to_imageview); 
	        ViewTreeObserver vto = mViewPager.getViewTreeObserver(); 
	        // The listener removes itself on its first call, so the padding is set once per call,
	        // after a layout pass has run.
	        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    ViewTreeObserver obs = mViewPager.getViewTreeObserver();
                    obs.removeOnGlobalLayoutListener(this);
                    // The top padding is the action bar height plus the border dimension, which
                    // moves the pages down below that height in portrait.
                    mViewPager.setPadding(0, getActionBarHeight()+addToHeight, 0, 0);
                }
	        });
		}		
	}
	
	private void updateActionBarAndTabPages(boolean updateEventsView)
	{
		final ActionBar actionBar = getActionBar();
		// Playback is enabled before events, so with both on the count is 4 and the event page
		// sits at position 3.
		mSectionsPagerAdapter.enablePlaybackView(true);
		if(mEventUri != null) {
		  mSectionsPagerAdapter.enableEventView(true);
		  // With both extra pages enabled this is 3, the event page.
		  mLastSelectedPage = mSectionsPagerAdapter.getCount()-1;
		}
		else if(mUseFavoriteInOnCreate) { 
		  // A Live favourite opens page 0 and a MultiView favourite page 1; with no event URI and
		  // no favourite the previous page is kept.
		  mLastSelectedPage = (mFavouriteSettings.view == eFavouriteView.Live)  ? 0 : 1;
		}
		// Tells the ViewPager the page count changed before the tabs are built from getCount.
		mSectionsPagerAdapter.notifyDataSetChanged();					
		if(mSectionsPagerAdapter.getCount()>1)
		{
			actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
			// Existing tabs are cleared first, so a reconnect after resume does not add a second
			// set.
			actionBar.removeAllTabs();
			
			for (int i = 0; i < mSectionsPagerAdapter.getCount(); i++) {
				ActionBar.Tab tab = actionBar.newTab()
				          .setText(mSectionsPagerAdapter.getPageTitle(i))
				          .setTabListener(new ActionBar.TabListener() {
				              public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {} 
				              public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
				            	  Log.i(TAG, "Actionbar now "+ getActionBarHeight());
				                  // When the tab is selected, switch to the
				                  // corresponding page in the ViewPager.
				                  mViewPager.setCurrentItem(tab.getPosition());

				              }
				              public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {}
				          });
				LayoutInflater inflater = getLayoutInflater();
				View tabView = inflater.inflate(R.layout.tabbar_item, null);
				TextView tabText = (TextView)tabView.findViewById(R.id.tabText);
				tabText.setText(mSectionsPagerAdapter.getPageTitle(i));
				ImageView tabImage = (ImageView)tabView.findViewById(R.id.tabIcon);
				// Each tab uses a custom view with the page title and the adapter's icon for that
				// position.
				tabImage.setImageDrawable(getResources().getDrawable(mSectionsPagerAdapter.getIconId(i)));
				tab.setCustomView(tabView);
				actionBar.addTab(tab);
			}
			
			// A saved page beyond the current count falls back to page 0.
			if(mLastSelectedPage < mSectionsPagerAdapter.getCount())
		  {
			   mSelectedFragment = (VideoFragment)mSectionsPagerAdapter.getItem(mLastSelectedPage);
			   onPageSelected(mLastSelectedPage);
			}
			else {
				mSelectedFragment = (VideoFragment)mSectionsPagerAdapter.getItem(0);
				onPageSelected(0);
			}
		}
		else {
			actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
			// Set fragment to first item - there is no tab-toggling
			mSelectedFragment = (VideoFragment)mSectionsPagerAdapter.getItem(0);
			onPageSelected(0);
		}
	}
	
	private void onDeviceConnectionFailedOrInterrupted(DeviceController forDevice) {
		mDialog.dismiss();
		showConnectionFailedDialog();
	}
    
  	private void showConnectionFailedDialog() {
  		// The guard keeps a single dialog when several devices fail; only the OK handler clears
  		// it, and that handler also finishes the activity.
  		if(alertDialogIsActive==false) {
  		   alertDialogIsActive = true;
  		   AlertDialog.Builder alert = new AlertDialog.Builder(this);
  		   alert.setCancelable(false);
           alert.setTitle(R.string.siteconnection_failed_title);
           alert.setMessage(R.string.connection_failed);
  		 
           alert.setNeutralButton(android.R.string.ok,alertDialogListener);
  		 
  		   alert.show();
  		}
  	}
  	
  	private void showConnectionInterruptedDialog() {
  		if(alertDialogIsActive==false) {
  		   alertDialogIsActive = true;
  		   AlertDialog.Builder alert = new AlertDialog.Builder(this);
  		   alert.setCancelable(false);
           alert.setTitle(R.string.siteconnection_interrupted_title);
           alert.setMessage(R.string.connection_interrupted);
  		 
           alert.setNeutralButton(android.R.string.yes,alertDialogListener);
  		 
  		   alert.show();
  		}
  	}

  	private void showMobileLimitExceededDialog() {
  		if(alertDialogIsActive == false) {
  		    alertDialogIsActive = true;
  		    AlertDialog.Builder alert = new AlertDialog.Builder(this);
  		    alert.setCancelable(false);
  		    alert.setTitle(R.string.vidact_mobile_streaming_limit_exceeded_title);
  		    alert.setMessage(R.string.vidact_mobile_streaming_limit_exceeded);
  		 
            alert.setNeutralButton(android.R.string.ok, alertDialogListener);
  		    alert.show();
  		}
  	}

  	/**
  	 * Shared by the connection dialogs: OK resets the guard and finishes this activity.
  	 */
  	DialogInterface.OnClickListener alertDialogListener = new DialogInterface.OnClickListener() {
  	    public void onClick(DialogInterface dialog, int whichButton) {
  		   alertDialogIsActive = false;
  		   finish();
  		}
  	};
    
}
