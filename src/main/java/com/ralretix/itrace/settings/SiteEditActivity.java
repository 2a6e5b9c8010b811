/*
 * Lets the user rename an existing site and see the devices that belong to it. onCreate reads a
 * site id from the launching intent, loads that site and its device list from the shared data
 * source, and copies every edit of the name field into the loaded site object. The site is written
 * back to the data source whenever the activity pauses, and also from the action bar item, which
 * then reports RESULT_OK and closes.
 */
package com.ralretix.itrace.settings;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ListView;

import com.ralretix.itrace.settings_adapter.DeviceListAdapter;
import com.ralretix.itrace_db.DbItraceSite;
import com.ralretix.itrace_db.ItraceDataSource;
import com.ralretix.itrace_db.ItraceDatabaseManager;

public class SiteEditActivity extends Activity
{
	private Activity mContext;
	private EditText mEditSiteName;
	private ListView mDevciceListView;
	private ItraceDataSource mDataSource  = ItraceDatabaseManager.getDataSoure();
	private DbItraceSite mSite;
	private DeviceListAdapter mDeviceAdapter;
	
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        mContext = this;
        
        setContentView(R.layout.activity_site_edit);
        mEditSiteName = (EditText)findViewById(R.id.editSiteName);
        
		// -1 marks a missing extra. Without an id there is nothing to load, so the activity
		// finishes at once and mSite stays null.
		long site_id = getIntent().getLongExtra("site_id", -1);
		if (site_id == -1)
		{
			Log.e(mContext.getLocalClassName(), "Failed to get site_id from intent");
			finish();
			return;
		}
        
        // Device Adapter / ListView
		mDeviceAdapter = new DeviceListAdapter(this, R.layout.list_device, mDataSource.getDevicesOfSite(site_id));
        mDevciceListView = (ListView)findViewById(R.id.lv_devices);
        mDevciceListView.setAdapter(mDeviceAdapter);

        mSite = mDataSource.getSite(site_id);
        mEditSiteName.setText(mSite.getName());
        
        mEditSiteName.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
				// This only changes the in-memory site. Nothing is stored until onPause or the
				// menu action runs.
				mSite.setName(mEditSiteName.getText().toString());
			}
		});
        
        mEditSiteName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
			    if (hasFocus ) 
			    {
			        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
			    }
			}
		});
    }
    
    @Override
    public void onPause() 
    {
    	// This guards the early-finish path in onCreate, where the site was never loaded.
    	if (mSite != null)
    		mDataSource.updateSite(mSite);
    	super.onPause();
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) 
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.edit_site, menu);
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
        int id = item.getItemId();
        switch(id)
        {
        case R.id.action_edit_site:
        	// finish() still leads to onPause, so the site is written a second time there.
        	mDataSource.updateSite(mSite);
        	setResult(Activity.RESULT_OK);
        	finish();
        	break;
        }
        return super.onOptionsItemSelected(item);
    }
}
