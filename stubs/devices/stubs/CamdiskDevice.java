// Stands in for a CAMDISK device ("DrariRix VideoGateway"): the Draririx web API over HTTP (protocols.md §1),
// its info requests and the ptz/relay/arm commands. Listens on 127.0.0.1 only.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;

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
	/** every request as "name_req?query", in order of arrival */
	public final List<String> requests = Collections.synchronizedList(new ArrayList<>());

	private final Set<String> sessions = new HashSet<>();
	private int nextSession = 1;
	private HttpServer server;

	/** two cameras (the second PTZ), two relays, user admin/secret */
	public static CamdiskDevice sample() {
		CamdiskDevice d = new CamdiskDevice();
		d.cameras.add(new Camera("Gate", false));
		d.cameras.add(new Camera("Yard", true));
		d.relays.add(new Relay("Light"));
		d.relays.add(new Relay("Door"));
		d.users.put("admin", "secret");
		return d;
	}

	/** @return the port listened on (0 = a free one) */
	public int start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange ex) throws IOException {
		String req = ex.getRequestURI().getRawPath().substring(1);
		String query = ex.getRequestURI().getRawQuery();
		requests.add(query == null ? req : req + "?" + query);
		Map<String, String> q = new HashMap<>();
		if (query != null)
			for (String kv : query.split("&")) {
				String[] p = kv.split("=", 2);
				q.put(p[0], p.length > 1 ? URLDecoder.decode(p[1], "ISO-8859-1") : "");
			}
		Map<String, Object> body = new LinkedHashMap<>();
		int status;
		synchronized (this) {
			if (!authorized(ex.getRequestHeaders().getFirst("Authorization"))) {
				ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"" + name + "\"");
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
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, Object> e : body.entrySet())
			sb.append(e.getKey()).append('=').append(e.getValue()).append("\r\n");
		byte[] bytes = sb.toString().getBytes(StandardCharsets.ISO_8859_1);
		ex.getResponseHeaders().set("Content-Type", "text/plain");
		ex.sendResponseHeaders(status, status == 204 || bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(bytes);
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
		switch (req) {
		case "disconnect_req":
			sessions.remove(q.get("sessionid"));
			return 200;
		case "sitearchiveinfo_req":
			body.put("numoftracks", cameras.size());
			for (int i = 1; i <= cameras.size(); i++)
				body.put("trackname" + i, cameras.get(i - 1).name);
			return 200;
		case "userperminfo_req":
			body.put("cameras", String.join(",", ids));
			body.put("sitearchivetracks", String.join(",", ids));
			body.put("ptz", "ok");
			body.put("relays", "ok");
			body.put("live_audio", "ok");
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
		default:
			return 404;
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
