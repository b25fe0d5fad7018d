/*
 * Checks two defaults of SimpleSSLConfigInfo: a config is valid only once a store file is named,
 * and both manager algorithms are IBMX509 when java.vm.vendor names IBM and SunX509 otherwise.
 */
package com.garderen.ssl.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SSLConfigInfoTest {

  @Test
  public void validOnlyWhenAStoreIsNamed() {
    assertFalse(new SimpleSSLConfigInfo().isValidConfig());
    assertTrue(new SimpleSSLConfigInfo().trustStoreFile("trust.jks").isValidConfig());
  }

  @Test
  public void ibmVendorDefaultsToIBMX509() {
    String vendor = System.getProperty("java.vm.vendor");
    try {
      System.setProperty("java.vm.vendor", "IBM Corporation");
      SimpleSSLConfigInfo ibm = new SimpleSSLConfigInfo();
      assertEquals("IBMX509", ibm.getKeyManagerAlgorithm());
      assertEquals("IBMX509", ibm.getTrustManagerAlgorithm());
    }
    finally {
      // Restored before the second config is built, since that config must see the real vendor,
      // and so must later tests.
      System.setProperty("java.vm.vendor", vendor);
    }
    SimpleSSLConfigInfo other = new SimpleSSLConfigInfo();
    assertEquals("SunX509", other.getKeyManagerAlgorithm());
    assertEquals("SunX509", other.getTrustManagerAlgorithm());
  }
}
