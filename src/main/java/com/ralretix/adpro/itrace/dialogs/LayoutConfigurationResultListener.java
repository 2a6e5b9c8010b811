/*
 * Reports whether the camera layout dialog ended by save or by cancel.
 */
package com.ralretix.adpro.itrace.dialogs;

interface LayoutConfigurationResultListener {
	
    public void onOk();
    public void onCancel();

}
