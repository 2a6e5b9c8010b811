/*
 * Array adapter for a list in which each row shows a text from one array and an image resource
 * from a parallel array at the same position. The texts are also added to the ArrayAdapter's own
 * list so that the item count matches, and updateArrays replaces both arrays and that list
 * together.
 */
package com.ralretix.itrace.settings_adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralretix.itrace.settings.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Picture2TextListApdapter extends ArrayAdapter<String> {

    private final Activity mContext;
    private String[] mMenuItems;
    /**
     * Must hold at least as many entries as mMenuItems, since getView indexes both arrays with the
     * same position.
     */
    private Integer[] mImageId;

    public Picture2TextListApdapter(Activity context,String[] items, Integer[] imageId) {
        super(context, R.layout.list_single);
        // A null items array leaves the adapter with zero items.
        if(items!=null) {
            List<String> strList = new ArrayList<String>(Arrays.asList(items));
            addAll(strList);
        }

        mContext = context;
        mMenuItems = items;
        mImageId = imageId;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        LayoutInflater inflater = mContext.getLayoutInflater();
        View rowView = inflater.inflate(R.layout.list_single, null, true);
        TextView txtTitle = (TextView) rowView.findViewById(R.id.txt);

        ImageView imageView = (ImageView) rowView.findViewById(R.id.img);
        txtTitle.setText(mMenuItems[position]);

        imageView.setImageResource(mImageId[position]);
        return rowView;
    }

    /**
     * items must be non-null here; clear and addAll keep the adapter count in step with the new
     * arrays and notify the attached list.
     */
    public void updateArrays(String[] items, Integer[] imageId) {
        mMenuItems = items;
        mImageId = imageId;
        clear();
        addAll(new ArrayList<String>(Arrays.asList(items)));
    }
}
