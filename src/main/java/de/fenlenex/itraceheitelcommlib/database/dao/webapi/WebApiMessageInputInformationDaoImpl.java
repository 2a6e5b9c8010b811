/*
 * Builds a MessageInputInformation from Properties: armed only when "arm_disarminput" is "active",
 * and alarm input only when "alarminput" is "active".
 */
package de.fenlenex.itraceheitelcommlib.database.dao.webapi;

import de.fenlenex.itraceheitelcommlib.database.dao.MessageInputInformationDao;
import de.fenlenex.itraceheitelcommlib.domain.MessageInputInformation;

import java.util.HashMap;
import java.util.Properties;

public class WebApiMessageInputInformationDaoImpl implements MessageInputInformationDao {

	@Override
	public MessageInputInformation getInformation(Properties properties) {
		MessageInputInformation info = new MessageInputInformation();
		// The camera alarm input map is set to a new empty map, and no key fills it here.
		info.setCameraAlarmInputList(new HashMap<>());
		info.setAlarmInput(false);
		info.setArmed(false);
		if (properties.getProperty("arm_disarminput") != null //
				&& properties.getProperty("arm_disarminput")
						.compareTo("active") == 0) {
			info.setArmed(true);
		}
		if (properties.getProperty("alarminput") != null //
				&& properties.getProperty("alarminput")
						.compareTo("active") == 0) {
			info.setAlarmInput(true);
		}
		return info;
	}

}
