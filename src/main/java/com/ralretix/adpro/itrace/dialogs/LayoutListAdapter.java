/*
 * Backs the list of layout configurations. Each row shows the layout's name, a checkmark on the
 * row at the selected index, and a button that opens a popup menu to rename, edit or delete that
 * layout. A row is inflated only when no recycled view is passed in, and recycled rows reuse the
 * ViewHolder kept in the view tag. The menu actions don't change the list themselves. They hand
 * the row position to the MultiViewLayoutConfigListener set through setlayoutDialogListener,
 * either through LayoutNameDialog, LayoutConfigurationDialog or a yes/no confirmation. So rename,
 * edit and confirmed delete do nothing until a listener is set.
 */
package com.ralretix.adpro.itrace.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.ralretix.adpro.itrace.R;
import com.ralretix.adpro.itrace.helper.LayoutConfiguration;

import java.util.List;

public class LayoutListAdapter  extends ArrayAdapter<LayoutConfiguration>
{
    // Holder for all the controls.
    static class ViewHolder
    {
        TextView layoutText;
        Button  btnCommands;
        ImageView checkImag;
    }

    /**
     * Position that gets the checkmark. It is read only in getView, so a change made through
     * setSelectedIndex shows once the list redraws its rows.
     */
    private int selectedIndex = 0;
    private MultiViewLayoutConfigListener mListener;
    private Context     mContext;
    /**
     * Most recent edit dialog, kept so dismissDialogs can close it. Each press of any row's button
     * replaces it.
     */
    private LayoutConfigurationDialog layoutConfigDialog = null;
    private LayoutNameDialog            layoutNameDialog = null;



    /**
     * selIndex is the position checked at first. The context must be an Activity, because getView
     * casts getContext() to Activity to get its inflater.
     */
    public LayoutListAdapter(Context context, int resourceId, List<LayoutConfiguration> items, int selIndex)
    {
        super(context, resourceId, items);
        selectedIndex = selIndex;
        mContext = context;
    }

    public void setlayoutDialogListener(MultiViewLayoutConfigListener l)
    {
        mListener = l;
    }

    public void setSelectedIndex(int idx)
    {
        selectedIndex = idx;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        LayoutConfiguration layoutItem = getItem(position);

        ViewHolder holder;

        View rowView;

        rowView = convertView;

        // A null convertView means there is no recycled row, so a new one is inflated and its
        // holder attached to the tag.
        if(rowView == null)
        {
            LayoutInflater inflater = ((Activity) getContext()).getLayoutInflater();

            rowView = inflater.inflate(R.layout.layout_list_item, parent, false);

            ViewHolder h = new ViewHolder();
            h.layoutText = (TextView) rowView.findViewById(R.id.layout_txt_name);
            h.btnCommands = (Button) rowView.findViewById(R.id.layout_btn_more);
            h.checkImag = (ImageView) rowView.findViewById(R.id.layout_list_icon);

            rowView.setTag(h);

        }

        holder = (ViewHolder)(rowView.getTag());

        // Mark the selected layout with a checkmark.
        if (position == selectedIndex){
            holder.checkImag.setImageResource(R.drawable.icon_checkmark);
        }else {
            // Resource 0 clears the image. This matters on recycled rows that may still show the
            // checkmark from another position.
            holder.checkImag.setImageResource(0);
        }


            holder.layoutText.setText(layoutItem.Name);

            // A new listener is set on every bind, so a recycled row's button acts on its current
            // position, not the one the row was first built for.
            holder.btnCommands.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(final View v) {

                    // Created on each button press, before any menu choice, and stored in the
                    // field so dismissDialogs reaches the latest one.
                    layoutConfigDialog = new LayoutConfigurationDialog(getContext());

                    PopupMenu popupMenu = new PopupMenu(getContext(), v);
                    MenuInflater menuInflater = popupMenu.getMenuInflater();
                    menuInflater.inflate(R.menu.popup_layout_item, popupMenu.getMenu());
                    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        public boolean onMenuItemClick(MenuItem item) {

                            if (item.getItemId() == R.id.layout_item_rename)
                            {
                                if (mListener != null) {
                                    layoutNameDialog = new LayoutNameDialog(mContext, mListener, position, false);
                                    layoutNameDialog.show();
                                }
                            }
                            if (item.getItemId() == R.id.layout_item_edit)
                            {
                                if (mListener != null) {

                                    // The edit dialog gets the listener's current camera list and
                                    // the layout at this row, re-read through getItem when the
                                    // menu item is clicked.
                                    layoutConfigDialog.setupDialog(mListener.GetCurrentCameraList(),
                                            getItem(position), position
                                    );

                                    layoutConfigDialog.setDialogListener( mListener);
                                    layoutConfigDialog.show();

                                }

                            }
                            if (item.getItemId() == R.id.layout_item_delete)
                            {
                                // Only the positive button reaches the listener, with the row
                                // position. The negative button just lets the dialog close.
                                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        switch (which) {
                                            case DialogInterface.BUTTON_POSITIVE:
                                                // Yes button clicked
                                                if (mListener != null) {
                                                    mListener.onLayoutDeleteRequest(position);
                                                }
                                                break;

                                            case DialogInterface.BUTTON_NEGATIVE:
                                                // No button clicked
                                                break;
                                        }
                                    }
                                };


                                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

                                builder.setMessage(getContext().getResources().getText(R.string.are_you_sure))
                                        .setPositiveButton(getContext().getResources().getText(R.string.yes), dialogClickListener)
                                        .setNegativeButton(getContext().getResources().getText(R.string.no), dialogClickListener).show();
                            }
                            // Returning false reports the click as not handled to PopupMenu. The
                            // chosen action has already been started above.
                            return false;

                        }
                    });
                    popupMenu.setOnDismissListener(new PopupMenu.OnDismissListener() {
                        public void onDismiss(PopupMenu menu) {
                        }
                    });
                    popupMenu.show();



                }
            });


        return rowView;

    }

    /**
     * Only the last edit dialog is dismissed here; layoutNameDialog is left as it is.
     */
    public void dismissDialogs(){
        if(layoutConfigDialog != null){
            layoutConfigDialog.dismiss();
        }
    }
}
