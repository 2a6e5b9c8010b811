/*
 * Talks to a camera server over HTTP GET, parsing key=value replies into Properties and turning
 * image replies into Android bitmaps or raw H.264 chunks. Session, disconnect and live-frame
 * requests go through the shared instance client via get; every other request builds a fresh
 * client in buildHttpResonse, which retries on socket timeouts. Live viewing is a
 * producer/consumer pair: initDecoder starts a background thread that polls full-info and diff
 * frames and hands each over a SynchronousQueue, and readNextHTFrame takes them and decodes stills
 * into one shared BMP buffer. That buffer's 54-byte header is written by createBitmapDataArray,
 * and its size must match the width and height used for decoding. Callers are expected to run
 * connect for a session id, then initDecoder, repeated readNextHTFrame, deinitDecoder and
 * disconnect.
 */
package de.fenlenex.itraceheitelcommlib.viewer;

import android.graphics.BitmapFactory;
import android.util.Log;

import com.draririx.JPEG_jni;
import com.ralretix.itrace.util.Logger;

import de.fenlenex.itraceheitelcommlib.domain.CamServer;
import de.fenlenex.itraceheitelcommlib.domain.DraririxCameraInfo;
import de.fenlenex.itraceheitelcommlib.domain.Relay;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.SynchronousQueue;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.AuthState;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HttpContext;

public class HTConnector implements ApiConnector<Properties> 
{
	/**
	 * Static, so shared by every instance: get increments it before executing and decrements it
	 * after, and logs when more than one call overlaps.
	 */
	static int sessions = 0;
	private static final String TAG = HTConnector.class.getSimpleName();
	/**
	 * Used two ways: as the limit handed to the multipart decoder, and as the ceiling for
	 * destination width times height, at or above which a frame is dropped.
	 */
	private static final long MAX_IMAGE_SIZE = 6000000;
	/**
	 * Both timeouts are in milliseconds, as HttpClient reads CONNECTION_TIMEOUT and SO_TIMEOUT.
	 */
	private static final int TCP_SOCKET_TIMEOUT = 3500;
	private static final int TCP_HANDSHAKE_TIMEOUT = 3500;
	/**
	 * Number of execute attempts buildHttpResonse makes before it gives up with a
	 * SocketTimeoutException.
	 */
	private static final int TCP_MAX_RETRIES = 3;

	/**
	 * Static and null until the first constructor runs; every constructor assigns the same value,
	 * which each request sends as its User-Agent header.
	 */
	private static String HTTP_USER_AGENT = null;
    
    /**
     * Not final: after a socket timeout the loader thread replaces it with a rebuilt client, which
     * then also serves connect and disconnect.
     */
    private DefaultHttpClient client = new DefaultHttpClient();
    private final String baseUri;
    /**
     * A SynchronousQueue holds nothing, so the loader's put blocks until readNextHTFrame polls,
     * and poll returns null unless the loader is waiting with a frame.
     */
    private final BlockingQueue<HTRawImage> queue = new SynchronousQueue<HTRawImage>();
    private final int camera;
    private int width;
    private int height;
    private boolean isH264Stream = false;
    /**
     * A complete BMP file in memory: a 54-byte header, width*height*3 pixel bytes, and 2048 spare
     * bytes at the end. The native decoder writes pixels straight into it.
     */
    private byte[] bitmapData;
    private ImageLoaderThread imageLoader;
    
    private UsernamePasswordCredentials credentials = null;
    HttpRequestInterceptor preemptiveAuth = null;
    
    /**
     * Builds a client without credentials. The BMP buffer is sized from the view quality right
     * away, so a frame can be decoded before any full-info frame resizes it.
     */
    public HTConnector(String baseUri, HTViewQuality viewQuality, int camera)
    {
    	this.baseUri = baseUri;
    	this.width = viewQuality.getWidth();
    	this.height = viewQuality.getHeight();
    	this.camera = camera;
    	this.createBitmapDataArray(width, height);
    	
    	this.client.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, TCP_HANDSHAKE_TIMEOUT);
    	this.client.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, TCP_SOCKET_TIMEOUT);
    	this.client.getParams().setParameter("http.auth.credential-charset", "ISO-8859-1");
    	
    	HTTP_USER_AGENT = "CamControl-for-Android/1.0.0";

    }
    
    public void setH264Stream(boolean b)
    {
    	this.isH264Stream = b;
    }
    
    /**
     * Starting at Integer.MAX_VALUE and 0 makes the product 0, which is below MAX_IMAGE_SIZE, so
     * the size check passes until a decoder reports real dimensions.
     */
    private int destinationWidth = Integer.MAX_VALUE;
	private int destinationHeight = 0;
	/**
	 * Starts true even though no loader thread has run yet; run sets it true on entry and false on
	 * exit.
	 */
	private boolean threadStarted = true;
	
	/**
	 * Builds a client backed by a ThreadSafeClientConnManager, reusing the scheme registry and
	 * parameters of a default client created just to supply them.
	 */
	public static DefaultHttpClient getThreadSafeClient() {

		  DefaultHttpClient client = new DefaultHttpClient();
		  ClientConnectionManager mgr = client.getConnectionManager();
		  HttpParams params = client.getParams();
		  DefaultHttpClient threadSafeClient = new DefaultHttpClient(new ThreadSafeClientConnManager(params,
			mgr.getSchemeRegistry()), params);
		  return threadSafeClient;

		 }
    
    /**
     * A null password becomes an empty string. The credentials are registered for AuthScope.ANY,
     * and the interceptor is added at index 0 so it runs before the others on each request.
     */
    public HTConnector(String baseUri, String username, String password, HTViewQuality viewQuality, int camera)
    {
    	this(baseUri,viewQuality,camera);
    	    	
    	this.credentials = new UsernamePasswordCredentials(username, password==null? "":password);
        
        preemptiveAuth = new HttpRequestInterceptor() 
            {
	            public void process(final HttpRequest request, final HttpContext context) throws HttpException, IOException 
	            {
	                // Preemptive Basic auth: when no scheme has been chosen yet, the credentials
	                // for the target host and port are attached at once. The Authorization header
	                // then goes out on the first request instead of after a 401 challenge.
	                AuthState authState = (AuthState) context.getAttribute(ClientContext.TARGET_AUTH_STATE);
	                CredentialsProvider credsProvider = (CredentialsProvider) context.getAttribute(ClientContext.CREDS_PROVIDER);
	                HttpHost targetHost = (HttpHost) context.getAttribute(ExecutionContext.HTTP_TARGET_HOST);
	
	                if (authState.getAuthScheme() == null) 
	                {
	                    AuthScope authScope = new AuthScope(targetHost.getHostName(), targetHost.getPort());
	                    Credentials creds = credsProvider.getCredentials(authScope);
	                    if (creds != null) 
	                    {
	                        authState.setAuthScheme(new BasicScheme());
	                        authState.setCredentials(creds);
	                    }
	                }
	            }  
	        };
        
        this.client.getCredentialsProvider().setCredentials(AuthScope.ANY, this.credentials);
		this.client.addRequestInterceptor(preemptiveAuth, 0);
		this.client.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, TCP_HANDSHAKE_TIMEOUT);
    	this.client.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, TCP_SOCKET_TIMEOUT);
    	this.client.getParams().setParameter("http.auth.credential-charset", "ISO-8859-1");
    }
    
    /**
     * The authenticated constructor is chosen only for a non-null, non-empty username; an empty
     * username gives an unauthenticated connector even when a password is set.
     */
    public static HTConnector create(CamServer s, HTViewQuality q, int cam, boolean h264Stream)
    {
    	HTConnector result = null;
    	if (s.getUsername()!=null && s.getUsername().length()>0)
    		result  = new HTConnector("http://"+s.getHost(), s.getUsername(), s.getPassword(), q, cam);
    	else
    		result  = new HTConnector("http://"+s.getHost(), q, cam);
    	result.setH264Stream(h264Stream);
    	return result;
    }
    
    /**
     * Returns the sessionid property of the reply, or null when the reply has none. A status other
     * than 200 throws ClientProtocolException, and an IllegalStateException from the request or
     * entity is rethrown as IOException.
     */
    public String connect(HTWebapiVersion webApiVersion) throws ClientProtocolException, IOException, SocketTimeoutException, UnknownHostException
    {
        try 
        {
        	HttpResponse httpResponse = get(new URI(baseUri+"/connect_req?webapiversion="+webApiVersion.toString()));
        	
            StatusLine statusLine = httpResponse.getStatusLine();
            if (statusLine.getStatusCode() != HttpStatus.SC_OK) 
            {
            	throw new ClientProtocolException(statusLine.toString());
            }

            HttpEntity entity = httpResponse.getEntity();
            Properties result = readAsProperties(entity.getContent());
            return result.getProperty("sessionid");
        } 
        catch (URISyntaxException uriSyntaxException) 
        {
        	throw new RuntimeException(uriSyntaxException);
        }
        catch (IllegalStateException illegalStateException)
        {
        	throw new IOException("Unwrapped connection.");
        }
    }
    
    /**
     * Clears the BMP buffer before the request. Every exception, including the
     * ClientProtocolException raised for a status other than 200, is caught and dropped, so this
     * method never throws.
     */
    public void disconnect(String sessionId) throws ClientProtocolException, IOException, SocketTimeoutException
    {
    	try 
    	{
    		Log.d(TAG, "disconnecting");
    		this.bitmapData = null;
    		URI uri = new URI(baseUri+"/disconnect_req?sessionid="+sessionId);
    		HttpResponse httpResponse = get(uri);	
    		
    		StatusLine statusLine = httpResponse.getStatusLine();
    		if (statusLine.getStatusCode() != HttpStatus.SC_OK) 
    		{
    			throw new ClientProtocolException(statusLine.toString());
    		}
    	} catch (Exception e) {
    	}
    }
    
    /**
     * Changes only the dimensions used by later decodes. It neither reallocates the buffer nor
     * reaches a running loader thread, which keeps the size it copied at initDecoder.
     */
    public void setQuality(HTViewQuality viewQuality)
    {
    	width = viewQuality.getWidth();
    	height = viewQuality.getHeight();
    }
    
    /**
     * Reads four bytes as a little-endian int; for example bytes 0x36,0x00,0x00,0x00 give 54. When
     * the top byte is 128 or more, the result wraps to a negative int.
     */
    private int FromLEByteArray(byte[] array, int offset)
    {
	    int val1 = ((int)array[offset+0]&0xFF);
	    int val2 = ((int)array[offset+1]&0xFF);
	    int val3 = ((int)array[offset+2]&0xFF);
	    int val4 = ((int)array[offset+3]&0xFF);
	    return val4*256*256*256+val3*256*256+val2*256+val1;
    }
    
    /**
     * Rewrites the file-size field in bytes 2 to 5 from the header's pixel offset, width and
     * height, at 3 bytes per pixel. For example, offset 54 and 640x480 give 54+921600 = 921654.
     * The array is left untouched when it is shorter than 54 bytes or lacks the BMP signature.
     */
    private void patchBitmapByteArray(byte[] imgArray)
    {
    	if (imgArray.length < BITMAPHEADER_SIZE) return;
    	
    	// check magic
    	if ((imgArray[0] != 0x42) || (imgArray[1] != 0x4d))
    		return;
    	    	
    	int bmpWidth = FromLEByteArray(imgArray, 18);
    	int bmpHeight = FromLEByteArray(imgArray, 22);
    	int offsetToData = FromLEByteArray(imgArray, 10);
    	int size = offsetToData + bmpWidth * bmpHeight * 3;
    	imgArray[2] = (byte)(size & 0x000000ff);	
		imgArray[3] = (byte)((size >> 8) & 0x000000ff);
		imgArray[4] = (byte)((size >> 16) & 0x000000ff);
	    imgArray[5] = (byte)((size >> 24) & 0x000000ff);
    }
    
    /**
     * The 14-byte file header plus the 40-byte info header make 54, the pixel offset written into
     * every buffer.
     */
    private static final int BITMAPHEADER_SIZE = 54;
    private static final int BITMAPFILEHEADER_SIZE = 14;
    private static final int BITMAPINFOHEADER_SIZE = 40;
    
    /**
     * Never blocks: returns null when the loader has no frame waiting. Synchronized on this, the
     * same lock createBitmapDataArray and the loader's resize step use, so the buffer cannot be
     * swapped halfway through a decode.
     */
    public synchronized HTStreamResult readNextHTFrame() throws InterruptedException 
    {
    	HTRawImage rawImage = this.queue.poll();
    	HTStreamResult res = null;
    	
    	if (rawImage != null)
    	{
    		// H.264 data is passed through undecoded, and the result carries no bitmap.
    		if (rawImage.getIsH264())
    		{
    			// h264 stream
    			res = new HTStreamResult();
    	    	res.isH264 = true;
    	    	res.h264Data.add(rawImage.getData());
    		}
    		else
    		{
    			byte[] rawImageData = rawImage.getData();

    			// Frames over 18000000 bytes are only logged, and null is returned for them.
    			if (rawImageData != null && rawImageData.length <= 18000000L)
    			{	 
    				// Decodes with the width and height fields, which must match the header of the
    				// current buffer. The loader updates both together under this object's lock.
    				decodeHTImage(rawImageData, bitmapData, width, height);

    				BitmapFactory.Options opt = new BitmapFactory.Options();

    				// decode to bitmap
    				try
    				{
    					res = new HTStreamResult();
    					res.isH264 = false;
    					// The whole array is passed, including the 2048 spare bytes;
    					// getSiteArchiveImage trims them instead.
    					res.bitmap = BitmapFactory.decodeByteArray(bitmapData, 0, bitmapData.length, opt);
    					res.dataLength = rawImageData.length;		

    					if (res.bitmap == null) Log.w("HTCONN","Decode Bitmap: Bmp == null, size = "+bitmapData.length);
    				} 
    				catch (OutOfMemoryError e)
    				{
    					Log.e("HTCONN","Out of memory!");
    				}

    			}
    			else if (rawImageData!=null)
    			{
    				Log.e("HTCONN","IMG SIZE:"+rawImageData.length);	
    			}
    		}
    	}

        return res;
    }

    /**
     * Runs the native decoder in a fixed order: create a context, attach the buffer with pixels
     * starting after the 54-byte header, initialize again with that context, decode, detach the
     * buffer, and release the context. Any negative return code throws HTDecoderException and
     * skips the remaining steps.
     */
    private void decodeHTImage(byte[] rawData, byte[] bitmapData, int width, int height)
    {
		// Large frames are only logged; they are decoded the same way as small ones.
		if (width >= 1900 && height >= 1000)
		{	
			Logger.LOGI("htdecomp","Decode large image");
		}
    	
    	// The first call passes 0 as the context handle, and the second call passes the returned
    	// handle back after the buffer is attached.
    	int hcontext = JPEG_jni.JPEG_INIT(0,JPEG_jni.IMAGE_FORMAT_DRARIRIX,JPEG_jni.IMAGE_ORIENTATION_NORMAL);
		Log.i(TAG,"decode image with [w * h] = "+width+" * "+height);
		
		int res = JPEG_jni.JPEG_SET_BITMAP_POINTER(hcontext,bitmapData,BITMAPHEADER_SIZE,width,height);
		if(res < 0)
		{
			throw new HTDecoderException(res,"JPEG_SET_BITMAP_POINTER failed");
		}
		
		hcontext = JPEG_jni.JPEG_INIT(hcontext,JPEG_jni.IMAGE_FORMAT_DRARIRIX,JPEG_jni.IMAGE_ORIENTATION_NORMAL);
		res = JPEG_jni.JPEG(hcontext,rawData,rawData.length);
		if(res < 0)
		{
			throw new HTDecoderException(res,"JPEG failed");
		}
		
		res = JPEG_jni.JPEG_RELEASE_BITMAP_POINTER(hcontext,bitmapData);
		if(res < 0)
		{
			throw new HTDecoderException(res,"JPEG_RELEASE_BITMAP_POINTER failed");
		}
		
		res = JPEG_jni.JPEG_RELEASE(hcontext);
		if(res < 0)
		{
			throw new HTDecoderException(res,"JPEG_RELEASE failed");
		}
    }
    
	/**
	 * The thread copies the current width, height and camera, so later setQuality calls do not
	 * change what it requests. Calling this again starts another thread and drops the reference to
	 * the previous one.
	 */
	public void initDecoder(String sessionId)
	{
		this.imageLoader = new ImageLoaderThread(sessionId, width, height, camera, this.queue);
		this.imageLoader.start();
	}
	
	/**
	 * The interrupt ends the loop when the thread is blocked in queue.put or sleep. An HTTP read
	 * in progress is not interrupted, so join can wait out a socket timeout. An interrupt of the
	 * calling thread during join is swallowed.
	 */
	public void deinitDecoder()
	{	
		if (this.imageLoader != null)
		{
			this.imageLoader.interrupt();
			try 
			{
				this.imageLoader.join();
			} catch (InterruptedException e)
			{	}
		}
	}
	
    /**
     * Allocates a fresh buffer and writes a 24-bit, uncompressed BMP header for the given size.
     * For example, 320x240 gives a file size of 230400+54 = 230454 (0x00038436), stored as
     * 0x36,0x84,0x03,0x00. The loader calls it with 0,0 on failure, which leaves only the header
     * and the spare bytes.
     */
    public synchronized void createBitmapDataArray(int width, int height)
    {
    	this.bitmapData = null;
    	this.bitmapData = new byte[(width*height*3)+BITMAPHEADER_SIZE + 2048];
    	 
		// insert BMP header
		int size = (width*height*3)+BITMAPHEADER_SIZE;
		// BMP file signature "BM", the same bytes patchBitmapByteArray checks.
		bitmapData[0] = 0x42;
		bitmapData[1] = 0x4d;
		bitmapData[2] = (byte)(size & 0x000000ff);
		bitmapData[3] = (byte)((size >> 8) & 0x000000ff);
		bitmapData[4] = (byte)((size >> 16) & 0x000000ff);
		bitmapData[5] = (byte)((size >> 24) & 0x000000ff);
		// Reserved fields, always zero.
		bitmapData[6] = (byte)(0 & 0x000000ff);
		bitmapData[7] = (byte)((0 >> 8) & 0x000000ff);
		bitmapData[8] = (byte)((0 >> 16) & 0x000000ff);
		bitmapData[9] = (byte)((0 >> 24) & 0x000000ff);
		// Offset from the start of the file to the pixel data.
		bitmapData[10] = (byte)(BITMAPHEADER_SIZE & 0x000000ff);
		bitmapData[11] = (byte)((BITMAPHEADER_SIZE >> 8) & 0x000000ff);
		bitmapData[12] = (byte)((BITMAPHEADER_SIZE >> 16) & 0x000000ff);
		bitmapData[13] = (byte)((BITMAPHEADER_SIZE >> 24) & 0x000000ff);
		// Info-header size of 40 marks the standard BITMAPINFOHEADER layout.
		bitmapData[14] = (byte)(BITMAPINFOHEADER_SIZE & 0x000000ff);
		bitmapData[15] = (byte)((BITMAPINFOHEADER_SIZE >> 8) & 0x000000ff);
		bitmapData[16] = (byte)((BITMAPINFOHEADER_SIZE >> 16) & 0x000000ff);
		bitmapData[17] = (byte)((BITMAPINFOHEADER_SIZE >> 24) & 0x000000ff);
		bitmapData[18] = (byte)(width & 0x000000ff);
		bitmapData[19] = (byte)((width >> 8) & 0x000000ff);
		bitmapData[20] = (byte)((width >> 16) & 0x000000ff);
		bitmapData[21] = (byte)((width >> 24) & 0x000000ff);
		bitmapData[22] = (byte)(height & 0x000000ff);
		bitmapData[23] = (byte)((height >> 8) & 0x000000ff);
		bitmapData[24] = (byte)((height >> 16) & 0x000000ff);
		bitmapData[25] = (byte)((height >> 24) & 0x000000ff);
		// One colour plane, then 24 bits per pixel at byte 28, matching the 3 bytes per pixel used
		// in every size calculation.
		bitmapData[26] = (byte)(1 & 0x000000ff);  
		bitmapData[27] = (byte)((1 >> 8) & 0x000000ff);
		bitmapData[28] = (byte)((24 ) & 0x000000ff);
		bitmapData[29] = (byte)((24 >> 8) & 0x000000ff);
		// Compression 0 means uncompressed; the image-size field at 34 may then stay 0.
		bitmapData[30] = (byte)((0 ) & 0x000000ff);
		bitmapData[31] = (byte)((0 >>  8) & 0x000000ff);
		bitmapData[32] = (byte)((0 >>16) & 0x000000ff);
		bitmapData[33] = (byte)((0 >>24) & 0x000000ff);
		bitmapData[34] = (byte)((0 ) & 0x000000ff);
		bitmapData[35] = (byte)((0 >>  8) & 0x000000ff);
		bitmapData[36] = (byte)((0 >>16) & 0x000000ff);
		bitmapData[37] = (byte)((0 >>24) & 0x000000ff);    
		// Horizontal and vertical resolution, then the used and important colour counts, are all
		// 0, the defaults for a palette-less 24-bit image.
		bitmapData[38] = (byte)(0 & 0x000000ff);
		bitmapData[39] = (byte)((0 >>  8) & 0x000000ff);
		bitmapData[40] = (byte)((0 >>16) & 0x000000ff);
		bitmapData[41] = (byte)((0 >>24) & 0x000000ff);    
		bitmapData[42] = (byte)((0 ) & 0x000000ff);
		bitmapData[43] = (byte)((0 ) & 0x000000ff);
		bitmapData[44] = (byte)((0 )& 0x000000ff);
		bitmapData[45] = (byte)((0 ) & 0x000000ff);
		bitmapData[46] = (byte) (0 & 0x000000ff);
		bitmapData[47] = (byte) ((0 >>  8) & 0x000000ff);
		bitmapData[48] = (byte) ((0 >>16) & 0x000000ff);
		bitmapData[49] = (byte) ((0 >>24) & 0x000000ff);    
		bitmapData[50] = (byte) (0 & 0x000000ff);
		bitmapData[51] = (byte) ((0 >>  8) & 0x000000ff);
		bitmapData[52] = (byte) ((0 >>16) & 0x000000ff);
		bitmapData[53] = (byte) ((0 >>24) & 0x000000ff);
    }
    
    /**
     * Uses the shared client and makes no retry, so a SocketTimeoutException reaches the loader
     * thread, which rebuilds the client.
     */
    private HttpResponse get(URI uri) throws ClientProtocolException, IOException, SocketTimeoutException, IllegalStateException
    {
    	sessions++;
    	if (sessions>1)
    		Logger.LOGI(TAG, "Sessions now:"+sessions);
    	
        HttpUriRequest request = new HttpGet(uri);
        request.setHeader("User-Agent", HTTP_USER_AGENT);
        HttpResponse resp = client.execute(request);
        sessions--;
        return resp;
    }
    
    /**
     * Loops because read may return fewer bytes than asked for. At end of stream it stops early,
     * and the rest of the array keeps its zeros.
     */
    private void readAsBytes(InputStream in, byte[] bytes) throws IOException
    {
    	for (int i = 0; i < bytes.length; ) 
    	{
    		int bytesRead = in.read(bytes, i, bytes.length-i);
    		if (bytesRead < 0) break;
    		i += bytesRead;
    	}
    }
    
    /**
     * Defaults to ISO-8859-1, the same charset used for credentials and multipart decoding.
     */
    private Properties readAsProperties(InputStream in) throws IOException 
    {
    	return readAsProperties(in, "ISO-8859-1");
    }
    
    /**
     * Parses one key=value per line. "key" or "key=" gives an empty value, and an empty line
     * stores "" under the key "". A line with more than one '=' splits into three or more parts
     * and is skipped. A repeated key keeps its last value, and a null stream gives empty
     * Properties. The stream is not closed here.
     */
    private Properties readAsProperties(InputStream in, String encoding) throws IOException 
    {
        Properties result = new Properties();

        if (in != null) 
        {
        	Reader reader;
        	try 
        	{
        		reader = new BufferedReader(new InputStreamReader(in, encoding));
            } 
        	catch (UnsupportedEncodingException e) 
        	{
        		throw new RuntimeException(e);
            }

            BufferedReader br = new BufferedReader(reader);
            String line = "";
            
            while ((line = br.readLine()) != null)
            {
                String[] split = line.split("=");

                if(split.length==1) 
                {
                	result.setProperty(split[0], "");
                }

                if(split.length==2)
                {
                	result.setProperty(split[0], split[1]);
                }
            }
        }

        return result;
    }
    
    /**
     * Unlike readAsProperties, this closes the stream in a finally block and returns "" for a null
     * stream.
     */
    private String readAsString(InputStream in) throws IOException 
    {
    	return readAsString(in, "UTF-8");
    }
    
    private String readAsString(InputStream in, String encoding) throws IOException 
    {
        String result;

        if (in != null) 
        {
        	Writer writer = new StringWriter();

        	char[] buffer = new char[1024];
        	try 
        	{
        		Reader reader;
        		try 
        		{
        			reader = new BufferedReader(new InputStreamReader(in, encoding));
        		} 
        		catch (UnsupportedEncodingException e) 
        		{
        			throw new RuntimeException(e);
        		}

        		int n;
        		while ((n = reader.read(buffer)) != -1) 
        		{
        			writer.write(buffer, 0, n);
        		}
        	} 
        	finally 
        	{
        		in.close();
        	}
        	result = writer.toString();
        } 
        else 
        {
        	result = "";
        }

        return result;
    }
    
	//------------------------------------------------------------------------------------------------
	// Implementation of public ApiConnector methods
	//------------------------------------------------------------------------------------------------
    @Override
    public Properties getDeviceInformation() throws IOException
    {
    	// The only query sent without a session id.
    	return getRequest("deviceinfo_req");
    }
    
    @Override
    public Properties getCameraInformation(String sessionId) throws IOException
    {
    	return getRequest("camerainfo_req?sessionid="+sessionId);
    }
    
    @Override
    public Properties getPtzInformation(String sessionId) throws IOException
    {
    	return getRequest("ptzinfo_req?sessionid="+sessionId); 
    }
    
    @Override
    public Properties getRelayInformation(String sessionId) throws IOException
    {
    	return getRequest("relayinfo_req?sessionid="+sessionId);
    }
    
    @Override
    public Properties getUserPermissions(String sessionId) throws IOException
    {
    	return getRequest("userperminfo_req?sessionid="+sessionId);
    }
    
    @Override
    public Properties getSiteArchiveInformation(String sessionId, String password1, String password2) throws IOException 
    {
    	// Passwords are URL-encoded as UTF-8 and left out when null; the session id is appended as
    	// given.
    	String request = "sitearchiveinfo_req?sessionid="+sessionId;
    	if (password1 != null)
    		request += "&archivepassword1=" + URLEncoder.encode(password1, "UTF-8");
    	if (password2 != null)
    		request += "&archivepassword2=" + URLEncoder.encode(password2, "UTF-8");
    	return getRequest(request);
    }
    
    @Override
    public Properties getSiteArchiveTrackInformation(String sessionId, int trackNo, String password1, String password2) throws IOException 
    {
    	String request = "sitearchivetrackinfo_req?sessionid=" + sessionId + "&trackno="+trackNo;
    	if (password1 != null)
    		request += "&archivepassword1=" + URLEncoder.encode(password1, "UTF-8");
    	if (password2 != null)
    		request += "&archivepassword2=" + URLEncoder.encode(password2, "UTF-8");
    	return getRequest(request);
    }
    
    /**
     * Fetches through the retrying client and copies every decoded property into the caller's map.
     * The result is null when multipart decoding fails or the destination area reaches
     * MAX_IMAGE_SIZE. Every still picture is decoded into the same buffer, so the last one wins;
     * H.264 chunks are collected in order.
     */
    @Override
    public HTStreamResult getSiteArchiveImage(String sessionId, int trackNo,
			ArchiveRecordingType recType, ArchiveImageFunction function,
			Date timestamp, boolean preview, boolean alarmpic,
			String password1, String password2, Properties properties) throws IOException 
	{
    	ImageResponseMultipartDecoder irmd = new ImageResponseMultipartDecoder();
    	String request = "sitearchiveimage_req?sessionid="+sessionId;
    	// Booleans are sent as 1 or 0.
    	request += "&trackno=" + trackNo + "&rectype=" + recType.toString() + "&function=" + function.toString() + "&preview=" + (preview ? "1" : "0") + "&alarmpic=" + (alarmpic? "1" : "0");
    	if (timestamp != null)
    		request += "&timestamp=" + dateToUrlStr(timestamp);
    	if (password1 != null)
    		request += "&archivepassword1=" + URLEncoder.encode(password1, "UTF-8");
    	if (password2 != null)
    		request += "&archivepassword2=" + URLEncoder.encode(password2, "UTF-8");
    	    
    	HTStreamResult res = null;
            try 
            {
            	HttpResponse httpResponse = buildHttpResonse(request);

                StatusLine statusLine = httpResponse.getStatusLine();
                int statusCode = statusLine.getStatusCode();
                if (statusCode != HttpStatus.SC_OK)
                {
                	throw new ClientProtocolException(statusLine.toString());
                }

                HttpEntity entity = httpResponse.getEntity();
                
            	if (irmd.decode(entity.getContent(), "ISO-8859-1", MAX_IMAGE_SIZE))
            	{
            		String resolution = irmd.getProperties().getProperty("resolution");
            		// A resolution such as "704x576" splits into "704" and "576", the width and
            		// height used to size and decode the buffer.
            		String[] sRes = resolution.split("x");
            				
            		properties.putAll(irmd.getProperties());
            		
            		setDestinationWidth(irmd.getDestinationWidth());
            		setDestinationHeight(irmd.getDestinationHeight());

            		if (irmd.getDestinationWidth() * irmd.getDestinationHeight() >= MAX_IMAGE_SIZE)
            		{
            			res = null;
            		}
            		else
            		{
            			boolean isH264 = false;
            			
            			// Only these functions check the buffer against the resolution. It is
            			// reallocated when missing, or when the width at byte 18 or the height at
            			// byte 22 differs.
            			if (function == ArchiveImageFunction.FIRST || function == ArchiveImageFunction.LAST || function == ArchiveImageFunction.TIMESTAMP)
	            		{
	            			if (bitmapData == null)
	            			{
	            				createBitmapDataArray(Integer.parseInt(sRes[0]), Integer.parseInt(sRes[1]));
	            			}
            				else if (FromLEByteArray(bitmapData, 18) != Integer.parseInt(sRes[0]) || FromLEByteArray(bitmapData, 22) != Integer.parseInt(sRes[1]))
	            			{
	            				createBitmapDataArray(Integer.parseInt(sRes[0]), Integer.parseInt(sRes[1]));
	            			}            				
	            		}

    					res = new HTStreamResult();
    					
	            	   	for (HTRawImage htPicture : irmd.getPictureList())
	            	   	{
		                	if (!htPicture.getIsH264())
		                	{
		                		this.decodeHTImage(htPicture.getData(), bitmapData, Integer.parseInt(sRes[0]), Integer.parseInt(sRes[1]));
		                	}
		                	else
		                	{
		                		isH264 = true;
		    	            	res.h264Data.add(htPicture.getData());
		                	}
	            	   	}
					
						// Emptied after use so the decoded pictures are not kept in the decoder's
						// list.
						irmd.getPictureList().clear();
						
						if (!isH264)
						{
							// Length minus 2048 leaves out the spare tail, so BitmapFactory sees
							// only the header and pixels.
							res.bitmap = BitmapFactory.decodeByteArray(bitmapData, 0, bitmapData.length-2048);
		    	            res.isH264 = false;
						}
						else
						{
							res.isH264 = true;
						}
            		}
            	}
            	else
            	{
            		res = null;
            	}
            } 
            catch (URISyntaxException uriSyntaxException) 
            {
            	throw new RuntimeException(uriSyntaxException);
            }
        return res;
    }
    
    @Override
    public Properties getSiteArchiveEventList(String sessionId, int trackNo, boolean ascending,
			Date evtListTimestampStart, Date evtListTimestampEnd,
			int maxCount, String password1, String password2) throws IOException 
	{
    	String request = "sitearchivetrackeventlist_req?sessionid="+sessionId;
    	request += "&trackno=" + trackNo + "&order=" + (ascending ? "ascending" : "descending") + "&maxcount=" + maxCount;
    	
    	if (evtListTimestampStart != null)
    		request += "&evtlisttimestamp_start=" + dateToUrlStr(evtListTimestampStart);
    	if (evtListTimestampEnd != null)
    		request += "&evtlisttimestamp_end=" + dateToUrlStr(evtListTimestampEnd);
    	if (password1 != null)
    		request += "&archivepassword1=" + URLEncoder.encode(password1, "UTF-8");
    	if (password2 != null)
    		request += "&archivepassword2=" + URLEncoder.encode(password2, "UTF-8");
    	    			
    	return getRequest(request);
    }
    
    private String dateToUrlStr(Date date)
    {
    	// '%', '2' and '0' are not pattern letters, so they are copied literally. The output is
    	// the date, an encoded space, then the time, using the default time zone.
    	SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd%20HH:mm:ss");
    	return df.format(date);
    }
    
    @Override
    public boolean setPTZPreset(String sessionId, DraririxCameraInfo camera, int preset) throws IOException
    {
    	boolean result = false;
    	// For a camera that is not PTZ, returns false without sending a request.
    	if (camera.isPtz())
    	{
	    	String strRequest = "ptz_req?sessionid="+sessionId+"&camera="+camera.getId()+"&function=gotopresetno"+"&presetno="+preset;
	    	result = executeRequest(strRequest);
    	}
    	return result;
    }
    
    @Override
    public boolean setPTZMove(String sessionId, DraririxCameraInfo camera, PTZMove ptzMove, boolean state) throws IOException
    {
    	boolean result = false;
    	if (camera.isPtz())
    	{
	    	// The move name comes from the enum's toString, and the state is sent as on or off.
	    	String strRequest = "ptz_req?sessionid="+sessionId+"&camera="+camera.getId()+"&function="+ptzMove.toString()+"&state="+(state?"on":"off");
	    	result = executeRequest(strRequest);
    	}
    	return result;
    }

    @Override
    public boolean setRelay(Relay relay, boolean state, String sessionId) throws IOException 
    {
    	// true maps to close and false to open.
    	String strRequest = "relay_req?sessionid="+sessionId+"&relayno="+relay.getId()+"&function="+(state ? "close" : "open");
    	return executeRequest(strRequest);
    }
    
    public Properties getRelayInfo(Relay relay, String sessionId) throws IOException
    {
    	return getRequest("relay_req?sessionid="+sessionId+"&relayno="+relay.getId()+"&function=getinfo");
    }
    
    @Override
    public Properties getArmInformation(String sessionId) throws IOException
    {
    	return getRequest("armenableinfo_req?sessionid="+sessionId);
    }
    
    @Override
    public boolean setArmStatus(String sessionId, ArmFunction function) throws IOException
    {
    	String strRequest = "arm_req?sessionid="+sessionId+"&function="+function.toString();
    	return executeRequest(strRequest);
    }
    
    @Override
    public Properties getLiveAudioInformation(String sessionId) throws IOException
    {
    	return getRequest("liveaudioinfo_req?sessionid="+sessionId);
    }
    
    @Override
    public Properties getMessageInputInformation(String sessionId) throws IOException
    {
    	return getRequest("messageinputinfo_req?sessionid="+sessionId);
    }
    
    //------------------------------------------------------------------------------------------------
	// Private helper methods
	//------------------------------------------------------------------------------------------------
    private Properties getRequest(String strRequest) throws IOException
    {
    	// Any status other than 200 throws ClientProtocolException. A malformed URI becomes an
    	// unchecked RuntimeException, since request strings are built in code.
    	try
    	{
    	HttpResponse httpResponse = buildHttpResonse(strRequest); 
    	StatusLine statusLine = httpResponse.getStatusLine();
        if (statusLine.getStatusCode() != HttpStatus.SC_OK) 
        {
        	throw new ClientProtocolException(statusLine.toString());
        }

        HttpEntity entity = httpResponse.getEntity();
        return readAsProperties(entity.getContent());
    	} 
        catch (URISyntaxException uriSyntaxException) 
        {
        	throw new RuntimeException(uriSyntaxException);
        }
    }
    
    /**
     * Treats 200 and 204 as success. Other statuses return false instead of throwing, and the
     * response body is not read.
     */
    private boolean executeRequest(String strRequest) throws IOException, ClientProtocolException
    {
    	boolean result = false;
    	try 
        {
            HttpResponse httpResponse = buildHttpResonse(strRequest); 
            StatusLine statusLine = httpResponse.getStatusLine();
            int statusCode = statusLine.getStatusCode();
            result = statusCode == HttpStatus.SC_NO_CONTENT || statusCode == HttpStatus.SC_OK;
        } 
        catch (URISyntaxException uriSyntaxException) 
        {
        	throw new RuntimeException(uriSyntaxException);
        }
    	return result;
    }
    
    /**
     * Uses the same timeouts and charset as the constructors. If no interceptor exists yet and
     * credentials are present, it creates one and keeps it in the shared field for later clients.
     */
    public DefaultHttpClient buildHttpClient()
    {
        DefaultHttpClient client = new DefaultHttpClient();
        client.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, TCP_HANDSHAKE_TIMEOUT);
        client.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, TCP_SOCKET_TIMEOUT);
        client.getParams().setParameter("http.auth.credential-charset", "ISO-8859-1");

        if (credentials != null)
        	client.getCredentialsProvider().setCredentials(AuthScope.ANY, credentials);

        if (preemptiveAuth == null && credentials != null)
        {
	        preemptiveAuth = new HttpRequestInterceptor() 
	            {
		            public void process(final HttpRequest request, final HttpContext context) throws HttpException, IOException 
		            {
		                AuthState authState = (AuthState) context.getAttribute(ClientContext.TARGET_AUTH_STATE);
		                CredentialsProvider credsProvider = (CredentialsProvider) context.getAttribute(ClientContext.CREDS_PROVIDER);
		                HttpHost targetHost = (HttpHost) context.getAttribute(ExecutionContext.HTTP_TARGET_HOST);
		
		                if (authState.getAuthScheme() == null) 
		                {
		                    AuthScope authScope = new AuthScope(targetHost.getHostName(), targetHost.getPort());
		                    Credentials creds = credsProvider.getCredentials(authScope);
		                    if (creds != null) 
		                    {
		                        new BasicScheme();
		                        authState.setCredentials(creds);
		                    }
		                }
		            }  
		        };
        }
        
        if (credentials != null)
        	client.addRequestInterceptor(preemptiveAuth, 0);
        
        return client;
    }
    
    /**
     * Each call builds a new client with Nagle disabled, reusing the shared credentials and
     * interceptor. Only SocketTimeoutException is retried; other IO errors propagate on the first
     * attempt. For example, timeout, timeout, success returns on the third try, and three timeouts
     * throw a new SocketTimeoutException.
     */
    private HttpResponse buildHttpResonse(String strRequest) throws URISyntaxException, IOException, ClientProtocolException
    {
    	DefaultHttpClient client = new DefaultHttpClient();
        client.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, TCP_HANDSHAKE_TIMEOUT);
    	client.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, TCP_SOCKET_TIMEOUT);
        client.getParams().setParameter("http.auth.credential-charset", "ISO-8859-1");
        client.getParams().setBooleanParameter("http.tcp.nodelay", true);

        if (credentials != null)
        	client.getCredentialsProvider().setCredentials(AuthScope.ANY, credentials);

        if (preemptiveAuth == null && credentials != null)
        {
	        preemptiveAuth = new HttpRequestInterceptor() 
	            {
		            public void process(final HttpRequest request, final HttpContext context) throws HttpException, IOException 
		            {
		                AuthState authState = (AuthState) context.getAttribute(ClientContext.TARGET_AUTH_STATE);
		                CredentialsProvider credsProvider = (CredentialsProvider) context.getAttribute(ClientContext.CREDS_PROVIDER);
		                HttpHost targetHost = (HttpHost) context.getAttribute(ExecutionContext.HTTP_TARGET_HOST);

		                if (authState.getAuthScheme() == null) 
		                {
		                    AuthScope authScope = new AuthScope(targetHost.getHostName(), targetHost.getPort());
		                    Credentials creds = credsProvider.getCredentials(authScope);
		                    if (creds != null) 
		                    {
		                        new BasicScheme();
		                        authState.setCredentials(creds);
		                    }
		                }
		            }  
		        };
        }
        
        if (credentials != null)
        	client.addRequestInterceptor(preemptiveAuth, 0);
        
        URI uri = new URI(baseUri+"/"+strRequest);
        HttpUriRequest request = new HttpGet(uri);
        request.setHeader("User-Agent", HTTP_USER_AGENT);
        HttpResponse httpResponse = null;
        
        int retries = 0;
        
        // The loop exits as soon as one execute returns, or after three timeouts.
        while (httpResponse == null && retries < TCP_MAX_RETRIES)
        {
        	try
        	{
        		httpResponse = client.execute(request);
        	}
	        catch (SocketTimeoutException timeout)
	        {
	        	retries++;
	        }
        }
        
        if (httpResponse == null)
        	throw new SocketTimeoutException();
        
        return httpResponse;
    }
    
    /**
     * An inner class, so it reads the outer client, baseUri, isH264Stream and preemptiveAuth, and
     * writes the outer buffer and dimensions.
     */
    private class ImageLoaderThread extends Thread
    {
    	private final String sessionId;
    	private final int width;
    	private final int height;
    	private final int camera;
    	private final BlockingQueue<HTRawImage> queue;
    	
    	public ImageLoaderThread(String sessionId, int width, int height, int camera, BlockingQueue<HTRawImage> queue)
    	{
    		this.sessionId = sessionId;
    		this.width = width;
    		this.height = height;
    		this.camera = camera;
    		this.queue = queue;
    	}
    	
    	/**
    	 * framecounter makes one full-info request followed by 100 diff requests: after the diff
    	 * at 100 it reaches 101 and resets to 0 on the next pass.
    	 */
    	@Override
		public void run() 
    	{
    		setThreadStarted(true);
    		
            int framecounter = 0;
            boolean run = true;
            int nConsecutiveErrors = 0;
            
    		while (run) 
    		{
    			if (framecounter > 100)
    				framecounter = 0;
    			try {
    				HTRawImage image = null;
					if (framecounter == 0)
					{
						image = readHTFullInfoFrame(sessionId, width, height, camera);
					}
					else
					{
	    				image = readHTDiffFrame(sessionId, width, height, camera);
					}
					framecounter++;

					// A null image, or a destination area at or above MAX_IMAGE_SIZE, counts as a
					// failure. H.264 streams stop on the 11th consecutive failure; other streams
					// stop on the first. Before stopping, the buffer is shrunk to 0x0.
					if ((getDestinationWidth() * getDestinationHeight() < MAX_IMAGE_SIZE) && image != null)
					{
						nConsecutiveErrors = 0;
						// Blocks until readNextHTFrame polls, so the loader runs no faster than
						// the consumer.
						queue.put(image);
					}
					else
					{
						Logger.LOGI(TAG, "No image received...");
						
						if (isH264Stream == true)
						{
							nConsecutiveErrors++;
							if (nConsecutiveErrors > 10)
							{
								createBitmapDataArray(0,0);
			                    run = false;
							}
						}
						else
						{
		                    createBitmapDataArray(0,0);
		                    run = false;
						}
					}
					
					yield();
				} catch (ClientProtocolException clientProtocolException) 
				{
					clientProtocolException.printStackTrace();
					run = false;
				} catch (InterruptedException interruptedException) 
				{	
					run = false;
				} catch (IllegalStateException illegalStateException) 
				{
					run = false;
				} catch (SocketTimeoutException socketTimeoutException) 
				{	
					// reopen the HTTP connection after a timeout
					client.getConnectionManager().shutdown();
					// The credentials provider and interceptor are carried over so requests keep
					// authenticating. The field replaced here is also the client connect and
					// disconnect use.
					DefaultHttpClient newClient = new DefaultHttpClient(client.getParams());
					newClient.setCredentialsProvider(client.getCredentialsProvider());
					if (preemptiveAuth != null)
						newClient.addRequestInterceptor(preemptiveAuth, 0);
					client = newClient;
				} catch (IOException ioException) 
				{
					// Other IO errors are printed and the loop continues without counting them.
					ioException.printStackTrace();
				}

				try
				{
					// A 10 ms pause between requests; an interrupt during the sleep ends the loop.
					Thread.sleep(10);
				}
				catch (InterruptedException interruptedException)
				{
					interruptedException.printStackTrace();
					run = false;
				}
    		}
    		// Reached on every exit from the loop, so isThreadStarted turns false once the loader
    		// ends.
    		setThreadStarted(false);
    	}

    	/**
    	 * The resolution parameter is left out for H.264 streams. On 200 with a successful decode,
    	 * it records the destination size, then under the outer lock resets width, height and the
    	 * buffer to the decoder's dimensions, so readNextHTFrame decodes against a matching
    	 * header. The request itself keeps using the dimensions copied at initDecoder. A 404 or a
    	 * failed decode returns null; any other status throws.
    	 */
    	private HTRawImage readHTFullInfoFrame(String sessionId, int width, int height, int camera) throws ClientProtocolException, IOException, SocketTimeoutException, IllegalStateException
        {
            try 
            {
        		URI uri = new URI(baseUri+"/image_req?sessionid="+sessionId+(isH264Stream==false ? "&resolution="+width+"x"+height : "")+"&info=1&conditional_refresh=0&color=1&camera="+camera);
        		Log.i(TAG, uri.toString());
        		HTRawImage result = null;
        		
                HttpResponse httpResponse = get(uri);

                StatusLine statusLine = httpResponse.getStatusLine();
                int statusCode = statusLine.getStatusCode();
                if (statusCode == HttpStatus.SC_OK) 
                {
                	ImageResponseMultipartDecoder irmd = new ImageResponseMultipartDecoder();
                	if (irmd.decode(httpResponse.getEntity().getContent(), "ISO-8859-1", MAX_IMAGE_SIZE))
                	{
	            		setDestinationWidth(irmd.getDestinationWidth());
	            		setDestinationHeight(irmd.getDestinationHeight());
	            		synchronized (HTConnector.this)
	            		{
	            			setWidth(irmd.getWidth());
	            			setHeight(irmd.getHeight());
	            			createBitmapDataArray(irmd.getWidth(), irmd.getHeight());
	            		}
                		
	            		HttpEntity entity = httpResponse.getEntity();
	            		entity.consumeContent();
	            		
	                	result = irmd.getRawImage();
                	}
                } 
                else if (statusCode == HttpStatus.SC_NOT_FOUND) 
                {
                	// no image: return null
                } 
                else 
                {
                    throw new ClientProtocolException(statusLine.toString());
                }

            	return result;
            } 
            catch (URISyntaxException uriSyntaxException) 
            {
            	throw new RuntimeException(uriSyntaxException);
            }
        }
    	
    	/**
    	 * Reads the whole body into an array sized from Content-Length. Header names are compared
    	 * case-sensitively, so a header spelled in other case leaves the length at -1, which
    	 * throws. For example, Content-Length 12345 allocates 12345 bytes.
    	 */
    	private HTRawImage readHTDiffFrame(String sessionId, int width, int height, int camera) throws ClientProtocolException, IOException, SocketTimeoutException, IllegalStateException
        {
            try 
            {
        		URI uri = new URI(baseUri+"/image_req?sessionid="+sessionId+(isH264Stream==false ? "&resolution="+width+"x"+height : "")+"&conditional_refresh=1&info=0&color=1&camera="+camera);
        		HTRawImage result = null;
        		
                HttpResponse httpResponse = get(uri);

                StatusLine statusLine = httpResponse.getStatusLine();
                int statusCode = statusLine.getStatusCode();
                if (statusCode == HttpStatus.SC_OK) 
                {
                	String contentTypeStr = null;
    	            Header[] headers = httpResponse.getAllHeaders();
    	            if (headers.length == 0) throw new ClientProtocolException("Can't read content-length.");
    	            int contentLength = -1;
    	            for (Header h : headers)
    	            {
    	            	if (h.getName().compareTo("Content-Length") == 0)
    	            	{
    	            		contentLength = Integer.valueOf(h.getValue());
    	            	}
    	            	else if (h.getName().compareTo("Content-Type") == 0)
    	            	{
    	            		contentTypeStr = h.getValue();
    	            	}
    	            }

                    if (contentLength == -1) 
    	            {
    	            	throw new ClientProtocolException("Can't read content-length.");
    	            }

        			byte [] rawImageData = new byte[contentLength];

                	HttpEntity entity = httpResponse.getEntity();
                	readAsBytes(entity.getContent(), rawImageData);

                	entity.consumeContent();

                	result = new HTRawImage();
                	result.setData(rawImageData);
                	result.setType(contentTypeStr);
                } 
                else if (statusCode == HttpStatus.SC_NOT_FOUND) 
                {
                	// The 404 body is drained so the connection can be reused, and null is
                	// returned.
                	Log.e(TAG, "Received 404 for getDiffFrame!");
                	HttpEntity entity = httpResponse.getEntity();
                	entity.getContent();
                	entity.consumeContent();
                } 
                else 
                {
                    throw new ClientProtocolException(statusLine.toString());
                }

            	return result;
            } 
            catch (URISyntaxException uriSyntaxException) 
            {
            	throw new RuntimeException(uriSyntaxException);
            }
        }
    }


	public int getDestinationWidth() 
	{
		return destinationWidth;
	}

	public void setDestinationWidth(int destinationWidth) 
	{
		this.destinationWidth = destinationWidth;
	}

	public int getDestinationHeight() 
	{
		return destinationHeight;
	}

	public void setDestinationHeight(int destinationHeight) 
	{
		this.destinationHeight = destinationHeight;
	}
	
    @Override
    public boolean keepSessionAlive(String sessionId) throws IOException
    { 
    	// true on 200 or 204, as executeRequest decides.
    	String strRequest = "keepsessionalive_req?sessionid="+sessionId;
    	return executeRequest(strRequest);
    }
    
    public int getWidth()
    {
    	return this.width;
    }
    
    public void setWidth(int width)
    {
    	this.width = width;
    }
    
    public int getHeight()
    {
    	return this.height;
    }
    
    public void setHeight(int height)
    {
    	this.height = height;
    }
    
    public String getBaseUri()
    {
    	return this.baseUri;
    }

	public boolean isThreadStarted() {
		return threadStarted;
	}

	public void setThreadStarted(boolean threadStarted) {
		this.threadStarted = threadStarted;
	}
}
