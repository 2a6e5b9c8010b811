/*
 * Lets the user choose which cameras appear in one multi-view layout by tapping rows to add or
 * remove them. setupDialog must run before show: it builds a merged list with a section label per
 * device name and one camera adapter per run of that device's cameras. Each tap edits the passed
 * LayoutConfiguration object directly, then refreshes every row's slot data and all adapters. Save
 * hands the layout to the MultiViewLayoutConfigListener and reports onOk; the cancel button and
 * back report onCancel.
 */
package com.ralretix.adpro.itrace.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.ralretix.adpro.itrace.CameraProperty;
import com.ralretix.adpro.itrace.R;
import com.ralretix.adpro.itrace.TaggedMergeAdapter;
import com.ralretix.adpro.itrace.helper.CameraPropertyAndLayout;
import com.ralretix.adpro.itrace.helper.LayoutConfiguration;
import com.ralretix.adpro.itrace.helper.LayoutConfigurationItem;
import com.ralretix.itrace.mgr.ICamera;

import java.util.ArrayList;
import java.util.List;

public class LayoutConfigurationDialog extends Dialog {

    private final static String TAG = "LayoutConfigDialog";
	private int mLayoutIndex;
	private MultiViewLayoutConfigListener mListener;
	private LayoutConfigurationResultListener mResultListener;
	private LayoutConfigurationCameraArrayAdapter layoutConfigurationCameraArrayAdapter;
	
	private Button mCancelLayoutBtn;
	private Button mSaveLayoutBtn;
	private ListView mPopupListview;

	private ArrayList<CameraPropertyAndLayout> mCamPropertyList;
	private List<CameraProperty> mCameras;
	private LayoutConfiguration mCurrentLayoutConfiguration;
	private TaggedMergeAdapter mPopupAdapter;
    private Context mContext;
    /**
     * Every per-device adapter built by setupDialog, kept so each one can be told to redraw after
     * a tap.
     */
    private ArrayList<LayoutConfigurationCameraArrayAdapter> mLayoutConfCamArrays;

    /**
     * Upper bound on cameras in a layout; the constructor resets it to 4 and raises it to 6 on
     * normal, large and extra-large screens.
     */
    private int mMaxLayoutEntries = 6;


    public static final String ITEM_ICON = "icon";
	public static final String ITEM_NAME = "name";
	public static final String ITEM_ID = "id";
	public static final String ITEM_STATE = "state";
	public static final String ITEM_CHECK = "check";


	
	public LayoutConfigurationDialog(Context context) {
		super(context);
		mContext = context;
		mMaxLayoutEntries = 4;
        // Only the size bits of screenLayout are compared, so small or undefined sizes keep the
        // limit of 4.
        int sl = context.getResources().getConfiguration().screenLayout;
        if ((sl & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_NORMAL)
        {
            mMaxLayoutEntries = 6;
        }
        if ((sl & Configuration.SCREENLAYOUT_SIZE_MASK) ==
            Configuration.SCREENLAYOUT_SIZE_LARGE) 
         {
         mMaxLayoutEntries = 6;
         }
        if ((sl & Configuration.SCREENLAYOUT_SIZE_MASK) ==
            Configuration.SCREENLAYOUT_SIZE_XLARGE) 
        {
            mMaxLayoutEntries = 6;
        }
        
        mCamPropertyList = new ArrayList<CameraPropertyAndLayout>();
        mLayoutConfCamArrays = new ArrayList<LayoutConfigurationCameraArrayAdapter>();

		// Window features must be requested before content is set, which happens later in
		// setupDialog.
		super.requestWindowFeature(Window.FEATURE_NO_TITLE);
	}
	
	public void setDialogResultListener(LayoutConfigurationResultListener listener) {
        this.mResultListener = listener;
    }
	
	public void setDialogListener(MultiViewLayoutConfigListener listener) {
        this.mListener = listener;
    }

	/**
	 * Appends the camera at LOW stream quality and picks the layout type from the size before the
	 * append: empty gives single, 1 to 3 gives quad, 4 or more gives the six split. Example: with
	 * 4 items, the fifth switches to el6split. Returns false without change once the limit is
	 * reached.
	 */
	private boolean addToLayout(int camIdx) {
        Log.i(TAG, "addToLayout: camIdx " + String.valueOf(camIdx));
		if (mCurrentLayoutConfiguration.ItemList.size() == mMaxLayoutEntries) {
			return false;
		}
		if (mCurrentLayoutConfiguration.ItemList.size() == 0) {
			mCurrentLayoutConfiguration.ItemList.add(new LayoutConfigurationItem(camIdx, ICamera.LiveStreamQuality.LOW));
			mCurrentLayoutConfiguration.Layout = LayoutConfiguration.eLayout.elSingle;
		}
		else {
			if (mCurrentLayoutConfiguration.ItemList.size() < 4) {
				mCurrentLayoutConfiguration.ItemList.add(new LayoutConfigurationItem(camIdx, ICamera.LiveStreamQuality.LOW));
				mCurrentLayoutConfiguration.Layout = LayoutConfiguration.eLayout.elQuad;
			}
			else {
				mCurrentLayoutConfiguration.ItemList.add(new LayoutConfigurationItem(camIdx, ICamera.LiveStreamQuality.LOW));
				mCurrentLayoutConfiguration.Layout = LayoutConfiguration.eLayout.el6split;
			}
		}
		return true;
	}

	/**
	 * Removes the first item with this camera index, then sets the type from the remaining size:
	 * more than 4 is six split, 2 to 4 quad, 0 or 1 single. Example: removing one of 5 leaves 4,
	 * so quad. Returns false only for an empty list; a camera not in the list still returns true.
	 */
	private boolean removeFromLayout(int camIdx) {
		if (mCurrentLayoutConfiguration.ItemList.size() == 0) {
			return false;
		}

		for (int i=0; i<mCurrentLayoutConfiguration.ItemList.size(); i++){
			if (mCurrentLayoutConfiguration.ItemList.get(i).CameraIndex == camIdx) {
				mCurrentLayoutConfiguration.ItemList.remove(i);
				break;
			}
		}
		
		if (mCurrentLayoutConfiguration.ItemList.size() > 4) {
			mCurrentLayoutConfiguration.Layout = LayoutConfiguration.eLayout.el6split;
		}
		else if (mCurrentLayoutConfiguration.ItemList.size() > 1) {
			mCurrentLayoutConfiguration.Layout = LayoutConfiguration.eLayout.elQuad;
		}
		else {
			mCurrentLayoutConfiguration.Layout = LayoutConfiguration.eLayout.elSingle;
		}
		return true;
	}

    private View buildLabel(String label) {
        // Inflates a section header; the context must be an Activity.
        TextView result = (TextView) ((Activity)mContext).getLayoutInflater().
                        inflate(R.layout.list_section, null, true).findViewById(R.id.list_section);
        result.setText(label);
        return(result);
    }
    
	// position relative to the start of the section containing it
	private Integer getCorrectedPos(TaggedMergeAdapter adapter, int position){
	    // Scans items 0 to position and remembers the last one that is a TextView, which marks a
	    // section label; the result is the offset past that label. Example: labels at 0 and 4,
	    // position 6 gives 6 - 4 - 1 = 1.
	    int section = -1;
	    int sectionStart = -1;
	    for (int i=0; i<= position; i++){
	        if (adapter.getItem(i) instanceof TextView) {
	            sectionStart = i;
	            section++;
	        }
	    }
	    return(position - sectionStart - 1);
	    
	}
	/**
	 * Sets the content view and wires the list and buttons, so it must come before show;
	 * layoutIndex is only passed back on save.
	 */
	public void setupDialog(List<CameraProperty> cameras, LayoutConfiguration layout, int layoutIndex) {
		
		setContentView(R.layout.popup_dialog_layout_cam_list);
		setCancelable(true);
		// Back cancels like the cancel button
		setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				if (mResultListener != null)
				{
					mResultListener.onCancel();
				}
			}
		});

		mCameras = cameras;
		mCurrentLayoutConfiguration = layout;
		mLayoutIndex = layoutIndex;
		// Positions in this list follow the order of cameras, which the click handler relies on.
		mCamPropertyList.clear();
		
		 // create full list of cameras
		mPopupAdapter = new TaggedMergeAdapter();

		String currentDeviceName = null;
        ArrayList<CameraPropertyAndLayout> deviceCamPropertyList = new ArrayList<CameraPropertyAndLayout>();

        
	    // A new section starts whenever the device name differs from the previous camera's, so a
	    // device name that reappears later gets a second section.
	    for (CameraProperty camP: mCameras){
	        ICamera devCam = camP.camera;
	        if (currentDeviceName == null)
            {
                currentDeviceName = devCam.getDeviceName();
                this.mPopupAdapter.addView(buildLabel(currentDeviceName));
            }
            else if (!devCam.getDeviceName().equals(currentDeviceName)) {
	            currentDeviceName = devCam.getDeviceName();
	            if (deviceCamPropertyList.size() > 0)
	            {
        	            // The finished group's adapter goes in before the next label, keeping
        	            // labels and rows in list order.
        	            LayoutConfigurationCameraArrayAdapter newItem = 
             	                new LayoutConfigurationCameraArrayAdapter(mContext, R.layout.cameralist_item, deviceCamPropertyList);
             	             mLayoutConfCamArrays.add(newItem);
        	            this.mPopupAdapter.addAdapter(newItem);
	            }
        	            deviceCamPropertyList = new ArrayList<CameraPropertyAndLayout>();    
                this.mPopupAdapter.addView(buildLabel(currentDeviceName));
	        }
	        CameraPropertyAndLayout cpal = new CameraPropertyAndLayout();
	        cpal.cameraProperty = camP;
	        cpal.layoutIndex = layout.getCameraLayoutIndex(camP.mId);
	        cpal.isIncluded = (cpal.layoutIndex >= 0);
	        cpal.totalItemsInLayout = mCurrentLayoutConfiguration.ItemList.size();
            deviceCamPropertyList.add(cpal);
	        mCamPropertyList.add(cpal);
	    }
        // The last group has no following device change, so its adapter is added here.
        if (deviceCamPropertyList.size() > 0)
        {
        	            LayoutConfigurationCameraArrayAdapter newItem = 
        		                new LayoutConfigurationCameraArrayAdapter(mContext, R.layout.cameralist_item, deviceCamPropertyList);
        		             mLayoutConfCamArrays.add(newItem);
        	            this.mPopupAdapter.addAdapter(newItem);
        }
		mPopupListview = (ListView) findViewById(R.id.popup_layout_cam_listview);
		
		mPopupListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		        ListView lView = (ListView) parent;
		        TaggedMergeAdapter mergeAdapter = (TaggedMergeAdapter) lView.getAdapter();

		        if (mergeAdapter.getAdapter(position) instanceof LayoutConfigurationCameraArrayAdapter) {
		            Integer correctedPos = getCorrectedPos(mergeAdapter, position);
		        
		            LayoutConfigurationCameraArrayAdapter adapter = (LayoutConfigurationCameraArrayAdapter) mergeAdapter.getAdapter(position);
		            // getItem takes the position inside this device's adapter, not the merged list
		            // position.
		            int cameraId = adapter.getItem(correctedPos).cameraProperty.mId;
		        
                    // mCamPropertyList is indexed by cameraId, so each camera's mId must equal its
                    // position in the camera list. A negative slot means add, otherwise remove; a
                    // full layout makes addToLayout refuse and the tap changes nothing.
                    if (mCamPropertyList.get(cameraId).layoutIndex < 0) {
                        addToLayout(cameraId);
                    }
                    else {
                        removeFromLayout(cameraId);
                    }
                    // Adding or removing shifts other cameras' slots and the item count, so every
                    // entry is recomputed, not just the tapped one.
                    for (int i=0; i<mCamPropertyList.size(); i++) {
                        CameraPropertyAndLayout cpal = mCamPropertyList.get(i);
                        Log.i(TAG, "upldateLayout: idx " + String.valueOf(i) + " camIdx = " + String.valueOf(cpal.cameraProperty.mId));
                        cpal.layoutIndex = mCurrentLayoutConfiguration.getCameraLayoutIndex(cpal.cameraProperty.mId);
                        cpal.isIncluded = (cpal.layoutIndex >= 0);
                        cpal.totalItemsInLayout = mCurrentLayoutConfiguration.ItemList.size();
                    }
                    // Any device group may hold a camera whose slot moved, so all adapters redraw.
                    for (LayoutConfigurationCameraArrayAdapter layoutAdappter: mLayoutConfCamArrays) {
                        layoutAdappter.notifyDataSetChanged();
                    }
		        }
			}
		});

		mPopupListview.setAdapter(mPopupAdapter);
		
		mPopupListview.post(new Runnable() {
			public void run() {
			}
		});
        // setup buttons
		mSaveLayoutBtn = (Button) findViewById(R.id.popup_layout_cam_accept_button);
		// The listener gets the edited layout before the dialog closes and onOk fires.
		mSaveLayoutBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (mListener != null) {
					mListener.onLayoutChanged(mLayoutIndex, mCurrentLayoutConfiguration);
				}
				dismiss();
				if (mResultListener != null)
				{
					mResultListener.onOk();
				}
			}
		});

		mCancelLayoutBtn = (Button) findViewById(R.id.popup_layout_cam_cancel_button);
		mCancelLayoutBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// dismiss does not invoke the OnCancelListener, so onCancel is reported once,
				// here.
				dismiss();
				if (mResultListener != null)
				{
					mResultListener.onCancel();
				}
			}
		});
}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void show() {
		super.show();

	}
	
}
