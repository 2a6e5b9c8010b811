/*
 * Holds one recording of a site archive track in fields with no checks. The type decides whether
 * count means pictures or events. The start and end dates bound the recording. The track number is
 * the same kind of value SiteArchiveTrackInformation keeps for its list.
 */
package de.fenlenex.itraceheitelcommlib.domain;

import de.fenlenex.itraceheitelcommlib.viewer.ArchiveRecordingType;

import java.util.Date;

/**
 * One playable recording (continuous or event) of a site archive track
 */
public class ArchiveTrack {

	private String name;
	private int trackNumber;
	private ArchiveRecordingType type;
	/**
	 * Its meaning depends on type: pictures for a continuous recording, events for an event
	 * recording.
	 */
	private int count;
	/**
	 * The setters keep the caller's Date object itself, so later changes to that object show
	 * through here.
	 */
	private Date startDate;
	private Date endDate;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getTrackNumber() {
		return trackNumber;
	}

	public void setTrackNumber(int trackNumber) {
		this.trackNumber = trackNumber;
	}

	public ArchiveRecordingType getType() {
		return type;
	}

	public void setType(ArchiveRecordingType type) {
		this.type = type;
	}

	/**
	 * @return number of pictures (continuous) or events (event)
	 */
	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public Date getEndDate() {
		return endDate;
	}

	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}
}
