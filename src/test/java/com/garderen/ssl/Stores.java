package com.garderen.ssl;

import com.garderen.ssl.config.SimpleSSLConfigInfo;
import com.garderen.ssl.util.SSLSocketFactoryUtil;

import javax.net.ssl.SSLContext;

/**
 * The test key stores in src/test/resources, all with the password changeit: server.jks holds the
 * key CN=localhost and trusts the client keys alpha and beta of client.jks; chain.jks holds the
 * key CN=other, issued by a CA named CN=localhost; trust.jks trusts CN=localhost and that CA.
 */
public class Stores {

  /**
   * Every test store and every private key in them uses this one password.
   */
  public static final String PASSWORD = "changeit";

  /** A client config that trusts the test servers. */
  public static SimpleSSLConfigInfo client() {
    // A path relative to the working directory, unlike the bare names below.
    return new SimpleSSLConfigInfo().trustStoreFile("src/test/resources/trust.jks").trustStorePassword(PASSWORD);
  }

  /** The test servers' context. */
  public static SSLContext server() throws Exception {
    return server("server.jks");
  }

  /** A test server's context with the key of the given store. */
  public static SSLContext server(String keyStore) throws Exception {
    // Trusting server.jks is what lets the server accept the client keys alpha and beta; bare
    // store names are looked up on the class path, from src/test/resources.
    return SSLSocketFactoryUtil.getSSLContext(new SimpleSSLConfigInfo()
        .keyStoreFile(keyStore).keyStorePassword(PASSWORD).privateKeyPassword(PASSWORD)
        .trustStoreFile("server.jks").trustStorePassword(PASSWORD));
  }
}
