/*
 * Array adapter that shows each device as a two-line row, with the name on top and the address and
 * control port below. For each row it looks up the device's site through the shared data source
 * and, when the site is found, adds the site's name and id to the subtitle.
 */
package com.ralretix.itrace.settings_adapter;

import android.app.Activity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.ralretix.itrace.settings.R;
import com.ralretix.itrace_db.DbItraceDevice;
import com.ralretix.itrace_db.DbItraceSite;
import com.ralretix.itrace_db.ItraceDataSource;
import com.ralretix.itrace_db.ItraceDatabaseManager;

import java.util.List;

public class DeviceListAdapter extends ArrayAdapter<DbItraceDevice> {

    private final Activity mContext;

    private ItraceDataSource mDataSource;

    /**
     * The devices come from the caller's list; the data source is fetched once here and used for
     * the site lookups in getView.
     */
    public DeviceListAdapter(Activity context, int resource, List<DbItraceDevice> objects) {
        super(context, resource, objects);
        mContext = context;
        mDataSource = ItraceDatabaseManager.getDataSoure();
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        LayoutInflater inflater = mContext.getLayoutInflater();
        // A new row is inflated on every call; the passed-in view is not reused.
        View rowView = inflater.inflate(R.layout.list_device, null, true);
        TextView txtTitle = (TextView) rowView.findViewById(R.id.device_row_text1);
        TextView txtSubTitle = (TextView) rowView.findViewById(R.id.device_row_text2);

        DbItraceDevice itDev = getItem(position);

        // When getSite returns null, the subtitle leaves out the site part.
        DbItraceSite itSite = mDataSource.getSite(itDev.getSiteId());
        txtTitle.setText(itDev.getName());
        if (itSite != null) {
            txtSubTitle.setText(itDev.getAddress() + ":" + String.valueOf(itDev.getControlPort() + " " + itSite.getName() + ":" + String.valueOf(itSite.getId())));
        } else {
            txtSubTitle.setText(itDev.getAddress() + ":" + String.valueOf(itDev.getControlPort()));
        }

        Log.i("DeviceListAdapter", "getView called for pos " + String.valueOf(position));
        return rowView;
    }

}
