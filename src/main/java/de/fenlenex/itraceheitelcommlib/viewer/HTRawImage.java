/*
 * Holds one raw image payload, with a type parsed from its content type string. getIsH264 tells
 * the two H.264 types apart from the others.
 */
package de.fenlenex.itraceheitelcommlib.viewer;

public class HTRawImage {

	public enum EImageType
	{
		IT_UNKOWN,
		IT_HTFULL,
		IT_HTDELTA,
		IT_H264FULL,
		IT_H264DELTA
	}

	private EImageType type = EImageType.IT_UNKOWN;
	private byte[] data;

	public EImageType getType() {
		return type;
	}

	public boolean getIsH264 () {
		return (getType() == EImageType.IT_H264DELTA || getType() == EImageType.IT_H264FULL);
	}

	/**
	 * Matches four exact content type strings. Any other string leaves the current type unchanged,
	 * so a new object stays IT_UNKOWN. A null argument throws NullPointerException.
	 */
	public void setType(String typeAsString) {
		if (typeAsString.compareTo("image/vnd.htdeltajpeg") == 0) //$NON-NLS-1$
		{
			this.type = EImageType.IT_HTDELTA;
		}
		else if (typeAsString.compareTo("image/vnd.htjpeg") == 0) //$NON-NLS-1$
		{
			this.type = EImageType.IT_HTFULL;
		}
		else if (typeAsString.compareTo("image/vnd.hth264") == 0) //$NON-NLS-1$
		{
			this.type = EImageType.IT_H264FULL;
		}
		else if (typeAsString.compareTo("image/vnd.htdeltah264") == 0) //$NON-NLS-1$
		{
			this.type = EImageType.IT_H264DELTA;
		}
	}

	public byte[] getData() {
		return data;
	}

	public void setData(byte[] data) {
		this.data = data;
	}

}
