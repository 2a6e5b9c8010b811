// Stands in for an FT2 device's RTSP server (protocols.md §3): OPTIONS, DESCRIBE (Digest auth with the numeric user
// id, SDP with a=x-encoder), SETUP (RTP interleaved on the TCP connection), PLAY, GET_PARAMETER, TEARDOWN; then RTP
// carrying "HBOX" records: H.264 it encodes with JCodec from a picture showing the camera number, and G.711 A-law of
// a tone. Started with its Ft2Device (rtsp.start(port)), whose cameras, users and camera resolution it serves.
// Archive (§3.5): /still?camera=NN&time=... and /rec?camera=NN&from=... of a time the device's recordings hold,
// their pictures stamped from that time on.
package stubs;

import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Ft2Rtsp {
	public static final String REALM = "FT2";
	public static final int TONE_HZ = 1000;
	// 3x5 digits, three bits a row, top row first
	private static final int[] FONT = {0x7B6F, 0x2C97, 0x73E7, 0x73CF, 0x5BC9, 0x79CF, 0x79EF, 0x7249, 0x7BEF, 0x7BCF};

	public int fps = 10; // a divisor of 50: audio goes out every 20 ms
	public volatile boolean sending = true; // false: no more RTP, the connection stays open
	// every request received, as "<method> <uri>"
	public final List<String> got = Collections.synchronizedList(new ArrayList<>());

	private final Ft2Device device;
	private ServerSocket server;
	private final List<Socket> clients = Collections.synchronizedList(new ArrayList<>());

	public Ft2Rtsp(Ft2Device device) {
		this.device = device;
	}

	public int start(int port) throws IOException {
		server = Ft2Device.listen(port, clients, this::serve);
		return server.getLocalPort();
	}

	public void stop() throws IOException {
		if (server != null)
			server.close();
		synchronized (clients) {
			for (Socket s : clients)
				s.close();
		}
	}

	// The picture of a camera: its number, white on dark blue
	public static Picture picture(int number, int w, int h) {
		Picture p = Picture.create(w, h, ColorSpace.YUV420J);
		byte[] y = p.getPlaneData(0), u = p.getPlaneData(1), v = p.getPlaneData(2);
		Arrays.fill(y, (byte) -68);
		Arrays.fill(u, (byte) 40);
		Arrays.fill(v, (byte) -20);
		String text = Integer.toString(number);
		int s = h / 8 & ~1, x0 = (w - (4 * text.length() - 1) * s) / 2 & ~1, y0 = (h - 5 * s) / 2 & ~1;
		for (int r = 0; r < 5 * s; r++)
			for (int c = 0; c < (4 * text.length() - 1) * s; c++)
				if (c / s % 4 < 3 && (FONT[text.charAt(c / s / 4) - '0'] >> 14 - r / s * 3 - c / s % 4 & 1) != 0) {
					y[(y0 + r) * w + x0 + c] = 107;
					u[(y0 + r) / 2 * (w / 2) + (x0 + c) / 2] = v[(y0 + r) / 2 * (w / 2) + (x0 + c) / 2] = 0;
				}
		return p;
	}

	private void serve(Socket s) {
		String nonce = Long.toHexString(new Random().nextLong() & Long.MAX_VALUE);
		int session = new Random().nextInt(Integer.MAX_VALUE), camera = -1;
		long asked = 0;
		boolean[] playing = {false};
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
			OutputStream out = s.getOutputStream();
			for (String line; (line = in.readLine()) != null;) {
				if (line.isEmpty())
					continue;
				String[] request = line.split(" ");
				Map<String, String> h = new HashMap<>();
				for (String l; !(l = in.readLine()).isEmpty();)
					h.put(l.substring(0, l.indexOf(':')), l.substring(l.indexOf(':') + 1).trim());
				got.add(request[0] + " " + request[1]);
				String head = "CSeq: " + h.get("CSeq") + "\r\n", body = "";
				String status = "200 OK";
				switch (request[0]) {
					case "DESCRIBE":
						Matcher m = Pattern.compile("camera=(\\d+)").matcher(request[1]);
						int cam = m.find() ? Integer.parseInt(m.group(1)) : -1;
						Ft2Device.User u = h.containsKey("Authorization") ? user(h.get("Authorization"), nonce) : null;
						asked = askedTime(request[1]);
						if (cam < 0 || cam >= device.cameras.size() || asked < 0 || asked > 0 && !recorded(cam, asked)) {
							status = "404 Not Found";
						} else if (!h.containsKey("Authorization")) {
							status = "401 Unauthorized";
							head += "WWW-Authenticate: Digest realm=\"" + REALM + "\", nonce=\"" + nonce + "\"\r\n";
						} else if (u == null || cam >= u.rights.length || (u.rights[cam] & 1) == 0) {
							status = "403 Forbidden";
						} else {
							camera = cam;
							body = sdp(device.cameras.get(camera));
							head += "Content-Base: " + request[1] + "\r\nContent-Type: application/sdp\r\nContent-Length: " + body.length() + "\r\n";
						}
						break;
					case "SETUP":
						if (camera < 0 || !h.getOrDefault("Transport", "").contains("interleaved"))
							status = "461 Unsupported Transport";
						else
							head += "Transport: RTP/AVP/TCP;unicast;interleaved=0-1\r\nSession: " + session + ";timeout=60\r\n";
						break;
					case "PLAY":
						head += "Session: " + session + "\r\n";
						break;
					case "TEARDOWN":
						playing[0] = false;
						break;
					case "OPTIONS":
						head += "Public: OPTIONS, DESCRIBE, SETUP, PLAY, GET_PARAMETER, TEARDOWN\r\n";
					case "GET_PARAMETER":
						break;
					default:
						status = "501 Not Implemented";
				}
				synchronized (out) {
					out.write(("RTSP/1.0 " + status + "\r\n" + head + "\r\n" + body).getBytes(StandardCharsets.ISO_8859_1));
				}
				if (request[0].equals("PLAY") && camera >= 0 && !playing[0]) {
					playing[0] = true;
					int index = camera;
					long offset = asked == 0 ? 0 : asked - System.currentTimeMillis();
					new Thread(() -> play(out, index, playing, offset)).start();
				}
			}
		} catch (IOException | RuntimeException e) {
			// client gone
		} finally {
			playing[0] = false;
		}
	}

	// The time an archive URL asks for (time= or from=) in epoch ms; 0 for live, -1 if it is no time
	private static long askedTime(String uri) {
		Matcher m = Pattern.compile("(?:time|from)=([-\\d]+)").matcher(uri);
		try {
			return m.find() ? new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss").parse(m.group(1)).getTime() : 0;
		} catch (ParseException e) {
			return -1;
		}
	}

	// Whether one of the device's recordings of the camera holds the time
	private boolean recorded(int camera, long time) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(time);
		int s = c.get(Calendar.HOUR_OF_DAY) * 3600 + c.get(Calendar.MINUTE) * 60 + c.get(Calendar.SECOND);
		for (Ft2Device.Recording r : device.recordings)
			if (r.camera == camera && r.year == c.get(Calendar.YEAR) % 100 && r.month == c.get(Calendar.MONTH) + 1
					&& r.day == c.get(Calendar.DAY_OF_MONTH) && r.start[0] * 3600 + r.start[1] * 60 + r.start[2] <= s
					&& s <= r.end[0] * 3600 + r.end[1] * 60 + r.end[2])
				return true;
		return false;
	}

	// Digest: username = user id, response = MD5(MD5(id:realm:password):nonce:MD5(DESCRIBE:uri))
	private Ft2Device.User user(String authorization, String nonce) {
		Map<String, String> p = new HashMap<>();
		for (Matcher m = Pattern.compile("(\\w+)=\"([^\"]*)\"").matcher(authorization); m.find();)
			p.put(m.group(1), m.group(2));
		Ft2Device.User u = device.user(p.get("username").matches("\\d+") ? Integer.parseInt(p.get("username")) : -1);
		return u != null && Ft2Device.md5(Ft2Device.md5(u.id + ":" + REALM + ":" + u.password) + ":" + nonce + ":"
				+ Ft2Device.md5("DESCRIBE:" + p.get("uri"))).equals(p.get("response")) ? u : null;
	}

	private static String sdp(Ft2Device.Camera c) {
		String sdp = "v=0\r\no=- 0 0 IN IP4 127.0.0.1\r\ns=" + c.name + "\r\nt=0 0\r\nm=video 0 RTP/AVP 96\r\na=rtpmap:96 H264/90000\r\n";
		if (c.codec == 0x17)
			sdp += "m=audio 0 RTP/AVP 8\r\na=rtpmap:8 PCMA/8000\r\n";
		return sdp + "a=x-encoder:" + Integer.toHexString(c.codec) + "\r\na=control:*\r\n";
	}

	// Every 20 ms 160 A-law samples (codec 0x17), every 50 / fps ticks a video frame; one GOP of fps frames, encoded once.
	// Frame times are now + offset (the archive time asked for, from the start on).
	private void play(OutputStream out, int camera, boolean[] playing, long offset) {
		Ft2Device.Camera c = device.cameras.get(camera);
		String[] size = c.resolution.split("x");
		Picture picture = picture(camera + 1, Integer.parseInt(size[0]), Integer.parseInt(size[1]));
		H264Encoder encoder = H264Encoder.createH264Encoder();
		encoder.setKeyInterval(fps);
		byte[][] gop = new byte[fps][];
		int[] seq = {0};
		long next = System.currentTimeMillis();
		try {
			for (int tick = 0, n = 0; playing[0]; tick++) {
				long ms = System.currentTimeMillis();
				if (sending && tick % (50 / fps) == 0) {
					int f = tick / (50 / fps) % fps;
					if (gop[f] == null) {
						ByteBuffer b = encoder.encodeFrame(picture, ByteBuffer.allocate(encoder.estimateBufferSize(picture))).getData();
						gop[f] = new byte[b.remaining()];
						b.get(gop[f]);
					}
					sendFrame(out, seq, gop[f], ms + offset);
				}
				if (sending && c.codec == 0x17) {
					byte[] a = new byte[20 + 160]; // a 20-byte header (first u32 not 1), then the samples
					for (int i = 20; i < a.length; i++, n++)
						a[i] = alaw((int) (8000 * Math.sin(2 * Math.PI * TONE_HZ * n / 8000)));
					sendGroup(out, seq, 8, hbox(6, a, 0, a.length, ms));
				}
				next += 20;
				Thread.sleep(Math.max(0, next - System.currentTimeMillis()));
			}
		} catch (IOException | InterruptedException e) {
			// client gone
		}
	}

	// SPS and PPS (NAL types 7, 8) as one group of header records, then the slice as an I- (IDR) or P-frame record
	private static void sendFrame(OutputStream out, int[] seq, byte[] nals, long ms) throws IOException {
		ByteArrayOutputStream header = new ByteArrayOutputStream();
		int i = 0;
		while ((nals[i + 4] & 0x1F) == 7 || (nals[i + 4] & 0x1F) == 8) {
			int end = i + 4;
			while (end < nals.length && !(nals[end] == 0 && nals[end + 1] == 0 && nals[end + 2] == 0 && nals[end + 3] == 1))
				end++;
			header.write(hbox(5, nals, i, end - i, ms));
			i = end;
		}
		if (header.size() > 0)
			sendGroup(out, seq, 96, header.toByteArray());
		sendGroup(out, seq, 96, hbox((nals[i + 4] & 0x1F) == 5 ? 1 : 2, nals, i, nals.length - i, ms));
	}

	// [version 8 | type][0][u24 LE length][u16 LE ms][u32 LE seconds][5 x 0] payload
	private static byte[] hbox(int type, byte[] data, int off, int len, long ms) {
		return ByteBuffer.allocate(16 + len).order(ByteOrder.LITTLE_ENDIAN).put((byte) (0x80 | type)).put((byte) 0)
				.putShort((short) len).put((byte) (len >> 16)).putShort((short) (ms % 1000)).putInt((int) (ms / 1000))
				.put(new byte[5]).put(data, off, len).array();
	}

	// RTP packets of up to 1400 bytes, interleaved on channel 0; the marker on the group's last packet
	private static void sendGroup(OutputStream out, int[] seq, int payloadType, byte[] group) throws IOException {
		for (int off = 0; off < group.length; off += 1400) {
			int n = Math.min(1400, group.length - off);
			ByteBuffer b = ByteBuffer.allocate(16 + n).put((byte) '$').put((byte) 0).putShort((short) (12 + n))
					.put((byte) 0x80).put((byte) ((off + n == group.length ? 0x80 : 0) | payloadType))
					.putShort((short) seq[0]++).putInt((int) (System.currentTimeMillis() * 90)).putInt(0x46543200)
					.put(group, off, n);
			synchronized (out) {
				out.write(b.array());
			}
		}
	}

	// G.711 A-law of a 16-bit sample
	static byte alaw(int pcm) {
		int mask = pcm >= 0 ? 0xD5 : 0x55, v = pcm >= 0 ? pcm >> 3 : (-pcm - 1) >> 3, seg = 0;
		while (seg < 8 && v >= 0x20 << seg)
			seg++;
		if (seg == 8)
			return (byte) (0x7F ^ mask);
		return (byte) ((seg << 4 | (seg < 2 ? v >> 1 : v >> seg) & 0xF) ^ mask);
	}
}
