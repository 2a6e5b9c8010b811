/*
 * Holds the DVS message input state in three plain fields: a general alarm input flag, the armed
 * flag and a map of per-camera alarm inputs. The setters store the given references directly, with
 * no copy or validation.
 */
package de.fenlenex.itraceheitelcommlib.domain;

import java.util.Map;

/**
 * Stores the message input information of the DVS
 *
 */
public class MessageInputInformation {

	private boolean alarmInput;
	private boolean isArmed;
	private Map<Integer,Boolean> cameraAlarmInputList;

	public boolean isAlarmInput() {
		return alarmInput;
	}

	public void setAlarmInput(boolean alarmInput) {
		this.alarmInput = alarmInput;
	}

	public boolean isArmed() {
		return isArmed;
	}

	public void setArmed(boolean isArmed) {
		this.isArmed = isArmed;
	}

	public Map<Integer,Boolean> getCameraAlarmInputList() {
		return cameraAlarmInputList;
	}

	public void setCameraAlarmInputList(Map<Integer,Boolean> cameraAlarmInputList) {
		this.cameraAlarmInputList = cameraAlarmInputList;
	}
}
