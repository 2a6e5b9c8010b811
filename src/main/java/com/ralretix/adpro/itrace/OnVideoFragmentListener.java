/*
 * Callbacks a host implements for its video fragments: supplying the SiteController, switching
 * between multi and live views, touch interception, readiness, view-index changes and site
 * communication errors.
 */
package com.ralretix.adpro.itrace;

import com.ralretix.itrace.mgr.DeviceController;
import com.ralretix.itrace.mgr.SiteController;

public interface OnVideoFragmentListener {

	SiteController onGetSiteController();
	
	void onRequestMultiView();

	void onRequestLiveView(int idx);
	
	void requestDisallowInterceptTouchEvent(boolean blnDisallow);

	void onSiteCommunicationError(VideoFragment fragment, DeviceController deviceController);

	void onFragmentReady(VideoFragment fragment);
	
	void onFragmentViewIdxChanged(int newIdx);
}
