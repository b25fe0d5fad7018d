/*
 * Supplies the shared defaults for SSL settings: no key or trust store stream, port 443, protocol
 * "TLS", hostname verification on, and a key/trust manager algorithm picked from the JVM vendor.
 * The file paths come from the subclass, and isValidConfig depends on them.
 */
package com.garderen.ssl.config;

import com.garderen.logging.LoggingManager;
import com.garderen.logging.context.ContextLogger;

import java.io.InputStream;

public abstract class AbstractSSLConfigIno
  implements ISSLConfigInfo
{
  private static final ContextLogger log =
      LoggingManager.getContextLogger(AbstractSSLConfigIno.class);
  protected static final String DEFAULT_STORE_TYPE = "JKS";
  private static final String DEFAULT_ALGORITHM = "SunX509";
  private static final String DEFAULT_ALGORITHM_IBMJDK = "IBMX509";
  private static final String JDK_VENDOR_SYSTEM_PROPERTY = "java.vm.vendor";
  private static final String DEFAULT_SSL_PROTOCOL = "TLS";

  /**
   * Returning null means this base class supplies no in-memory key store, so a caller must rely on
   * getKeyStoreFile unless a subclass overrides this.
   */
  public InputStream getKeyStoreStream()
  {
    return null;
  }

  public InputStream getTrustStoreStream()
  {
    return null;
  }

  protected static String getDefaultKeyManagerAlgorithm()
  {
    return getDefaultAlgorithmByJDKVendor();
  }

  protected static String getDefaultTrustManagerAlgorithm() {
    return getDefaultAlgorithmByJDKVendor();
  }

  /**
   * The vendor property is read again on every call, and nothing is cached.
   */
  private static String getDefaultAlgorithmByJDKVendor() {
    String JDKName = System.getProperty(JDK_VENDOR_SYSTEM_PROPERTY);
    if (log.isTraceEnabled()) {
      log.trace("java.vm.vendor=" + JDKName);
    }
    String algorithm = DEFAULT_ALGORITHM;
    // The match ignores case and looks for a substring: vendor "IBM Corporation" gives "IBMX509",
    // while a null or any other vendor keeps "SunX509".
    if ((JDKName != null) && (JDKName.toUpperCase().indexOf("IBM") > -1)) {
      algorithm = DEFAULT_ALGORITHM_IBMJDK;
    }
    if (log.isDebugEnabled()) {
      log.debug("Default KeyManager/TrustManager algorithm set to:" + algorithm);
    }
    return algorithm;
  }

  public int getDefaultPort()
  {
    return 443;
  }

  public String getSslProtocol()
  {
    return DEFAULT_SSL_PROTOCOL;
  }

  public boolean isValidConfig()
  {
    // Only the two file names decide this, and the stream getters are never consulted; a
    // configuration with a trust store alone counts as valid.
    return (!isNull(getKeyStoreFile())) || (!isNull(getTrustStoreFile()));
  }

  protected boolean isNull(String s)
  {
    // An empty string is treated the same as null, so "" does not make a configuration valid.
    return (s == null) || (s.length() == 0);
  }

  public boolean isVerifyHostname()
  {
    return true;
  }
}
