/*
 * Passes text requests to sc by name or by session. The password argument is not used.
 */
package com.cylalor.userportal.proxy;

import java.io.InputStream;

public class SCTextProxy extends AbstractProxyServlet {
	@Override
	protected InputStream requestByName(final String name, final String password) {
		return sc.singleChannelTextByName(name);
	}

	@Override
	protected InputStream requestBySession(final String session, final String password) {
		return sc.singleChannelText(session);
	}
}
