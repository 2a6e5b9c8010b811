/*
 * Carries one frame read from the stream: H.264 buffers when isH264 is set, otherwise a Bitmap,
 * plus a data length.
 */
package de.fenlenex.itraceheitelcommlib.viewer;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

public class HTStreamResult {
	public boolean isH264 = false;
	public List<byte[]> h264Data = new ArrayList<byte[]>();

	public Bitmap bitmap = null;
	public int dataLength = 0;
}
