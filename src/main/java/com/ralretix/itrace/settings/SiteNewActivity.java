package com.ralretix.itrace.settings;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.EditText;

import com.ralretix.itrace_db.DbItraceSite;
import com.ralretix.itrace_db.ItraceDataSource;
import com.ralretix.itrace_db.ItraceDatabaseManager;

/** 
 * Activity to add new sites to the database
 * 
 * This Activity will not connect to a device, only add a display name.
 *
 */
public class SiteNewActivity extends Activity 
{
	private ItraceDataSource mDataSource;
	private Context mContext;
	private EditText mEditNewSiteName;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_site_new);
		
		mDataSource = ItraceDatabaseManager.getDataSoure();
		mEditNewSiteName = (EditText)findViewById(R.id.newSiteName);
		// The field takes focus first so the visible-keyboard mode below opens the keyboard on it.
		mEditNewSiteName.requestFocus();

		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.save_item, menu);
		return true;
	}
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
        int id = item.getItemId();
        switch(id)
        {
        case R.id.action_save_item:
        	// The name is stored exactly as typed, an empty field included.
        	DbItraceSite newSite = new DbItraceSite();
        	newSite.setName(mEditNewSiteName.getText().toString());
        	mDataSource.addSite(newSite);
        	// Only this item adds a site. Leaving any other way stores nothing and leaves the
        	// result unset.
        	setResult(Activity.RESULT_OK);
        	finish();
        	break;
        }
        return super.onOptionsItemSelected(item);
    }
}
