package com.draririx;

/**
 * Java binding to the native HTDecompress decoder. All calls are static and return the int codes
 * below. Per the docs here, a session runs JPEG_INIT, then JPEG_SET_BITMAP_POINTER once, then
 * JPEG() for each frame, and JPEG_RELEASE at the end. The id picks a native context slot, and an
 * id outside the valid range gives ERR_OUT_OF_CONTEXT.
 */
public class JPEG_jni {
	static {
		// Runs on first use of the class. If the library cannot be loaded, class initialization
		// fails with UnsatisfiedLinkError and none of the native methods can be called.
		System.loadLibrary("HTDecompress"); // (load the library HTDecompress)
	}
	
	/** IMAGE_ORIENTATION_NORMAL: 
	 *	This value is to be passed to the orientation field on each call to JPEG(). It indicates to the display
	 *	that the picture should be displayed/printed in a normal (unrotated) state.
	 **/
	public static byte IMAGE_ORIENTATION_NORMAL  = 0;
	
	/** IMAGE_ORIENTATION_180: 
	 *	This value is to be passed to the orientation field on each call to JPEG(). It indicates to the display
	 *	that the picture should be rotated 180 degrees (ie. upside down) when showing the picture on the display.
	 **/
	public static byte IMAGE_ORIENTATION_180     = 0x7F;
	
	/** IMAGE_FORMAT_DRARIRIX:
	 *	This value is passed to JPEG_INIT for the imageFormat field. It indicates that the output format should be
	 *	the special Draririx image format '1001'. Other values (or none) indicates that the output should be either one of the common formats (RGB, RGBA, ABGR, ...). 
	 **/
	public static byte IMAGE_FORMAT_DRARIRIX					  = 0x48; 	 
	
	/** ERR_JFIF: 
	 *	This error indicates that a frame of an unfamiliar structure was received when supposed to get a JFIF-picture.
	 *	Call JPEG() again with next frame of video.
	 **/
	public static int ERR_JFIF 						          =  2;
	
	/** ERR_OK: 
	 *	This return value indicates that there is yet no error, but the picture is not complete yet.
	 *	It means that the function has not detected an error in the PCF-frames or the JFIF-picture.
	 *	It is impossible to know if a situation occurs where new data (or end-marker) is expected, and none arrives. Thus the client needs another strategy, e.g. RTCP packet loss.
	 **/
	public static int ERR_OK     					          =  1;
	
	/** ERR_IMAGE_COMPLETE:
	 *	This return value indicates that the full picture is now stored in the bitmap.
	 *	It will be returned the call after the end marker has been received (provided no error has been detected).
	 *	The next call will generate a new image. No need to call JPEG_RELEASE or similar.
	 **/
	public static int ERR_IMAGE_COMPLETE              		  = 0;
	
	/**
	 * Values below zero are failures, and 0 and above are progress states. ERR_NONE has the same
	 * value as ERR_IMAGE_COMPLETE, so a test against either one behaves the same way.
	 */
	public static int ERR_NONE                  	          = 0;
	public static int ERR_NOT_INITIALISED                	  = -1;  //  (JPEG_INIT has not been called)
	public static int ERR_HUFFMAN      					      = -2;  //  (error in jfif-header)
	public static int ERR_NOT_ENOUGH_DATA 				      = -3;  //  (not enough data to detect size of jpeg)
	public static int ERR_NO_OBJECT     					  = -4;  //  (PCF header says yes but no JPEG data)
	public static int ERR_BAD_CONTEXT					 	  = -5;  //  (Called without multipart or pcf picture)
	public static int ERR_BAD_CONTENT					 	  = -6;  //  (content is not JPEG etc)
	public static int ERR_UNSUPPORTED_SUBSAMPLING			  = -7;  //  (ffmpeg is used for decoding, but the picture has unknown or unsupported YUV subsampling. reformat (e.g. to YUV420) with ffmpeg)
	public static int ERR_NOTFOUND         					  = -9;	 //  (could not find any picture) 
	public static int ERR_OUT_OF_CONTEXT				 	  = -10; //  (the context id for rtcp decoding is out of range)
	public static int ERR_NO_MEMORY  						  = -11; //  (call to malloc has failed)
	public static int ERR_BAD_VIDEOFORMAT 			 		  = -12; //  (first rtp packet did not contain video jfif)
	public static int ERR_BAD_JFHT_TYPE 			 	 	  = -13; //  (JFHT meta data not of right type)
	
	/**
	 * Takes the same id, frame and bufSize arguments as JPEG(). bufSize gives the number of bytes
	 * in frame to use.
	 */
	public static native int JPEG_MULTIPART(int id, byte[] frame, int bufSize);
	
	/** @param    id:              JPEG context id (index in array)
	 *  @param    frame:           pointer to external buffer containing pcf data */
	public static native int JPEG(int id, byte[] frame, int bufSize);
	
	/** @param id: 
	 *  	To use several concurrent output-buffers, it is recommended to use one (constant) id during each session (for each session).
	 *  	If anything else than 0 is passed, you need to remember to pass the same id to all functions using this context, especially JPEG() and JPEG_RELEASE()
	 */
	public static native int JPEG_INIT(int id, byte imageFormat, byte mOrientationToDisplay);
	
	
	/** JPEG_SET_BITMAP_POINTER: 
	 *	Called once in the beginning of a session, after JPEG_INIT. (id is ignored)
	 *	
	 *  @param pointer: 
	 *  	This contains e.g. a JNI Java Surface instance (i.e. the reference to the connected 
	 *  	Surface Object at the Java Side that will be used later on to write out the bitmap).
	 *	
	 *  @param width: 
	 *  	The videostream's picture width, e.g. 720
	 *  @param height: 
	 *  	The height in pixels of the videostream, e.g. 576 */	
	public static native int JPEG_SET_BITMAP_POINTER(int id, byte[] pointer, int offset, int width, int height);
	
	/** JPEG_RELEASE_BITMAP_POINTER:
	 *	Called for deallocations for GHListener release on the Java side (Surfaces' native window pointers).
	 *	Only needed in the beginning of a session, where jni pointers are used (id is ignored). 
	 **/
	public static native int JPEG_RELEASE_BITMAP_POINTER(int id, byte[] bufPointer);
	
	/** JPEG_RELEASE: Call to clean up context with index id, e.g. after closing a session/window */
	public static native int JPEG_RELEASE(int id);
	
	/** JPEG_RELEASE_ALL: Call to clean up all JPGContexts, e.g. after closing the application */
	public static native int JPEG_RELEASE_ALL();
	
	/**
	 * The orientation byte takes the same IMAGE_ORIENTATION_ values as JPEG_INIT.
	 */
	public static native int JPEG_SET_RGBA_POINTER(int id, byte[] buf, int width, int height, int size, byte mOrientationToDisplay);
	
	/** JPEG_SET_QUANT: Set quantization parameter for JPEG re-encoding. Allowed values range from 1 (best 
	 * quality but barely compression) up to 255 (worst quality). The value 0 is not allowed since it is an error indicator.
	 * If 255 is set, JPEG is not being re-encoded, the biggest values in the dataStore means most compression for a worse quality.
	 * @param quant the value of the quantization parameter [1..255]
	 * @return the result code of the native call
	 */
	public static native int JPEG_SET_QUANT(int id, short quant);

}
