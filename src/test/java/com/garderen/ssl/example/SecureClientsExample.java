/*
 * Fetches one HTTPS URL with Commons HttpClient 3 and with HttpClient 4, and runs one LDAPS
 * subtree search, all over a single SimpleSSLConfigInfo built from a trust store path and
 * password. HttpClient 3 gets the config only through the protocol that registerProtocol installs,
 * so main must register before the first GET. HttpClient 4 and LDAP take the config as a socket
 * factory built on each call. The tests reuse these methods.
 */
package com.garderen.ssl.example;

import com.garderen.ssl.config.ISSLConfigInfo;
import com.garderen.ssl.config.SimpleSSLConfigInfo;
import com.garderen.ssl.socketfactory.CommonsLDAPSocketFactory;
import com.garderen.ssl.socketfactory.CommonsSecureProtocolSocketFactory;
import com.garderen.ssl.socketfactory.SecureConnectionSocketFactory;

import java.util.ArrayList;
import java.util.List;

import netscape.ldap.LDAPConnection;
import netscape.ldap.LDAPSearchResults;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

/**
 * Example: the part of the three hosts that load the library, each over one config.
 *
 * Usage: SecureClientsExample trustStore trustStorePassword httpsUrl ldapHost ldapPort baseDN filter
 */
public class SecureClientsExample {

  public static void main(String[] args) throws Exception {
    SimpleSSLConfigInfo config = new SimpleSSLConfigInfo().trustStoreFile(args[0]).trustStorePassword(args[1]);
    CommonsSecureProtocolSocketFactory.registerProtocol(config);
    System.out.println("Commons HttpClient 3: " + getWithHttpClient3(args[2]).length() + " bytes");
    System.out.println("HttpClient 4: " + getWithHttpClient4(config, args[2]).length() + " bytes");
    System.out.println("LDAP entries: " + search(config, args[3], Integer.parseInt(args[4]), args[5], args[6]));
  }

  /** GET with Commons HttpClient 3, through the protocol that registerProtocol registered. */
  public static String getWithHttpClient3(String url) throws Exception {
    GetMethod get = new GetMethod(url);
    try {
      new HttpClient().executeMethod(get);
      return get.getResponseBodyAsString();
    }
    finally {
      // Runs in finally so the connection is handed back even when executeMethod throws.
      get.releaseConnection();
    }
  }

  /** GET with HttpClient 4, built with a SecureConnectionSocketFactory. */
  public static String getWithHttpClient4(ISSLConfigInfo config, String url) throws Exception {
    try (CloseableHttpClient client =
        HttpClients.custom().setSSLSocketFactory(new SecureConnectionSocketFactory(config)).build()) {
      // The client is closed only after EntityUtils has read the whole body into the string.
      return EntityUtils.toString(client.execute(new HttpGet(url)).getEntity());
    }
  }

  /** Subtree search over LDAPS with the Netscape LDAP SDK; returns the DNs found. */
  public static List<String> search(ISSLConfigInfo config, String host, int port, String baseDN, String filter)
      throws Exception {
    LDAPConnection connection = new LDAPConnection(new CommonsLDAPSocketFactory(config));
    // Connects before the try, so a failed connect leaves nothing to disconnect; the handshake
    // goes through the factory passed to the constructor.
    connection.connect(host, port);
    try {
      List<String> dns = new ArrayList<>();
      // Null asks for all attributes and false for their values, though only the DN of each entry
      // is kept.
      LDAPSearchResults results = connection.search(baseDN, LDAPConnection.SCOPE_SUB, filter, null, false);
      while (results.hasMoreElements()) {
        dns.add(results.next().getDN());
      }
      return dns;
    }
    finally {
      connection.disconnect();
    }
  }
}
