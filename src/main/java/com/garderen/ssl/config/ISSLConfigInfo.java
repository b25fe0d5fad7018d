package com.garderen.ssl.config;

import java.io.InputStream;

public abstract interface ISSLConfigInfo
{
  /**
   * Path to the key store; null or empty means none is set.
   */
  public abstract String getKeyStoreFile();

  public abstract InputStream getKeyStoreStream();

  public abstract String getKeyStorePassword();

  public abstract String getPrivateKeyPassword();

  public abstract String getKeyStoreType();

  public abstract String getKeyManagerAlgorithm();

  public abstract String getTrustStoreFile();

  /**
   * May return null when the trust store is given by file path instead.
   */
  public abstract InputStream getTrustStoreStream();

  public abstract String getTrustStorePassword();

  public abstract String getTrustStoreType();

  public abstract String getTrustManagerAlgorithm();

  public abstract String getKeyAlias();

  public abstract String getSslProtocol();

  public abstract int getDefaultPort();

  /**
   * True when the config names at least one store.
   */
  public abstract boolean isValidConfig();

  public abstract boolean isVerifyHostname();
}
