/*
 * Extends SwivelClient with HTTP calls to the server's image and text servlets and to its AgentXML
 * endpoint. Connection settings come from a Properties object or an XML properties file and live
 * in the underscore fields. Each request method puts its parameters into an insertion-ordered map
 * and calls sendRequest, which builds the URL, sends the parameters as a query string or a form
 * body depending on _method, and returns the response stream only on HTTP 200. On any failure the
 * stream is null and a message is stored in the inherited _error field. Username, password and the
 * token-sync flag are plain holders for callers.
 */
package com.cylalor.userportal.proxy;

import com.cylalor.swivelclient.SwivelClient;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import javax.net.ssl.HttpsURLConnection;

import org.apache.commons.io.IOUtils;

public class ProxySwivelClient extends SwivelClient {
	/**
	 * Start empty rather than null, so getUsername and usernameInvalid can call methods on
	 * username before any setter runs.
	 */
	protected String username = "";
	protected String password = "";

	// GET parameters
	public static final String USERNAME = "username";
	/**
	 * Parameter names sent to the servlets, in the order each method inserts them.
	 */
	public static final String SESSIONID = "sessionid";
	public static final String PASSWORD = "password";
	public static final String PADNO = "padno";
	
	// Image servlets
	public static final String SCSERVLET = "SCImage";
	public static final String SCTEXTSERVLET = "SCText";
	public static final String DCSERVLET = "DCMessage";
	
	/**
	 * Used by the dualChannelIndex methods.
	 */
	public static final String DCTEXTSERVLET = "DCIndex";
	public static final String DCINDEXIMAGE = "DCIndexImage";
	public static final String DCPMSERVLET = "DCPMessage";
	public static final String PINPADSERVLET = "SCPinPad";
	public static final String TCIMAGESERVLET = "TCImageCall";
	

	// Connection settings
	private boolean _ssl = false;
	/**
	 * Defaults kept when no properties load or a key is absent.
	 */
	private String _server = "localhost";
	private String _port = "8080";
	private String _context = "/pinsafe";
	private String _secret = " ";
	/**
	 * setMethod switches this; updateLocalVariables resets it to POST.
	 */
	private String _method = "POST";
	private boolean _selfSigned = false;
	/**
	 * Empty means UTF-8 for URL encoding and the platform default charset when converting a body
	 * to bytes.
	 */
	private String _codepage = "";
	private boolean _proxyPinpad = false;

	// has the token been synced against Pinsafe server
	public boolean syncedToken = false;

	/**
	 * Default constructor
	 */
	public ProxySwivelClient() {

	}

	/**
	 * Constructor with connection properties set.
	 *
	 * @param props       connection properties 
	 */
	public ProxySwivelClient(Properties props) {
		// The superclass is given the same properties before the local fields are copied.
		super(props);
		updateLocalVariables(props);
	}

	/**
	 * Constructor with connection properties set using a configuration file.
	 *
	 * @param filePath   the path to the configuration file 
	 */
	public ProxySwivelClient(String filePath) {
		// This path does not pass props to the superclass. If the file is missing or not valid
		// properties XML, loading fails before any field is updated, so every default stays; the
		// finally block still closes the stream, and closeQuietly accepts a null one.
		InputStream is = null;
		Properties props = new Properties();
		try {
			is = new FileInputStream(filePath);
			props.loadFromXML(is);
			updateLocalVariables(props);
		} catch (Exception e) {
			return;
		} finally {
			IOUtils.closeQuietly(is);
		}
	}

	/**
	 * Updates the local variables for the client.
	 *
	 * @param props      the client connection properties 
	 */
	private void updateLocalVariables(Properties props) {
		// Every key falls back to the field's current value except codepage, which falls back to
		// empty. Boolean.valueOf gives true only for "true" in any case, so "yes" or "1" become
		// false.
		_ssl = Boolean.valueOf(props.getProperty("ssl", String.valueOf(_ssl)));
		_server = props.getProperty("server", _server);
		_port = props.getProperty("port", _port);
		_context = props.getProperty("context", _context);
		_secret = props.getProperty("secret", _secret);
		_selfSigned = Boolean.valueOf(props.getProperty("selfsigned", String.valueOf(_selfSigned)));
		_codepage = props.getProperty("codepage", "");
		_method = "POST";
		_proxyPinpad = Boolean.valueOf(props.getProperty("proxypinpad", String.valueOf(_proxyPinpad)));
	}

	public InputStream dualChannelIndexByName(String username) {
		LinkedHashMap<String, String> param = new LinkedHashMap<String, String>();
		param.put(USERNAME, username);
		return sendRequest(DCTEXTSERVLET, param);
	}

	public InputStream dualChannelIndexImageByName(String username) {
		LinkedHashMap<String, String> param = new LinkedHashMap<String, String>();
		param.put(USERNAME, username);
		return sendRequest(DCINDEXIMAGE, param);
	}

	public InputStream dualChannelIndexBySession(String sessionID) {
		LinkedHashMap<String, String> param = new LinkedHashMap<String, String>();
		param.put(SESSIONID, sessionID);
		return sendRequest(DCTEXTSERVLET, param);
	}

	public InputStream dualChannelIndexImageBySession(String sessionID) {
		LinkedHashMap<String, String> param = new LinkedHashMap<String, String>();
		param.put(SESSIONID, sessionID);
		return sendRequest(DCINDEXIMAGE, param);
	}
	
	/**
	 * The stream is closed at once; the result is true only when the server answered 200.
	 */
	public boolean dualChannelMessage(String sessionID) {
		LinkedHashMap<String, String> param = new LinkedHashMap<String, String>();
		param.put(SESSIONID, sessionID);
		InputStream is = sendRequest(DCSERVLET, param);
		IOUtils.closeQuietly(is);
		if (is != null)
			return true;
		else return false;
	}
	
	public InputStream dualChannelMessageByName(String name) {
		LinkedHashMap<String, String> param = new LinkedHashMap<String, String>();
		param.put(USERNAME, name);
		return sendRequest(DCSERVLET, param);
	}
	
	public InputStream dualChannelMessagebySession(String SessionID) {
		LinkedHashMap<String, String> param = new LinkedHashMap<String, String>();
		param.put(SESSIONID, SessionID);
		return sendRequest(DCSERVLET, param);
	}
	
	public InputStream telephoneCallbySession(String SessionID) {
		LinkedHashMap<String, String> param = new LinkedHashMap<String, String>();
		param.put(SESSIONID, SessionID);
		return sendRequest(TCIMAGESERVLET, param);
	}
	
	/**
	 * The password travels as an ordinary request parameter beside the name.
	 */
	public InputStream dualChannelPasswordMessageByName(String name, String password) {
		LinkedHashMap<String, String> param = new LinkedHashMap<String, String>();
		param.put(USERNAME, name);
		param.put(PASSWORD, password);
		return sendRequest(DCPMSERVLET, param);
	}
	
	public InputStream dualChannelPasswordMessagebySession(String SessionID, String password) {
		LinkedHashMap<String, String> param = new LinkedHashMap<String, String>();
		param.put(SESSIONID, SessionID);
		param.put(PASSWORD, password);
		return sendRequest(DCPMSERVLET, param);
	}
	
	public boolean isProxyPinpad() {
		return this._proxyPinpad;
	}
	
	public InputStream pinpadDigit(String sessionID, String padno) {
		Map<String, String> param = new LinkedHashMap<String, String>();
		param.put(SESSIONID, sessionID);
		param.put(PADNO, padno);
		return sendRequest(PINPADSERVLET, param);
	}

	public InputStream pinpadDigitByName(String username, String padno) {
		Map<String, String> param = new LinkedHashMap<String, String>();
		param.put(USERNAME, username);
		param.put(PADNO, padno);
		return sendRequest(PINPADSERVLET, param);
	}

	public InputStream pinpadImage(String sessionID) {
		Map<String, String> param = new LinkedHashMap<String, String>();
		param.put(SESSIONID, sessionID);
		return sendRequest(PINPADSERVLET, param);
	}

	public InputStream pinpadImageByName(String username) {
		Map<String, String> param = new LinkedHashMap<String, String>();
		param.put(USERNAME, username);
		return sendRequest(PINPADSERVLET, param);
	}

	/**
	 * Sends GET or POST requests to the Pinsafe server
	 * 
	 * @param servlet    The servlet to send the request to
	 * @param parameters A map containing the parameters to send in the request
	 * @return The input stream of the server response
	 */
	private InputStream sendRequest(String servlet, Map<String, String> parameters) {
		// Every exception, from URL building, connecting or writing, is caught and turned into a
		// null result with _error set.
		try {
			boolean useCodepage = _codepage != null && !"".equals(_codepage);
			StringBuffer address = new StringBuffer();

			if (_ssl) {
				address.append("https://");
			} else {
				address.append("http://");
			}

			address.append(_server + ":" + _port + "/" + _context + "/" + servlet);

			// Switch to GET type request
			if (_method.equalsIgnoreCase("GET")) {

				boolean first = true;

				// For GET, parameters go into the query string in map order: a username "a b" and
				// padno "3" give "?username=a+b&padno=3". A null value is sent as the text "null"
				// because of String.valueOf.
				for (String key : parameters.keySet()) {

					// Add question mark ("?") or ampersand ("&") based on whether its the first
					// parameter
					address.append(first ? "?" : "&");
					first = false;

					String value = parameters.get(key);

					value = URLEncoder.encode(String.valueOf(value), useCodepage ? _codepage : "UTF-8");

					address.append(key + "=" + value);
				}

			}

			URL url = new URL(address.toString());

			HttpURLConnection conn = (HttpURLConnection) url.openConnection();

			// Only with both ssl and selfsigned set is the connection switched to
			// DummySSLSocketFactory and DummyHostnameVerifier; the cast assumes an https URL,
			// which ssl guarantees.
			if (_ssl && _selfSigned) {
				HttpsURLConnection secureConn = (HttpsURLConnection) conn;
				secureConn.setSSLSocketFactory(new DummySSLSocketFactory());
				secureConn.setHostnameVerifier(new DummyHostnameVerifier());
			}

			conn.setDoInput(true);
			// A request body is only enabled for POST.
			conn.setDoOutput(_method.equalsIgnoreCase("POST"));
			conn.setUseCaches(false);
			conn.setRequestMethod(_method);

			if (useCodepage) {
				// The codepage name is sent as the Content-Encoding header.
				conn.setRequestProperty("Content-Encoding", _codepage);
			}

			// Send parameters through POST body
			if (_method.equalsIgnoreCase("POST")) {

				// The POST body uses the same name=value&name=value form as the query string, e.g.
				// "username=bob&password=x%26y".
				StringBuffer body = new StringBuffer();
				boolean first = true;

				for (String key : parameters.keySet()) {

					if (first) {
						first = false;
					} else {
						body.append("&");
					}

					String value = URLEncoder.encode(String.valueOf(parameters.get(key)), useCodepage ? _codepage : "UTF-8");

					body.append(key + "=" + value);
				}

				// Without a codepage the bytes come from the platform default charset.
				byte[] output = useCodepage ? body.toString().getBytes(_codepage) : body.toString().getBytes();

				// Content-Length is the byte count, which can exceed the character count for
				// multi-byte charsets.
				conn.setRequestProperty("Content-Length", String.valueOf(output.length));
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

				OutputStream os = conn.getOutputStream();
				os.write(output);
				os.flush();
				os.close();
			}

			// Only 200 returns the stream, which the caller must close; any other code is stored
			// as e.g. "404: Not Found" and the method returns null.
			int responseCode = conn.getResponseCode();
			if (responseCode == HttpURLConnection.HTTP_OK) {
				return conn.getInputStream();
			}

			this._error = responseCode + ": " + conn.getResponseMessage();
		} catch (Exception e) {
			this._error = e.getLocalizedMessage();
		}

		return null;
	}

	/**
	 * Sends the raw XML to the fixed AgentXML servlet with the current _method and Content-Type
	 * text/xml; results and errors follow the same rules as sendRequest.
	 */
	protected InputStream sendXML(String xml) {
		try {
			StringBuffer address = new StringBuffer();

			if (_ssl) {
				address.append("https://");
			} else {
				address.append("http://");
			}

			address.append(_server + ":" + _port + "/" + _context + "/" + "AgentXML" );

			URL url = new URL(address.toString());
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			if ( _ssl && _selfSigned )
			{
				HttpsURLConnection secureConn = (HttpsURLConnection) conn;
				secureConn.setSSLSocketFactory(new DummySSLSocketFactory());
				secureConn.setHostnameVerifier(new DummyHostnameVerifier());
			}
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod(_method);
			conn.setRequestProperty("Content-Type", "text/xml");
		
			// Encode data in correct code page
			boolean useCodepage = _codepage != null && !"".equals(_codepage);
			if ( useCodepage )
			{
				conn.setRequestProperty("Content-Encoding", _codepage);
			}
			// Uses the codepage when set, otherwise the platform default charset.
			byte[] output = useCodepage ? xml.getBytes(_codepage) : xml.getBytes();
			OutputStream out = conn.getOutputStream();
			out.write(output);

			out.flush();
			out.close();

			int responseCode = conn.getResponseCode();
			if (responseCode == HttpURLConnection.HTTP_OK) {
				return conn.getInputStream();
			}

			this._error = responseCode + ": " + conn.getResponseMessage();
		} catch (Exception e) {
			this._error = e.getLocalizedMessage();
			return null;
		}
		
		return null;
		
	}
	
	/**
	 * Values other than GET or POST, in any case, are ignored and the previous method stays.
	 */
	public void setMethod(String method) {
		if ("POST".equalsIgnoreCase(method)) {
			_method = "POST";
		} else if ("GET".equalsIgnoreCase(method)) {
			_method = "GET";
		}
	}

	public InputStream singleChannelImage(String sessionID) {
		LinkedHashMap<String, String> param = new LinkedHashMap<String, String>();
		param.put(SESSIONID, sessionID);
		return sendRequest(SCSERVLET, param);
	}
	
	public InputStream singleChannelImageByName(String username) {
		LinkedHashMap<String, String> param = new LinkedHashMap<String, String>();
		param.put(USERNAME, username);
		return sendRequest(SCSERVLET, param);
	}

	public InputStream singleChannelText(String sessionID) {
		LinkedHashMap<String, String> param = new LinkedHashMap<String, String>();
		param.put(SESSIONID, sessionID);
		return sendRequest(SCTEXTSERVLET, param);
	}
	
	public InputStream singleChannelTextByName(String name) {
		LinkedHashMap<String, String> param = new LinkedHashMap<String, String>();
		param.put(USERNAME, name);
		return sendRequest(SCTEXTSERVLET, param);
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getPassword() {
		return password;
	}
	
	/**
	 * Returns "" instead of the stored name when SwivelClient.checkChars rejects it.
	 */
	public String getUsername() {
		if ( SwivelClient.checkChars(username) )
			return username;
		else
			return ""; 			   
	}
	
	/**
	 * An empty username is never reported invalid; a non-empty one is invalid when checkChars
	 * rejects it.
	 */
	public boolean usernameInvalid() {
		if (username.length() >= 1)
			return !SwivelClient.checkChars(username);
		else
			return false;
			
	}
	
	public void setUsername(String username) {
		this.username = username;
	}
	 
	public void setSyncedToken(boolean synced) {
		this.syncedToken = synced;		
	}
	
	public boolean getSyncedToken() {
		return this.syncedToken;
	}

}
