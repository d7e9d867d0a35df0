/*
 * Serves the dual-channel index image for a user name or a session; the password argument is
 * ignored on both paths.
 */
package com.cylalor.userportal.proxy;

import java.io.InputStream;

public class DCIndexImageProxy extends AbstractProxyServlet {
	@Override
	protected InputStream requestByName(final String name, final String password) {
		return sc.dualChannelIndexImageByName(name);
	}

	@Override
	protected InputStream requestBySession(final String session, final String password) {
		return sc.dualChannelIndexImageBySession(session);
	}
}
