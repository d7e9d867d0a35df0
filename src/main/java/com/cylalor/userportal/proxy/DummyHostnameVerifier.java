/*
 * Hostname check that returns true for every host name and session, so no certificate name
 * comparison is done.
 */
package com.cylalor.userportal.proxy;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

public class DummyHostnameVerifier implements HostnameVerifier {

	@Override
	public boolean verify(final String hostname, final SSLSession session) {
		return true;
	}

}
