/*
 * The dialog works on the configuration object the listener returns for layoutIndex, changes its
 * Name in place and hands that same object back through onLayoutChanged. Because it cannot be
 * dismissed by back or an outside tap, it ends only through one of its two buttons, so a new
 * layout is either kept through OK or removed through Cancel.
 */
package com.ralretix.adpro.itrace.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import com.ralretix.adpro.itrace.R;
import com.ralretix.adpro.itrace.helper.LayoutConfiguration;

// Asks for a multi-view layout's name: OK with a name renames it; Cancel drops a layout just created.
public class LayoutNameDialog extends AlertDialog {

	public LayoutNameDialog(Context context, final MultiViewLayoutConfigListener listener, final int layoutIndex, final boolean isNewLayout) {
		super(context);
		final LayoutConfiguration layoutConfig = listener.getLayoutConfiguration(layoutIndex);
		View promptView = LayoutInflater.from(context).inflate(R.layout.input_dialog, null);
		final EditText editText = (EditText) promptView.findViewById(R.id.edittext);
		if (!isNewLayout) {
			editText.setText(layoutConfig.Name);
		}
		setTitle(R.string.enter_layout_name);
		setView(promptView);
		setCancelable(false);
		setButton(BUTTON_POSITIVE, context.getString(R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				String name = editText.getText().toString();
				// An empty field leaves the layout and the listener untouched; for a new layout,
				// OK with an empty field keeps it under the Name it already had.
				if (!name.isEmpty()) {
					layoutConfig.Name = name;
					listener.onLayoutChanged(layoutIndex, layoutConfig);
				}
			}
		});
		setButton(BUTTON_NEGATIVE, context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (isNewLayout) {
					listener.onLayoutDeleteRequest(layoutIndex);
				}
			}
		});
		// Asks for the soft keyboard to open with the dialog so the name can be typed at once.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
	}
}
