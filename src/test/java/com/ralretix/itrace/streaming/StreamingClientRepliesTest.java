/*
 * Runs the streaming client's RTSP exchange against a one-connection loopback server whose replies
 * come from a per-test Answer. serve opens the socket and starts a reader thread that splits each
 * request at its blank line, records it in got, then hands it to the answer. start builds a fresh
 * client whose event handler appends "kind context" strings to events, and await polls that list.
 * Each test must call serve before start, and tearDown stops both client and server so that every
 * test begins on a new port.
 */
package com.ralretix.itrace.streaming;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// The RTSP exchange against a small server whose replies differ from the FT2 stand-in's
@RunWith(RobolectricTestRunner.class)
public class StreamingClientRepliesTest {
	/**
	 * DESCRIBE body; describe() takes its Content-Length from SDP.length(), which equals the byte
	 * count because every character is ASCII and is written as ISO-8859-1.
	 */
	static final String SDP = "v=0\r\nm=video 0 RTP/AVP 96\r\na=rtpmap:96 H264/90000\r\na=x-encoder:17\r\n";

	/**
	 * Synchronized because the client's callbacks append from its own thread while the test thread
	 * reads; each entry looks like "started ctx", ctx being the context passed to
	 * setStreamingEventHandler.
	 */
	final List<String> events = Collections.synchronizedList(new ArrayList<String>());
	// every request: its lines joined with '\n'
	final List<String> got = Collections.synchronizedList(new ArrayList<String>());
	ServerSocket server;
	StreamingClient client;

	/**
	 * Writes the reply to one request; the socket is passed so an answer can also close or reset
	 * the connection.
	 */
	interface Answer {
		void answer(String request, Socket s, OutputStream out) throws Exception;
	}

	// Serves one connection, answering each request; returns the URL of a live stream there
	String serve(final Answer answer) throws IOException {
		server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		new Thread(() -> {
			// accept runs once, so only the first connection is served; the socket closes when the
			// client hangs up or an answer throws.
			try (Socket s = server.accept()) {
				BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
				// Each line read here starts a request; the inner loop gathers header lines up to
				// the blank line, so the stored text has no trailing empty line.
				for (String line; (line = in.readLine()) != null;) {
					StringBuilder request = new StringBuilder(line);
					for (String h; (h = in.readLine()) != null && !h.isEmpty();)
						request.append('\n').append(h);
					// Recorded before answering, so once an event arrives every request that led
					// to it is already in got.
					got.add(request.toString());
					answer.answer(request.toString(), s, s.getOutputStream());
				}
			} catch (Exception e) {
				// client gone
			}
		}).start();
		// Tests check that each request line carries exactly this URL.
		return "rtsp://127.0.0.1:" + server.getLocalPort() + "/live?camera=0";
	}

	/**
	 * Flushing sends each write at once, which lets a reply be split into parts that arrive apart.
	 */
	static void write(OutputStream out, String text) throws IOException {
		out.write(text.getBytes(StandardCharsets.ISO_8859_1));
		out.flush();
	}

	static String describe() {
		// The fixed CSeq values follow the expected order: 0 OPTIONS, 1 the refused DESCRIBE, 2
		// the authorized DESCRIBE, 3 SETUP, 4 PLAY.
		return "RTSP/1.0 200 OK\r\nCSeq: 2\r\nContent-Type: application/sdp\r\nContent-Length: " + SDP.length() + "\r\n\r\n" + SDP;
	}

	static String setup(String session) {
		// interleaved=0-1 carries RTP and RTCP over the RTSP connection; the session id is
		// followed by the ;timeout=60 parameter.
		return "RTSP/1.0 200 OK\r\nCSeq: 3\r\nTransport: RTP/AVP/TCP;unicast;interleaved=0-1\r\nSession: " + session + ";timeout=60\r\n\r\n";
	}

	/**
	 * Clears events so a second start in one test sees only its own; the NALU receiver ignores
	 * data, and setUrl must succeed before start's result is returned.
	 */
	boolean start(String url) {
		events.clear();
		client = new StreamingClient((buf, len, pts, info) -> { }, new StreamInformation());
		client.setStreamingEventHandler(new IStreamingEvents() {
			public void onStreamStarted(Object stream) { events.add("started " + stream); }
			public void onStreamStopped(Object stream) { events.add("stopped " + stream); }
			public void onStreamingItemReceived(StreamingItem type, Object data) { }
			public void onStreamBufferOverflow(Object stream) { events.add("overflow " + stream); }
			public void onStreamTimeout(Object stream) { events.add("timeout " + stream); }
			public void onStreamCommunicationError(Object stream) { events.add("error " + stream); }
		}, "ctx");
		assertTrue(client.setUrl(url, "1", "1234"));
		return client.start();
	}

	// Waits up to 3 s (the stream's own timeout comes after 5 s)
	void await(String event) throws Exception {
		// 60 polls of 50 ms make the 3 s limit.
		for (int i = 0; i < 60 && !events.contains(event); i++)
			Thread.sleep(50);
		assertTrue(event + " in " + events, events.contains(event));
	}

	void stop() throws IOException {
		client.stop();
		server.close();
	}

	/**
	 * Runs stop only when a test got as far as building a client; stop also closes the server.
	 */
	@After
	public void tearDown() throws IOException {
		if (client != null)
			stop();
	}

	/**
	 * The server sends nonce before realm, no Content-Base, a lettered session id, and a PLAY
	 * reply in two writes.
	 */
	@Test
	public void digestInAnyOrderNoContentBaseLetteredSessionAndASplitPlayReplyStillPlay() throws Exception {
		String url = serve((request, s, out) -> {
			if (request.startsWith("OPTIONS"))
				write(out, "RTSP/1.0 200 OK\r\nCSeq: 0\r\n\r\n");
			else if (request.startsWith("DESCRIBE") && !request.contains("Authorization"))
				write(out, "RTSP/1.0 401 Unauthorized\r\nCSeq: 1\r\nWWW-Authenticate: Digest nonce=\"bm9uY2U=\", realm=\"FT2\"\r\n\r\n");
			else if (request.startsWith("DESCRIBE"))
				write(out, describe());
			else if (request.startsWith("SETUP"))
				write(out, setup("0012AB"));
			else if (request.startsWith("PLAY")) {
				// The header block ends only with the second write 200 ms later, so the client
				// must keep reading across the pause instead of taking the first part as the whole
				// reply.
				write(out, "RTSP/1.0 200 OK\r\nCSeq: 4\r\n");
				Thread.sleep(200);
				write(out, "Session: 0012AB\r\n\r\n");
			}
		});
		assertTrue(start(url));
		await("started ctx");
		List<String> requests = new ArrayList<String>();
		// Each request becomes its method name, plus " elsewhere" if its line lacks the URL
		// followed by a space, so the expected list also proves every request used the given URL.
		for (String r : got)
			requests.add(r.substring(0, r.indexOf(' ')) + (r.contains(url + " ") ? "" : " elsewhere"));
		assertEquals("[OPTIONS, DESCRIBE, DESCRIBE, SETUP, PLAY]", requests.toString());
		// The authorized DESCRIBE names realm before nonce, the reverse of the 401's order, with
		// both values quoted as received.
		assertTrue(got.get(2), got.get(2).contains("realm=\"FT2\", nonce=\"bm9uY2U=\""));
		assertTrue(got.get(4), got.get(4).contains("\nSession: 0012AB"));
		// The split reply must raise no error or timeout, only the start.
		assertEquals("[started ctx]", events.toString());
	}

	@Test
	public void failuresReachTheReceiverWithItsContext() throws Exception {
		// nobody listens
		String url = serve((request, s, out) -> { });
		// Closing before start leaves the port refusing connections: start returns false and the
		// error still arrives.
		server.close();
		assertFalse(start(url));
		await("error ctx");

		// the device refuses the stream
		stop();
		// The connection succeeds, so start returns true; the 404 to DESCRIBE then yields the
		// error event.
		assertTrue(start(serve((request, s, out) -> write(out, request.startsWith("OPTIONS")
				? "RTSP/1.0 200 OK\r\nCSeq: 0\r\n\r\n" : "RTSP/1.0 404 Not Found\r\nCSeq: 1\r\n\r\n"))));
		await("error ctx");
		// Exactly one event: a refused stream never reports started.
		assertEquals("[error ctx]", events.toString());

		// the connection is reset while the stream plays
		stop();
		assertTrue(start(serve((request, s, out) -> {
			if (request.startsWith("OPTIONS"))
				write(out, "RTSP/1.0 200 OK\r\nCSeq: 0\r\n\r\n");
			else if (request.startsWith("DESCRIBE"))
				write(out, describe());
			else if (request.startsWith("SETUP"))
				write(out, setup("1"));
			else if (request.startsWith("PLAY")) {
				write(out, "RTSP/1.0 200 OK\r\nCSeq: 4\r\nSession: 1\r\n\r\n");
				// The pause lets the client report started before the reset.
				Thread.sleep(300);
				// SO_LINGER with 0 makes close send a reset instead of an orderly end of stream.
				s.setSoLinger(true, 0);
				s.close();
			}
		})));
		await("error ctx");
		// The reset while playing must arrive as an error after the start, not as a stop or
		// timeout.
		assertEquals("[started ctx, error ctx]", events.toString());
	}
}
