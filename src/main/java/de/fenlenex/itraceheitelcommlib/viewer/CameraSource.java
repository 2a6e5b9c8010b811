/*
 * Lists the camera source kinds: analogue, IP camera, or unknown.
 */
package de.fenlenex.itraceheitelcommlib.viewer;

public enum CameraSource {
	ANALOGUE,
	IPCAMERA,
	UNKNOWN,
}
