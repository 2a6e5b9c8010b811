/*
 * Builds archive information for one named track from Properties: trackno gives the track number,
 * and up to two ArchiveTrack entries are added, one for continuous and one for event recording.
 * Each entry is built only when its count key is present, takes its start and end from
 * DateHelper.strToDate, and is kept only when shouldAddToList finds the two differ.
 */
package de.fenlenex.itraceheitelcommlib.database.dao.webapi;

import de.fenlenex.itraceheitelcommlib.database.dao.SiteArchiveTrackInformationDao;
import de.fenlenex.itraceheitelcommlib.domain.ArchiveTrack;
import de.fenlenex.itraceheitelcommlib.domain.SiteArchiveTrackInformation;
import de.fenlenex.itraceheitelcommlib.viewer.ArchiveRecordingType;
import de.fenlenex.itraceheitelcommlib.viewer.DateHelper;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

public class WebApiSiteArchiveTrackInformationDaoImpl implements SiteArchiveTrackInformationDao {

	@Override
	public SiteArchiveTrackInformation getInformation(Properties properties, String trackName) {
		SiteArchiveTrackInformation s = new SiteArchiveTrackInformation();
		// trackno must be present and numeric, otherwise Integer.parseInt throws
		// NumberFormatException.
		s.setTrackNumber(Integer.parseInt(properties.getProperty("trackno")));
		List<ArchiveTrack> archiveTrackList = new LinkedList<ArchiveTrack>();
		s.setArchiveTrackList(archiveTrackList);

		if (properties.containsKey("contrecpiccount") && properties.getProperty("contrecpiccount") != null) {
			ArchiveTrack t = new ArchiveTrack();
			t.setName(trackName);
			t.setTrackNumber(s.getTrackNumber());
			t.setType(ArchiveRecordingType.CONTINUOUS);
			// The picture count must parse as an int.
			t.setCount(Integer.parseInt(properties.getProperty("contrecpiccount")));
			t.setStartDate(DateHelper.strToDate(properties.getProperty("contrecstarttime")));
			t.setEndDate(DateHelper.strToDate(properties.getProperty("contrecendtime")));
			// A continuous range whose start and end print identically is left out of the list.
			if (shouldAddToList(t.getStartDate(), t.getEndDate())) {
				archiveTrackList.add(t);
			}
		}
		if (properties.containsKey("evtrecevtcount") && properties.getProperty("evtrecevtcount") != null) {
			ArchiveTrack t = new ArchiveTrack();
			t.setTrackNumber(s.getTrackNumber());
			t.setName(trackName);
			t.setType(ArchiveRecordingType.EVENT);
			// Here the count is read from the event count key, while its range uses the evtrec
			// start and end times.
			t.setCount(Integer.parseInt(properties.getProperty("evtrecevtcount")));
			t.setStartDate(DateHelper.strToDate(properties.getProperty("evtrecstarttime")));
			t.setEndDate(DateHelper.strToDate(properties.getProperty("evtrecendtime")));
			if (shouldAddToList(t.getStartDate(), t.getEndDate())) {
				archiveTrackList.add(t);
			}

		}
		return s;
	}

	/**
	 * Compares the toString forms of the dates, which go down to whole seconds, so dates that
	 * differ only in milliseconds count as equal; both dates must be non-null.
	 */
	private boolean shouldAddToList(Date start, Date end) {
		return (start.toString().compareTo(end.toString()) != 0);
	}

}
