/*
 * A callback interface for arm state changes, which pass the new boolean state, and relay changes,
 * which pass the affected relay.
 */
package de.fenlenex.itraceheitelcommlib.viewer;

import de.fenlenex.itraceheitelcommlib.domain.Relay;

public interface HTDeviceInfoEvents {
	public void OnArmDisarmStateChanged(boolean state);
	public void OnRelayStateChanged(Relay relay);
}
