/*
 * Serves the dual-channel message for a user name or a session; the password argument is ignored
 * on both paths.
 */
package com.cylalor.userportal.proxy;

import java.io.InputStream;

public class DCMessageProxy extends AbstractProxyServlet {
	@Override
	protected InputStream requestByName(final String name, final String password) {
		return sc.dualChannelMessageByName(name);
	}

	@Override
	protected InputStream requestBySession(final String session, final String password) {
		return sc.dualChannelMessagebySession(session);
	}
}
