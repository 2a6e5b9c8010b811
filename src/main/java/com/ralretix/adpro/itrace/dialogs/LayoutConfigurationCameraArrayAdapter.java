/*
 * Fills rows of the camera picker, each showing a camera's name and an icon that marks which slot
 * of the layout the camera holds. getView passes the row's inclusion flag, the layout's item count
 * and the camera's slot to getResourceOfLayoutIdx, which picks the drawable. Row views are cached
 * in a ViewHolder tag so recycled rows are only re-bound.
 */
package com.ralretix.adpro.itrace.dialogs;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralretix.adpro.itrace.R;
import com.ralretix.adpro.itrace.helper.CameraPropertyAndLayout;

import java.util.List;

public class LayoutConfigurationCameraArrayAdapter extends ArrayAdapter<CameraPropertyAndLayout>{
	
	private MultiViewLayoutConfigListener mListener;
	

	public LayoutConfigurationCameraArrayAdapter(Context context, int textViewResourceId, List<CameraPropertyAndLayout> objects) {
		super(context, textViewResourceId, objects);
	}

	public void setlayoutDialogListener(MultiViewLayoutConfigListener l)
	{
	    this.mListener = l;
	}

	
	/**
	 * Excluded cameras get 0, meaning no image; otherwise at most 1 item gives the single icon, 2
	 * to 4 items pick a quadrant by slot 0 to 3, and more items pick one of six tiles by slot 0 to
	 * 5, with any other slot also giving 0. Example: included, 3 items, slot 2 gives
	 * quad_down_left.
	 */
	public int getResourceOfLayoutIdx(boolean included, int totalNumOfItemsOnLayout, int layoutIdx)
	{
		int res = 0;

		if (included)
		{
			if (totalNumOfItemsOnLayout <= 1)
			{
				res = R.drawable.single;
			}
			else if (totalNumOfItemsOnLayout <= 4)
			{
			    switch (layoutIdx) {
			    case 0:  res = R.drawable.quad_up_left;break;
			    case 1:  res = R.drawable.quad_up_right;break;
			    case 2:  res = R.drawable.quad_down_left;break;
			    case 3:  res = R.drawable.quad_down_right;break;
				}

			}
			else {
			    switch (layoutIdx)
			    {
			    case 0: res = R.drawable.layout_six_1;break;
			    case 1: res = R.drawable.layout_six_2;break;
			    case 2: res = R.drawable.layout_six_3;break;
			    case 3: res = R.drawable.layout_six_4;break;
			    case 4: res = R.drawable.layout_six_5;break;
			    case 5: res = R.drawable.layout_six_6;break;
			    }
			}
		}
		return res;
	}
	
	 static class ViewHolder{
	        TextView  layoutText;
            ImageView listIcon;
        }

	
	@Override
    public android.view.View getView(int position, View convertView, ViewGroup parent) {

    	CameraPropertyAndLayout cameraPropertyAndLayout = getItem(position);
        View rowView = convertView;


	if (rowView == null) {
	            // Needs an Activity as context for its inflater.
	            rowView =((Activity)this.getContext()).getLayoutInflater().
	            inflate(R.layout.cameralist_layout_item , parent, false);

	            ViewHolder h = new ViewHolder();
	            h.layoutText = (TextView) rowView.findViewById(R.id.list_name);
	            h.listIcon = (ImageView) rowView.findViewById(R.id.list_icon);
	            rowView.setTag(h);
            }

	        ViewHolder h = (ViewHolder) rowView.getTag();
	        h.layoutText.setText(cameraPropertyAndLayout.cameraProperty.mName);
	        // The icon is recomputed on every bind, so notifyDataSetChanged after the fields
	        // change redraws the new slots.
	        h.listIcon.setImageResource(getResourceOfLayoutIdx(cameraPropertyAndLayout.isIncluded, cameraPropertyAndLayout.totalItemsInLayout, cameraPropertyAndLayout.layoutIndex));
	        return rowView;

     }

}
