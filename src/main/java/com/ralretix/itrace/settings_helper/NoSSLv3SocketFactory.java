/*
 * Wraps another SSLSocketFactory: every createSocket overload asks the delegate for a socket and
 * passes it through noSSLv3 before returning it, while the cipher suite queries are answered by
 * the delegate unchanged. All other socket settings stay as the delegate made them.
 */
package com.ralretix.itrace.settings_helper;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * SSLSocketFactory that hands out the delegate's sockets with SSLv3 disabled (POODLE).
 */
public class NoSSLv3SocketFactory extends SSLSocketFactory {
	private final SSLSocketFactory delegate;

	public NoSSLv3SocketFactory(SSLSocketFactory delegate) {
		this.delegate = delegate;
	}

	private static Socket noSSLv3(Socket socket) {
		// Sockets that are not SSLSockets come back untouched.
		if (socket instanceof SSLSocket) {
			SSLSocket sslSocket = (SSLSocket) socket;
			// Copied into an ArrayList because the Arrays.asList view does not support remove;
			// removing a name that is absent changes nothing, so a socket without SSLv3 keeps its
			// protocols.
			List<String> protocols = new ArrayList<String>(Arrays.asList(sslSocket.getEnabledProtocols()));
			protocols.remove("SSLv3");
			sslSocket.setEnabledProtocols(protocols.toArray(new String[protocols.size()]));
		}
		return socket;
	}

	@Override
	public String[] getDefaultCipherSuites() {
		return delegate.getDefaultCipherSuites();
	}

	@Override
	public String[] getSupportedCipherSuites() {
		return delegate.getSupportedCipherSuites();
	}

	@Override
	public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
		// The layered overload wraps an already connected socket and is filtered the same way as
		// the others.
		return noSSLv3(delegate.createSocket(s, host, port, autoClose));
	}

	@Override
	public Socket createSocket(String host, int port) throws IOException {
		return noSSLv3(delegate.createSocket(host, port));
	}

	@Override
	public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
		return noSSLv3(delegate.createSocket(host, port, localHost, localPort));
	}

	@Override
	public Socket createSocket(InetAddress host, int port) throws IOException {
		return noSSLv3(delegate.createSocket(host, port));
	}

	@Override
	public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
		return noSSLv3(delegate.createSocket(address, port, localAddress, localPort));
	}
}
