package de.fenlenex.itraceheitelcommlib.viewer;

import android.graphics.Bitmap;

/**
 * HTLiveStream calls these on its stream thread, so work on Android views must be posted to the
 * main thread. Error codes are 1 for a decoder error, 2 for an interrupted read and 3 when no
 * connection is made.
 */
public interface HTLiveStreamEvents {
	/**
	 * Wird ausgeführt, wenn per HTLiveStream ein Bitmap erzeugt wurde
	 * @param bitmap
	 */
	public void OnBitmapDecoded(Bitmap bitmap);

	/**
	 * Wird ausgeführt, wenn bei der Decodierung des Livestreams ein Fehler auftritt,
	 * oder mit errorcode 3, wenn die Verbindung zum Kameraserver nicht zustande kommt
	 */
	public void OnDecodeError(int errorcode);

	/**
	 * Wird ausgeführt, direkt nachdem der Livestream erfolgreich gestartet wurde
	 */
	public void OnLiveStreamStarted();

	/**
	 * Wird ausgeführt, nachdem der LiveStream sauber gestoppt wurde
	 */
	public void OnLiveStreamStopped();

	/**
	 * Wird ausgeführt, wenn per HTLiveStream ein Item (h264) zum Abspielen vorliegt
	 * @param item
	 */
	public void OnStreamingItemReceived(Object item);
}
