/*
 * STAND-IN: this is not the outside client library of the core server, which can't be had here.
 * It holds only the members that the portal calls, each one AgentXML action or one servlet request
 * to the core server that its settings name (by default the stand-in core of stubs/server).
 */
package com.cylalor.swivelclient;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * Stand-in client of the authentication core server.
 */
public class SwivelClient {

	private String server = "localhost";
	private String port = "8181";
	private String context = "pinsafe";
	private String secret = "secret";
	private boolean ssl = false;

	/** The last failure: the Error of a FAIL answer or the HTTP failure; never null. */
	protected String _error = "";

	private String response = "";

	/**
	 * A client with the default settings.
	 */
	public SwivelClient() {
	}

	/**
	 * A client with the settings server, port, context, secret and ssl.
	 *
	 * @param props the settings
	 */
	public SwivelClient(final Properties props) {
		server = props.getProperty("server", server);
		port = props.getProperty("port", port);
		context = props.getProperty("context", context);
		secret = props.getProperty("secret", secret);
		ssl = Boolean.parseBoolean(props.getProperty("ssl", String.valueOf(ssl)));
	}

	/** @param server the core server's host */
	public void setServer(final String server) {
		this.server = server;
	}

	/** @param port the core server's port */
	public void setPort(final String port) {
		this.port = port;
	}

	/** @param context the core server's context */
	public void setContext(final String context) {
		this.context = context;
	}

	/** @param secret the agent secret */
	public void setSecret(final String secret) {
		this.secret = secret;
	}

	/** @param ssl whether to use https */
	public void setSSL(final boolean ssl) {
		this.ssl = ssl;
	}

	/** @return the last failure, never null */
	public String getError() {
		return _error;
	}

	/** @return the text of the last answer */
	public String getResponse() {
		return response;
	}

	/**
	 * Whether a name holds only letters, digits and the characters {@code ._-@}.
	 *
	 * @param name the name
	 * @return true when every character is allowed
	 */
	public static boolean checkChars(final String name) {
		for (char c : name.toCharArray()) {
			if (!Character.isLetterOrDigit(c) && "._-@".indexOf(c) < 0) {
				return false;
			}
		}
		return true;
	}

	/** @return true when the user exists */
	public boolean getUserExists(final String username) {
		return agent("UserExists", "Username", username) != null;
	}

	/** @return a new session id for the user, null on failure */
	public String startSession(final String username) {
		return agent("StartSession", "Username", username);
	}

	/** @return the session's security string, empty on failure */
	public String getSecurityString(final String sessionId) {
		String data = agent("SecurityString", "SessionID", sessionId);
		return data == null ? "" : data;
	}

	/** @return true when the one-time code signs the user in */
	public boolean login(final String username, final String password, final String otc) {
		return agent("Login", "Username", username, "Password", password, "OTC", otc) != null;
	}

	/** @return true when the PIN was changed */
	public boolean changePIN(final String username, final String password, final String newPassword,
			final String otc, final String newOtc) {
		return agent("ChangePIN", "Username", username, "Password", password, "NewPassword", newPassword,
				"OTC", otc, "NewOTC", newOtc) != null;
	}

	/** @return true when a provision code was sent */
	public boolean provisionCode(final String username) {
		return agent("Provision", "Username", username) != null;
	}

	/** @return the provision URL with a fresh code, null on failure */
	public String getProvisionCodeURL(final String username) {
		return agent("ProvisionURL", "Username", username);
	}

	/** @return true when a reset code was sent */
	public boolean resetCode(final String username) {
		return agent("ResetCode", "Username", username) != null;
	}

	/** @return true when the code reset the PIN */
	public boolean reset(final String username, final String code) {
		return agent("Reset", "Username", username, "Code", code) != null;
	}

	/** @return the attribute's value, null on failure */
	public String getUserAttribute(final String username, final String name) {
		return agent("GetAttribute", "Username", username, "Name", name);
	}

	/** @return true when the attribute held oldValue and now holds value */
	public boolean changeUserAttribute(final String username, final String name, final String oldValue,
			final String value) {
		return agent("ChangeAttribute", "Username", username, "Name", name, "OldValue", oldValue, "Value",
				value) != null;
	}

	/** @return true when a test message was sent */
	public boolean sendTestMessage(final String username) {
		return agent("TestMessage", "Username", username) != null;
	}

	/** @return true when the two token codes synchronised the token */
	public boolean getSyncedToken(final String username, final String otp1, final String otp2) {
		return agent("SyncToken", "Username", username, "OTP1", otp1, "OTP2", otp2) != null;
	}

	/** @return the session's security string image, null on failure */
	public byte[] sendImageRequestBySessionId(final String sessionId) {
		return servlet("SCImage", "sessionid=" + encode(sessionId));
	}

	/** @return the image of one pin pad button, null on failure */
	public byte[] sendPinPadRequest(final String sessionId, final String pinpadSessionId, final String padno) {
		return servlet("SCPinPad", "sessionid=" + encode(sessionId) + "&padno=" + encode(pinpadSessionId + ":" + padno));
	}

	private String agent(final String action, final String... fields) {
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" ?><SASRequest><Version>3.1</Version><Secret>")
				.append(escape(secret)).append("</Secret><Action>").append(action).append("</Action>");
		for (int i = 0; i < fields.length; i += 2) {
			xml.append('<').append(fields[i]).append('>').append(escape(fields[i + 1])).append("</")
					.append(fields[i]).append('>');
		}
		byte[] answer = post("AgentXML", "text/xml", xml.append("</SASRequest>").toString());
		if (answer == null) {
			return null;
		}
		try {
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new ByteArrayInputStream(answer));
			if (!"PASS".equals(text(doc, "Result"))) {
				String error = text(doc, "Error");
				_error = error == null ? "FAIL" : error;
				return null;
			}
			String data = text(doc, "Data");
			return data == null ? "" : data;
		} catch (Exception e) {
			_error = String.valueOf(e.getMessage());
			return null;
		}
	}

	private byte[] servlet(final String name, final String form) {
		return post(name, "application/x-www-form-urlencoded", form);
	}

	private byte[] post(final String name, final String type, final String body) {
		try {
			URL url = new URL((ssl ? "https://" : "http://") + server + ":" + port + "/" + context + "/" + name);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", type);
			OutputStream os = conn.getOutputStream();
			os.write(body.getBytes(StandardCharsets.UTF_8));
			os.close();
			int code = conn.getResponseCode();
			if (code != 200) {
				_error = code + ": " + conn.getResponseMessage();
				response = "";
				return null;
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) > 0;) {
				out.write(buffer, 0, n);
			}
			in.close();
			response = new String(out.toByteArray(), StandardCharsets.UTF_8);
			return out.toByteArray();
		} catch (IOException e) {
			_error = String.valueOf(e.getMessage());
			response = "";
			return null;
		}
	}

	private static String text(final Document doc, final String tag) {
		NodeList list = doc.getElementsByTagName(tag);
		return list.getLength() == 0 ? null : list.item(0).getTextContent();
	}

	private static String escape(final String value) {
		return value == null ? "" : value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static String encode(final String value) {
		try {
			return URLEncoder.encode(String.valueOf(value), "UTF-8");
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}
}
