/*
 * Plain holder for the state of one camera on a device: its number, name, active flag, source, PTZ
 * capability, armed state, and whether it streams H.264. Each field has a getter and a setter, and
 * none of them checks its value.
 */
package de.fenlenex.itraceheitelcommlib.domain;

import de.fenlenex.itraceheitelcommlib.viewer.CameraSource;

/**
 * One camera of a HeiTel device; the id is its 1-based number on the device
 */
public class DraririxCameraInfo {

	/**
	 * Stays 0 until set, which lies outside the 1-based numbering.
	 */
	private int id;
	private String name;
	private boolean active;
	private CameraSource source;
	private boolean ptz;
	private boolean armed;
	private boolean h264Stream;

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

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public CameraSource getSource() {
		return source;
	}

	public void setSource(CameraSource source) {
		this.source = source;
	}

	public boolean isPtz() {
		return ptz;
	}

	public void setPtz(boolean ptz) {
		this.ptz = ptz;
	}

	public boolean isArmed() {
		return armed;
	}

	public void setArmed(boolean armed) {
		this.armed = armed;
	}

	public boolean isH264Stream() {
		return h264Stream;
	}

	/**
	 * Named setIsH264Stream while the getter is isH264Stream, so callers must use this exact name.
	 */
	public void setIsH264Stream(boolean h264Stream) {
		this.h264Stream = h264Stream;
	}
}
