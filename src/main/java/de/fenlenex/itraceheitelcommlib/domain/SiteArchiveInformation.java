/*
 * Holds the site archive's track count and track names as two independent fields. Nothing here
 * keeps the count equal to the size of the list.
 */
package de.fenlenex.itraceheitelcommlib.domain;

import java.util.List;

/**
 * Stores information about the SiteArchive of the DVS
 *
 */
public class SiteArchiveInformation {

	private int numberTracks;
	private List<String> tracknameList;

	public int getNumberTracks() {
		return numberTracks;
	}

	public void setNumberTracks(int numberTracks) {
		this.numberTracks = numberTracks;
	}

	public List<String> getTracknameList() {
		return tracknameList;
	}

	public void setTracknameList(List<String> tracknameList) {
		this.tracknameList = tracknameList;
	}
}
