package com.garderen.ssl.socketfactory;

import com.garderen.logging.LoggingManager;
import com.garderen.logging.context.ContextLogger;
import com.garderen.ssl.config.ISSLConfigInfo;
import com.garderen.ssl.util.SSLSocketFactoryUtil;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.apache.http.HttpHost;
import org.apache.http.conn.socket.LayeredConnectionSocketFactory;
import org.apache.http.protocol.HttpContext;

/**
 * This class implements the LayeredConnectionSocketFactory interface.
 * Instances of this factory are used to create Socket objects by providing the
 * classes that use application specific socket factories with a factory that
 * generates connections based on a provided ISSLConfigInfo object.
 *
 * It makes use of the component SSLSocketFactoryUtil which actually takes care
 * of generating SSL connections. It also provides verification of the common
 * name (CN) of the server's certificate.
 *
 */
public class SecureConnectionSocketFactory implements LayeredConnectionSocketFactory {

  private static final ContextLogger log =
      LoggingManager.getContextLogger(SecureConnectionSocketFactory.class);

  private static final String CN_ATTRIBUTE = "CN=";

  private SSLSocketFactory mSocketFactory =  null;

  private boolean mVerifyHostname = true;

/**
 * Constructor for instantiating the SecureConnectionSocketFactory.
 *
 * @param sslConfigInfo
 *  an{@code ISSLConfigInfo} object for instantiating the SecureConnectionSocketFactory.
 * @throws GeneralSecurityException
 *  GeneralSecurityException
 * @throws FileNotFoundException
 *  FileNotFoundException
 * @throws IOException
 *  IOException
 */
public SecureConnectionSocketFactory(ISSLConfigInfo sslConfigInfo)
    throws GeneralSecurityException, FileNotFoundException, IOException {
    // Read verifyHostname flag from ISSLConfigInfo
    mVerifyHostname = sslConfigInfo.isVerifyHostname();

    // Get SSLSocketFactory from ISSLConfigInfo
    mSocketFactory = SSLSocketFactoryUtil.getSSLSocketFactory(sslConfigInfo);

  }

/**
 * Verifies the hostname.
 *
 * @param socket
 *  a {@code SSLSocket} object to be supplied for verifying the hostname.
 * @throws SSLPeerUnverifiedException
 *  SSLPeerUnverifiedException
 */
private void verifyHostname(SSLSocket socket)
    throws SSLPeerUnverifiedException {

    // The rules match CommonsSecureProtocolSocketFactory.verifyHostname: only the first
    // certificate's CN is compared with the peer host, ignoring case.
    if (log.isDebugEnabled()) {
      log.debug("VerifyHostname set to:" + mVerifyHostname);
    }
    if (!mVerifyHostname) {
      return;
    }

    // getSession starts the handshake on sockets from createSocket and connectSocket.
    SSLSession session = socket.getSession();
    String hostname = session.getPeerHost();
    if (log.isDebugEnabled()) {
      log.debug("Hostname from session=" + hostname);
    }

    X509Certificate[] certs = (X509Certificate[]) session.getPeerCertificates();
    if ((certs==null) || (certs.length == 0)) {
      throw new SSLPeerUnverifiedException("No server certificates found.");
    }
    boolean cnFoundInCerts = false;
    if (log.isTraceEnabled()) {
      log.trace("Number of X509 certificates in the chain=" + certs.length);
    }
    // Only the server's own certificate, the first of the chain, may name the host.
    for (int i = 0; i < 1 && !cnFoundInCerts; i++) {
      if (log.isTraceEnabled()) {
        log.trace("X509Certificate[" + i+ "]=" + certs[i]);
      }
      String dn = certs[i].getSubjectDN().getName();
      String cn = getCN(dn);
      if (cn != null) {
        if (hostname.equalsIgnoreCase(cn)) {
          cnFoundInCerts = true;
          if (log.isDebugEnabled()) {
           log.debug("Certificate[" + i + "], Hostname found in CN: "
                     + cn + " matches host name excpected.");
          }
        }
        else {
          // A single-certificate chain fails with both names. Longer chains reach the generic
          // failure below.
          if (certs.length == 1) {
           throw new SSLPeerUnverifiedException("HTTPS hostname invalid: expected '"
                   + hostname + "', received '" + cn + "'");
          }
          else if (log.isDebugEnabled()) {
           log.debug("Certificate[" + i + "], Hostname found in CN: "
                     + cn + " does not match host name excpected:" + hostname + ".");
           if (i < certs.length-1) {
             log.debug("Checking next certificate in the chain...");
           }
          }
       }
      }
    }
    if (!cnFoundInCerts) {
     throw new SSLPeerUnverifiedException("Host name verification failed."
        + " No Valid CN found in the certificate chain.");
    }
}

/**
 * Returns the Common Name (CN) from the Distinguished Name (DN).
 *
 * @param dn
 *  a {@code String} representing the dn.
 * @return
 *  Returns the CN value, or null if the DN has no CN.
 */
private String getCN( String dn ) {
    // Returns the text after the first "CN=" up to the next comma. For example,
    // "CN=a.example.com,O=X" gives "a.example.com", and a DN with no "CN=" gives null.
    int i = dn.indexOf( CN_ATTRIBUTE );
    if ( i == -1 ) {
        return null;
    }
    // get the remaining DN starting at CN=
    dn = dn.substring( i );
    // get the value of CN
    int j = dn.indexOf( ',' );
    if ( j == -1 ) {
        j = dn.length();
    }
    return dn.substring( CN_ATTRIBUTE.length(), j );
  }

//Implementation of LayeredConnectionSocketFactory interface below this point.

/*
 (non-Javadoc)
 * @see org.apache.http.conn.socket.ConnectionSocketFactory#createSocket(org.apache.http.protocol.HttpContext)
*/

@Override
public Socket createSocket(HttpContext context)
      throws IOException {
    // Returns an unconnected SSL socket, and no handshake has started yet.
    return mSocketFactory.createSocket();
}

/*
 (non-Javadoc)
 * @see org.apache.http.conn.socket.ConnectionSocketFactory#connectSocket
 * (int, java.net.Socket, org.apache.http.HttpHost, java.net.InetSocketAddress,
 * java.net.InetSocketAddress, org.apache.http.protocol.HttpContext)
*/

@Override
public Socket connectSocket(int connectTimeout, Socket socket,
    HttpHost host, InetSocketAddress remoteAddress, InetSocketAddress localAddress,
    HttpContext context) throws IOException {
    // A caller-supplied socket is used as it is and is not replaced.
    Socket sock = socket != null ? socket : createSocket(context);
    // Reuse must be set before the bind below to take effect.
    sock.setReuseAddress(true);
    if (localAddress != null) {
        sock.bind(localAddress);
    }
    try {
        // The connect timeout also becomes the read timeout when none is set, which bounds the
        // handshake in verifyHostname. For example, 5000 ms with an SO timeout of 0 makes reads
        // fail after 5000 ms.
        if (connectTimeout > 0 && sock.getSoTimeout() == 0) {
            sock.setSoTimeout(connectTimeout);
        }
        sock.connect(remoteAddress, connectTimeout);
    }
    catch (IOException ex) {
        // The failed socket is closed here, and close errors are dropped so the connect exception
        // reaches the caller.
        try {
            sock.close();
        }
        catch (IOException ignore) {
        }
        throw ex;
    }
    // Verification runs outside the try, so its SSLPeerUnverifiedException propagates as it is.
    verifyHostname((SSLSocket) sock);
    return sock;
}

/*
 (non-Javadoc)
 * @see org.apache.http.conn.socket.LayeredConnectionSocketFactory#
 * createLayeredSocket(java.net.Socket, java.lang.String, int,
 * org.apache.http.protocol.HttpContext)
*/

@Override
public Socket createLayeredSocket(Socket socket, String target,
    int port, HttpContext context) throws IOException, UnknownHostException {
    // With autoClose true, closing the SSL socket also closes the underlying one. The target
    // becomes the session's peer host, which verifyHostname compares with the CN.
    Socket sock = mSocketFactory.createSocket(socket, target, port, true);
    if (log.isDebugEnabled()) {
      // Asking for the session here starts the handshake, so with debug logging on it runs before
      // verifyHostname rather than inside it.
      log.debug("Created Layered SSL Socket using the '"
            + ((SSLSocket) sock).getSession().getCipherSuite() + "' cipher suite.");
    }
    verifyHostname((SSLSocket) sock);
    return sock;
}

}
