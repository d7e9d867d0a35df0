/*
 * STAND-IN for the authentication core server, which can't be had here. A plain JDK-only server
 * that does the work the portal asks of it: security strings, OTC checks, PIN change and reset,
 * the users' attributes, HOTP token sync and the telephony session. It keeps its changes in memory
 * and prints on standard output each message it would send to a phone or an e-mail address.
 *
 * Start: java stubs/server/corestandin/CoreServer.java [port] [users file] [secret]
 */
package corestandin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * The stand-in core server.
 */
public final class CoreServer {

	private static final String CALL_NUMBER = "0800 555 0100";
	private static final SecureRandom RANDOM = new SecureRandom();

	/** The users, as read from the users file and changed since. */
	public final Properties users = new Properties();
	/** Each user's latest security string, which the next OTC is checked against. */
	public final Map<String, String> latest = new HashMap<String, String>();
	/** Every message sent, as printed. */
	public final List<String> messages = Collections.synchronizedList(new ArrayList<String>());

	private final Map<String, String[]> sessions = new HashMap<String, String[]>();
	private final Map<String, String> pads = new HashMap<String, String>();
	private final Map<String, String> codes = new HashMap<String, String>();
	private final Set<String> calls = new HashSet<String>();
	private final String secret;
	private final HttpServer http;
	private int index;

	private CoreServer(final int port, final String usersFile, final String secret) throws IOException {
		this.secret = secret;
		InputStream in = new FileInputStream(usersFile);
		try {
			users.load(in);
		} finally {
			in.close();
		}
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		http.createContext("/", this::handle);
		http.start();
	}

	/**
	 * Starts a server.
	 *
	 * @param port the port, 0 for any free one
	 * @param usersFile the users file
	 * @param secret the agent secret
	 * @return the running server
	 */
	public static CoreServer start(final int port, final String usersFile, final String secret) throws IOException {
		System.setProperty("java.awt.headless", "true");
		return new CoreServer(port, usersFile, secret);
	}

	/** @return the port it listens on */
	public int port() {
		return http.getAddress().getPort();
	}

	/** Stops the server. */
	public void stop() {
		http.stop(0);
	}

	/**
	 * Runs the server until it is killed.
	 *
	 * @param args port, users file and secret, each optional
	 */
	public static void main(final String[] args) throws IOException {
		CoreServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8181,
				args.length > 1 ? args[1] : "stubs/users.properties", args.length > 2 ? args[2] : "secret");
		System.out.println("Stand-in core server listening on port " + server.port());
	}

	private synchronized void handle(final HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String name = path.substring(path.lastIndexOf('/') + 1);
		String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
		byte[] answer;
		String type = "image/png";
		try {
			if ("AgentXML".equals(name)) {
				String host = exchange.getRequestHeaders().getFirst("Host");
				answer = agent(body, "http://" + host + path.substring(0, path.lastIndexOf('/')))
						.getBytes(StandardCharsets.UTF_8);
				type = "text/xml";
			} else {
				Map<String, String> params = params(exchange.getRequestURI().getRawQuery());
				String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
				if (contentType != null && contentType.startsWith("application/x-www-form-urlencoded")) {
					params.putAll(params(body));
				}
				answer = servlet(name, params);
				if ("SCText".equals(name) || "DCIndex".equals(name)) {
					type = "text/plain";
				}
			}
		} catch (Exception e) {
			answer = null;
			e.printStackTrace();
		}
		if (answer == null) {
			exchange.sendResponseHeaders(404, -1);
		} else {
			exchange.getResponseHeaders().set("Content-Type", type);
			exchange.sendResponseHeaders(200, answer.length);
			OutputStream out = exchange.getResponseBody();
			out.write(answer);
		}
		exchange.close();
	}

	private byte[] servlet(final String name, final Map<String, String> params) throws IOException {
		String user = params.get("username");
		String padno = params.get("padno");
		String string = null;
		String key = user;
		boolean bySession = user == null || user.isEmpty();
		if (!bySession) {
			if (!exists(user)) {
				return null;
			}
			if ("SCPinPad".equals(name) && padno != null && padno.contains(":")) {
				String pad = user + ":" + padno.substring(0, padno.indexOf(':'));
				string = pads.get(pad);
				if (string == null) {
					string = issue(user);
					pads.put(pad, string);
				}
			} else {
				string = issue(user);
			}
		} else {
			key = params.get("sessionid");
			String[] session = sessions.get(key);
			if (session == null) {
				return null;
			}
			user = session[0];
			string = session[1];
		}
		String phone = users.getProperty(user + ".phone");
		if ("SCImage".equals(name)) {
			return png(string);
		} else if ("SCText".equals(name)) {
			return (key + "\n" + string + "\n").getBytes(StandardCharsets.UTF_8);
		} else if ("SCPinPad".equals(name)) {
			String digit = padno == null ? "" : padno.substring(padno.indexOf(':') + 1).trim();
			int position = string.indexOf("10".equals(digit) ? "0" : digit) + 1;
			return digit.length() == 0 || position == 0 ? null : png(String.valueOf(position % 10));
		} else if ("DCMessage".equals(name)) {
			send(phone, "Your security string is " + string);
			return png("Message sent to your phone");
		} else if ("DCPMessage".equals(name)) {
			send(phone, "Your security string is " + string);
			return png("Message sent, password '" + params.get("password") + "'");
		} else if ("DCIndex".equals(name) || "DCIndexImage".equals(name)) {
			String fresh = bySession ? issue(user) : string;
			index++;
			send(phone, "Index " + index + ": your security string is " + fresh);
			return "DCIndex".equals(name) ? String.valueOf(index).getBytes(StandardCharsets.UTF_8) : png("Index " + index);
		} else if ("TCImageCall".equals(name) && bySession) {
			calls.add(key);
			return png("Call " + CALL_NUMBER);
		}
		return null;
	}

	private String agent(final String xml, final String base) throws Exception {
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
		if (!secret.equals(text(doc, "Secret"))) {
			return answer(false, "AGENT_ERROR_NO_AUTH");
		}
		String action = String.valueOf(text(doc, "Action")).toLowerCase();
		String user = text(doc, "Username");
		if ("ping".equals(action)) {
			return answer(true, null);
		} else if ("securitystring".equals(action)) {
			String[] session = sessions.get(text(doc, "SessionID"));
			return session == null ? answer(false, "AGENT_ERROR_NO_SESSION") : answer(true, session[1]);
		} else if (user == null || !exists(user)) {
			return answer(false, "AGENT_ERROR_NO_USER");
		}
		String phone = users.getProperty(user + ".phone");
		if ("userexists".equals(action)) {
			return answer(true, null);
		} else if ("startsession".equals(action)) {
			String id = Long.toHexString(RANDOM.nextLong() & Long.MAX_VALUE);
			sessions.put(id, new String[] { user, issue(user) });
			return answer(true, id);
		} else if ("securitystrings".equals(action)) {
			return answer(true, issue(user));
		} else if ("login".equals(action)) {
			return checkOTC(user, text(doc, "OTC")) ? answer(true, null) : answer(false, "AGENT_ERROR_BAD_OTC");
		} else if ("changepin".equals(action)) {
			String string = latest.get(user);
			if (!checkOTC(user, text(doc, "OTC"))) {
				return answer(false, "AGENT_ERROR_BAD_OTC");
			}
			String newOTC = String.valueOf(text(doc, "NewOTC"));
			if (!newOTC.matches("[0-9]{4}")) {
				return answer(false, "AGENT_ERROR_PIN_COMPOSITION");
			}
			String newPin = "";
			for (char c : newOTC.toCharArray()) {
				newPin += (string.indexOf(c) + 1) % 10;
			}
			users.setProperty(user + ".pin", newPin);
			return answer(true, null);
		} else if ("provision".equals(action)) {
			send(users.getProperty(user + ".email"), "Your provision code is " + code("provision", user));
			return answer(true, null);
		} else if ("provisionurl".equals(action)) {
			return answer(true, base + "/provision?username=" + user + "&code=" + code("provision", user));
		} else if ("resetcode".equals(action)) {
			send(phone, "Your confirmation code is " + code("reset", user));
			return answer(true, null);
		} else if ("reset".equals(action)) {
			String code = text(doc, "Code");
			if (code == null || !code.equals(codes.get("reset:" + user))) {
				return answer(false, "AGENT_ERROR_BAD_CODE");
			}
			codes.remove("reset:" + user);
			String pin = String.format("%04d", RANDOM.nextInt(10000));
			users.setProperty(user + ".pin", pin);
			send(phone, "Your new PIN is " + pin);
			return answer(true, null);
		}
		String attribute = text(doc, "Name");
		boolean known = "email".equals(attribute) || "phone".equals(attribute);
		if ("getattribute".equals(action)) {
			return known ? answer(true, users.getProperty(user + "." + attribute)) : answer(false, "AGENT_ERROR_NO_ATTRIBUTE");
		} else if ("changeattribute".equals(action)) {
			if (!known || !users.getProperty(user + "." + attribute).equals(text(doc, "OldValue"))) {
				return answer(false, "AGENT_ERROR_ATTRIBUTE_VALUE");
			}
			users.setProperty(user + "." + attribute, String.valueOf(text(doc, "Value")));
			return answer(true, null);
		} else if ("testmessage".equals(action)) {
			send(phone, "This is a test message");
			return answer(true, null);
		} else if ("synctoken".equals(action)) {
			int counter = Integer.parseInt(users.getProperty(user + ".counter", "0"));
			byte[] seed = hex(users.getProperty(user + ".token", ""));
			for (long n = counter; n <= counter + 100; n++) {
				if (hotp(seed, n).equals(text(doc, "OTP1")) && hotp(seed, n + 1).equals(text(doc, "OTP2"))) {
					users.setProperty(user + ".counter", String.valueOf(n + 2));
					return answer(true, null);
				}
			}
			return answer(false, "AGENT_ERROR_TOKEN_SYNC");
		}
		return answer(false, "AGENT_ERROR_UNKNOWN_ACTION");
	}

	private boolean exists(final String user) {
		return users.containsKey(user + ".pin");
	}

	/** A new string of the ten digits in a random order, which becomes the user's latest. */
	private String issue(final String user) {
		List<String> digits = new ArrayList<String>();
		for (char c = '0'; c <= '9'; c++) {
			digits.add(String.valueOf(c));
		}
		Collections.shuffle(digits, RANDOM);
		String string = String.join("", digits);
		latest.put(user, string);
		return string;
	}

	/** Checks an OTC against the user's latest string, or a called telephony session id; a pass uses it up. */
	private boolean checkOTC(final String user, final String otc) {
		String[] session = sessions.get(otc);
		if (session != null && session[0].equals(user) && calls.remove(otc)) {
			return true;
		}
		String string = latest.get(user);
		if (string == null || otc == null) {
			return false;
		}
		String expected = "";
		for (char c : users.getProperty(user + ".pin").toCharArray()) {
			expected += string.charAt((c - '0' + 9) % 10);
		}
		if (!expected.equals(otc)) {
			return false;
		}
		latest.remove(user);
		return true;
	}

	private String code(final String kind, final String user) {
		String code = String.format("%06d", RANDOM.nextInt(1000000));
		codes.put(kind + ":" + user, code);
		return code;
	}

	private void send(final String address, final String text) {
		String line = "MESSAGE to " + address + ": " + text;
		messages.add(line);
		System.out.println(line);
	}

	private static String answer(final boolean pass, final String value) {
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" ?><SASResponse><Version>3.1</Version><Result>")
				.append(pass ? "PASS" : "FAIL").append("</Result>");
		if (value != null) {
			String tag = pass ? "Data" : "Error";
			xml.append('<').append(tag).append('>')
					.append(value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"))
					.append("</").append(tag).append('>');
		}
		return xml.append("</SASResponse>").toString();
	}

	/** HOTP (RFC 4226), six digits. */
	private static String hotp(final byte[] seed, final long counter) throws Exception {
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(new SecretKeySpec(seed, "HmacSHA1"));
		byte[] hash = mac.doFinal(ByteBuffer.allocate(8).putLong(counter).array());
		int offset = hash[hash.length - 1] & 0xf;
		int binary = ((hash[offset] & 0x7f) << 24) | ((hash[offset + 1] & 0xff) << 16)
				| ((hash[offset + 2] & 0xff) << 8) | (hash[offset + 3] & 0xff);
		return String.format("%06d", binary % 1000000);
	}

	private static byte[] hex(final String text) {
		byte[] bytes = new byte[text.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
		}
		return bytes;
	}

	private static byte[] png(final String text) throws IOException {
		BufferedImage image = new BufferedImage(24 + 16 * text.length(), 40, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, image.getWidth(), image.getHeight());
		g.setColor(Color.BLACK);
		g.setFont(new Font(Font.MONOSPACED, Font.BOLD, 24));
		g.drawString(text, 12, 28);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	private static Map<String, String> params(final String encoded) throws IOException {
		Map<String, String> params = new HashMap<String, String>();
		if (encoded != null) {
			for (String pair : encoded.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
							URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
				}
			}
		}
		return params;
	}

	private static String text(final Document doc, final String tag) {
		NodeList list = doc.getElementsByTagName(tag);
		return list.getLength() == 0 ? null : list.item(0).getTextContent();
	}

	private static byte[] readAll(final InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0;) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}
}
