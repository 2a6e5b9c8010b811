/*
 * Array adapter that loads all sites from the shared data source and shows each as a row with the
 * site name and, below it, its device count followed by the localized "devices" string. updateData
 * reloads the sites and replaces the adapter's contents; the sites screen calls it after adds,
 * edits and deletions.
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
import com.ralretix.itrace_db.DbItraceSite;
import com.ralretix.itrace_db.ItraceDataSource;
import com.ralretix.itrace_db.ItraceDatabaseManager;

import java.util.List;

public class SiteListAdapter extends ArrayAdapter<DbItraceSite> {

    private final Activity mContext;

    private ItraceDataSource mDataSource;

    /**
     * The last list fetched from the data source; addAll copies it into the adapter's own list,
     * which is what getItem reads.
     */
    List<DbItraceSite> mItraceSiteList;

    public SiteListAdapter(Activity context) {
        super(context, R.layout.list_site);
        mContext = context;
        mDataSource = ItraceDatabaseManager.getDataSoure();
        mItraceSiteList = mDataSource.getSites();
        addAll(mItraceSiteList);
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        LayoutInflater inflater = mContext.getLayoutInflater();
        View rowView = inflater.inflate(R.layout.list_site, null, true);
        TextView txtTitle = (TextView) rowView.findViewById(R.id.site_row_text1);
        TextView txtSubTitle = (TextView) rowView.findViewById(R.id.site_row_text2);

        txtTitle.setText(getItem(position).getName());
        // The device count is queried from the data source each time a row is drawn; for example,
        // a site with 2 devices shows 2 followed by the devices string.
        txtSubTitle.setText(String.valueOf(mDataSource.getNumDevicesOfSite(getItem(position).getId())) + " " + mContext.getResources().getString(R.string.devices));

        Log.i("SiteListAdapter", "getView called for pos " + String.valueOf(position));
        return rowView;
    }

    public void updateData() {
        mItraceSiteList = mDataSource.getSites();
        // Clearing and then adding swaps in the fresh list, and the explicit notify makes attached
        // lists redraw.
        clear();
        addAll(mItraceSiteList);
        notifyDataSetChanged();
    }

}
