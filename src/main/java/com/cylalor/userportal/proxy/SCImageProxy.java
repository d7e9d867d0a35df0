/*
 * Serves the single-channel image for a user name or a session, ignoring the password; the name
 * path forces the client to POST first.
 */
package com.cylalor.userportal.proxy;

import java.io.InputStream;

public class SCImageProxy extends AbstractProxyServlet {
	@Override
	protected InputStream requestByName(final String name, final String password) {
		sc.setMethod("POST");
		return sc.singleChannelImageByName(name);
	}

	@Override
	protected InputStream requestBySession(final String session, final String password) {
		return sc.singleChannelImage(session);
	}

}
