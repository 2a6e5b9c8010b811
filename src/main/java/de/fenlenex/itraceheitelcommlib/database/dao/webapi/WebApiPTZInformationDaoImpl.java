/*
 * Reads PTZ availability and the ids of PTZ-capable cameras from Properties into a PTZInformation.
 */
package de.fenlenex.itraceheitelcommlib.database.dao.webapi;

import de.fenlenex.itraceheitelcommlib.database.dao.PTZInformationDao;
import de.fenlenex.itraceheitelcommlib.domain.PTZInformation;

import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

public class WebApiPTZInformationDaoImpl implements PTZInformationDao {

	@Override
	public PTZInformation getInformation(Properties properties) {
		PTZInformation info = new PTZInformation();
		// Available only when state is exactly "ok"; a missing or different value leaves it false.
		info.setPTZAvailable(false);
		if (properties.getProperty("state") != null //
				&& properties.getProperty("state").compareTo("ok") == 0) {
			info.setPTZAvailable(true);
		}
		// Without a cameras key the camera list is never set here. Each comma-separated part must
		// parse as an int, e.g. "1,3" gives [1, 3], while "1, 3" throws NumberFormatException.
		if (properties.getProperty("cameras") != null) {
			List<Integer> camList = new LinkedList<Integer>();
			String camIds[] = properties.getProperty("cameras").split(",");
			for (String camId : camIds) {
				camList.add(Integer.parseInt(camId));
			}
			info.setCameraList(camList);
		}
		return info;
	}

}
