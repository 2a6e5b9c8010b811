/*
 * Pairs a track number with the list of its ArchiveTrack recordings; the list is kept by reference
 * and is null until set.
 */
package de.fenlenex.itraceheitelcommlib.domain;

import java.util.List;

/**
 * The recordings of one site archive track
 */
public class SiteArchiveTrackInformation {

	private int trackNumber;
	private List<ArchiveTrack> archiveTrackList;

	public int getTrackNumber() {
		return trackNumber;
	}

	public void setTrackNumber(int trackNumber) {
		this.trackNumber = trackNumber;
	}

	public List<ArchiveTrack> getArchiveTrackList() {
		return archiveTrackList;
	}

	public void setArchiveTrackList(List<ArchiveTrack> archiveTrackList) {
		this.archiveTrackList = archiveTrackList;
	}
}
