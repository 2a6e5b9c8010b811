/*
 * Lists saved multi-view layouts and closes once one is tapped, reporting its position to the
 * MultiViewLayoutConfigListener. The new button asks that listener to create a layout, opens a
 * LayoutConfigurationDialog to pick its cameras, and on save prompts for a name; cancelling either
 * the camera dialog or the name prompt asks the listener to delete the new layout.
 * setDialogListener and then setLayouts must run before show, because setLayouts builds the
 * content and hands the listener to the list adapter.
 */
package com.ralretix.adpro.itrace.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.ralretix.adpro.itrace.R;
import com.ralretix.adpro.itrace.helper.LayoutConfiguration;

import java.util.ArrayList;

public class LayoutDialog extends Dialog {

    private static String TAG = "LayoutDialog";
	private MultiViewLayoutConfigListener mListener;
	private LayoutListAdapter mLayoutListAdapter;
	private ArrayList<LayoutConfiguration> mLayouts;
	AlertDialog alert = null;

	private Button mNewLayoutBtn;
	private Button mCancelLayoutBtn;
	private ListView mPopupListview;
	LayoutConfigurationDialog layoutConfigDialog;
    private Context mContext;

	public LayoutDialog(Context context) {
		super(context);
		super.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mContext = context;
        // One camera dialog, built up front and reused for every new layout.
        layoutConfigDialog = new LayoutConfigurationDialog(mContext);
	}

	public void setDialogListener(MultiViewLayoutConfigListener listener) {
        this.mListener = listener;
    }
	
	/**
	 * Only the selection index and a redraw reach the adapter; the passed list is checked just for
	 * emptiness, and an empty one closes the dialog.
	 */
	public void updateLayouts(ArrayList<LayoutConfiguration> layouts, int selected) {
		if (mLayoutListAdapter != null) {
			mLayoutListAdapter.setSelectedIndex(selected);
			mLayoutListAdapter.notifyDataSetChanged();
		}
		if (layouts.size() == 0) {
			dismiss();
		}
	}
	
	/**
	 * The name prompt cannot be dismissed by back or outside taps; OK with text renames the layout
	 * and reports it changed, OK with empty text leaves the layout as it is, and Cancel deletes
	 * it.
	 */
	private void showNewLayoutDialog(final int layoutIndex) {
		final LayoutConfiguration layoutConfig = mListener.getLayoutConfiguration(layoutIndex);

		final AlertDialog nameDialog;
		final View promptView =  ((Activity)mContext).getLayoutInflater().inflate(R.layout.input_dialog, null);
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());
		// set the name input view to the alert dialog builder
		alertDialogBuilder.setView(promptView);
		final EditText editText = (EditText) promptView.findViewById(R.id.edittext);
		editText.requestFocus();
		// setup a dialog window
		alertDialogBuilder
			.setCancelable(false)
			.setPositiveButton(getContext().getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int id) {
                    if (mListener != null && !editText.getText().toString().matches("")) {
                    	layoutConfig.Name = editText.getText().toString();
                    	mListener.onLayoutChanged(layoutIndex, layoutConfig);
                    }                               
				}
			  })
			.setNegativeButton(getContext().getResources().getString(R.string.cancel),new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int id) {
				    mListener.onLayoutDeleteRequest(layoutIndex);
					dialog.cancel();
				}
			  });
		// create an alert dialog
		nameDialog = alertDialogBuilder.create();
		// Opens the soft keyboard with the prompt so the name can be typed at once.
		nameDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		nameDialog.show();
	}
	
	public void setLayouts(ArrayList<LayoutConfiguration> layouts, int selected) {
		setContentView(R.layout.popup_dialog_layout);
		setCancelable(true);
		setTitle("Multi view layouts");
		
		mLayouts = layouts;
		mPopupListview      = (ListView) findViewById(R.id.popup_layout_listview);
        mNewLayoutBtn       = (Button) findViewById(R.id.popup_layout_new_button);
        mCancelLayoutBtn    = (Button) findViewById(R.id.popup_layout_cancel_button);
		
		mLayoutListAdapter = new LayoutListAdapter(mContext, R.layout.layout_list_item, mLayouts, selected);
		// The listener is handed to the adapter at this point, so it must be set before this call.
		mLayoutListAdapter.setlayoutDialogListener(mListener);
		mPopupListview.setAdapter(mLayoutListAdapter);
		mPopupListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ListView lView = (ListView) parent;
                LayoutListAdapter adapter = (LayoutListAdapter) lView.getAdapter();
                Log.i(TAG, "Layout : " + adapter.getItem(position).Name + " selected");
				if (mListener != null) {
				    // The list position is reported as the layout index.
				    mListener.onLayoutSelected(position);
				}
            	dismiss();
			}
		});

		mNewLayoutBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
			    final int newLayoutIndex = mListener.onNewLayoutRequest("New Layout");
                // The index returned for the new layout is used for setup, saving and deleting
                // alike.
                layoutConfigDialog.setupDialog(mListener.GetCurrentCameraList(), mListener.getLayoutConfiguration(newLayoutIndex), newLayoutIndex);
                layoutConfigDialog.setDialogListener(mListener);
                layoutConfigDialog.setDialogResultListener(new LayoutConfigurationResultListener() {
					  public void onCancel() {
						// the layout was created for this dialog, remove it again
						  mListener.onLayoutDeleteRequest(newLayoutIndex);
						}

						public void onOk() {
                                 showNewLayoutDialog(newLayoutIndex);
						}
					  }
					);
				// setupDialog rebuilds the camera dialog's content on each press before it is
				// shown.
				layoutConfigDialog.show();
			}
		});

		mCancelLayoutBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dismiss();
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
	
	@Override
	public void hide() {
		// Child dialogs are closed first so none stays on screen after this one hides.
		if (mLayoutListAdapter != null) {
			mLayoutListAdapter.dismissDialogs();
		}
		if (layoutConfigDialog != null) {
		    layoutConfigDialog.dismiss();
		}
		if (alert != null) {
			alert.dismiss();
		}
		super.hide();
	}

}
