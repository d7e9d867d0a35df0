/*
 * Serves the dual-channel password message for a user name or a session, passing the password
 * along with the identifier.
 */
package com.cylalor.userportal.proxy;

import java.io.InputStream;

public class DCPMessageProxy extends AbstractProxyServlet {
	@Override
	protected InputStream requestByName(final String name, final String password) {
		return sc.dualChannelPasswordMessageByName(name, password);
	}

	@Override
	protected InputStream requestBySession(final String session, final String password) {
		return sc.dualChannelPasswordMessagebySession(session, password);
	}
}
