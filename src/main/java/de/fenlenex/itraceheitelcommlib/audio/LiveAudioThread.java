/*
 * Streams live audio from the server on its own thread. It sends a stop request and then a start
 * request through the connector's HTTP client. It reads Speex narrowband blocks from the start
 * response body, decodes each one and writes the PCM to an AudioTrack. This continues until
 * stopAudio clears the shared volatile flag or the stream fails, and a final stop request is then
 * sent.
 */
package de.fenlenex.itraceheitelcommlib.audio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import com.ralretix.itrace.codec.audio.FrequencyBand;
import com.ralretix.itrace.codec.audio.SpeexDecoder;

import de.fenlenex.itraceheitelcommlib.viewer.HTConnector;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;

public class LiveAudioThread extends Thread{

	public final String TAG = "Draririx-"+LiveAudioThread.class.getSimpleName();
	
	/**
	 * Volatile so that the write from stopAudio, made on another thread, is seen by the read loop.
	 */
	private volatile boolean running = false;
	private final AudioTrack audioTrack;
	private SpeexDecoder speexDecoder;

    private HTConnector htConnector = null;
	
	private final String sessionId;
	
	public LiveAudioThread(HTConnector connector, String sessionId)
	{
		super();
		this.sessionId = sessionId;
        htConnector = connector;
		
		speexDecoder = new SpeexDecoder(FrequencyBand.NARROW_BAND);
		
		// 8000 Hz mono 16-bit PCM. The 4096-byte buffer holds 2048 samples, about 256 ms.
		audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 8000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, 4096, AudioTrack.MODE_STREAM);
	}
	
	@Override
	public void run() {
		audioTrack.play();
		running = true;
			
		Log.i(TAG, "Starting LiveAudioThread");
		
		try 
		{
			// Send stop request to ensure we are not connected
			URI requestUri  = new URI(htConnector.getBaseUri() + "/liveaudio_req?sessionid=" + sessionId + "&function=stop");
	        HttpUriRequest request = new HttpGet(requestUri);
	        DefaultHttpClient httpClient = htConnector.buildHttpClient();
	        // The same client is reused for the start request below.
	        httpClient.execute(request);
			
	        // Send start request
	        requestUri  = new URI(htConnector.getBaseUri() + "/liveaudio_req?sessionid=" + sessionId + "&function=start");
	        request = new HttpGet(requestUri);
            HttpResponse response = httpClient.execute(request);
            // Any status other than 200 skips streaming and goes straight to the cleanup stop
            // request.
            if(response.getStatusLine().getStatusCode() == 200)
            {
            	DataInputStream inputStreamAudio = new DataInputStream(response.getEntity().getContent());
            	
            	
            	byte[] sBuffer = new byte[38]; // One encoded Speex block per read, decoded to 160 samples
				
				
	            while(running) 
	            {
	            	inputStreamAudio.readFully(sBuffer); // the whole block, an EOFException at the stream's end
	            	short[] audioData = speexDecoder.decode(sBuffer);
	            	

					// 160 samples at 8000 Hz is 20 ms of audio per decoded block.
					audioTrack.write(audioData,0,	160);
	           
	            }
			}	
		}
		catch(URISyntaxException e)
		{
			// DO nothing
		}
		catch(IOException e)
		{
			// Do nothing
		}
        
        
		// Reached on a requested stop, on a non-200 response, or after any IOException, including
		// the EOFException at the stream's end, since the catches swallow errors.
		running = false;
		Log.i(TAG, "Exiting LiveAudioThread");
		
		
		// Clean up connection
		try 
		{
			// Send stop request to ensure we are not connected
			URI requestUri  = new URI(htConnector.getBaseUri() + "/liveaudio_req?sessionid=" + sessionId + "&function=stop");
	        HttpUriRequest request = new HttpGet(requestUri);
	        DefaultHttpClient httpClient = htConnector.buildHttpClient();
            // Sent with a fresh client whether streaming ended normally or by error.
            httpClient.execute(request);
		}
		catch(URISyntaxException e)
		{
			// DO nothing
		}
		catch(IOException e)
		{
			// Do nothing
		}
	}
	
	/**
	 * Blocks the caller until run returns. The flag is only rechecked after a full block is read,
	 * so this can wait on the network. It must not be called from this thread itself, because join
	 * would then never return.
	 */
	public void stopAudio()
	{
		running = false;
		try {
			this.join();
		} catch (InterruptedException e) {
			// The interrupt is swallowed, so the method can return before the thread has finished.
			e.printStackTrace();
		}
	}
}
