/*
 * Turns indexed relay entries into Relay objects: numofrelays gives the count, and namerelayN,
 * staterelayN, functionrelayN and timeinsecrelayN are read for N from 1 to that count.
 */
package de.fenlenex.itraceheitelcommlib.database.dao.webapi;

import de.fenlenex.itraceheitelcommlib.database.dao.RelayDao;
import de.fenlenex.itraceheitelcommlib.domain.Relay;
import de.fenlenex.itraceheitelcommlib.viewer.RelayType;

import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

public class WebApiRelayDaoImpl implements RelayDao {

	@Override
	public List<Relay> getAllRelays(Properties relayData) {
		List<Relay> relayList = new LinkedList<Relay>();
		if (relayData != null && relayData.containsKey("numofrelays")) {
			// Missing data, a missing count or a count of 0 or less gives an empty list.
			int numRelays = Integer.parseInt(relayData.getProperty("numofrelays"));
			if (numRelays > 0) {
				for (int i = 1; i <= numRelays; i++) {
					Relay r = new Relay();
					r.setId(i);
					r.setName(relayData.getProperty("namerelay" + i));
					// State is true only for "closed"; any other value gives false.
					r.setState(relayData.getProperty("staterelay" + i).compareTo("closed") == 0);
					r.setRelayType(RelayType.get(relayData.getProperty("functionrelay" + i)));
					// Hold time defaults to 0 and is read only for MOMENTARY or ARMING relays, so
					// timeinsecrelayN is needed just for those types, e.g. a momentary relay with
					// "5" gets 5.
					r.setHoldTime(0);
					if (r.getRelayType() == RelayType.MOMENTARY || r.getRelayType() == RelayType.ARMING) {
						r.setHoldTime(Integer.parseInt(relayData.getProperty("timeinsecrelay" + i)));
					}
					relayList.add(r);
				}
			}
		}
		return relayList;
	}

}
