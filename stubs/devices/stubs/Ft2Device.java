// Stands in for an FT2 ("FastTrace 2") Hydra device: its binary control protocol on TCP
// (login, keep-alive, device info, cameras, live params, PTZ, recordings); protocols.md §2; its RTSP video and
// audio are in Ft2Rtsp (§3). It lists no iTrace licence, so commands and talk-back stay refused by the app.
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Ft2Device {
	public static final String MD5_CRYPT_KEY = "MD5_CRYPT_KEY_PLACEHOLDER";

	public static class Camera {
		public String name;
		public boolean ptz, ip;
		public String resolution = "352x288";
		public List<String> resolutions = new ArrayList<>(Arrays.asList("176x144", "352x288", "704x576"));
		public final Map<String, String> liveParams = new HashMap<>();
		public int lastPtzCommand = -1, lastPtzSpeed;
		public int codec = 0x17; // a=x-encoder: 0x17 = H.264 and G.711 A-law, 0x16 = H.264 only

		public Camera(String name, boolean ptz, boolean ip) {
			this.name = name;
			this.ptz = ptz;
			this.ip = ip;
		}
	}

	public static class User {
		public String name, password;
		public int id;
		public int[] rights; // per camera: 0x01 live, 0x02 playback, 0x10 PTZ, 0x40 arm, 0x80 commands

		public User(String name, int id, String password, int... rights) {
			this.name = name;
			this.id = id;
			this.password = password;
			this.rights = rights;
		}
	}

	public static class Output {
		public int point;
		public String text, camlist; // camlist 1-based, e.g. "1,2"
		public boolean on;

		public Output(int point, String text, String camlist) {
			this.point = point;
			this.text = text;
			this.camlist = camlist;
		}
	}

	// A recording: camera index, date (year % 100), start and end time, event mask
	public static class Recording {
		public int camera, year, month, day, eventMask = 1;
		public int[] start, end;
		public long id;

		public Recording(long id, int camera, int year, int month, int day, int[] start, int[] end) {
			this.id = id;
			this.camera = camera;
			this.year = year;
			this.month = month;
			this.day = day;
			this.start = start;
			this.end = end;
		}
	}

	public String name = "Demo FT2";
	public String version = "V02.10.00";
	public int activeConfig = 0;
	public boolean cmsPriority, armed;
	public int audioPort, audioType;
	public int vm22aCamera = -1;
	public final List<Camera> cameras = new ArrayList<>();
	public final List<User> users = new ArrayList<>();
	public final List<Output> outputs = new ArrayList<>();
	public final List<Recording> recordings = new ArrayList<>();
	// every command received, as "<hex id> <data as ISO-8859-1>"
	public final List<String> got = Collections.synchronizedList(new ArrayList<>());
	public final Ft2Rtsp rtsp = new Ft2Rtsp(this);

	private ServerSocket server;
	private final List<Socket> clients = Collections.synchronizedList(new ArrayList<>());

	// Three cameras (the first with PTZ), one user with all rights, two outputs, two recordings
	public static Ft2Device demo() {
		Ft2Device d = new Ft2Device();
		d.cameras.add(new Camera("Entrance", true, true));
		d.cameras.add(new Camera("Yard", false, false));
		d.cameras.add(new Camera("Office", false, true));
		d.users.add(new User("admin", 1, "1234", 0xFF, 0xFF, 0xFF));
		d.outputs.add(new Output(3, "Gate", "1,2"));
		d.outputs.add(new Output(5, "Light", "3"));
		Calendar c = Calendar.getInstance();
		int y = c.get(Calendar.YEAR) % 100, m = c.get(Calendar.MONTH) + 1, day = c.get(Calendar.DAY_OF_MONTH);
		d.recordings.add(new Recording(1, 0, y, m, day, new int[] {8, 0, 0}, new int[] {9, 30, 0}));
		d.recordings.add(new Recording(2, 1, y, m, day, new int[] {10, 0, 0}, new int[] {10, 15, 0}));
		return d;
	}

	public int start(int port) throws IOException {
		server = listen(port, clients, this::serve);
		return server.getLocalPort();
	}

	static ServerSocket listen(int port, List<Socket> clients, Consumer<Socket> serve) throws IOException {
		ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		new Thread(() -> {
			try {
				while (true) {
					Socket s = server.accept();
					clients.add(s);
					new Thread(() -> serve.accept(s)).start();
				}
			} catch (IOException e) {
				// closed
			}
		}).start();
		return server;
	}

	public void stop() throws IOException {
		server.close();
		rtsp.stop();
		synchronized (clients) {
			for (Socket s : clients)
				s.close();
		}
	}

	private void serve(Socket s) {
		Session session = new Session();
		try {
			DataInputStream in = new DataInputStream(s.getInputStream());
			OutputStream out = s.getOutputStream();
			byte[] header = new byte[6];
			while (true) {
				in.readFully(header);
				ByteBuffer h = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
				byte[] data = new byte[h.getInt() - 6];
				int cmd = h.getShort() & 0xFFFF;
				in.readFully(data);
				got.add(String.format("%02x %s", cmd, new String(data, StandardCharsets.ISO_8859_1)));
				byte[] reply = answer(session, cmd, data);
				send(out, reply == null ? 0x3C : cmd, reply == null ? new byte[] {(byte) cmd} : reply);
			}
		} catch (IOException e) {
			// client gone
		}
	}

	User user(int id) {
		for (User u : users)
			if (u.id == id)
				return u;
		return null;
	}

	private static boolean authentic(User u, int challenge, String md5) {
		return md5(String.format("%02d", u.id) + u.password + MD5_CRYPT_KEY + String.format("%08x", challenge)).equalsIgnoreCase(md5);
	}

	private static class Session {
		User user;
		int challenge;
	}

	private static void send(OutputStream out, int cmd, byte[] data) throws IOException {
		ByteBuffer b = ByteBuffer.allocate(6 + data.length).order(ByteOrder.LITTLE_ENDIAN);
		b.putInt(6 + data.length).putShort((short) cmd).put(data);
		synchronized (out) {
			out.write(b.array());
		}
	}

	private byte[] answer(Session session, int cmd, byte[] data) {
		switch (cmd) {
			case 0x14: // user name -> id
				for (User u : users)
					if (u.name.equals(new String(data, StandardCharsets.US_ASCII)))
						return new byte[] {(byte) u.id};
				return new byte[] {0};
			case 0x1B:
				session.user = user(data[0]);
				session.challenge = new Random().nextInt();
				return le(4).putInt(session.challenge).array();
			case 0x1C:
				boolean ok = session.user != null && authentic(session.user, session.challenge, new String(data, StandardCharsets.US_ASCII));
				if (!ok)
					session.user = null;
				return new byte[] {(byte) (ok ? 1 : 0)};
			case 0x10: // no encryption
			case 0x2E: // no compression
			case 0x1A: // keep-alive
				return new byte[] {0};
			case 0x11:
				return version.getBytes(StandardCharsets.US_ASCII);
			case 0x50:
				return new byte[] {(byte) (cmsPriority ? 1 : 0)};
			case 0x22:
				return new byte[] {(byte) activeConfig};
			case 0x24:
				return userFile();
			case 0x1D:
				return exec(session, new String(data, 0, data.length - 1, StandardCharsets.US_ASCII));
			case 0x20:
				return subset(data);
			case 0x18:
				return config(data);
			case 0x4E:
				return statusMap();
			case 0x40:
				return sharedConfig(data);
			case 0x46:
				if (data[0] >= cameras.size())
					return new byte[] {1};
				cameras.get(data[0]).lastPtzCommand = data[1];
				cameras.get(data[0]).lastPtzSpeed = data[2];
				return new byte[] {0};
			case 0x45:
				vm22aCamera = data[0];
				return new byte[] {0};
			case 0x1F: {
				int days = 0;
				for (Recording r : recordings)
					if (r.month == data[0] && r.year == data[1])
						days |= 1 << (r.day - 1);
				return le(4).putInt(days).array();
			}
			case 0x52:
				return timeline(data);
			default:
				return null;
		}
	}

	private byte[] userFile() {
		int maxCam = version.startsWith("V02.08") ? 16 : 32;
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		b.write(users.size());
		for (User u : users) {
			b.write(u.id);
			for (int i = 0; i < maxCam; i++)
				b.write(i < u.rights.length ? u.rights[i] : 0);
		}
		return b.toByteArray();
	}

	private byte[] exec(Session session, String command) {
		if (command.equals("ID"))
			return ("FT2 [" + name + "]").getBytes(StandardCharsets.US_ASCII);
		if (command.equals("TA,LICENSE,ALC")) // it lists no iTrace licence: the app's licence checks stay in force
			return "\n".getBytes(StandardCharsets.US_ASCII);
		return "ERROR".getBytes(StandardCharsets.US_ASCII);
	}

	// [u8 cfg][u32 pair count] key\0value\0 ...
	private static byte[] pairs(int cfg, Map<String, String> values) {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		b.write(cfg);
		b.write(le(4).putInt(values.size()).array(), 0, 4);
		byte[] kv = keyValues(values);
		b.write(kv, 0, kv.length);
		return b.toByteArray();
	}

	private static byte[] keyValues(Map<String, String> values) {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> e : values.entrySet())
			sb.append(e.getKey()).append('\0').append(e.getValue()).append('\0');
		return sb.toString().getBytes(StandardCharsets.ISO_8859_1);
	}

	private byte[] subset(byte[] data) {
		String key = new String(data, 1, data.length - 2, StandardCharsets.US_ASCII);
		Map<String, String> values = new LinkedHashMap<>();
		for (Output o : outputs) {
			String p = String.format("point%04d.", o.point);
			if (key.equals("hydra.page.command")) {
				values.put(p + "flags", "1");
				values.put(p + "text", o.text);
				values.put(p + "camlist", o.camlist);
			} else if (key.equals("hydra.pageactive.command")) {
				values.put(p + "active", "1");
			}
		}
		return pairs(data[0], values);
	}

	private byte[] config(byte[] data) {
		Map<String, String> values = new LinkedHashMap<>();
		for (String key : new String(data, 5, data.length - 5, StandardCharsets.US_ASCII).split("\0"))
			values.put(key, configValue(key));
		return pairs(data[0], values);
	}

	private String configValue(String key) {
		if (key.equals("hydra.audio.port"))
			return Integer.toString(audioPort);
		if (key.equals("hydra.audio.type"))
			return Integer.toString(audioType);
		if (key.equals("hydra.cam.count"))
			return Integer.toString(cameras.size());
		Matcher m = Pattern.compile("hydra\\.stream\\.(?:stream|cam)0*(\\d+)\\.(.*)").matcher(key);
		if (!m.matches() || Integer.parseInt(m.group(1)) >= cameras.size())
			return "0";
		Camera c = cameras.get(Integer.parseInt(m.group(1)));
		switch (m.group(2)) {
			case "params.active":
				return "1";
			case "pantiltzoom.type":
				return c.ptz ? "1" : "0";
			case "protocol":
				return c.ptz ? "2" : "1";
			default:
				return "0";
		}
	}

	private byte[] statusMap() {
		int n = 16;
		for (Output o : outputs)
			n = Math.max(n, o.point + 1);
		ByteBuffer b = le(12 + 3 * n).putInt(n).putInt(n).putInt(n);
		b.put(12 + 8, (byte) (armed ? 1 : 0));
		for (Output o : outputs)
			b.put(12 + n + o.point, (byte) (o.on ? 1 : 0));
		return b.array();
	}

	// 0x40: u32 N + key\0value\0 pairs with "__cfgname"; "__req" asks for values, otherwise they are set
	private byte[] sharedConfig(byte[] data) {
		String[] kv = new String(data, 4, data.length - 4, StandardCharsets.US_ASCII).split("\0");
		Map<String, String> req = new LinkedHashMap<>();
		for (int i = 0; i + 1 < kv.length; i += 2)
			req.put(kv[i], kv[i + 1]);
		Matcher m = Pattern.compile("hsa_(\\d\\d)(_video)?").matcher(req.getOrDefault("__cfgname", ""));
		if (!m.matches() || Integer.parseInt(m.group(1)) >= cameras.size())
			return le(6).putInt(1).putShort((short) 6).array();
		Camera c = cameras.get(Integer.parseInt(m.group(1)));
		Map<String, String> values = new LinkedHashMap<>();
		if (!req.containsKey("__req")) {
			req.remove("__cfgname");
			c.liveParams.putAll(req);
			if (req.containsKey("format_channel_1"))
				c.resolution = req.get("format_channel_1").substring(3);
		} else if (m.group(2) != null) {
			values.put("format_channel_1", "sl_" + c.resolution + "_" + String.join("_", c.resolutions));
		} else {
			values.put("name", "s_" + c.name + "_0_0");
			values.put("active", "i_1_0_1");
			values.put("disabled", "i_0_0_1");
			if (c.ip)
				values.put("pluginname", "s_hipi_0_0");
		}
		byte[] pairs = keyValues(values);
		return le(6 + pairs.length).putInt(0).putShort((short) (6 + pairs.length)).put(pairs).array();
	}

	// 0x52 [fromStart][day][month][year]: all items of the day on the first page, then an empty page
	private byte[] timeline(byte[] data) {
		List<Recording> day = new ArrayList<>();
		if (data[0] == 1)
			for (Recording r : recordings)
				if (r.day == data[1] && r.month == data[2] && r.year == data[3])
					day.add(r);
		ByteBuffer b = le(2 + 20 * day.size()).putShort((short) day.size());
		for (Recording r : day) {
			b.putLong(r.id).put((byte) r.camera);
			for (int v : r.start)
				b.put((byte) v);
			for (int v : r.end)
				b.put((byte) v);
			b.putInt(r.eventMask).put((byte) 0);
		}
		return b.array();
	}

	private static ByteBuffer le(int size) {
		return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
	}

	static String md5(String s) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte x : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.US_ASCII)))
				sb.append(String.format("%02x", x));
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	// arguments: control port [, RTSP port (8554)]
	public static void main(String[] args) throws IOException {
		Ft2Device d = demo();
		int port = d.start(Integer.parseInt(args[0]));
		int rtspPort = d.rtsp.start(args.length > 1 ? Integer.parseInt(args[1]) : 8554);
		System.out.println("FT2 stand-in listening on 127.0.0.1:" + port + ", RTSP " + rtspPort);
	}
}
