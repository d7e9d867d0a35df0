package com.cylalor.userportal.proxy;

import java.io.IOException;
import java.io.InputStream;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;

/**
 * Base of the proxy servlets: passes a request by username or by session id on to the core
 * server through a {@link ProxySwivelClient} and streams its answer back to the caller.
 */
public abstract class AbstractProxyServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;

	private static String clientProperties;

	protected ProxySwivelClient sc;

	/**
	 * Sets the path of the client settings file that every request builds its client from.
	 *
	 * @param path the path of the XML properties file
	 */
	public static void setClientProperties(final String path) {
		clientProperties = path;
	}

	/**
	 * Asks the core server by username.
	 *
	 * @param name the username
	 * @param password the pad number, else the password
	 * @return the answer, null when there is none
	 */
	protected abstract InputStream requestByName(String name, String password);

	/**
	 * Asks the core server by session id.
	 *
	 * @param session the session id
	 * @param password the pad number, else the password
	 * @return the answer, null when there is none
	 */
	protected abstract InputStream requestBySession(String session, String password);

	@Override
	protected void doGet(final HttpServletRequest request, final HttpServletResponse response) throws IOException {
		processRequest(request, response);
	}

	@Override
	protected void doPost(final HttpServletRequest request, final HttpServletResponse response) throws IOException {
		processRequest(request, response);
	}

	private void processRequest(final HttpServletRequest request, final HttpServletResponse response) throws IOException {
		sc = new ProxySwivelClient(clientProperties);
		sc.setMethod(request.getMethod());
		String username = request.getParameter(ProxySwivelClient.USERNAME);
		String session = request.getParameter(ProxySwivelClient.SESSIONID);
		String padno = request.getParameter(ProxySwivelClient.PADNO);
		String password = padno != null ? padno : request.getParameter(ProxySwivelClient.PASSWORD);
		InputStream is = username != null && !username.isEmpty() ? requestByName(username, password)
				: requestBySession(session, password);
		if (is == null) {
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		try {
			IOUtils.copy(is, response.getOutputStream());
		} finally {
			IOUtils.closeQuietly(is);
		}
	}
}
