/*
 * Adapts a javax.net.ssl SSLContext to HttpClient's SSLSocketFactory: both socket-creating methods
 * take their sockets from the context's own factory, so that context's TLS setup applies to each
 * https connection.
 */
package com.lorbera.workflowtogo.utils;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.SSLContext;

import org.apache.http.conn.ssl.SSLSocketFactory;

/**
 * HttpClient socket factory for https whose sockets come from the given SSLContext; the hostname
 * verifier is set by the caller.
 */
public class MySSLSocketFactory extends SSLSocketFactory {

	private SSLContext mSslContext;

	public MySSLSocketFactory(SSLContext context) throws NoSuchAlgorithmException, KeyManagementException,
			KeyStoreException, UnrecoverableKeyException {
		// The cast picks the truststore constructor; the superclass's own socket setup goes
		// unused, since the overrides below bypass it.
		super((KeyStore) null);
		mSslContext = context;
	}

	@Override
	public Socket createSocket() throws IOException {
		return mSslContext.getSocketFactory().createSocket();
	}

	@Override
	public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
		// Layers TLS over an already connected socket, as through a proxy; autoClose also closes
		// that socket.
		return mSslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
	}
}
