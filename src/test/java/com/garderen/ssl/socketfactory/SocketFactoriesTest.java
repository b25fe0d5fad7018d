/*
 * Runs an HTTPS server and an in-memory LDAPS directory on loopback, both with the test server
 * context, and drives the example clients against them. The good paths expect the body hello and
 * the one entry cn=alice. The bad paths connect by a name the server certificate does not carry
 * and expect each client to refuse it with a hostname error. Tests that use Commons HttpClient 3
 * call registerProtocol themselves, since JUnit gives no fixed test order.
 */
package com.garderen.ssl.socketfactory;

import static com.garderen.ssl.example.SecureClientsExample.getWithHttpClient3;
import static com.garderen.ssl.example.SecureClientsExample.getWithHttpClient4;
import static com.garderen.ssl.example.SecureClientsExample.search;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.garderen.ssl.Stores;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;

import netscape.ldap.LDAPException;

import org.apache.commons.httpclient.protocol.Protocol;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class SocketFactoriesTest {

  private static final String BASE_DN = "dc=example,dc=com";

  private static HttpsServer https;

  private static InMemoryDirectoryServer ldap;

  @BeforeClass
  public static void startServers() throws Exception {
    // One context serves both servers, so each presents CN=localhost, which trust.jks trusts.
    SSLContext serverContext = Stores.server();
    https = startHttps(serverContext);

    InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(BASE_DN);
    // Port 0 lets the system pick a free port, read back later through getListenPort.
    config.setListenerConfigs(InMemoryListenerConfig.createLDAPSConfig("ldaps",
        InetAddress.getLoopbackAddress(), 0, serverContext.getServerSocketFactory(), null));
    ldap = new InMemoryDirectoryServer(config);
    // The base entry is added first, as the alice entry is its child.
    ldap.add("dn: " + BASE_DN, "objectClass: domain", "dc: example");
    ldap.add("dn: cn=alice," + BASE_DN, "objectClass: person", "cn: alice", "sn: Smith");
    ldap.startListening();
  }

  private static HttpsServer startHttps(SSLContext serverContext) throws Exception {
    // Port 0 picks a free port that url reads back; the backlog of 0 leaves the system default.
    HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    https.setHttpsConfigurator(new HttpsConfigurator(serverContext));
    https.createContext("/", exchange -> {
      byte[] body = "hello".getBytes(StandardCharsets.UTF_8);
      // The content length is the byte count, 5 for hello, and must be sent before the body.
      exchange.sendResponseHeaders(200, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    // a thread a connection, so that one left open (a refused host) holds up no other
    https.setExecutor(Executors.newCachedThreadPool());
    https.start();
    return https;
  }

  @AfterClass
  public static void stopServers() {
    https.stop(0);
    ldap.shutDown(true);
  }

  private static String url(String scheme, String host) {
    return url(scheme, host, https);
  }

  private static String url(String scheme, String host, HttpsServer https) {
    return scheme + "://" + host + ":" + https.getAddress().getPort() + "/";
  }

  @Test
  public void httpClient4GetsTheBody() throws Exception {
    assertEquals("hello", getWithHttpClient4(Stores.client(), url("https", "localhost")));
  }

  @Test
  public void commonsHttpClient3GetsTheBodyAfterRegisterProtocol() throws Exception {
    CommonsSecureProtocolSocketFactory.registerProtocol(Stores.client());
    assertEquals("hello", getWithHttpClient3(url("https", "localhost")));
    // The registered https protocol must keep 443 as its default port.
    assertEquals(443, Protocol.getProtocol("https").getDefaultPort());
  }

  @Test
  public void registerProtocolUnderTheNameOfTheSystemProperty() throws Exception {
    // The test expects registerProtocol to use this property as the scheme name, so it is set
    // before the call and cleared in finally, leaving later registrations under https.
    System.setProperty("com.garderen.sslProtocolName", "myhttps");
    try {
      CommonsSecureProtocolSocketFactory.registerProtocol(Stores.client());
      assertTrue(CommonsSecureProtocolSocketFactory.isRegistered());
      assertEquals("hello", getWithHttpClient3(url("myhttps", "localhost")));
    }
    finally {
      System.clearProperty("com.garderen.sslProtocolName");
    }
  }

  @Test
  public void ldapSearchFindsTheEntry() throws Exception {
    assertEquals(Collections.singletonList("cn=alice," + BASE_DN),
        search(Stores.client(), "localhost", ldap.getListenPort(), BASE_DN, "(cn=alice)"));
  }

  @Test
  public void hostOtherThanTheCertificateCNIsRefused() throws Exception {
    try {
      getWithHttpClient4(Stores.client(), url("https", "127.0.0.1"));
      fail("HttpClient 4 accepted CN=localhost for 127.0.0.1");
    }
    catch (SSLPeerUnverifiedException e) {
      assertTrue(e.getMessage(), e.getMessage().startsWith("HTTPS hostname invalid"));
    }
    CommonsSecureProtocolSocketFactory.registerProtocol(Stores.client());
    try {
      getWithHttpClient3(url("https", "127.0.0.1"));
      fail("Commons HttpClient 3 accepted CN=localhost for 127.0.0.1");
    }
    catch (SSLPeerUnverifiedException e) {
      assertTrue(e.getMessage(), e.getMessage().startsWith("HTTPS hostname invalid"));
    }
    try {
      // The test expects the LDAP SDK to report the handshake failure as an LDAPException whose
      // text carries the cause.
      search(Stores.client(), "127.0.0.1", ldap.getListenPort(), BASE_DN, "(cn=alice)");
      fail("LDAP accepted CN=localhost for 127.0.0.1");
    }
    catch (LDAPException e) {
      assertTrue(e.toString(), e.toString().contains("SSLPeerUnverifiedException: HTTPS hostname invalid"));
    }
  }

  @Test
  public void leafNamingAnotherHostIsRefusedThoughItsIssuerNamesTheHost() throws Exception {
    // A second server on its own port presents CN=other, issued by the trusted CA named
    // CN=localhost; the chain verifies, so the refusal must come from the leaf name, with a
    // different message than above.
    HttpsServer other = startHttps(Stores.server("chain.jks"));
    try {
      try {
        getWithHttpClient4(Stores.client(), url("https", "localhost", other));
        fail("HttpClient 4 accepted CN=other for localhost");
      }
      catch (SSLPeerUnverifiedException e) {
        assertTrue(e.getMessage(), e.getMessage().startsWith("Host name verification failed"));
      }
      CommonsSecureProtocolSocketFactory.registerProtocol(Stores.client());
      try {
        getWithHttpClient3(url("https", "localhost", other));
        fail("Commons HttpClient 3 accepted CN=other for localhost");
      }
      catch (SSLPeerUnverifiedException e) {
        assertTrue(e.getMessage(), e.getMessage().startsWith("Host name verification failed"));
      }
    }
    finally {
      // Stopped in finally so a failed assertion leaves no extra server running.
      other.stop(0);
    }
  }
}
