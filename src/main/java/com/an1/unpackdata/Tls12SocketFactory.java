/*
 * Passes socket creation to another SSLSocketFactory and hands every socket it returns through
 * tls12, which adds TLSv1.2 to what that socket already enables. The cipher-suite queries go
 * straight to the delegate unchanged. Each of the five createSocket forms behaves the same, so a
 * caller gets the same protocol list whichever overload it uses.
 */
package com.an1.unpackdata;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/** Wraps a socket factory so that every socket it makes also enables TLS 1.2, which old Android leaves off. */
public class Tls12SocketFactory extends SSLSocketFactory {
    private final SSLSocketFactory delegate;

    public Tls12SocketFactory(SSLSocketFactory delegate) {
        this.delegate = delegate;
    }

    /**
     * A socket that is not an SSLSocket is returned untouched. Otherwise the list is rebuilt from
     * the socket's own enabled protocols, so nothing that was on gets turned off.
     */
    private Socket tls12(Socket socket) {
        if (socket instanceof SSLSocket) {
            SSLSocket ssl = (SSLSocket) socket;
            // A LinkedHashSet keeps the delegate's order, and adding TLSv1.2 when it is already
            // enabled does nothing, so setEnabledProtocols never receives a duplicate.
            Set<String> protocols = new LinkedHashSet<>(Arrays.asList(ssl.getEnabledProtocols()));
            protocols.add("TLSv1.2");
            ssl.setEnabledProtocols(protocols.toArray(new String[0]));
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
        // The layered form wraps an already connected socket s. Under the SSLSocketFactory
        // contract, autoClose decides whether closing the TLS socket also closes s.
        return tls12(delegate.createSocket(s, host, port, autoClose));
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return tls12(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return tls12(delegate.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return tls12(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return tls12(delegate.createSocket(address, port, localAddress, localPort));
    }
}
