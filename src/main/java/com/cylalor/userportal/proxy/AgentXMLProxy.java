/*
 * Servlet that receives an agent XML request by GET or POST and forwards it to the server's
 * AgentXML endpoint only when its Action element names securitystrings, ping or provision.
 * getRequestXML takes the XML from the query string's xml parameter, from the whole decoded query
 * string, or from the URL-decoded body. processRequest builds a client from WEB-INF/settings.xml,
 * sets its method to match the incoming one, filters on the action and copies the server's reply
 * back as text/xml. Any other request, or one that cannot be read or forwarded, gets the fixed
 * FAIL document in errorXml.
 */
package com.cylalor.userportal.proxy;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.URLDecoder;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AgentXMLProxy extends HttpServlet {
	static final long serialVersionUID = 1L;

	private static final String actiontag = "<Action>";
	private static final String actionclose = "</Action>";

	/**
	 * Written whenever nothing was forwarded or the server gave no 200 reply; it holds no '%' or
	 * '+', so the URL decode applied before writing leaves it unchanged.
	 */
	private static String errorXml = "<?xml version=\"1.0\" ?><SASResponse><Version>3.1</Version><Result>FAIL</Result><Error>PROXY_INVALID_REQUEST</Error></SASResponse>";
	static boolean proxy = false;

	protected void doGet(final HttpServletRequest request, final HttpServletResponse response) throws IOException {
		processRequest(request, response, "GET");
	}

	protected void doPost(final HttpServletRequest request, final HttpServletResponse response) throws IOException {
		processRequest(request, response, "POST");
	}

	/**
	 * Returns null if reading or decoding throws, for example on a malformed '%' escape. When a
	 * query string is present the body is never read: "?xml=<a/>" yields "<a/>", and a query
	 * without an xml parameter is decoded whole.
	 */
	String getRequestXML(final HttpServletRequest request) {
		String xmlData;
		try {
			String queryString = request.getQueryString();
			if (queryString != null && queryString.length() > 0) {
				xmlData = request.getParameter("xml");
				if (xmlData == null) {
					xmlData = URLDecoder.decode(queryString, "UTF-8");
				}
			} else {
				int contentLength = request.getContentLength();
				StringBuffer xmlBuffer;
				// getContentLength is -1 when the length is unknown, so the buffer is only
				// presized for a positive length.
				if (contentLength > 0) {
					xmlBuffer = new StringBuffer(contentLength);
				} else {
					xmlBuffer = new StringBuffer();
				}
				BufferedReader in = new BufferedReader(new InputStreamReader(request.getInputStream(), "UTF-8"));
				try {
					char[] tmp = new char[1024];
					int read;
					while ((read = in.read(tmp, 0, tmp.length)) > 0) {
						xmlBuffer.append(tmp, 0, read);
					}
				} finally {
					in.close();
				}
				// The body is treated as URL-encoded, so a literal '+' in it becomes a space.
				xmlData = URLDecoder.decode(xmlBuffer.toString(), "UTF-8");
			}
		} catch (Exception e) {
			xmlData = null;
		}
		return xmlData;
	}

	protected void processRequest(final HttpServletRequest request, final HttpServletResponse response, final String method) throws IOException {
		InputStream is = null;
		// A new client is built for every request and reads the settings file each time; if the
		// file cannot be loaded the client keeps its built-in defaults.
		ProxySwivelClient sc = new ProxySwivelClient(getServletContext().getRealPath("/WEB-INF/settings.xml"));
		sc.setMethod(method);

		String agentRequest = getRequestXML(request);
		
		// only a few agent actions are forwarded to the server
		String lowerCaseRequest = agentRequest != null ? agentRequest.toLowerCase() : "";
		// Lower-casing the request and both tags makes the match case-insensitive, so
		// "<ACTION>Ping</ACTION>" is accepted.
		String lowerActionTag = actiontag.toLowerCase();
		String lowerActionClose = actionclose.toLowerCase();
		if (lowerCaseRequest.contains(lowerActionTag) && lowerCaseRequest.contains(lowerActionClose)) {
			try {
				// Takes the text between the first opening tag and the first closing tag,
				// untrimmed: "<action>ping</action>" gives "ping". If a closing tag comes first,
				// substring throws and the catch leaves is null.
				String command = lowerCaseRequest.substring(lowerCaseRequest.indexOf(lowerActionTag) + lowerActionTag.length(), lowerCaseRequest.indexOf(lowerActionClose));
				// The original request, not the lower-cased copy, is what gets sent.
				if (command.equalsIgnoreCase("securitystrings") || command.equalsIgnoreCase("ping") || command.equalsIgnoreCase("provision")) {
					is = sc.sendXML(agentRequest);	
				} 
			} catch (IndexOutOfBoundsException e) {
				is = null;
			}
		}

		String xmlData;
		// is is null when the action was not allowed, when extraction failed, or when sendXML got
		// an error or a non-200 reply.
		if (is != null) {
			response.setContentType("text/xml");
			// These three headers stop clients and intermediaries from storing the reply.
			response.setHeader("Cache-Control", "no-store");
			response.setHeader("Pragma", "no-cache");
			response.setHeader("Expires", "0");
			StringBuffer xmlBuffer = new StringBuffer(); 
			BufferedReader in = new BufferedReader(new InputStreamReader(is, "UTF-8"));
			char[] tmp = new char[1024];
			int read;
			while ((read = in.read(tmp, 0, tmp.length)) > 0) {
				xmlBuffer.append(tmp, 0, read);
			}
			// Closing the reader also closes the connection's response stream.
			in.close();
			xmlData = URLDecoder.decode(xmlBuffer.toString(), "UTF-8");
		} else {
			xmlData = URLDecoder.decode(errorXml, "UTF-8");
		}

		// Set again here so the error path also answers as text/xml.
		response.setContentType("text/xml");
		PrintWriter out = response.getWriter();
	
		out.write(xmlData);
		out.flush();
		out.close();		
	}
}
