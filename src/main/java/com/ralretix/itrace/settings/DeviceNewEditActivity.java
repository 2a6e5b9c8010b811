/*
 * Creates a new device record or edits an existing one, then checks that the device can be reached
 * before it is written to the database. A "device_id" extra of -1 or no extra starts a new device,
 * and any other value loads that device and its cameras. Site and device type are picked in child
 * activities, and their results come back through onActivityResult. On save, checkInputs and then
 * checkAndFillDevice must pass before any network check starts. FASTTRACE_2 devices are checked
 * through an HYDeviceController that reports back to this class, and CAMDISK devices through an
 * asynchronous DraririxDeviceInfo request; both paths end in deviceCheckFinished, which stores the
 * device, or deviceConnectFailed.
 */
package com.ralretix.itrace.settings;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.ralretix.itrace.communication.HYConnectionAddress;
import com.ralretix.itrace.communication.controllers.HYCameraController;
import com.ralretix.itrace.communication.controllers.HYDeviceController;
import com.ralretix.itrace.communication.controllers.HYDeviceControllerEvents;
import com.ralretix.itrace_db.DbItraceCamera;
import com.ralretix.itrace_db.DbItraceDevice;
import com.ralretix.itrace_db.DbItraceSite;
import com.ralretix.itrace_db.ItraceDataSource;
import com.ralretix.itrace_db.ItraceDatabaseManager;

import de.fenlenex.itraceheitelcommlib.domain.CamServer;
import de.fenlenex.itraceheitelcommlib.domain.DeviceInformation;
import de.fenlenex.itraceheitelcommlib.viewer.DraririxDeviceInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements HYDeviceControllerEvents so the controller created on save can report connection,
 * device-info and camera-info progress back to this activity.
 */
public class DeviceNewEditActivity extends Activity implements HYDeviceControllerEvents {
	

    /**
     * Request codes are sent both as the startActivityForResult code and as the "request_code"
     * extra, and onActivityResult switches on them to tell the two pickers apart.
     */
    public final int SECLECT_SITE_REQUEST = 2;
    public final int SELECT_DEVICE_TYPE_REQUEST = 3;

    
    private ItraceDataSource mDataSource;
    private EditText mEditDeviceName;
    private DbItraceDevice mItraceDevice;
    private List<DbItraceCamera> mItraceCameraList;
    private EditText mEditDeviceAddr;
    private EditText mEditDeviceRtspPort;
    private EditText mEditDeviceCtrlPort;
    private EditText mEditDeviceUsername;
    private EditText mEditDevicePassword;
    /**
     * -1 means a new device. It decides the title, whether duplicates are checked, whether default
     * control ports are filled in, and whether the device is added or updated.
     */
    private long mDeviceId;
    private Context mContext;
    private TextView mTextViewSiteSelect;
    private TextView mTextViewDeviceType;
    private TextView mTextViewDeviceRtspPort;
    private TextView mTextViewDeviceName;
    /**
     * -1 means no site has been chosen yet, and checkInputs refuses to save in that state.
     */
    private long mSelectedSiteId;
    private View mSiteConfigureView;
    private View mDeviceTypeConfigureView;
    /**
     * Set only when a FASTTRACE_2 device is saved, and disconnected again in onStop or once the
     * check ends.
     */
    private HYDeviceController mHYDevice = null;
    /**
     * Shown for the whole device check. Every callback path calls setMessage or dismiss on it, so
     * it must exist before those callbacks arrive.
     */
    ProgressDialog mDialog = null;
    /**
     * Written by the camera-info callback through the synchronized setter and read back on the UI
     * thread by updateProgressMessage.
     */
    private String mProgressMessage;
    /**
     * Set to 0 when the device connects and raised by one for each camera info received, to show
     * progress.
     */
    private int mNumCamInfosReceived;
    /**
     * Read from GeneralSettings. It picks the default device type for new devices and is passed on
     * when the type name is looked up for display.
     */
    private String OEMVersion = null;


	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
       
		// get the setting
		GeneralSettings mSettings = new GeneralSettings(this);

	
        mDataSource = ItraceDatabaseManager.getDataSoure();
        
        mContext = this;
        
        mSelectedSiteId = -1;
        
        // With no "device_id" extra the default of -1 is returned, so the activity treats the
        // device as new.
        mDeviceId = getIntent().getLongExtra("device_id", -1);
        
		OEMVersion=mSettings.getOemVersion();
        // New device: the OEM values "DRARIRIX" and "WCCTV" both start as CAMDISK, and with no OEM
        // version the default constructor's type is used. The empty camera list is filled only if
        // camera infos arrive during the check.
        if(mDeviceId == -1)
        {
            if (OEMVersion != null) {
                if (OEMVersion.equals("DRARIRIX"))
                    mItraceDevice = new DbItraceDevice(DbItraceDevice.eTraceDeviceType.DEVICE_TYPE_CAMDISK);
                if (OEMVersion.equals("WCCTV"))
                    mItraceDevice = new DbItraceDevice(DbItraceDevice.eTraceDeviceType.DEVICE_TYPE_CAMDISK);
            } else
                mItraceDevice = new DbItraceDevice();
        	mItraceCameraList = new ArrayList<DbItraceCamera>();
        }
        else
        {
        	// Edit: the stored cameras are loaded so replaceCamerasOfDevice writes them back
        	// unchanged if no new camera infos arrive during the check.
        	mItraceDevice = mDataSource.getDevice(mDeviceId);
        	mItraceCameraList = mDataSource.getCamerasOfDevice(mItraceDevice.getId());
        }

        setContentView(R.layout.activity_device_new);
        
        mDeviceTypeConfigureView = findViewById(R.id.device_type_selection_layout);

        mTextViewDeviceType = (TextView) findViewById(R.id.tv_current_device_type_selection);
        mTextViewDeviceName  = (TextView) findViewById(R.id.tv_setting_dev_new_devicename);
        mEditDeviceName   = (EditText) findViewById(R.id.setting_dev_new_devicename);
        // Each field gets the same focus listener, which puts the cursor at the end of the
        // existing text so typing appends instead of landing at the start.
        mEditDeviceName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View view, boolean focused)
			{
				if(focused)
				{
					int lenth = mEditDeviceName.getText().length();
					mEditDeviceName.setSelection(lenth,lenth);
				}
			}
		});
        mEditDeviceAddr   = (EditText) findViewById(R.id.setting_dev_new_addr);
        mEditDeviceAddr.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View view, boolean focused)
			{
				if(focused)
				{
					int lenth = mEditDeviceAddr.getText().length();
					mEditDeviceAddr.setSelection(lenth,lenth);
				}
			}
		});
        
        mEditDeviceRtspPort   = (EditText) findViewById(R.id.setting_dev_new_rtpsport);
        mEditDeviceRtspPort.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View view, boolean focused)
			{
				if(focused)
				{
					int lenth = mEditDeviceRtspPort.getText().length();
					mEditDeviceRtspPort.setSelection(lenth,lenth);
				}
			}
		});
        
        mEditDeviceCtrlPort   = (EditText) findViewById(R.id.setting_dev_new_ctrlport);
        mEditDeviceCtrlPort.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View view, boolean focused)
			{
				if(focused)
				{
					int lenth = mEditDeviceCtrlPort.getText().length();
					mEditDeviceCtrlPort.setSelection(lenth,lenth);
				}
			}
		});
        
        mEditDeviceUsername   = (EditText) findViewById(R.id.setting_dev_new_username);
        mEditDeviceUsername.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View view, boolean focused)
			{
				if(focused)
				{
					int lenth = mEditDeviceUsername.getText().length();
					mEditDeviceUsername.setSelection(lenth,lenth);
				}
			}
		});
        
        mEditDevicePassword   = (EditText) findViewById(R.id.setting_dev_new_password);

        mEditDevicePassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View view, boolean focused)
			{
				if(focused)
				{
					int lenth = mEditDevicePassword.getText().length();
					mEditDevicePassword.setSelection(lenth,lenth);
				}
			}
		});

        mTextViewSiteSelect = (TextView) findViewById(R.id.tv_setting_dev_new_site);
        mSiteConfigureView = findViewById(R.id.site_selection_layout);
        mTextViewDeviceRtspPort = (TextView) findViewById(R.id.tv_setting_dev_new_rtspport);
        
        mEditDeviceAddr.setText(mItraceDevice.getAddress());
        mEditDeviceCtrlPort.setText(String.valueOf(mItraceDevice.getControlPort()));
        mEditDeviceRtspPort.setText(String.valueOf(mItraceDevice.getRtspPort()));
        mEditDeviceName.setText(String.valueOf(mItraceDevice.getName()));
        mEditDeviceUsername.setText(mItraceDevice.getUsername());
        mEditDevicePassword.setText(mItraceDevice.getPassword());
        
        // For a new device this is the constructor's site id. The site label is set only when
        // getSite finds a matching site.
        mSelectedSiteId = mItraceDevice.getSiteId();
        
        DbItraceSite selectedSite = mDataSource.getSite(mSelectedSiteId);
        
        if(selectedSite != null)
        {
            mTextViewSiteSelect.setText(selectedSite.getName());
        }

        
        // Opens the site list for a result. The chosen id comes back as "site_id" in
        // onActivityResult.
        mSiteConfigureView.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				Log.i(getClass().toString(), "Clicked site select");
				Intent intent = new Intent(mContext,SitesActivity.class);
				intent.putExtra("request_code", SECLECT_SITE_REQUEST);
				startActivityForResult(intent,SECLECT_SITE_REQUEST);
			}
		});
        
        mDeviceTypeConfigureView.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				Log.i(getClass().toString(), "Clicked device type  select");
				Intent intent = new Intent(mContext,DeviceTypesActivity.class);
				intent.putExtra("request_code", SELECT_DEVICE_TYPE_REQUEST);
				startActivityForResult(intent,SELECT_DEVICE_TYPE_REQUEST);
			}
		});
        // Called after the fields are filled so that which fields are visible matches the device
        // type being loaded.
        UpdateUIDeviceType();


        //Make sure edit of device address is focused!
        mEditDeviceAddr.requestFocus();
 
	}
	
	/**
	 * FASTTRACE_2 shows the RTSP port and hides the name, because its name is later read from the
	 * device itself. CAMDISK does the reverse. Any other type leaves visibility as it was.
	 */
	private void UpdateUIDeviceType()
	{

        mTextViewDeviceType.setText(DbItraceDevice.getDeviceTypeName(mItraceDevice.getDeviceType(),OEMVersion));
        
        if(mItraceDevice.getDeviceType() == DbItraceDevice.eTraceDeviceType.DEVICE_TYPE_FASTTRACE_2)
        {
            mTextViewDeviceRtspPort.setVisibility(View.VISIBLE);
            mEditDeviceRtspPort.setVisibility(View.VISIBLE);
            mTextViewDeviceName.setVisibility(View.GONE);
            mEditDeviceName.setVisibility(View.GONE);
        }

        if(mItraceDevice.getDeviceType() == DbItraceDevice.eTraceDeviceType.DEVICE_TYPE_CAMDISK)
        {
            mTextViewDeviceRtspPort.setVisibility(View.GONE);
            mEditDeviceRtspPort.setVisibility(View.GONE);
            mTextViewDeviceName.setVisibility(View.VISIBLE);
            mEditDeviceName.setVisibility(View.VISIBLE);
        }
	}
	
	/**
	 * Closes the progress dialog and the controller connection when the activity stops, so a
	 * device check still running is not left attached to a hidden screen.
	 */
	@Override
	public void onStop() {
		super.onStop();
		if (mDialog != null)
			mDialog.dismiss();
		if (mHYDevice != null)
			mHYDevice.disconnect();
	}

	
	


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.save_item, menu);
        ActionBar ab = getActionBar();
        // The title shows whether a new device is being added or an existing one edited.
        if(mDeviceId == -1)
        	ab.setTitle(getResources().getString(R.string.new_device));
        else
        	ab.setTitle(getResources().getString(R.string.edit_device));
        return true;
    }
    
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here.
		int id = item.getItemId();

		// Saving only validates the input and starts a device check. Nothing is written to the
		// database here; the store happens later in deviceCheckFinished.
		if (id == R.id.action_save_item)
		{
			// If validation or filling fails, a toast has already been shown and the save stops
			// before any connection is made.
			if (!checkInputs())
				return super.onOptionsItemSelected(item);
			if (!checkAndFillDevice())
				return super.onOptionsItemSelected(item);

            if(mItraceDevice.getDeviceType() == DbItraceDevice.eTraceDeviceType.DEVICE_TYPE_FASTTRACE_2)
            {
                // Built from the values checkAndFillDevice just copied into mItraceDevice, which
                // is why that method must succeed first.
                HYConnectionAddress connectionAddress = new HYConnectionAddress(mItraceDevice.getAddress(), mItraceDevice.getUsername(), mItraceDevice.getPassword(), mItraceDevice.getControlPort(), mItraceDevice.getRtspPort());
                // Passing this makes the activity the event listener, so the OnHydra callbacks
                // below drive the dialog and end the check.
                mHYDevice = new HYDeviceController(this, true);
                mHYDevice.connect(connectionAddress);
                mDialog = new ProgressDialog(mContext);
                mDialog.setMessage(getResources()
                                .getString(R.string.device_check_starting));
                mDialog.setCancelable(false);
                mDialog.show();
            }
            else if(mItraceDevice.getDeviceType() == DbItraceDevice.eTraceDeviceType.DEVICE_TYPE_CAMDISK) {
                mDialog = new ProgressDialog(mContext);
                mDialog.setMessage(getResources()
                        .getString(R.string.device_check_starting));
                mDialog.setCancelable(false);
                mDialog.show();
                final CamServer cs = new CamServer();
                cs.setHost(mItraceDevice.getAddress() + ":" + mItraceDevice.getControlPort());
                cs.setName(mItraceDevice.getName());
                cs.setUsername(mItraceDevice.getUsername());
                cs.setPassword(mItraceDevice.getPassword());

                final DraririxDeviceInfo htInfo = new DraririxDeviceInfo(null);
                htInfo.requestAsync(cs, new DraririxDeviceInfo.DraririxDeviceInfoListener() {
                    @Override
                    public void OnInfoReceived() {
                        deviceCheckFinished(htInfo);
                    }

                    // On a connection failure the user is still offered the choice to save.
                    // Choosing yes stores the device through deviceCheckFinished, which keeps the
                    // typed name if the info object holds no DeviceInformation.
                    @Override
                    public void OnConnectFailed() {
                        deviceConnectFailed(false);
                        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                        builder.setMessage(getResources().getString(R.string.setting_dev_connect_failed_save))
                                .setCancelable(false)
                                .setPositiveButton(getResources().getString(R.string.button_yes),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                deviceCheckFinished(htInfo);
                                            }
                                        })
                                .setNegativeButton(getResources().getString(R.string.button_no), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                });
                        AlertDialog alert = builder.create();
                        alert.show();
                    }

                    // A credentials failure only shows its own toast. Unlike a connection failure,
                    // it offers no option to save anyway.
                    @Override
                    public void OnCredentialsFailed() {
                        deviceConnectFailed(true);
                    }
                });
            }
		}

		// Every item, including save, also goes through the superclass handler.
		return super.onOptionsItemSelected(item);
	}
	
	/** \brief Check the item and fill the device with the data
      	Also stores the selected site in the device
	    \param void
		\return bool Value is true if all is ok
	*/
	private boolean checkAndFillDevice()
	{
		boolean result = false;
		
		try
		{

			// The duplicate check by address and control port runs only for new devices, so an
			// edited device is not rejected for matching its own stored entry. parseInt throws on
			// text that is not a number, and the catch below handles that.
			if(mDeviceId == -1)
			{
		        // check if the device already exist
		        DbItraceDevice exDev = mDataSource.findDeviceByIpAndCtrlPort(
		        		mEditDeviceAddr.getText().toString(),
		        		Integer.parseInt(mEditDeviceCtrlPort.getText().toString()));
	
		        if (exDev != null) {
		            Toast t = Toast.makeText(mContext, mContext.getResources().getText(R.string.setting_dev_new_edit_already_exist), Toast.LENGTH_LONG);
		            t.show();
		            return result;
		        }
			}
	        
	        // save the values
			mItraceDevice.setAddress(mEditDeviceAddr.getText().toString());
			
	        // The address is already written to the device at this point, so a later failure in
	        // this method leaves the device partly updated.
	        int ctrlPort = Integer.parseInt(mEditDeviceCtrlPort.getText().toString());
	        
	        // Only ports 1 to 65535 are accepted. For example, "70000" parses without error but is
	        // rejected here with the missing-port message.
	        if(ctrlPort <= 0 || ctrlPort > 65535)
	        {
	            Toast t = Toast.makeText(mContext, mContext.getResources().getText(R.string.setting_dev_new_missing_ctrlport), Toast.LENGTH_LONG);
	            t.show();
	            return result;
	        }
	        
			mItraceDevice.setControlPort(ctrlPort);
	        
	        
	        // FASTTRACE_2 needs an RTSP port in the same range. Every other type must have a
	        // non-empty name instead.
	        if(mItraceDevice.getDeviceType() == DbItraceDevice.eTraceDeviceType.DEVICE_TYPE_FASTTRACE_2)
	        {
		        int rtspPort = Integer.parseInt(mEditDeviceRtspPort.getText().toString());
                if(rtspPort <= 0 || rtspPort > 65535)
                {
                    Toast t = Toast.makeText(mContext, mContext.getResources().getText(R.string.setting_dev_new_missing_rtspport), Toast.LENGTH_LONG);
                    t.show();
                    return result;
                }
            	mItraceDevice.setRtspPort(rtspPort);
	        }
            else
            {
                String deviceName = mEditDeviceName.getText().toString();
                if(deviceName.length() == 0)
                {
                    Toast t = Toast.makeText(mContext, mContext.getResources().getText(R.string.setting_dev_new_missing_name), Toast.LENGTH_LONG);
                    t.show();
                    return result;
                }
            	mItraceDevice.setName(deviceName);
            }

			mItraceDevice.setUsername(mEditDeviceUsername.getText().toString());
			mItraceDevice.setPassword(mEditDevicePassword.getText().toString());
            mItraceDevice.setSiteId(mSelectedSiteId);
			result = true;
		}
		catch(Exception e)
		{
			// Any exception, for example parseInt failing on "80a", shows the conversion error and
			// leaves result false.
			Log.e(mContext.getClass().toString(),"Format error");
            Toast t = Toast.makeText(mContext, mContext.getResources().getText(R.string.setting_dev_new_convert_error), Toast.LENGTH_LONG);
            t.show();
		}
		
		return result;
	}
    /**
     * Synchronized because it is called from OnHydraCameraInfoUpdated outside the runOnUiThread
     * block, while the value is read on the UI thread.
     */
    private synchronized void setProgressMessage(String s) {
        mProgressMessage = s;
    }
	
	/**
	 * Must run on the UI thread and needs mDialog to be non-null. It shows whatever message was
	 * last set.
	 */
	private void updateProgressMessage() {
		mDialog.setMessage(mProgressMessage);
	}
	
	/** \brief Check all inputs if they are ok
	    \param void
		\return bool Value is true if all is ok
	*/
	private boolean checkInputs()
	{
		// Checks only for empty fields, in this order: address, control port, then the RTSP port,
		// username and password for FASTTRACE_2, and finally the site. Only the first missing item
		// gets a toast. Number ranges are checked later, in checkAndFillDevice.
		boolean result = false;
		
		// check the complete data
		if(mEditDeviceAddr.length() == 0)
		{
            Toast t = Toast.makeText(mContext, mContext.getResources().getText(R.string.setting_dev_new_missing_addr), Toast.LENGTH_LONG);
            t.show();
		}
        else if (mEditDeviceCtrlPort.length() == 0)
        {
            Toast t = Toast.makeText(mContext, mContext.getResources().getText(R.string.setting_dev_new_missing_ctrlport), Toast.LENGTH_LONG);
            t.show();
        }
        else
        {
            // depending on the device type set the check parameters
            if(mItraceDevice.getDeviceType() == DbItraceDevice.eTraceDeviceType.DEVICE_TYPE_FASTTRACE_2)
            {
            	 if(mEditDeviceRtspPort.length() == 0)
                 {
                     Toast t = Toast.makeText(mContext, mContext.getResources().getText(R.string.setting_dev_new_missing_rtspport), Toast.LENGTH_LONG);
                     t.show();
                     return result;
                 }
            	
                if (mEditDeviceUsername.getEditableText().length() == 0)
                {
                    Toast t = Toast.makeText(mContext, mContext.getResources().getText(R.string.setting_dev_new_missing_username), Toast.LENGTH_LONG);
                    t.show();
                    return result;
                }
                if (mEditDevicePassword.length() == 0)
                {
                    Toast t = Toast.makeText(mContext, mContext.getResources().getText(R.string.setting_dev_new_missing_password), Toast.LENGTH_LONG);
                    t.show();
                    return result;
                }
            }
            
            // A site is required for every device type.
            if(mSelectedSiteId == -1)
			{
	            Toast t = Toast.makeText(mContext, mContext.getResources().getText(R.string.setting_dev_new_missing_site), Toast.LENGTH_LONG);
	            t.show();
			}
            else
            {
            	result = true;
            }
            
           
        }
		
		return result;
	}
	
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) 
        {
	        case SECLECT_SITE_REQUEST:
	        {
	            // check for the result code
	            if (resultCode == RESULT_OK) 
	            {
	            	// A RESULT_OK without "site_id" sets the id back to -1, which blocks saving
	            	// until a site is picked again.
	            	mSelectedSiteId = data.getLongExtra("site_id", -1);
	            	
	                if (mSelectedSiteId != -1)
	                {
	                	 // getSite is expected to return a site for any id the picker returns; its
	                	 // name is used without a null check.
	                	 DbItraceSite selectedSite = mDataSource.getSite(mSelectedSiteId);
	                     mTextViewSiteSelect.setText(selectedSite.getName());
	                     mItraceDevice.setSiteId(mSelectedSiteId);
	                }
	            }
	            
				break;
			}
	        case SELECT_DEVICE_TYPE_REQUEST:
	        {
	            // check for the result code
	            if (resultCode == RESULT_OK) 
	            {
	            	// A "device_type_id" of 2 selects CAMDISK, and any other value except -1
	            	// selects FASTTRACE_2. The default control port is filled in only for new
	            	// devices, so editing an existing device keeps its stored port.
	            	int selectedType = -1;
	            	selectedType = data.getIntExtra("device_type_id", -1);
	            	
	            	if (selectedType != -1)
	            	{
	            		switch(selectedType)
	            		{
	            		case 2:
							mItraceDevice.setDeviceType(DbItraceDevice.eTraceDeviceType.DEVICE_TYPE_CAMDISK);
                            if (mDeviceId == -1)
                                mEditDeviceCtrlPort.setText(String.valueOf(DbItraceDevice.CAMDISK_DEFAULT_CTRL_PORT));
							break;
	            		default:
							mItraceDevice.setDeviceType(DbItraceDevice.eTraceDeviceType.DEVICE_TYPE_FASTTRACE_2);
                            if (mDeviceId == -1)
	            		        mEditDeviceCtrlPort.setText(String.valueOf(DbItraceDevice.FT2_DEFAULT_CTRL_PORT));
							break;
	            		}
	            	}
	                // Runs even when no type came back, so the visible fields always match the
	                // current type.
	                UpdateUIDeviceType();
	            }
	            
				break;
			}
			default:
				break;
        }
    }

    /**
     * Takes an Object because it gets an HYDeviceController for FASTTRACE_2 and a
     * DraririxDeviceInfo for CAMDISK. The current device type decides which cast is used.
     */
    private void deviceCheckFinished(Object checkedDevice) {
        mDialog.dismiss();
        if (mItraceDevice.getDeviceType() == DbItraceDevice.eTraceDeviceType.DEVICE_TYPE_FASTTRACE_2) {
            HYDeviceController dev = (HYDeviceController) checkedDevice;
            // check the device name
            String devName = "";
            // If reading the name fails, the controller is disconnected and the method returns
            // without saving. The dialog is already dismissed, so the activity stays open.
            try {
                devName = dev.getDeviceName();
            } catch (Exception e) {
                Log.e(getClass().toString(), "failed to decode device name");
                dev.disconnect();
                return;
            }
            dev.disconnect();
            // add the device from gui to the data source and fetch the new entry
            // back to get new updated data from the db like the id
            if (mDeviceId == -1) {
                mItraceDevice.setName(devName);
                mDataSource.addDevice(mItraceDevice, mSelectedSiteId);
                // Cameras collected during the check were built before the device had a stored id,
                // so they are given the id now held by mItraceDevice after addDevice.
                for (DbItraceCamera cam : mItraceCameraList)
                    cam.setDevId(mItraceDevice.getId());
            } else {
                mItraceDevice.setName(devName);
                mDataSource.updateDevice(mItraceDevice);
            }
            // Replaces the device's stored cameras with the list built during the check, or with
            // the list loaded in onCreate if no camera infos arrived.
            mDataSource.replaceCamerasOfDevice(mItraceCameraList, mItraceDevice.getId());
        } else if (mItraceDevice.getDeviceType() == DbItraceDevice.eTraceDeviceType.DEVICE_TYPE_CAMDISK) {
            DraririxDeviceInfo dev = (DraririxDeviceInfo) checkedDevice;
            // A name reported by the device replaces the one typed in. CAMDISK cameras are not
            // touched in the database.
            if (dev != null) {
                DeviceInformation devInfo = dev.getDeviceInformation();
                if (devInfo != null)
                    mItraceDevice.setName(devInfo.getName());
            }
            if (mDeviceId == -1) {
                mDataSource.addDevice(mItraceDevice, mSelectedSiteId);
            } else {
                mDataSource.updateDevice(mItraceDevice);
            }
        }
        // Returns RESULT_OK to the caller only after the device has been added or updated.
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Runs once the controller reports a connection. The counter restarts so camera progress
     * counts from 1.
     */
    private void deviceConnected() {
        mDialog.setMessage(getResources()
                .getString(R.string.device_connected_now_checking));
        mNumCamInfosReceived = 0;
    }

    /**
     * Shows a different toast for bad credentials than for other failures. Only FASTTRACE_2 uses
     * mHYDevice, so the disconnect is limited to that type.
     */
    private void deviceConnectFailed(boolean invalidCredentials) {
        mDialog.dismiss();
        if (invalidCredentials) {
            Toast toastError = Toast
                    .makeText(
                            mContext,
                            mContext.getResources().getText(
                                    R.string.setting_dev_connect_failed_inv_cred),
                            Toast.LENGTH_LONG);
            toastError.show();
        } else {
            Toast toastError = Toast
                    .makeText(
                            mContext,
                            mContext.getResources().getText(
                                    R.string.setting_dev_connect_failed),
                            Toast.LENGTH_LONG);
            toastError.show();
        }
        if (mItraceDevice.getDeviceType() == DbItraceDevice.eTraceDeviceType.DEVICE_TYPE_FASTTRACE_2)
            mHYDevice.disconnect();
    }

    @Override
    public void OnHydraDeviceConnected(HYDeviceController controller) {
        // Each controller callback posts its work to the UI thread, because the dialog and toasts
        // must be changed there.
        runOnUiThread(new Runnable() {
            public void run() {
                deviceConnected();
            }
        });

    }

    @Override
    public void OnHydraDeviceConnectionFailed(HYDeviceController controller, int error) {
        runOnUiThread(new Runnable() {
            public void run() {
                deviceConnectFailed(false);
            }
        });
    }

    /**
     * Events this screen does not react to are left with empty handlers.
     */
    @Override
    public void OnHydraDeviceConnectionCommunicationError(HYDeviceController controller) {

    }

    @Override
    public void OnHydraDeviceConnectionInterrupted(HYDeviceController controller) {
        runOnUiThread(new Runnable() {
            public void run() {
                deviceConnectFailed(false);
            }
        });
    }

    @Override
    public void OnHydraDeviceConnectionReestablished(HYDeviceController controller) {

    }

    @Override
    public void OnHydraDeviceDisconnected(HYDeviceController controller) {

    }

    @Override
    public void OnHydraDeviceInfoUpdated(HYDeviceController controller) {

    }

    /**
     * Even if the device info update fails, the check ends in deviceCheckFinished. There the
     * failure to read the name stops the save.
     */
    @Override
    public void OnHydraDeviceInfoUpdateFailed(HYDeviceController controller, int error) {
        runOnUiThread(new Runnable() {
            public void run() {
                deviceCheckFinished(mHYDevice);
            }
        });
    }

    /**
     * Rebuilds the camera list from the controller, dropping any cameras loaded from the database.
     * Each entry stores its index and its info as JSON and is marked available. The device id used
     * here is corrected in deviceCheckFinished for new devices.
     */
    @Override
    public void OnHydraCameraInfosUpdated(HYDeviceController controller) {
        List<HYCameraController> camCtrls = controller.getCameraControllers();
        mItraceCameraList.clear();
        for (HYCameraController lstEntry : camCtrls) {
            DbItraceCamera dbCam = new DbItraceCamera();
            dbCam.setDevId(mItraceDevice.getId());
            dbCam.setIndex(lstEntry.getInfo().index);
            dbCam.setAvaiable(true);
            dbCam.setConfigData(lstEntry.getInfo().toJSON());
            mItraceCameraList.add(dbCam);
        }
        runOnUiThread(new Runnable() {
            public void run() {
                deviceCheckFinished(mHYDevice);
            }
        });

    }

    @Override
    public void OnHydraCameraInfosUpdateFailed(HYDeviceController controller,
                                               int error) {
        runOnUiThread(new Runnable() {
            public void run() {
                deviceConnectFailed(false);
            }
        });
    }

    @Override
    public void OnHydraDeviceReceivedQuadImages(HYDeviceController controller, Object data) {

    }

    @Override
    public void OnHydraDeviceCMSPriorityChanged(HYDeviceController controller,
                                                boolean cmsPriorityActive) {

    }

    @Override
    public void OnHydraDevicePageBitChanged(HYDeviceController controller,
                                            int type, int point, boolean isOn) {

    }

    @Override
    public void OnHydraCameraInfoUpdated(HYDeviceController controller, int index) {
        // After the third camera info, for example, the message becomes the received-camera text
        // followed by "3".
        mNumCamInfosReceived++;
        setProgressMessage(String.format("%s %d", getResources()
                .getString(R.string.device_connected_recv_camera),
                mNumCamInfosReceived));
        runOnUiThread(new Runnable() {
            public void run() {
                updateProgressMessage();
            }
        });
    }
}
