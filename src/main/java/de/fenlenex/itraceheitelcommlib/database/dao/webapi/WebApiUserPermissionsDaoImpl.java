/*
 * Maps a user's permission Properties onto UserPermissions. Comma-separated camera and site
 * archive track ids become integer lists, and the ptz, relays, live_audio and
 * manually_alarm_enabling flags become true only for "ok". Null Properties return a
 * UserPermissions with nothing set here.
 */
package de.fenlenex.itraceheitelcommlib.database.dao.webapi;

import de.fenlenex.itraceheitelcommlib.database.dao.UserPermissonsDao;
import de.fenlenex.itraceheitelcommlib.domain.UserPermissions;

import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

public class WebApiUserPermissionsDaoImpl implements UserPermissonsDao {

	@Override
	public UserPermissions getUserPermissions(Properties userProperties) {
		UserPermissions permissions = new UserPermissions();
		if (userProperties != null) {
			// When properties are given, a cameras key is required, and each comma-separated part
			// must parse as an int.
			String camsArray[] = userProperties.getProperty("cameras").split(",");
			List<Integer> cameraList = new LinkedList<Integer>();
			for (String camera : camsArray) {
				cameraList.add(new Integer(Integer.parseInt(camera)));
			}
			permissions.setCameraList(cameraList);
			List<Integer> archiveList = new LinkedList<Integer>();
			// Without sitearchivetracks the track list is never set on the permissions, and the
			// empty list built above is dropped.
			if (userProperties.getProperty("sitearchivetracks") != null) {
				String archiveArray[] = userProperties
						.getProperty("sitearchivetracks").split(",");
				for (String archive : archiveArray) {
					archiveList.add(new Integer(Integer.parseInt(archive)));

				}
				permissions.setSitearchivetrackList(archiveList);
			}
			// PTZ, relay and live audio start as false, so a missing key means denied; arm gets
			// the same default through the else branch below.
			permissions.setPtz(false);
			permissions.setRelay(false);
			permissions.setLiveAudio(false);
			if (userProperties.getProperty("ptz") != null) {
				permissions.setPtz((userProperties.getProperty("ptz")
						.compareTo("ok") == 0));
			}
			if (userProperties.getProperty("relays") != null) {
				permissions.setRelay((userProperties.getProperty("relays")
						.compareTo("ok") == 0));
			}
			if (userProperties.getProperty("live_audio") != null) {
				permissions.setLiveAudio((userProperties.getProperty("live_audio")
						.compareTo("ok") == 0));
			}
			if (userProperties.getProperty("manually_alarm_enabling") != null) {
				permissions.setArm((userProperties.getProperty("manually_alarm_enabling")
						.compareTo("ok") == 0));
			} else {
				permissions.setArm(false);
			}
		}
		return permissions;
	}

}
