/*
 * Serves the dual-channel index for a user name or a session; the password argument is ignored on
 * both paths.
 */
package com.cylalor.userportal.proxy;

import java.io.InputStream;

public class DCIndexProxy extends AbstractProxyServlet {
	@Override
	protected InputStream requestByName(final String name, final String password) {
		return sc.dualChannelIndexByName(name);
	}

	@Override
	protected InputStream requestBySession(final String session, final String password) {
		return sc.dualChannelIndexBySession(session);
	}
}
