// Stands in for a CAMDISK device ("DrariRix VideoGateway"): the Draririx web API over HTTP (protocols.md §1),
// its info requests, the ptz/relay/arm commands, live pictures (image_req: JPEGs it draws, the first answer
// multipart), live audio (liveaudio_req: Speex narrow-band frames of a tone) and its archive (§1.3, §1.6: a few
// recorded pictures of every track, some of them events; archive passwords if set). Listens on 127.0.0.1 only.
// Plain sockets, not com.sun.net.httpserver: the app reads "Content-Length" and "Content-Type" case-sensitively.
package stubs;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;

import javax.imageio.ImageIO;

import org.xiph.speex.SpeexEncoder;

public class CamdiskDevice {
	public static class Camera {
		public String name = "";
		public boolean active = true;
		public String source = "ipcamera";	// or "analogue"
		public boolean ptz;
		public boolean h264;
		public String ptzFunction;	// last ptz_req function (a move, or "gotopresetno")
		public int preset;

		public Camera(String name, boolean ptz) {
			this.name = name;
			this.ptz = ptz;
		}
	}

	public static class Relay {
		public String name;
		public String function = "latch";	// latch, momentary, arming, alarm, ...
		public int holdTime = 1;
		public boolean closed;

		public Relay(String name) {
			this.name = name;
		}
	}

	public String name = "CAMDISK";
	public String serial = "CD000001";
	public String webapiVersions = "1.0,1.6";
	public String triggerMode = "software";
	public final List<Camera> cameras = new ArrayList<>();
	public final List<Relay> relays = new ArrayList<>();
	/** user name to password; empty = no authentication */
	public final Map<String, String> users = new HashMap<>();
	public boolean armed;
	/** times of the recorded pictures of every track, in order */
	public final List<Date> recorded = new ArrayList<>();
	/** event times (recorded pictures) and their reasons */
	public final TreeMap<Date, String> events = new TreeMap<>();
	/** archive passwords; null: none needed */
	public String archivePassword1, archivePassword2;
	/** the user's live-audio right */
	public boolean liveAudio = true;
	/** every request as "name_req?query", in order of arrival */
	public final List<String> requests = Collections.synchronizedList(new ArrayList<>());

	private final Set<String> sessions = new HashSet<>();
	private int nextSession = 1;
	private int archivePicture;	// index in recorded of the archive picture sent last
	private final SimpleDateFormat time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	private ServerSocket server;
	private final List<Socket> clients = Collections.synchronizedList(new ArrayList<>());

	/** two cameras (the second PTZ), two relays, user admin/secret, five pictures 10 s apart from 2024-05-01 13:45:00, two of them events */
	public static CamdiskDevice sample() {
		CamdiskDevice d = new CamdiskDevice();
		d.cameras.add(new Camera("Gate", false));
		d.cameras.add(new Camera("Yard", true));
		d.relays.add(new Relay("Light"));
		d.relays.add(new Relay("Door"));
		d.users.put("admin", "secret");
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(2024, Calendar.MAY, 1, 13, 45, 0);
		for (int i = 0; i < 5; i++, c.add(Calendar.SECOND, 10))
			d.recorded.add(c.getTime());
		d.events.put(d.recorded.get(1), "motion");
		d.events.put(d.recorded.get(3), "input 1");
		return d;
	}

	/** @return the port listened on (0 = a free one) */
	public int start(int port) throws IOException {
		server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		new Thread(() -> {
			try {
				while (true) {
					Socket s = server.accept();
					clients.add(s);
					new Thread(() -> serve(s)).start();
				}
			} catch (IOException e) {
				// closed
			}
		}).start();
		return server.getLocalPort();
	}

	public void stop() {
		try {
			server.close();
			synchronized (clients) {
				for (Socket s : clients)
					s.close();
			}
		} catch (IOException e) {
			// already closed
		}
	}

	/** HTTP/1.1 GET requests, kept alive until the client closes or an audio stream ends */
	private void serve(Socket s) {
		try {
			InputStream in = new BufferedInputStream(s.getInputStream());
			OutputStream out = s.getOutputStream();
			String line;
			while ((line = readLine(in)) != null && !line.isEmpty()) {
				String auth = null;
				for (String h = readLine(in); h != null && !h.isEmpty(); h = readLine(in))
					if (h.regionMatches(true, 0, "Authorization:", 0, 14))
						auth = h.substring(14).trim();
				if (!handle(line.split(" ")[1], auth, out))
					break;
			}
			s.close();
		} catch (IOException | InterruptedException e) {
			// client gone
		}
	}

	private static String readLine(InputStream in) throws IOException {
		StringBuilder sb = new StringBuilder();
		for (int c = in.read(); c != '\n'; c = in.read()) {
			if (c < 0)
				return null;
			if (c != '\r')
				sb.append((char) c);
		}
		return sb.toString();
	}

	/** @return false when the connection ends after the answer */
	private boolean handle(String target, String authorization, OutputStream out) throws IOException, InterruptedException {
		int qm = target.indexOf('?');
		String req = target.substring(1, qm < 0 ? target.length() : qm);
		String query = qm < 0 ? null : target.substring(qm + 1);
		requests.add(query == null ? req : req + "?" + query);
		Map<String, String> q = new HashMap<>();
		if (query != null)
			for (String kv : query.split("&")) {
				String[] p = kv.split("=", 2);
				q.put(p[0], p.length > 1 ? URLDecoder.decode(p[1], "ISO-8859-1") : "");
			}
		Map<String, Object> body = new LinkedHashMap<>();
		String headers = "";
		int status;
		synchronized (this) {
			if (!authorized(authorization)) {
				headers = "WWW-Authenticate: Basic realm=\"" + name + "\"\r\n";
				status = 401;
			} else if (req.equals("deviceinfo_req") || req.equals("connect_req")) {
				status = 200;
				deviceInfo(req, body);
			} else if (!sessions.contains(q.get("sessionid"))) {
				status = 403;
			} else {
				status = answer(req, q, body);
			}
		}
		if (status == 200 && req.equals("image_req"))
			return image(q, out);
		if (status == 200 && req.equals("sitearchiveimage_req")) {
			multipart(out, body, picture(number(body.get("picnumber").toString()), 256, 192));
			return true;
		}
		if (status == 200 && req.equals("liveaudio_req")) {
			audio(out);
			return false;
		}
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, Object> e : body.entrySet())
			sb.append(e.getKey()).append('=').append(e.getValue()).append("\r\n");
		send(out, status, headers + "Content-Type: text/plain\r\n", sb.toString().getBytes(StandardCharsets.ISO_8859_1));
		return true;
	}

	/** headers and body in one write (the multipart decoder needs the boundary line in its first read) */
	private static void send(OutputStream out, int status, String headers, byte[] body) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		b.write(("HTTP/1.1 " + status + (status < 300 ? " OK" : " Error") + "\r\n" + headers + "Content-Length: "
				+ body.length + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
		b.write(body);
		out.write(b.toByteArray());
		out.flush();
	}

	/** a picture of the asked resolution; with info=1 multipart: its properties, then the picture */
	private boolean image(Map<String, String> q, OutputStream out) throws IOException {
		String[] wh = q.getOrDefault("resolution", "").split("x");
		int w = number(wh[0]), h = wh.length == 2 ? number(wh[1]) : -1;
		if (w <= 0 || h <= 0) {
			send(out, 400, "", new byte[0]);
			return true;
		}
		byte[] jpeg = picture(number(q.get("camera")), w, h);
		if (!"1".equals(q.get("info"))) {
			send(out, 200, "Content-Type: image/vnd.htjpeg\r\n", jpeg);
			return true;
		}
		Map<String, Object> props = new LinkedHashMap<>();
		props.put("resolution", w + "x" + h);
		props.put("destinationresolution", w + "x" + h);
		multipart(out, props, jpeg);
		return true;
	}

	/** a multipart answer: the properties, then the picture */
	private static void multipart(OutputStream out, Map<String, Object> props, byte[] jpeg) throws IOException {
		StringBuilder sb = new StringBuilder("--htboundary\r\nContent-Type: text/plain\r\n\r\n");
		for (Map.Entry<String, Object> e : props.entrySet())
			sb.append(e.getKey()).append('=').append(e.getValue()).append("\r\n");
		sb.append("--htboundary\r\nContent-Type: image/vnd.htjpeg\r\nContent-Length: " + jpeg.length + "\r\n\r\n");
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		b.write(sb.toString().getBytes(StandardCharsets.ISO_8859_1));
		b.write(jpeg);
		b.write("\r\n--htboundary--\r\n".getBytes(StandardCharsets.ISO_8859_1));
		send(out, 200, "Content-Type: multipart/x-mixed-replace; boundary=htboundary\r\n", b.toByteArray());
	}

	private static final int[] SEGMENTS = {0x3F, 0x06, 0x5B, 0x4F, 0x66, 0x6D, 0x7D, 0x07, 0x7F, 0x6F};	// bits a..g

	/** a plain JPEG, w x h: dark blue with the camera number in yellow seven-segment digits (no fonts needed) */
	public static byte[] picture(int camera, int w, int h) throws IOException {
		// A generated test card stands in for the camera's view: the picture is the same for every
		// request to a camera, unlike a real camera's live image. For example, camera 2 at 352x288
		// gives u = 18 and one digit drawn from x = 122.
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(new Color(0x20, 0x30, 0x80));
		g.fillRect(0, 0, w, h);
		g.setColor(new Color(0xF0, 0xE0, 0x40));
		String digits = String.valueOf(camera);
		int u = Math.max(2, h / 16), x = w / 2 - digits.length() * 3 * u;
		for (char ch : digits.toCharArray()) {
			int bits = SEGMENTS[ch - '0'], y = h / 2 - 4 * u;
			int[][] r = {{u, 0, 3 * u, u}, {4 * u, u, u, 3 * u}, {4 * u, 4 * u, u, 3 * u}, {u, 7 * u, 3 * u, u},
					{0, 4 * u, u, 3 * u}, {0, u, u, 3 * u}, {u, 7 * u / 2, 3 * u, u}};
			for (int i = 0; i < 7; i++)
				if ((bits >> i & 1) != 0)
					g.fillRect(x + r[i][0], y + r[i][1], r[i][2], r[i][3]);
			x += 6 * u;
		}
		g.dispose();
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		ImageIO.write(img, "jpg", b);
		return b.toByteArray();
	}

	/** an endless stream of 38-byte Speex narrow-band frames (mode 5) of a 440 Hz tone, 20 ms apart, each in two
	 *  writes 10 ms apart, as a network may hand them over */
	private static void audio(OutputStream out) throws IOException, InterruptedException {
		out.write("HTTP/1.1 200 OK\r\nContent-Type: audio/speex\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
		// The sound is a synthetic 440 Hz tone made here, not audio picked up at the device. It
		// never ends on its own: the loop stops only when a write fails because the client closed
		// the socket or stop() closed it.
		SpeexEncoder enc = new SpeexEncoder();
		enc.init(0, 8, 8000, 1);
		short[] pcm = new short[160];
		byte[] frame = new byte[38];
		for (long n = 0; ; ) {
			for (int i = 0; i < pcm.length; i++, n++)
				pcm[i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * n / 8000));
			enc.processData(pcm, 0, pcm.length);
			enc.getProcessedData(frame, 0);
			for (int half = 0; half < 2; half++) {
				out.write(frame, half * 19, 19);
				out.flush();
				Thread.sleep(10);
			}
		}
	}

	private boolean authorized(String header) {
		if (users.isEmpty())
			return true;
		if (header == null || !header.startsWith("Basic "))
			return false;
		String[] up = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.ISO_8859_1)
				.split(":", 2);
		return up.length == 2 && up[1].equals(users.get(up[0]));
	}

	private void deviceInfo(String req, Map<String, Object> body) {
		if (req.equals("connect_req")) {
			String s = "S" + (nextSession++) + Long.toHexString(System.nanoTime());
			sessions.add(s);
			body.put("sessionid", s);
			return;
		}
		body.put("serialnumber", serial);
		body.put("name", name);
		body.put("webserverversion", "1.0");
		body.put("supportedwebapiversions", webapiVersions);
	}

	private int answer(String req, Map<String, String> q, Map<String, Object> body) {
		List<String> ids = new ArrayList<>();
		List<String> ptzIds = new ArrayList<>();
		for (int i = 1; i <= cameras.size(); i++) {
			ids.add(String.valueOf(i));
			if (cameras.get(i - 1).ptz)
				ptzIds.add(String.valueOf(i));
		}
		if (req.startsWith("sitearchive") && archivePassword1 != null && !(archivePassword1.equals(q.get("archivepassword1"))
				&& Objects.equals(archivePassword2, q.get("archivepassword2"))))
			return 403;
		switch (req) {
		case "disconnect_req":
			sessions.remove(q.get("sessionid"));
			return 200;
		case "sitearchiveinfo_req":
			body.put("numoftracks", cameras.size());
			for (int i = 1; i <= cameras.size(); i++)
				body.put("trackname" + i, cameras.get(i - 1).name);
			return 200;
		case "sitearchivetrackinfo_req":
			if (camera(q.get("trackno")) == null)
				return 404;
			body.put("trackno", q.get("trackno"));
			if (!recorded.isEmpty()) {
				body.put("contrecpiccount", recorded.size());
				body.put("contrecstarttime", time.format(recorded.get(0)));
				body.put("contrecendtime", time.format(recorded.get(recorded.size() - 1)));
			}
			if (!events.isEmpty()) {
				body.put("evtrecevtcount", events.size());
				body.put("evtrecstarttime", time.format(events.firstKey()));
				body.put("evtrecendtime", time.format(events.lastKey()));
			}
			return 200;
		case "sitearchiveimage_req":
			return camera(q.get("trackno")) == null || recorded.isEmpty() ? 404 : archiveImage(q, body);
		case "sitearchivetrackeventlist_req":
			if (camera(q.get("trackno")) == null)
				return 404;
			boolean ascending = "ascending".equals(q.get("order"));
			Date from = date(q.get("evtlisttimestamp_start"));
			int k = 0;
			for (Map.Entry<Date, String> e : (ascending ? events : events.descendingMap()).entrySet())
				if (k < number(q.get("maxcount")) && (from == null || e.getKey().after(from) == ascending)) {
					body.put("reason_evt" + k, e.getValue());
					body.put("timestamp_evt" + k++, time.format(e.getKey()));
				}
			body.put("numofevents", k);
			return 200;
		case "userperminfo_req":
			body.put("cameras", String.join(",", ids));
			body.put("sitearchivetracks", String.join(",", ids));
			body.put("ptz", "ok");
			body.put("relays", "ok");
			body.put("live_audio", liveAudio ? "ok" : "none");
			body.put("manually_alarm_enabling", "ok");
			return 200;
		case "ptzinfo_req":
			body.put("state", ptzIds.isEmpty() ? "none" : "ok");
			if (!ptzIds.isEmpty())
				body.put("cameras", String.join(",", ptzIds));
			return 200;
		case "relayinfo_req":
			body.put("numofrelays", relays.size());
			for (int i = 1; i <= relays.size(); i++) {
				Relay r = relays.get(i - 1);
				body.put("namerelay" + i, r.name);
				body.put("staterelay" + i, r.closed ? "closed" : "open");
				body.put("functionrelay" + i, r.function);
				body.put("timeinsecrelay" + i, r.holdTime);
			}
			return 200;
		case "armenableinfo_req":
			body.put("triggermode", triggerMode);
			return 200;
		case "messageinputinfo_req":
			body.put("arm_disarminput", armed ? "active" : "inactive");
			body.put("alarminput", "inactive");
			return 200;
		case "camerainfo_req":
			body.put("numofcams", cameras.size());
			for (int i = 1; i <= cameras.size(); i++) {
				Camera c = cameras.get(i - 1);
				body.put("namecam" + i, c.name);
				body.put("activationcam" + i, c.active ? "activated" : "deactivated");
				body.put("sourcecam" + i, c.source);
				body.put("ptzcam" + i, c.ptz ? "ok" : "none");
				body.put("encoding" + i, c.h264 ? "h264" : "jpeg");
			}
			return 200;
		case "ptz_req":
			Camera c = camera(q.get("camera"));
			if (c == null || !c.ptz)
				return 400;
			c.ptzFunction = q.get("function");
			if ("gotopresetno".equals(c.ptzFunction))
				c.preset = number(q.get("presetno"));
			return 204;
		case "relay_req":
			int n = number(q.get("relayno"));
			if (n < 1 || n > relays.size() || !("close".equals(q.get("function")) || "open".equals(q.get("function"))))
				return 400;
			relays.get(n - 1).closed = "close".equals(q.get("function"));
			return 204;
		case "arm_req":
			if (!"arm".equals(q.get("function")) && !"disarm".equals(q.get("function")))
				return 400;
			armed = "arm".equals(q.get("function"));
			return 204;
		case "image_req":
			return camera(q.get("camera")) == null ? 404 : 200;
		case "liveaudio_req":
			// 204: the app never reads the answer to "stop" and sends the next request on the same client
			return "start".equals(q.get("function")) ? 200 : "stop".equals(q.get("function")) ? 204 : 400;
		default:
			return 404;
		}
	}

	/** moves to the asked picture of the recording; its properties go in the body */
	private int archiveImage(Map<String, String> q, Map<String, Object> body) {
		int last = recorded.size() - 1;
		switch (q.getOrDefault("function", "")) {
		case "getfirstimg":
			archivePicture = 0;
			break;
		case "getlastimg":
			archivePicture = last;
			break;
		case "getnextimg":
			archivePicture = Math.min(archivePicture + 1, last);
			break;
		case "getpreviousimg":
			archivePicture = Math.max(archivePicture - 1, 0);
			break;
		case "getimgtotimestamp":	// the last picture not after the time
			Date t = date(q.get("timestamp"));
			if (t == null)
				return 400;
			for (archivePicture = 0; archivePicture < last && !recorded.get(archivePicture + 1).after(t); archivePicture++)
				;
			break;
		default:
			return 400;
		}
		body.put("resolution", "256x192");
		body.put("destinationresolution", "256x192");
		body.put("timestamp", time.format(recorded.get(archivePicture)));
		body.put("timestamp_start", time.format(recorded.get(0)));
		body.put("timestamp_end", time.format(recorded.get(last)));
		body.put("picnumber", archivePicture + 1);
		body.put("piccount", recorded.size());
		if ("event".equals(q.get("rectype")) && events.containsKey(recorded.get(archivePicture)))
			body.put("alarmpic", 1);
		return 200;
	}

	private Date date(String s) {
		try {
			return s == null ? null : time.parse(s);
		} catch (ParseException e) {
			return null;
		}
	}

	private Camera camera(String id) {
		int n = number(id);
		return n >= 1 && n <= cameras.size() ? cameras.get(n - 1) : null;
	}

	private static int number(String s) {
		try {
			return Integer.parseInt(s);
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	public static void main(String[] args) throws IOException {
		int port = sample().start(Integer.parseInt(args[0]));
		System.out.println("CAMDISK stand-in on 127.0.0.1:" + port + " (admin/secret)");
	}
}
