/*
 * Checks how SSLSocketFactoryUtil loads stores by having a one-shot TLS server report back the
 * client certificate it received. Each of the first two tests builds a client config, opens a
 * socket from the factory to that server and reads the single line the server writes. The last two
 * expect getSSLContext itself to fail.
 */
package com.garderen.ssl.util;

import static org.junit.Assert.assertEquals;

import com.garderen.ssl.Stores;
import com.garderen.ssl.config.ISSLConfigInfo;
import com.garderen.ssl.config.SimpleSSLConfigInfo;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

import org.junit.Test;

public class SSLSocketFactoryUtilTest {

  /**
   * Connects to a TLS server on localhost, from the test's server.jks, that asks for a client
   * certificate; returns the client subject the server saw, or "none".
   */
  private static String clientSeenByServer(ISSLConfigInfo client) throws Exception {
    try (SSLServerSocket server = (SSLServerSocket) Stores.server().getServerSocketFactory()
        .createServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      // Want rather than need: a client with no key still completes the handshake and is reported
      // as none.
      server.setWantClientAuth(true);
      // Bounds accept, so the server thread ends after ten seconds if the client never connects.
      server.setSoTimeout(10000);
      new Thread(() -> {
        try (SSLSocket socket = (SSLSocket) server.accept()) {
          String seen;
          try {
            seen = socket.getSession().getPeerPrincipal().getName();
          }
          catch (SSLPeerUnverifiedException e) {
            seen = "none";
          }
          // The newline ends the line that readLine on the client side waits for.
          socket.getOutputStream().write((seen + "\n").getBytes(StandardCharsets.UTF_8));
        }
        catch (Exception e) {
          // the client side reports the failed handshake
        }
      }).start();
      try (Socket socket = SSLSocketFactoryUtil.getSSLSocketFactory(client)
          .createSocket("localhost", server.getLocalPort())) {
        return new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)).readLine();
      }
    }
  }

  @Test
  public void trustStoreIsFoundByFilePathClassPathAndStream() throws Exception {
    assertEquals("none", clientSeenByServer(Stores.client()));
    // The same store by bare name, as a class path resource, and then from a stream the config
    // returns itself.
    assertEquals("none", clientSeenByServer(Stores.client().trustStoreFile("trust.jks")));
    ISSLConfigInfo fromStream = new SimpleSSLConfigInfo() {
      @Override
      public InputStream getTrustStoreStream() {
        return SSLSocketFactoryUtilTest.class.getResourceAsStream("/trust.jks");
      }
    }.trustStorePassword(Stores.PASSWORD);
    assertEquals("none", clientSeenByServer(fromStream));
  }

  @Test
  public void theConfiguredKeyAliasIsTheClientCertificate() throws Exception {
    // server.jks trusts both keys of client.jks, so only the subject the server sees tells which
    // alias was sent.
    for (String alias : new String[] {"alpha", "beta"}) {
      ISSLConfigInfo client = Stores.client().keyStoreFile("client.jks").keyStorePassword(Stores.PASSWORD)
          .privateKeyPassword(Stores.PASSWORD).keyAlias(alias);
      assertEquals("CN=" + alias, clientSeenByServer(client));
    }
  }

  @Test(expected = GeneralSecurityException.class)
  public void storeFileWithoutPasswordFails() throws Exception {
    // A store file with no password is expected to fail with a security error rather than load.
    SSLSocketFactoryUtil.getSSLContext(new SimpleSSLConfigInfo().trustStoreFile("trust.jks"));
  }

  @Test(expected = FileNotFoundException.class)
  public void storeFoundNowhereFails() throws Exception {
    SSLSocketFactoryUtil.getSSLContext(Stores.client().trustStoreFile("nowhere.jks"));
  }
}
