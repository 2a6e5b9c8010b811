/*
 * Declares one callback that receives a single notification event.
 */
package com.ralretix.adpro.itrace.dialogs;

import com.ralretix.itrace.communication.data.HYNotificationEvent;

public interface EventListDialogListener {
	void OnEventSelected(HYNotificationEvent event);
}
