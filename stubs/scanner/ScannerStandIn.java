// Stand-in for the hand-held Wi-Fi scanner device that the app talks to: TCP 2500 (status, scan
// settings, scan stream), HTTP (card files, status page, site survey, chipsipcmd commands),
// UDP 2501 search with its reply on the searcher's TCP 2502, and TCP 3000 ping.
// Run: java stubs/scanner/ScannerStandIn.java [options] (--help lists them); "wps" on stdin presses its WPS button,
// "reinit drop|headers|reply" sets how RE_INIT answers (default headers), "state split" puts </STATE> on a line of its own.

import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;

import static java.nio.charset.StandardCharsets.*;

public class ScannerStandIn {
	static final String USAGE = "options: --bind ADDR (127.0.0.1) --card DIR --scan DIR --ssid S --mac M --version V --color 0|1 --dpi N --aps \"ssid,channel,encrypt[,key];...\""
			+ " --pause MS (250, between scan strips) --split N (0; a strip's first N bytes, in its [JpegFrame] marker, go a pause ahead of the rest) --no-udp --stall NAME (card file sent half, then nothing)";
	static final String WPS_MESSAGE = "Please press WPS button before saving settings";
	static final Object lock = new Object();
	static String bind = "127.0.0.1", ssid = "JalledorScanner", mac = "02:4A:44:00:00:01", version = "1.0.0", psk = "";
	static int color = 1, dpi = 1, split = 0;
	static long pause = 250;
	static boolean udp = true;
	static Path card, scan;
	static String stall;
	static List<String[]> aps = new ArrayList<>();
	// Wi-Fi settings waiting for CONF_SAVING and RE_INIT; the repeater (site survey) link
	static boolean wps, saved;
	static String newSsid, newPsk;
	static String rpSsid = "", rpEncrypt = "no", rpState = "Disconnected";
	// set on stdin: how RE_INIT answers, and whether </STATE> comes on a line of its own
	static String reinit = "headers";
	static boolean splitState;

	interface Handler {
		void handle(Socket s) throws Exception;
	}

	public static void main(String[] a) throws Exception {
		String apList = "Lab-Open,1,no;Lab-WEP,6,WEP;Lab-WPA2,11,WPA2-PSK(aes);Lab-Enterprise,3,WPA2-EAP";
		try {
			for (int i = 0; i < a.length; i++) {
				switch (a[i]) {
				case "--bind": bind = a[++i]; break;
				case "--card": card = Paths.get(a[++i]).toAbsolutePath().normalize(); break;
				case "--scan": scan = Paths.get(a[++i]); break;
				case "--ssid": ssid = a[++i]; break;
				case "--mac": mac = a[++i]; break;
				case "--version": version = a[++i]; break;
				case "--color": color = Integer.parseInt(a[++i]); break;
				case "--dpi": dpi = Integer.parseInt(a[++i]); break;
				case "--aps": apList = a[++i]; break;
				case "--pause": pause = Long.parseLong(a[++i]); break;
				case "--split": split = Integer.parseInt(a[++i]); break;
				case "--no-udp": udp = false; break;
				case "--stall": stall = a[++i]; break;
				default: throw new IllegalArgumentException(a[i]);
				}
			}
			for (String ap : apList.split(";")) {
				if (ap.isBlank()) continue;
				if (ap.split(",").length < 3) throw new IllegalArgumentException("--aps entry " + ap);
				aps.add(Arrays.copyOf(ap.trim().split(","), 4));
			}
		} catch (RuntimeException e) {
			System.err.println("bad option " + e.getMessage() + "\n" + USAGE);
			System.exit(2);
		}
		InetAddress addr = InetAddress.getByName(bind);
		bind = addr.getHostAddress();
		tcp(addr, 80, "HTTP", ScannerStandIn::http);
		tcp(addr, 2500, "status/scan", ScannerStandIn::status);
		tcp(addr, 3000, "ping", ScannerStandIn::ping);
		if (udp) udp();
		log("ready");
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String l; (l = in.readLine()) != null; ) {
			if (l.trim().equalsIgnoreCase("wps")) {
				synchronized (lock) { wps = true; }
				log("WPS button pressed");
			} else if (l.trim().matches("reinit (drop|headers|reply)")) {
				synchronized (lock) { reinit = l.trim().substring(7); }
				log("RE_INIT answers: " + reinit);
			} else if (l.trim().equals("state split")) {
				synchronized (lock) { splitState = true; }
				log("STATE closing tag on its own line");
			}
		}
	}

	static void log(String m) {
		System.out.println(m);
	}

	static String peer(Socket s) {
		return s.getInetAddress().getHostAddress();
	}

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
	}

	static String dec(String s) {
		try {
			return URLDecoder.decode(s, UTF_8);
		} catch (IllegalArgumentException e) {
			return s;
		}
	}

	static void tcp(InetAddress addr, int port, String name, Handler h) {
		ServerSocket ss;
		try {
			ss = new ServerSocket();
			ss.setReuseAddress(true);
			ss.bind(new InetSocketAddress(addr, port));
		} catch (IOException e) {
			log("cannot listen on TCP " + bind + ":" + port + " (" + name + "): " + e.getMessage());
			return;
		}
		log("listening on TCP " + bind + ":" + port + " (" + name + ")");
		new Thread(() -> {
			while (true) {
				try {
					Socket s = ss.accept();
					new Thread(() -> {
						try (s) {
							h.handle(s);
						} catch (Exception e) {
							log(name + " " + peer(s) + ": " + e);
						}
					}).start();
				} catch (IOException e) {
					log(name + " listener stopped: " + e.getMessage());
					return;
				}
			}
		}).start();
	}

	/** The device details; the search reply closes IP and Version with an opening tag, as the device does. */
	static String details(boolean searchReply) {
		synchronized (lock) {
			return "<RESPONSE>\n<Scanner>\n<IP>" + bind + (searchReply ? "<IP>" : "</IP>") + "\n<SSID>" + esc(ssid) + "</SSID>\n<MAC>"
					+ esc(mac) + "</MAC>\n<Version>" + esc(version) + (searchReply ? "<Version>" : "</Version>") + "\n<Color>" + color
					+ "</Color>\n<Dpi>" + dpi + "</Dpi>\n</Scanner>\n</RESPONSE>\n";
		}
	}

	// TCP 2500: the status reply, then a <QUERY><SET> answered with <STATE>, or with no query the scan
	static void status(Socket s) throws Exception {
		OutputStream out = s.getOutputStream();
		out.write(details(false).getBytes(UTF_8));
		out.flush();
		InputStream in = s.getInputStream();
		ByteArrayOutputStream q = new ByteArrayOutputStream();
		byte[] b = new byte[4096];
		s.setSoTimeout(500);
		try {
			for (int n; !q.toString(UTF_8).contains("</QUERY>") && (n = in.read(b)) > 0; s.setSoTimeout(3000))
				q.write(b, 0, n);
		} catch (SocketTimeoutException e) {
			if (q.size() == 0) {
				scan(s, out);
				return;
			}
		}
		if (q.size() == 0) {
			log("2500 status to " + peer(s));
			return;
		}
		String query = q.toString(UTF_8), state;
		Matcher c = Pattern.compile("<Color>\\s*(\\d{1,4})\\s*</Color>").matcher(query);
		Matcher d = Pattern.compile("<Dpi>\\s*(\\d{1,4})\\s*</Dpi>").matcher(query);
		synchronized (lock) {
			// protocol values: Color 3 gray, 4 colour; Dpi 5, 6 (7) for the levels 0, 1 (2)
			int nc = c.find() ? Integer.parseInt(c.group(1)) - 3 : color, nd = d.find() ? Integer.parseInt(d.group(1)) - 5 : dpi;
			if (!query.contains("<SET>")) state = "Unknown query";
			else if (nc < 0 || nc > 1 || nd < 0 || nd > 2) state = "Invalid setting";
			else {
				color = nc;
				dpi = nd;
				state = "Success";
			}
		}
		out.write(("<STATE>" + state + (splitState ? "\n" : "") + "</STATE>\n").getBytes(UTF_8));
		log("2500 query from " + peer(s) + ": " + query.replaceAll("\\s+", "") + " -> " + state + " (Color=" + color + " Dpi=" + dpi + ")");
	}

	static void scan(Socket s, OutputStream out) throws Exception {
		List<Path> strips = new ArrayList<>();
		if (scan != null) try (Stream<Path> l = Files.list(scan)) {
			strips = l.filter(p -> p.getFileName().toString().toLowerCase().matches(".*\\.(jpe?g|png)")).sorted().collect(Collectors.toList());
		}
		log("2500 scan to " + peer(s) + ": " + strips.size() + " strips");
		int n = 0;
		try {
			for (Path p : strips) {
				byte[] data = Files.readAllBytes(p);
				ByteArrayOutputStream f = new ByteArrayOutputStream();
				f.write(("[JpegFrame][" + data.length + "]").getBytes(US_ASCII));
				f.write(data);
				byte[] b = f.toByteArray();
				if (split > 0) {
					out.write(b, 0, split);
					out.flush();
					Thread.sleep(pause);
				}
				out.write(b, split, b.length - split);
				out.flush();
				n++;
				Thread.sleep(pause);
			}
			log("2500 scan to " + peer(s) + " done: " + n + " strips sent");
		} catch (IOException e) {
			log("2500 scan to " + peer(s) + " stopped: the client closed the connection (" + n + " strips written)");
		}
	}

	// TCP 3000: one line; "ping" is answered "ok"
	static void ping(Socket s) throws Exception {
		s.setSoTimeout(10000);
		String l = new BufferedReader(new InputStreamReader(s.getInputStream(), UTF_8)).readLine(), ans = "ping".equals(l) ? "ok" : "unknown";
		if (l != null) s.getOutputStream().write((ans + "\n").getBytes(UTF_8));
		log(l + " from " + peer(s) + " -> " + (l != null ? ans : "(nothing)"));
	}

	// UDP 2501: the search packet makes the scanner connect to the searcher's TCP 2502 with its details
	static void udp() {
		DatagramSocket ds;
		try {
			ds = new DatagramSocket(2501); // all addresses, so that broadcasts arrive
		} catch (IOException e) {
			log("cannot listen on UDP 2501 (search): " + e.getMessage());
			return;
		}
		log("listening on UDP *:2501 (search)");
		String net = bind.substring(0, bind.lastIndexOf('.') + 1);
		new Thread(() -> {
			byte[] b = new byte[512];
			while (true) {
				DatagramPacket p = new DatagramPacket(b, b.length);
				try {
					ds.receive(p);
				} catch (IOException e) {
					log("search listener stopped: " + e.getMessage());
					return;
				}
				InetAddress from = p.getAddress();
				String msg = new String(b, 0, p.getLength(), US_ASCII), who = from.getHostAddress();
				if (!msg.equals("SearchMagicSacn") || !(from.isLoopbackAddress() || who.startsWith(net))) {
					log("UDP 2501 from " + who + " ignored: " + msg);
					continue;
				}
				try (Socket s = new Socket()) {
					s.connect(new InetSocketAddress(from, 2502), 2000);
					s.getOutputStream().write(details(true).getBytes(UTF_8));
					log("search from " + who + " -> details sent to " + who + ":2502");
				} catch (IOException e) {
					log("search from " + who + " -> cannot reach " + who + ":2502: " + e.getMessage());
				}
			}
		}).start();
	}

	static void reply(Socket s, String path, int code, String type, byte[] body) throws IOException {
		String head = "HTTP/1.1 " + code + (code == 200 ? " OK" : " Not Found") + "\r\nContent-Type: " + type + "\r\nContent-Length: "
				+ body.length + "\r\nConnection: close\r\n\r\n";
		OutputStream out = s.getOutputStream();
		out.write(head.getBytes(US_ASCII));
		out.write(body);
		out.flush();
		log("HTTP GET " + path + " from " + peer(s) + " -> " + code + " (" + body.length + " bytes)");
	}

	static void html(Socket s, String path, String text) throws IOException {
		reply(s, path, 200, "text/html", ("<html>" + text + "</html>").getBytes(UTF_8));
	}

	static void http(Socket s) throws Exception {
		s.setSoTimeout(10000);
		BufferedReader r = new BufferedReader(new InputStreamReader(s.getInputStream(), ISO_8859_1));
		String req = r.readLine();
		if (req == null) return;
		for (String h; (h = r.readLine()) != null && !h.isEmpty(); ) ;
		String[] parts = req.split(" ");
		String path = parts.length > 1 ? parts[1] : "/";
		if (path.equals("/:sda1:.xml:Sub")) {
			reply(s, path, 200, "text/xml", listing().getBytes(UTF_8));
		} else if (path.startsWith("/sda1/") && card != null) {
			Path f = card.resolve(dec(path.substring(6).replace("+", "%2B"))).normalize();
			if (f.startsWith(card) && Files.isRegularFile(f)) {
				String type = URLConnection.guessContentTypeFromName(f.toString());
				if (f.getFileName().toString().equals(stall)) {
					// the head and half the file, then nothing until the app hangs up
					byte[] body = Files.readAllBytes(f);
					s.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Length: " + body.length + "\r\n\r\n").getBytes(US_ASCII));
					s.getOutputStream().write(body, 0, body.length / 2);
					log("HTTP GET " + path + " from " + peer(s) + " -> stalled");
					s.setSoTimeout(0);
					s.getInputStream().read();
				} else
					reply(s, path, 200, type != null ? type : "application/octet-stream", Files.readAllBytes(f));
			} else reply(s, path, 404, "text/html", "<html>Not Found</html>".getBytes(UTF_8));
		} else if (path.equals("/status.asp")) {
			reply(s, path, 200, "text/html", statusPage().getBytes(UTF_8));
		} else if (path.equals("/:.xml:Sitesurvey")) {
			reply(s, path, 200, "text/xml", siteSurvey().getBytes(UTF_8));
		} else if (!path.endsWith(".chipsipcmd") || !command(s, path, path.substring(1, path.length() - 11)))
			reply(s, path, 404, "text/html", "<html>Not Found</html>".getBytes(UTF_8));
	}

	/** Every file of the card folder: images as Picture, the rest as Document. */
	static String listing() throws IOException {
		StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<ALLFile>\n");
		if (card != null) try (Stream<Path> w = Files.walk(card)) {
			for (Path p : w.filter(Files::isRegularFile).sorted().collect(Collectors.toList())) {
				String rel = card.relativize(p).toString().replace('\\', '/');
				String tag = rel.toLowerCase().matches(".*\\.(jpe?g|png|gif)") ? "Picture" : "Document";
				b.append("<" + tag + ">\n<FNAME>" + esc(p.getFileName().toString()) + "</FNAME>\n<FPATH>/sda1/" + esc(rel) + "</FPATH>\n</" + tag + ">\n");
			}
		}
		return b.append("</ALLFile>\n").toString();
	}

	static String statusPage() {
		synchronized (lock) {
			boolean up = rpState.equals("Connected");
			String gw = bind.substring(0, bind.lastIndexOf('.') + 1) + "1";
			return "<html>\n<head><title>Status</title></head>\n<body>\n<table border=0 width=540>\n"
					+ "<tr><td colspan=2><font size=2><b>WAN Configuration</b></td></tr>\n"
					+ "<tr><td width=40%><font size=2><b>Attain IP Protocol</b></td>\n<td width=60%><font size=2>\nDHCP</td></tr>\n"
					+ "<tr><td width=40%><font size=2><b>IP Address</b></td>\n<td width=60%><font size=2>" + (up ? bind : "0.0.0.0") + "</td></tr>\n"
					+ "<tr><td width=40%><font size=2><b>Subnet Mask</b></td>\n<td width=60%><font size=2>" + (up ? "255.255.255.0" : "0.0.0.0") + "</td></tr>\n"
					+ "<tr><td width=40%><font size=2><b>Default Gateway</b></td>\n<td width=60%><font size=2>" + (up ? gw : "0.0.0.0") + "</td></tr>\n"
					+ "</table>\n<script>\nrp_encrypt[0] ='" + rpEncrypt + "';\n" + (rpSsid.isEmpty() ? "" : "rp_ssid[0] ='" + rpSsid + "';\n") + "rp_state[0] ='" + rpState + "';\n"
					+ "</script>\n</body>\n</html>\n";
		}
	}

	static String siteSurvey() {
		StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<AP_LIST>\n");
		for (int i = 0; i < aps.size(); i++) {
			String[] ap = aps.get(i);
			b.append("<AP>\n<ap_index>" + (i + 1) + "</ap_index>\n<ap_ssid>" + esc(ap[0]) + "</ap_ssid>\n<ap_bssid>"
					+ String.format("02:00:00:00:00:%02X", i + 1) + "</ap_bssid>\n<ap_mode>AP</ap_mode>\n<ap_channel>" + ap[1]
					+ "</ap_channel>\n<ap_encrypt>" + esc(ap[2]) + "</ap_encrypt>\n<ap_signal>" + Math.max(90 - 10 * i, 10)
					+ "</ap_signal>\n<ie61>1</ie61>\n</AP>\n");
		}
		return b.append("</AP_LIST>\n").toString();
	}

	/** The chipsipcmd commands; false when the command is unknown. */
	static boolean command(Socket s, String path, String cmd) throws IOException {
		Matcher m;
		String text;
		synchronized (lock) {
			if ((m = Pattern.compile("WLAN0_SSID=(.*)\\.SET").matcher(cmd)).matches()) {
				String v = dec(m.group(1));
				text = v.isEmpty() || v.length() > 32 ? "Invalid SSID" : "Success";
				if (text.equals("Success")) newSsid = v;
			} else if ((m = Pattern.compile("WLAN0_WPA_PSK=(.*)\\.SET").matcher(cmd)).matches()) {
				String v = dec(m.group(1));
				text = v.length() < 8 || v.length() > 63 ? "Invalid key" : "Success";
				if (text.equals("Success")) newPsk = v;
			} else if (cmd.equals("CONF_SAVING")) {
				text = wps ? "Success" : WPS_MESSAGE;
				saved |= wps;
			} else if (cmd.equals("RE_INIT")) {
				if (saved) {
					if (newSsid != null) ssid = newSsid;
					if (newPsk != null) psk = newPsk;
				}
				log("RE_INIT: " + (saved ? "applied SSID=" + ssid + " key=" + psk : "nothing saved") + (reinit.equals("reply") ? "; answered" : "; connection dropped"));
				newSsid = newPsk = null;
				saved = wps = false;
				// headers, then the connection drops before the body, as the device re-initialises;
				// "reinit drop" drops it before any reply, "reinit reply" answers in full
				if (reinit.equals("reply")) text = "Success";
				else {
					if (reinit.equals("headers")) s.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Type: text/html\r\nContent-Length: 64\r\n\r\n<html>".getBytes(US_ASCII));
					s.getOutputStream().flush();
					return true;
				}
			} else if ((m = Pattern.compile("RPT_SSID=(.*)\\.RPT_CHN=(\\d+)\\.ENC_TYPE=(-?\\d+)\\.ENC_PWD=(.*)\\.set_repeater").matcher(cmd)).matches()) {
				String rs = dec(m.group(1)), pwd = dec(m.group(4));
				int type = Integer.parseInt(m.group(3));
				String[] ap = aps.stream().filter(x -> x[0].equals(rs)).findFirst().orElse(null);
				if (ap == null) text = "Access point " + rs + " not found";
				else if (!ap[1].equals(m.group(2))) text = "Channel " + m.group(2) + " does not match";
				else if ((type == 0) != ap[2].equals("no")) text = "Encryption type " + type + " does not match";
				else if (ap[3] != null && !ap[3].equals(pwd)) text = "Wrong password";
				else {
					rpSsid = rs;
					rpEncrypt = ap[2];
					rpState = "Connected";
					text = "Success";
				}
			} else return false;
		}
		html(s, path, text);
		return true;
	}
}
