package de.fenlenex.itraceheitelcommlib.domain;

import de.fenlenex.itraceheitelcommlib.viewer.RelayType;

/**
 * One relay output of a HeiTel device; state true = closed
 */
public class Relay {

	private int id;
	private String name;
	/**
	 * False until set, which means open.
	 */
	private boolean state;
	/**
	 * The relay type decides whether holdTime applies. It is null until set.
	 */
	private RelayType relayType;
	private int holdTime;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isState() {
		return state;
	}

	public void setState(boolean state) {
		this.state = state;
	}

	public RelayType getRelayType() {
		return relayType;
	}

	public void setRelayType(RelayType relayType) {
		this.relayType = relayType;
	}

	/**
	 * @return hold time of a momentary relay in seconds
	 */
	public int getHoldTime() {
		return holdTime;
	}

	public void setHoldTime(int holdTime) {
		this.holdTime = holdTime;
	}
}
