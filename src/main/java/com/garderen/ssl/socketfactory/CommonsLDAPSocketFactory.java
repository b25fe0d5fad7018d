package com.garderen.ssl.socketfactory;

import com.garderen.ssl.config.ISSLConfigInfo;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;

import netscape.ldap.LDAPException;
import netscape.ldap.LDAPSocketFactory;

/**
 * CommonsLDAPSocketFactory class takes over the LDAP SSL socket connections
 * instead of relying on JSSE. It implements LDAPSocketFactory interface for the
 * clients to use.
 *
 */
public class CommonsLDAPSocketFactory extends SecureConnectionSocketFactory
    implements LDAPSocketFactory {

  /**
   * Creates an object of CommonsLDAPSocketFactory.
   *
   * @param sslConfigInfo
   *  an{@code ISSLConfigInfo} object to provide the factory with a way to instantiate
   *  SSL connections.
   * @throws GeneralSecurityException
   *  GeneralSecurityException
   * @throws FileNotFoundException
   *  FileNotFoundException
   * @throws IOException
   *  IOException
   */
  public CommonsLDAPSocketFactory(ISSLConfigInfo sslConfigInfo)
      throws GeneralSecurityException, FileNotFoundException, IOException {
    // Delegates to the SecureConnectionSocketFactory constructor
    super(sslConfigInfo);
  }


  /**
   * This method returns a Secure LDAP socket connected to the LDAP Server
   * running at the specified host name and port.
   *
   * @param host
   *  a {@code String} indicating the name of the host to where you want to connect.
   * @param port
   *  an Integer stating the port at which the LDAP server is listening.
   * @return
   *  Secure Socket connected to the host specified.
   * @throws LDAPException
   *  LDAPException in case the socket was not made and hence the LDAP connection
   *  could not be made.
   */
  @Override
  public Socket makeSocket(String host, int port)
      throws LDAPException {
    // Any failure here, including an unknown host or a failed handshake or host name check inside
    // connectSocket, reaches the LDAP client only as an LDAPException.
    try {
      // Converts domain name format to IP Address for the LDAP Host.
      InetAddress hostIp = InetAddress.getByName(host);
      // Creates a socket address for the LDAP host.
      InetSocketAddress remoteAddress = new InetSocketAddress(hostIp, port);
      // A timeout of 0 sets no read timeout, and the connect waits with no limit. A null socket
      // makes connectSocket create a new one from the configured SSL factory, and a null local
      // address skips the explicit bind.
      return connectSocket(0, null, null, remoteAddress, null, null);
    }
    catch (Exception e) {
      // Throw an LDAPException back to the LDAP client indicating that the
      // LDAP socket could not be made.
      StringWriter sw = new StringWriter();
      // The cause is not chained, so the full stack trace text becomes the exception message to
      // keep the original error visible.
      e.printStackTrace(new PrintWriter(sw));
      throw new LDAPException(sw.toString());
    }
  }

}
