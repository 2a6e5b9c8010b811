package de.fenlenex.itraceheitelcommlib.viewer;

/**
 * Exception Typ für Decodierungsfehler des HTDecoders
 *
 */
public class HTDecoderException extends RuntimeException {

	/**
	 * Unchecked, so decode calls need no throws clause. HTLiveStream catches it once per frame and
	 * keeps looping.
	 */
	private static final long serialVersionUID = 8866321688119262560L;

	private int htCode;

	/**
	 * @param code Error Code returned by the native Decoder
	 * @param message a human readable message
	 */
	public HTDecoderException(int code, String message)
	{
		// The code is appended to the message, for example "decode failed : -5".
		super(message + " : " + code); //$NON-NLS-1$
		this.htCode = code;
	}

	/**
	 * @return the htCode
	 */
	public int getHtCode() {
		return this.htCode;
	}
}
