/*
 * Reads the numoftracks count from Properties and treats every other entry as a track name. The
 * names are returned in the string order of their keys.
 */
package de.fenlenex.itraceheitelcommlib.database.dao.webapi;

import de.fenlenex.itraceheitelcommlib.database.dao.SiteArchiveInformationDao;
import de.fenlenex.itraceheitelcommlib.domain.SiteArchiveInformation;

import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

public class WebApiSiteArchiveInformationDaoImpl implements SiteArchiveInformationDao {

	@Override
	public SiteArchiveInformation getInformation(Properties properties) {
		SiteArchiveInformation s = new SiteArchiveInformation();
		List<String> tracknameList = new LinkedList<String>();
		s.setTracknameList(tracknameList);
		Map<String, String> trackMap = new TreeMap<String, String>();

		// Properties enumerates keys in no set order, so names are gathered in a TreeMap and then
		// read back in sorted order.
		Enumeration<Object> e = properties.keys();
		while (e.hasMoreElements()) {
			// The cast requires every key to be a String.
			String key = (String) e.nextElement();
			String value = properties.getProperty(key);
			if (key.compareTo("numoftracks") == 0) {
				// Without a numoftracks key the track count is never set here.
				s.setNumberTracks(Integer.parseInt(value));
			} else {
				// TreeMap keeps the track names sorted by key
				trackMap.put(key, value);

			}
		}

		// put track names in order of their keys
		for (String key : trackMap.keySet()) {
			// Order is by key string, not by number, e.g. keys "t10" and "t2" put the t10 name
			// first.
			tracknameList.add(trackMap.get(key));
		}
		return s;
	}

}
