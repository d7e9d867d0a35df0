/*
 * Wraps the socket factory of a TLS context whose trust manager accepts any client or server
 * certificate chain, and hands every cipher-suite query and socket creation straight to that inner
 * factory. The context is built once in the constructor, so each instance holds its own inner
 * factory, and callers create sockets exactly as with any other SSLSocketFactory.
 */
package com.cylalor.userportal.proxy;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * An SSL socket factory that trusts every certificate, for a core server with a self-signed
 * one. The partner of {@link DummyHostnameVerifier}.
 */
public class DummySSLSocketFactory extends SSLSocketFactory {

	/**
	 * Set once in the constructor, and every override below delegates to it unchanged.
	 */
	private final SSLSocketFactory factory;

	/**
	 * Builds the factory over an SSL context that accepts any certificate.
	 */
	public DummySSLSocketFactory() {
		try {
			// The null key managers give the client no certificate of its own, and the null
			// SecureRandom leaves the platform's default source in place.
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(null, new TrustManager[] { new X509TrustManager() {
				@Override
				public void checkClientTrusted(final X509Certificate[] chain, final String authType) {
				}

				@Override
				public void checkServerTrusted(final X509Certificate[] chain, final String authType) {
				}

				@Override
				public X509Certificate[] getAcceptedIssuers() {
					// An empty array, so no issuer is named as accepted.
					return new X509Certificate[0];
				}
			} }, null);
			factory = context.getSocketFactory();
		} catch (GeneralSecurityException e) {
			// Either failure, no TLS provider or a failed init, becomes an unchecked exception, so
			// the constructor declares no checked exception.
			throw new IllegalStateException(e);
		}
	}

	@Override
	public String[] getDefaultCipherSuites() {
		return factory.getDefaultCipherSuites();
	}

	@Override
	public String[] getSupportedCipherSuites() {
		return factory.getSupportedCipherSuites();
	}

	@Override
	public Socket createSocket(final Socket s, final String host, final int port, final boolean autoClose) throws IOException {
		return factory.createSocket(s, host, port, autoClose);
	}

	@Override
	public Socket createSocket(final String host, final int port) throws IOException {
		return factory.createSocket(host, port);
	}

	@Override
	public Socket createSocket(final String host, final int port, final InetAddress localHost, final int localPort) throws IOException {
		return factory.createSocket(host, port, localHost, localPort);
	}

	@Override
	public Socket createSocket(final InetAddress host, final int port) throws IOException {
		return factory.createSocket(host, port);
	}

	@Override
	public Socket createSocket(final InetAddress address, final int port, final InetAddress localAddress, final int localPort) throws IOException {
		return factory.createSocket(address, port, localAddress, localPort);
	}
}
