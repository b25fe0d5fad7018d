package com.garderen.ssl.util;

import com.garderen.logging.LoggingManager;
import com.garderen.logging.context.ContextLogger;
import com.garderen.ssl.config.ISSLConfigInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509KeyManager;

/**
 * <p>Utility class to get SSLSocketFactory.</p>
 */

@SuppressWarnings("nls")
public class SSLSocketFactoryUtil {
	
	/** Logger */
	private static final ContextLogger log = LoggingManager.getContextLogger(SSLSocketFactoryUtil.class);
	
	/** Default ssl protocol. */
	private static final String DEFAULT_SSL_PROTOCOL = "SSL";
	
	/**
	 * <p>Get a SSLSocketFactory instance based on the ssl configuration;</p>
	 *
	 * @param sslConfigInfo The infomation of the ssl configuration;
	 * @return SSLSocketFactory The socket factory of an initialized SSLContext
	 * @throws GeneralSecurityException If any security failure occurs.
	 * @throws FileNotFoundException If the file does not exist or cannot be read for any reason by the JVM.
	 * @throws IOException If a key or trust store cannot be read.
	 */
	public static SSLSocketFactory getSSLSocketFactory(ISSLConfigInfo sslConfigInfo) throws GeneralSecurityException,
	FileNotFoundException, IOException {
		return getSSLContext(sslConfigInfo).getSocketFactory();
	}
	
	/**
	 * <p>Get a SSLContext instance based on the ssl configuration;</p>
	 *
	 * @param sslConfigInfo The infomation of the ssl configuration;
	 * @return SSLContext An initialized SSLContext
	 * @throws GeneralSecurityException If any security failure occurs.
	 * @throws FileNotFoundException If the file does not exist or cannot be read for any reason by the JVM.
	 * @throws IOException If a key or trust store cannot be read.
	 */
	public static SSLContext getSSLContext(ISSLConfigInfo sslConfigInfo) throws GeneralSecurityException,
	FileNotFoundException, IOException {
		String ksType = sslConfigInfo.getKeyStoreType();
		String ks = getNormalizedPath(sslConfigInfo.getKeyStoreFile());
		String ksPass = sslConfigInfo.getKeyStorePassword();
		String privateKeyPass = sslConfigInfo.getPrivateKeyPassword();
		String ksAlgo = sslConfigInfo.getKeyManagerAlgorithm();
		String tsType = sslConfigInfo.getTrustStoreType();
		String ts = getNormalizedPath(sslConfigInfo.getTrustStoreFile());
		String tsPass = sslConfigInfo.getTrustStorePassword();
		String tsAlgo = sslConfigInfo.getTrustManagerAlgorithm();
		String keyAlias = sslConfigInfo.getKeyAlias();
		String sslContextProtocol = sslConfigInfo.getSslProtocol();

        if (log.isTraceEnabled())
        {
        	// only log the store configuration if loglevel is trace; passwords are never logged
        	log.trace("KeyStoreType = " + ksType);
        	log.trace("KeyStoreFile = " + ks);
        	log.trace("KeyStoreFileAsStream = " + ((sslConfigInfo.getKeyStoreStream() != null) ? "<non-null>" : "<null>"));
        	log.trace("KeyStorePassword = " + ((ksPass != null) ? "<non-null>" : "<null>"));
        	log.trace("KeyManagerAlgorithm = " + ksAlgo);
        	log.trace("KeyAlias = " + keyAlias);
        	log.trace("sslProtocol = " + sslContextProtocol);
        	log.trace("KeyPassword = " + ((privateKeyPass != null) ? "<non-null>" : "<null>"));
        	log.trace("TrustStoreType = " + tsType);
        	log.trace("TrustStoreFile = " + ts);
        	log.trace("TrustStoreFileAsStream = " + ((sslConfigInfo.getTrustStoreStream() != null) ? "<non-null>" : "<null>"));
        	log.trace("TrustStorePassword = " + ((tsPass != null) ? "<non-null>" : "<null>"));
        	log.trace("TrustManagerAlgorithm = " + tsAlgo);
        }


		// A store file given without its password fails early here, before any store is opened.
		// Stream-supplied stores are not checked, and an empty file name still counts as
		// specified.
		if ((ks != null) && (ksPass == null)) {
			throw new GeneralSecurityException("keyStoreFile is specified but keyStorePassword is null");
		}
		if ((ts != null) && (tsPass == null)) {
			throw new GeneralSecurityException("trustStoreFile is specified but trustStorePassword is null");
		}

		// Load KeyStore from file or stream
		if (log.isTraceEnabled()) {
			log.trace("Initializing KeyManager...");
		}
		char[] ksPassphrase = null;
		if (ksPass != null) {
			ksPassphrase = ksPass.toCharArray();
		}
		
		KeyStore ksKeyStore = KeyStore.getInstance(ksType);
		// An empty or null path falls back to the configured stream, and then to an empty store
		// loaded with load(null, null), so missing configuration yields no keys rather than an
		// error.
		if ((null != ks) && (ks.length() > 0)) {
			// The stream opened by findKeyStoreFile is closed once the store is loaded.
			try (InputStream in = findKeyStoreFile(ks)) {
				ksKeyStore.load(in, ksPassphrase);
			}
		} else {
			InputStream is = sslConfigInfo.getKeyStoreStream();
			if (is != null) {
				ksKeyStore.load(is, ksPassphrase);
			} else {
				ksKeyStore.load(null, null);
			}
		}
		
		KeyManagerFactory keyFactory = KeyManagerFactory.getInstance(ksAlgo);
		
		char[] pkPassphrase = null;
		if (privateKeyPass != null) {
			pkPassphrase = privateKeyPass.toCharArray();
		}

		// The key manager factory unlocks private keys with the private key password, which may
		// differ from the store password used to load the store.
		keyFactory.init(ksKeyStore, pkPassphrase);
		KeyManager[] keyManagers = keyFactory.getKeyManagers();
		// Wrap each X509KeyManager so that only the configured alias is chosen.
		if (keyAlias != null) {
			if (log.isTraceEnabled()) {
				log.trace("Setting up AliasAuthKeyManager for X509KeyManager only ...");
			}
			for (int i = 0; i < keyManagers.length; i++) {
				if (log.isTraceEnabled()) {
					log.trace("KeyManager[" + i + "]=" + keyManagers[i]);
				}
				if (keyManagers[i] instanceof X509KeyManager) {
					if (log.isTraceEnabled()) {
						log.trace("An instance of X509KeyManager found."); 						
					}
					keyManagers[i] = new AliasAuthKeyManager((X509KeyManager)keyManagers[i], keyAlias);
				}
			}
		}

		// Load TrustStore from file or stream
		if (log.isTraceEnabled()) {
			log.trace("Initializing TrustManager...");
		}
		char[] tsPassphrase = null;
		if (tsPass != null) {
			tsPassphrase = tsPass.toCharArray();
		}

		KeyStore tsKeyStore = KeyStore.getInstance(tsType);
		if ((null != ts) && (ts.length() > 0)) {
			try (InputStream in = findKeyStoreFile(ts)) {
				tsKeyStore.load(in, tsPassphrase);
			}
		} else {
			InputStream is = sslConfigInfo.getTrustStoreStream();
			if (is != null) {
				tsKeyStore.load(is, tsPassphrase);
			} else {
				tsKeyStore.load(null, null);
			}
		}

		// The trust store needs no key password; init with a store loaded empty produces trust
		// managers that accept no peer certificates.
		TrustManagerFactory trustFactory = TrustManagerFactory.getInstance(tsAlgo);
		trustFactory.init(tsKeyStore);
		TrustManager[] trustManagers = trustFactory.getTrustManagers();

		// Create SSL context:
		if (log.isTraceEnabled()) {
			log.trace("Creating SSLContext...");
		}
		SSLContext sslCtx = null;
		// An empty or null protocol falls back to DEFAULT_SSL_PROTOCOL, "SSL", which the JDK
		// resolves to a provider-chosen protocol version set.
		if ((sslContextProtocol != null) && (sslContextProtocol.length() > 0)) {
			sslCtx = SSLContext.getInstance(sslContextProtocol);
		} else {
			sslCtx = SSLContext.getInstance(DEFAULT_SSL_PROTOCOL);
		}
		
		if (log.isTraceEnabled()) {
			log.trace("Initializing SSLContext...");
		}
		// A null SecureRandom makes the context use the platform default source of randomness.
		sslCtx.init(keyManagers, trustManagers, null);
		return sslCtx;
	}

	/**
	 * Given a key or trust store file name, return a stream from which it may be read.  The name is first tested as
	 * an absolute or relative pathname on the filesystem; if it is not found, then it is treated as a Java "system"
	 * resource in the class path.
	 *
	 * @param name Key or trust store file name to look for.
	 * @return Stream from which the specified keystore may be read.
	 * @throws FileNotFoundException if the file cannot be found or read as a filesystem file or a class path resource.
	 */
	private static InputStream findKeyStoreFile(String name) throws FileNotFoundException {
		// The filesystem is checked first, so a file at the given path shadows a class path
		// resource of the same name.
		File f = new File(name);
		if (f.exists()) {
			return new FileInputStream(f);
		} else {
			// The lookup uses the system class loader, not the context or this class's loader, so
			// resources visible only to an application loader are not found. Resource names use '/'
			// on every system.
			InputStream is = ClassLoader.getSystemResourceAsStream(name.replace(File.separatorChar, '/'));
			if (is != null) {
				return is;
			} else {
				throw new FileNotFoundException(name);
			}
		}
	}

	private static String getNormalizedPath(String path) {
		// normalize all the file paths.
		if ((path == null) || (path.length() == 0)) {
			return path;
		}
		// Only the first character of the separator is compared. On Unix, "certs\\ks.jks" becomes
		// "certs/ks.jks"; elsewhere, "certs/ks.jks" becomes "certs\\ks.jks". The class path lookup
		// turns the separators back into '/'.
		if (File.separator.charAt(0) == '/')  // Unix
		{
			return path.replace('\\', '/');			
		}
		return path.replace('/', '\\');
	}
}
