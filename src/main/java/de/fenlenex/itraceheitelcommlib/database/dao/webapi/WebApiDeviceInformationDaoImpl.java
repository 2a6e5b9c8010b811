/*
 * Copies device identity and version fields from Properties into a new DeviceInformation, and a
 * missing key leaves its field null. The supportedwebapiversions value is split on commas, and
 * each part is mapped through HTWebapiVersion.get into a set.
 */
package de.fenlenex.itraceheitelcommlib.database.dao.webapi;

import de.fenlenex.itraceheitelcommlib.database.dao.DeviceInformationDao;
import de.fenlenex.itraceheitelcommlib.domain.DeviceInformation;
import de.fenlenex.itraceheitelcommlib.viewer.HTWebapiVersion;

import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

public class WebApiDeviceInformationDaoImpl implements DeviceInformationDao {

	@Override
	public DeviceInformation getInformation(Properties properties) {
		DeviceInformation d = new DeviceInformation();
		d.setSerialNumber(properties.getProperty("serialnumber"));
		d.setName(properties.getProperty("name"));
		d.setFirmwareVersion(properties.getProperty("firmwareversion"));
		d.setWebserverVersion(properties.getProperty("webserverversion"));
		Set<HTWebapiVersion> webapiVersions = new HashSet<HTWebapiVersion>();
		// The set is attached before it is filled, so later additions show up in the object; an
		// absent key leaves it empty.
		d.setWebapiVersionSet(webapiVersions);
		if (properties.getProperty("supportedwebapiversions") != null) {
			String[] apiVersions = properties.getProperty("supportedwebapiversions")
					.split(",");
			for (String apiVersion : apiVersions) {
				webapiVersions.add(HTWebapiVersion.get(apiVersion));
			}
		}
		return d;
	}

}
