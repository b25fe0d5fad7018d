package com.garderen.ssl.socketfactory;

import com.garderen.logging.LoggingManager;
import com.garderen.logging.context.ContextLogger;
import com.garderen.ssl.config.ISSLConfigInfo;
import com.garderen.ssl.util.SSLSocketFactoryUtil;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.apache.commons.httpclient.ConnectTimeoutException;
import org.apache.commons.httpclient.params.HttpConnectionParams;
import org.apache.commons.httpclient.protocol.Protocol;
import org.apache.commons.httpclient.protocol.SecureProtocolSocketFactory;

/**
 * CommonsSecureProtocolSocketFactory implements Apache's SecureProtocolSocketFactory.
 * Instances of this factory are used to create a SSLSocket and allow custom KeyManager,
 * TrustManager, and SecurityProvider to be used and provide verification of the
 * common name (CN) of the server's certificate.
 *
 */
public class CommonsSecureProtocolSocketFactory implements SecureProtocolSocketFactory {

  private static final ContextLogger log =
      LoggingManager.getContextLogger(CommonsSecureProtocolSocketFactory.class);

  /**
   * Name under which the factory is registered with Commons HttpClient when the system property
   * below is unset.
   */
  private static String DEFAULT_PROTOCOL_NAME = "https";

  /**
   * This property is read on every getProtocolName call. If it changes after registration,
   * isRegistered looks under the new name.
   */
  private static String PROTOCOL_NAME_SYS_PROP = "com.garderen.sslProtocolName";

  /**
   * Matched case-sensitively, so a DN written with "cn=" yields no CN.
   */
  private static final String CN_ATTRIBUTE = "CN=";

  private SSLSocketFactory mSocketFactory =  null;

  /**
   * The constructor always overwrites this from the config.
   */
  private boolean mVerifyHostname = true;

  /**
   * Constructor for instantiating the CommonsSecureProtocolSocketFactory.
   *
   * @param sslConfigInfo
   *  SSL configuration info object
   *
   * @throws GeneralSecurityException
   *  a general security exception
   *
   * @throws FileNotFoundException
   *  a file not found exception
   *
   * @throws IOException
   *  a io exception
   *
   */
  public CommonsSecureProtocolSocketFactory(ISSLConfigInfo sslConfigInfo)
      throws GeneralSecurityException, FileNotFoundException, IOException {
    // Read verifyHostname flag from ISSLConfigInfo
    mVerifyHostname = sslConfigInfo.isVerifyHostname();

    // Get SSLSocketFactory from ISSLConfigInfo
    mSocketFactory = SSLSocketFactoryUtil.getSSLSocketFactory(sslConfigInfo);

  }

  /* (non-Javadoc)
   * @see org.apache.commons.httpclient.protocol.SecureProtocolSocketFactory#
   * createSocket(java.lang.String, int, java.net.InetAddress, int)
   */
  @Override
  public Socket createSocket(String host, int port, InetAddress clientHost, int clientPort)
      throws IOException, UnknownHostException {
     InetAddress hostIp = InetAddress.getByName(host);
     SocketAddress endpoint = new InetSocketAddress(hostIp, port);
     // A null clientHost gives the wildcard local address, and clientPort 0 lets the system pick a
     // free port.
     SocketAddress bindpoint = new InetSocketAddress(clientHost, clientPort);

     // Fixed limit of 30000 ms (30 seconds), because this overload receives no connection params.
     int connectTimeout = 30000;
     Socket sslSocket = mSocketFactory.createSocket();
     // SO_REUSEADDR must be set before bind, since its effect on an already bound socket is
     // undefined.
     sslSocket.setReuseAddress(true);
     sslSocket.bind(bindpoint);
     // Connecting does not start TLS. The handshake runs when verifyHostname asks for the session.
     sslSocket.connect(endpoint, connectTimeout);
     verifyHostname((SSLSocket) sslSocket);
     return sslSocket;
  }

  /* (non-Javadoc)
   * @see org.apache.commons.httpclient.protocol.SecureProtocolSocketFactory#
   * createSocket(java.lang.String, int)
   */
  @Override
  public Socket createSocket(String host, int port)
      throws IOException, UnknownHostException {
    InetAddress hostIp = InetAddress.getByName(host);
    SocketAddress endpoint = new InetSocketAddress(hostIp, port);

    int connectTimeout = 30000;
    Socket sslSocket = mSocketFactory.createSocket();
    sslSocket.setReuseAddress(true);
    // Binding to null picks a wildcard address and an ephemeral port, keeping the reuse setting
    // ahead of the bind.
    sslSocket.bind(null);
    sslSocket.connect(endpoint, connectTimeout);
    verifyHostname((SSLSocket) sslSocket);
    return sslSocket;
  }

  /* (non-Javadoc)
   * @see org.apache.commons.httpclient.protocol.SecureProtocolSocketFactory#
   * createSocket(java.lang.String, int, java.net.InetAddress, int,
   * org.apache.commons.httpclient.params.HttpConnectionParams)
   */
  @Override
  public Socket createSocket(String host, int port, InetAddress localAddress, int localPort, HttpConnectionParams params)
      throws IOException, UnknownHostException, ConnectTimeoutException {
     InetAddress hostIp = InetAddress.getByName(host);
     SocketAddress endpoint = new InetSocketAddress(hostIp, port);
     SocketAddress bindpoint = new InetSocketAddress(localAddress, localPort);

     // The timeout comes from the HttpClient params, and 0 makes the connect wait with no limit.
     int connectTimeout = params.getConnectionTimeout();
     Socket sslSocket = mSocketFactory.createSocket();
     sslSocket.setReuseAddress(true);
     sslSocket.bind(bindpoint);
     sslSocket.connect(endpoint, connectTimeout);
     verifyHostname((SSLSocket) sslSocket);
     return sslSocket;
  }

  /* (non-Javadoc)
   * @see org.apache.commons.httpclient.protocol.SecureProtocolSocketFactory#
   * createSocket(java.net.Socket, java.lang.String, int, boolean)
   */
  @Override
  public Socket createSocket(Socket socket, String host, int port, boolean autoClose)
      throws IOException, UnknownHostException {
    // This layers TLS over an already connected socket. With autoClose, closing the SSL socket
    // also closes the given one.
    Socket sslSocket = mSocketFactory.createSocket(socket, host, port, autoClose);
    verifyHostname((SSLSocket) sslSocket);
    return sslSocket;
  }

  private static String getProtocolName() {
    String protocolName = System.getProperty(PROTOCOL_NAME_SYS_PROP);
    if (protocolName == null) {
      protocolName = DEFAULT_PROTOCOL_NAME;
    }
    return protocolName;
  }

  /**
   * Register CommonsSecureProtocolSocketFactories for https protocol. Only one instance of
   * CommonsSecureProtocolSocketFactory is registered.
   *
   * @param sslConfigInfo
   *  SSL configuration info object
   *
   * @throws GeneralSecurityException
   *  a general security exception
   *
   * @throws FileNotFoundException
   *  a file not found exception
   *
   * @throws IOException
   *  a io exception
   *
   */
  public static synchronized void registerProtocol(ISSLConfigInfo sslConfigInfo)
      throws GeneralSecurityException, FileNotFoundException, IOException {
    // registerProtocol is synchronized so that two threads cannot both pass this check and
    // register separate instances.
    if (!isRegistered()) {
      if (log.isInfoEnabled()) {
        log.info("Registering CommonsSecureProtocolSocketFacotry ...");
      }
      // An invalid config registers nothing and throws nothing, and only isRegistered reveals the
      // outcome.
      if (sslConfigInfo.isValidConfig()) {
        // registerProtocol replaces any protocol already held under this name. getDefaultPort is
        // used for URLs that give no port.
        Protocol.registerProtocol(getProtocolName(),
            new Protocol(getProtocolName(),
                new CommonsSecureProtocolSocketFactory(sslConfigInfo),
                sslConfigInfo.getDefaultPort()));
        if (log.isInfoEnabled()) {
          log.info("CommonsSecureProtocolSocketFacotry registration completed");
        }
      }
      else if (log.isInfoEnabled()) {
        log.info("No valid SSL config attributes found to register"
              + " CommonsSecureProtocolSocketFacotry.");
      }
    }
    else {
      if (log.isInfoEnabled()) {
        log.info("An instance of CommonsSecureProtocolSocketFacotry is already registered");
      }
    }

  }

  /**
  * Check to see if CommonsSecureProtocolSocketFacotry is already registered or not.
  *
  * @return true if already registered, false otherwise.
  */
  public static boolean isRegistered() {
    boolean registered = false;
    try {
      // For "https" HttpClient supplies its own built-in factory. The check stays false until an
      // instance of this class has replaced it.
      if (Protocol.getProtocol(getProtocolName()).getSocketFactory()
            instanceof CommonsSecureProtocolSocketFactory) {
        registered = true;
        if (log.isInfoEnabled()) {
          log.info("An instance of CommonsSecureProtocolSocketFacotry is already registered");
        }

      }
    }
    catch (IllegalStateException e) {
      // Commons HttpClient knows no protocol under this name yet, so nothing is registered.
    }
    return registered;
  }


  /**
   * verifyHostname is a no-op when the flag is off. Otherwise it passes only if the CN of the
   * first chain certificate equals the session's peer host, ignoring case.
   */
  private void verifyHostname(SSLSocket socket)
      throws SSLPeerUnverifiedException {

    if (log.isDebugEnabled()) {
      log.debug("VerifyHostname set to:" + mVerifyHostname);
    }
    if (!mVerifyHostname) {
      return;
    }

    // getSession starts the handshake if it has not run yet. A failed handshake surfaces as
    // SSLPeerUnverifiedException from getPeerCertificates.
    SSLSession session = socket.getSession();
    // The CN is compared against the host the session reports, not the host argument given to
    // createSocket.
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
          // A one-certificate chain fails here with both names. A longer chain only logs and then
          // fails at the generic check below.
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
    // This is also reached when the first certificate's DN has no CN.
    if (!cnFoundInCerts) {
     throw new SSLPeerUnverifiedException("Host name verification failed."
        + " No Valid CN found in the certificate chain.");
    }
  }

  /**
   * The value starts after the first "CN=" and ends at the next comma, or at the end of the DN.
   * For example, "CN=host.example.com, OU=Web" yields "host.example.com".
   */
  private String getCN( String dn ) {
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
      // The value starts at offset 3, the length of "CN=".
      return dn.substring( CN_ATTRIBUTE.length(), j );
  }
}
