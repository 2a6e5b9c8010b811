/*
 * Binds notification events to reusable list rows. Each row shows the event's date and alarm type,
 * its alarm text, an icon chosen by view type, and a check mark when the event's emailId equals
 * that of the event given to the constructor. Child views are looked up once per inflated row and
 * cached in a ViewHolder tag, so recycled rows are only re-filled.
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
import com.ralretix.itrace.communication.data.HYNotificationEvent;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.List;

public class EventListViewArrayAdapter extends ArrayAdapter<HYNotificationEvent>{
	
	private EventListDialogListener mListener = null;
	/**
	 * Reference event for the check mark; getView reads its emailId for every row, so it must be
	 * non-null before the list is drawn.
	 */
	private HYNotificationEvent selectedEvent = null;
	
	public EventListViewArrayAdapter(Context context, int textViewResourceId, List<HYNotificationEvent> objects, HYNotificationEvent selected) {
		super(context, textViewResourceId, objects);
		selectedEvent = selected;
	}
	 public void setEventListDialogListener(EventListDialogListener listener) {
	        this.mListener = listener;
	    }
	 
	 	static class ViewHolder{
	        ImageView listIcon;
	        TextView  largeText;
	        TextView  smallText;
	        ImageView checkMark;
	    }
	
	 @Override
	    public android.view.View getView(int position, View convertView, ViewGroup parent) {
		 HYNotificationEvent event = getItem(position);
		 View rowView = convertView;
		 
		 if(rowView ==null){
			 // The context is cast to Activity to reach its inflater, so the adapter must be built
			 // with an Activity.
			 rowView = ((Activity)this.getContext()).getLayoutInflater().
						inflate(R.layout.eventlist_layout_item, parent, false);
				ViewHolder h = new ViewHolder();
				h.largeText = (TextView) rowView.findViewById(R.id.event_list_large_text);
				h.smallText = (TextView) rowView.findViewById(R.id.event_list_small_text);
				h.listIcon = (ImageView) rowView.findViewById(R.id.event_type_icon);
				h.checkMark = (ImageView) rowView.findViewById(R.id.event_list_checked);
				rowView.setTag(h);
		 }
		 ViewHolder h = (ViewHolder) rowView.getTag();
		 // A recycled row that carries no ViewHolder tag is handed back unfilled.
		 if (h == null){
			 return rowView;
		 }
		 // Day-month and 24-hour time with no year, e.g. 5 March at 14:07 becomes "05-03 14:07".
		 DateFormat df = new SimpleDateFormat("dd-MM HH:mm");
		 h.largeText.setText(df.format(event.eventDate) + " " + event.alarmType);
		 h.smallText.setText(event.alarmText);
		 
		 switch(event.viewType){
		 case EAVT_DURESS:
			 h.listIcon.setImageResource(R.drawable.event_duress);
			 break;
		 case EAVT_TEXT: 
			 h.listIcon.setImageResource(R.drawable.event_text);
			 break;
		 case EAVT_LIVE:
			 h.listIcon.setImageResource(R.drawable.event_live);
			 break;
		 case EAVT_QUAD:
			 h.listIcon.setImageResource(R.drawable.event_quad);
			 break;
		 default:
			 break;
		 
		 }
		 // A compareTo result of zero means the ids match; resource 0 in the other branch removes
		 // any check mark a reused row still shows.
		 if (event.emailId.compareTo(selectedEvent.emailId) ==0){
			 h.checkMark.setImageResource(R.drawable.icon_checkmark);
		 }
		 else {
			 h.checkMark.setImageResource(0);
		 }
		 
		 return rowView;
	 }
	 
}
