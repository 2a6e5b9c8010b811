/*
 * Reads a Properties set and reports live audio as available only when its "audioavailable" entry
 * equals "yes".
 */
package de.fenlenex.itraceheitelcommlib.database.dao.webapi;

import de.fenlenex.itraceheitelcommlib.database.dao.AudioInformationDao;

import java.util.Properties;

public class WebApiAudioInformationDaoImpl implements AudioInformationDao {

	@Override
	public boolean isLiveAudioAvailable(Properties infos) {
		// A missing key gives false; compareTo returning 0 means an exact, case-sensitive match,
		// so "Yes" also gives false.
		return (infos.containsKey("audioavailable")
				&& infos.getProperty("audioavailable")
						.compareTo("yes") == 0);
	}

}
