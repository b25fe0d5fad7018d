/*
 * Read-only contract for SSL settings: each of the key store and trust store is described by file,
 * stream, password, type and manager algorithm, alongside private-key password, key alias,
 * protocol, default port, validity and hostname verification.
 */
package com.garderen.ssl.config;

import java.io.InputStream;

public interface ISSLConfigInfo
{
  public String getKeyStoreFile();

  public InputStream getKeyStoreStream();

  public String getKeyStorePassword();

  public String getPrivateKeyPassword();

  public String getKeyStoreType();

  public String getKeyManagerAlgorithm();

  public String getTrustStoreFile();

  public InputStream getTrustStoreStream();

  public String getTrustStorePassword();

  public String getTrustStoreType();

  public String getTrustManagerAlgorithm();

  public String getKeyAlias();

  public String getSslProtocol();

  public int getDefaultPort();

  public boolean isValidConfig();

  public boolean isVerifyHostname();
}
