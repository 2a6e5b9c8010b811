// Stands in for the maker's demo-device web page: serves the <DemoDevices> list (protocols.md §5) that
// DemoDeviceActivity fetches, over HTTP on 127.0.0.1. Its entries are set by whoever starts it.
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class DemoDeviceList {
	public static class Entry {
		public String name, siteName, user, password;
		public String address = "127.0.0.1";
		public int controlPort, rtspPort, deviceType;	// 0 = FT2, else CAMDISK

		public Entry(String name, String siteName, int deviceType, int controlPort, int rtspPort, String user,
				String password) {
			this.name = name;
			this.siteName = siteName;
			this.deviceType = deviceType;
			this.controlPort = controlPort;
			this.rtspPort = rtspPort;
			this.user = user;
			this.password = password;
		}
	}

	public final List<Entry> entries = new ArrayList<>();
	private HttpServer server;

	/** @return the port listened on (0 = a free one) */
	public int start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", ex -> {
			byte[] xml = xml().getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().set("Content-Type", "text/xml");
			ex.sendResponseHeaders(200, xml.length);
			try (OutputStream os = ex.getResponseBody()) {
				os.write(xml);
			}
		});
		server.start();
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private String xml() {
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<DemoDevices>\n");
		for (Entry e : entries) {
			sb.append("  <DemoDevice><sName>").append(e.name).append("</sName><sSiteName>").append(e.siteName)
					.append("</sSiteName><sAddress>").append(e.address).append("</sAddress><iControlPort>")
					.append(e.controlPort).append("</iControlPort><iRtspPort>").append(e.rtspPort)
					.append("</iRtspPort><sUsername>").append(e.user).append("</sUsername><sPassword>")
					.append(e.password).append("</sPassword><iDeviceType>").append(e.deviceType)
					.append("</iDeviceType></DemoDevice>\n");
		}
		return sb.append("</DemoDevices>\n").toString();
	}

	/** Starts an FT2 and a CAMDISK stand-in on free ports and lists them on the given port. */
	public static void main(String[] args) throws IOException {
		int ft2 = Ft2Device.demo().start(0);
		int camdisk = CamdiskDevice.sample().start(0);
		DemoDeviceList list = new DemoDeviceList();
		list.entries.add(new Entry("Demo FT2", "Demo Site 1", 0, ft2, 554, "admin", "1234"));
		list.entries.add(new Entry("Demo Gateway", "Demo Site 2", 1, camdisk, 554, "admin", "secret"));
		System.out.println("Demo devices at http://127.0.0.1:" + list.start(Integer.parseInt(args[0])) + "/");
	}
}
