/*
 * Java binding to a native JPEG library named "HTDecompress". Every operation is a static native
 * call that takes a processType int as its first argument, except JPEG_RELEASE_ALL. The byte
 * constants are the orientation and format arguments for JPEG_INIT, and the int constants are the
 * codes the natives return.
 */
package de.fenlenex.itraceheitelcommlib;

public class JPEG_jni {
	
	static {
        // Runs once when the class is first loaded. If the library is missing, loadLibrary throws
        // UnsatisfiedLinkError, the class fails to initialise, and none of the natives can be
        // called.
        System.loadLibrary("HTDecompress");
    }

    	/***** Public Interface *****/
        public static native int JPEG_INIT(int processType, byte imageOrientation, byte imageFormat);
        public static native int JPEG_RELEASE(int processtype);
        public static native int JPEG_RELEASE_BITMAP_POINTER(int processType, byte [] image);
        public static native int JPEG_RELEASE_ALL();
    	public static native int JPEG_SET_QUANT(int processType, short qualityvalue);
    	public static native int JPEG_SET_RGBA_POINTER(int processType,byte [] image, int width, int height, int alignment, byte jpeg_special);
        public static native int JPEG_SET_BITMAP_POINTER(int processType, byte [] image, int width, int height, int alignment);

    	public static native int JPEG_MULTIPART(int processType, byte image[], int imagelength);
    	public static native int JPEG(int processType, byte image[], int imagelength);

    	/** 
    	 * JPEG_INIT - Imageorientation Parameter
    	 */
    	public static byte IMAGE_ORIENTATION_NORMAL = (byte)0x00;
    	/** 
    	 *JPEG_INIT - Imageorientation Parameter
    	 */
    	public static byte IMAGE_ORIENTATION_180 = (byte)0x7F;
    	
    	/** 
    	 *JPEG_INIT - Imageformat Parameter
    	 */
    	public static byte IMAGE_FORMAT_DRARIRIX = (byte)0x48; 

    	/***** Return Values *****/
    	public static int ERR_IMAGE_COMPLETE = 0;
    	/**
    	 * Zero and positive codes are non-error results. ERR_IMAGE_COMPLETE and ERR_NONE are both
    	 * 0, so they cannot be told apart by value.
    	 */
    	public static int ERR_OK = 1;
    	public static int ERR_JFIF	= 2;
    	public static int ERR_NONE = 0x0;
    	
    	/**
    	 * Errors are negative; the sequence skips -8.
    	 */
    	public static int ERR_NOT_INITIALISED = -1;
    	public static int ERR_HUFFMAN = -2;
    	public static int ERR_NOT_ENOUGH_DATA = -3;
    	public static int ERR_NO_OBJECT = -4;
    	public static int ERR_BAD_CONTEXT =	-5;
    	public static int ERR_BAD_CONTENT = -6;
    	public static int ERR_UNSUPPORTED_SUBSAMPLING =	-7;
    	public static int ERR_NOTFOUND = -9;
    	public static int ERR_OUT_OF_CONTEXT = -10;
    	public static int ERR_NO_MEMORY = -11;
    	public static int ERR_BAD_VIDEOFORMAT = -12;
    	public static int ERR_BAD_JFHT_TYPE = -13;

}
