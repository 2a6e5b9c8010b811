/*
 * MergeAdapter with a public Tag field for attaching any object.
 */
package com.ralretix.adpro.itrace;

import com.commonsware.cwac.merge.MergeAdapter;

public class TaggedMergeAdapter extends MergeAdapter {
	public Object Tag = null;
}
