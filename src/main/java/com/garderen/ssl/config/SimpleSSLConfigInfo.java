/*
 * Holds SSL settings in mutable fields. The constructor fills the algorithms from the vendor-based
 * defaults and both store types with "JKS", and leaves every other field null, so isValidConfig
 * stays false until a store file is set. Lombok's fluent accessors and the explicit getX/setX
 * methods read and write the same fields, and so does direct field access.
 */
package com.garderen.ssl.config;

import lombok.Data;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

@Data
@Setter
@Accessors(fluent=true, chain=true)
@ToString
public class SimpleSSLConfigInfo  extends AbstractSSLConfigIno {
    /**
     * These fields are public, so direct assignment skips every accessor but is still what the
     * interface getters return.
     */
    public String keyAlias;
    public String keyManagerAlgorithm;
    public String keyStoreFile;
    public String keyStorePassword;
    public String keyStoreType;
    public String privateKeyPassword;
    public String trustManagerAlgorithm;
    public String trustStoreFile;
    public String trustStorePassword;
    public String trustStoreType;

    public SimpleSSLConfigInfo()
    {
        // The algorithm default is computed once, here, from the vendor property at construction
        // time.
        keyManagerAlgorithm = getDefaultKeyManagerAlgorithm();
        // Both store types start as "JKS" whatever the vendor, so the type only needs setting for
        // other formats.
        keyStoreType = DEFAULT_STORE_TYPE;
        trustManagerAlgorithm = getDefaultTrustManagerAlgorithm();
        trustStoreType = DEFAULT_STORE_TYPE;
    }

    
    /**
     * These explicit getters implement ISSLConfigInfo, and the setters that go with them return
     * void. Lombok's fluent accessors, whose setters return this for chaining, stand beside them.
     */
    public String getKeyAlias()
    {
        return keyAlias;
    }

   
    public String getKeyManagerAlgorithm()
    {
        return keyManagerAlgorithm;
    }

    
    public String getKeyStoreFile()
    {
        return keyStoreFile;
    }

    
    public String getKeyStorePassword()
    {
        return keyStorePassword;
    }

    
    public String getKeyStoreType()
    {
        return keyStoreType;
    }

    
    public String getPrivateKeyPassword()
    {
        return privateKeyPassword;
    }

   
    public String getTrustManagerAlgorithm()
    {
        return trustManagerAlgorithm;
    }

    
    public String getTrustStoreFile()
    {
        return trustStoreFile;
    }

    
    public String getTrustStorePassword()
    {
        return trustStorePassword;
    }
    
    public String getTrustStoreType()
    {
        return trustStoreType;
    }

    public void setKeyAlias(String keyAlias)
    {
        this.keyAlias = keyAlias;
    }

    public void setKeyManagerAlgorithm(String keyManagerAlgorithm)
    {
        this.keyManagerAlgorithm = keyManagerAlgorithm;
    }

    public void setKeyStoreFile(String keyStoreFile)
    {
        // A non-empty path such as "keys.jks" alone makes isValidConfig true; setting "" or null
        // leaves it false unless a trust store file is set.
        this.keyStoreFile = keyStoreFile;
    }

    public void setKeyStorePassword(String keyStorePassword)
    {
        this.keyStorePassword = keyStorePassword;
    }

    public void setKeyStoreType(String keyStoreType)
    {
        this.keyStoreType = keyStoreType;
    }

    public void setPrivateKeyPassword(String privateKeyPassword)
    {
        this.privateKeyPassword = privateKeyPassword;
    }

    public void setTrustManagerAlgorithm(String trustManagerAlgorithm)
    {
        this.trustManagerAlgorithm = trustManagerAlgorithm;
    }

    public void setTrustStoreFile(String trustStoreFile)
    {
        // This is the second of the two paths isValidConfig checks, so a trust-only configuration
        // needs nothing more to pass.
        this.trustStoreFile = trustStoreFile;
    }

    public void setTrustStorePassword(String trustStorePassword)
    {
        this.trustStorePassword = trustStorePassword;
    }

    public void setTrustStoreType(String trustStoreType)
    {
        // Passing null replaces the "JKS" default, after which getTrustStoreType returns null;
        // nothing restores the default.
        this.trustStoreType = trustStoreType;
    }

}
