/*
 * Base for video fragments that also receive SiteControllerEvents; subclasses implement the
 * selection, deselection, site-availability and stop callbacks.
 */
package com.ralretix.adpro.itrace;

import android.app.Fragment;

import com.ralretix.itrace.mgr.SiteControllerEvents;

public abstract class VideoFragment extends Fragment implements
		SiteControllerEvents {
	
	abstract public void onFragmentSelected (boolean switchToIndex, int initialViewIdx);
	
	abstract public void onFragmentDeselected();
	
	abstract public void onSiteAvailable();
	
	abstract public void onStopFragment();
	
}
