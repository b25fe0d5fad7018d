package com.garderen.ssl.util;

import com.garderen.logging.LoggingManager;
import com.garderen.logging.context.ContextLogger;

import java.net.Socket;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509KeyManager;

/**
 * This class wraps an X509KeyManager and overrides chooseClientAlias
 * method to do customized client alias validation.
 */
@SuppressWarnings("nls")
public class AliasAuthKeyManager implements X509KeyManager
{


	/** Logging manager context logger */
	private static final ContextLogger log = LoggingManager.getContextLogger(AliasAuthKeyManager.class);


	/** The wrapped key manager all calls are delegated to */
	X509KeyManager keyManager = null;

	/** The alias selected to perform authentication */
	String alias = null;


	/**
	 * The constructor.
	 *
	 * @param keyManager The <code>X509KeyManager</code> object managing the key material
	 * @param alias The key alias
	 */
	public AliasAuthKeyManager(X509KeyManager keyManager, String alias)
	{
		// The wrapped manager is not checked for null; any later call would fail with a
		// NullPointerException.
		this.keyManager = keyManager;
		this.alias = alias;

		if (log.isDebugEnabled())
		{
			log.debug("alias = " + alias);
		}
	}


	/**
	 * Choose the configured alias for authenticating the client side of a secure
	 * socket if the wrapped key manager offers it for any of the given key types
	 * and the list of certificate issuer authorities recognized by the peer (if any).
	 *
	 * @param keyType the key algorithm type name(s), ordered with the most-preferred key type first
	 * @param issuers the list of acceptable CA issuer subject names or null if it does not matter which issuers are used
	 * @param socket the socket to be used for this connection. This parameter can be null, in which case it is unspecified which aliases are acceptable.
	 *
	 * @return the configured alias or null if it is not among the matches
	 * @see javax.net.ssl.X509KeyManager#chooseClientAlias(String[], Principal[], Socket)
	 */
	@Override
	public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket) {
		if (log.isTraceEnabled())
		{
			log.trace("chooseClientAlias called.");
		}
		
		boolean aliasFound = false;
		
		// Key types are tried in the caller's order, but the result is the same for any order
		// because only membership of the configured alias is tested; the first hit ends both
		// loops.
		main_loop:
		for (int i = 0; i < keyType.length; i++)
		{
			// The wrapped manager filters by key type and issuers, so the configured alias is only
			// offered when its key suits this handshake and the peer's accepted CAs.
			String[] aliases = keyManager.getClientAliases(keyType[i], issuers); 
			if (aliases != null) {
				for (int j = 0; j < aliases.length; j++) {
					// Calling equals on the wrapped manager's entry means a null alias is never
					// matched, so a wrapper built with a null alias always returns null here. A
					// null entry in the returned array would throw.
					if (aliases[j].equals(alias)) {
						aliasFound = true;
						break main_loop;
					}
				}
			}
		}
		
		if (aliasFound)
		{
			if (log.isTraceEnabled())
			{
				log.trace(alias + " found in key store");
			}
			return alias;
		}else{
			if (log.isDebugEnabled())
			{
				log.debug(alias + " not found in key store");
			}
			// Returning null tells the TLS stack that no client certificate is available, so the
			// handshake proceeds without client authentication instead of falling back to another
			// alias in the store.
			return null;
		}
	}


	/**
	 * Get the matching alias for authenticating the server side of a secure
	 * socket given the public key type and the list of certificate issuer
	 * authorities recognized by the peer (if any).
	 *
	 * @param keyType the key algorithm type name
	 * @param issuers the list of acceptable CA issuer subject names or null if it does not matter which issuers are used
	 * @param socket the socket to be used for this connection. This parameter can be null, in which case it is unspecified which aliases are acceptable.
	 *
	 * @return the alias name for the desired key or null if there are no matches
	 * @see javax.net.ssl.X509KeyManager#chooseServerAlias(String, Principal[], Socket)
	 */
	@Override
	public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket)
	{
		// Server-side selection is passed through unchanged; the configured alias only restricts
		// the client side.
		return keyManager.chooseServerAlias(keyType, issuers, socket);
	}


	/**
	 * Return the certificate chain associated with the given alias.
	 *
	 * @param alias the alias name
	 * @return the certificate chain (ordered with the user's certificate first and the root certificate authority last)
	 * @see javax.net.ssl.X509KeyManager#getCertificateChain(String)
	 */
	@Override
	public X509Certificate[] getCertificateChain(String alias)
	{
		if (log.isTraceEnabled())
		{
			log.trace("getting certificateChain for alias:" + alias);
		}
		return keyManager.getCertificateChain(alias);
	}


	/**
	 * Get the matching aliases for authenticating the client side of a secure
	 * socket given the public key type and the list of certificate issuer
	 * authorities recognized by the peer (if any).
	 *
	 * @param keyType the key algorithm type name
	 * @param issuers the list of acceptable CA issuer subject names or null if it does not matter which issuers are used.
	 *
	 * @return an array of the matching alias names
	 * @see javax.net.ssl.X509KeyManager#getClientAliases(String, Principal[])
	 */
	@Override
	public String[] getClientAliases(String keyType, Principal[] issuers)
	{
		if (log.isTraceEnabled())
		{
			log.trace("getting client aliases for keyType:" + keyType);
		}
		return keyManager.getClientAliases(keyType, issuers);
	}


	/**
	 * Return the key associated with the given alias.
	 *
	 * @param alias the alias name
	 * @return the requested key
	 * @see javax.net.ssl.X509KeyManager#getPrivateKey(String)
	 */
	@Override
	public PrivateKey getPrivateKey(String alias)
	{
		if (log.isTraceEnabled())
		{
			log.trace("getting private key for alias:" + alias);
		}
		return keyManager.getPrivateKey(alias);
	}


	/**
	 * Get the matching aliases for authenticating the server side of a secure
	 * socket given the public key type and the list of certificate issuer
	 * authorities recognized by the peer (if any).
	 *
	 * @param keyType the key algorithm type name
	 * @param issuers the list of acceptable CA issuer subject names or null if it does not matter which issuers are used.
	 *
	 * @return an array of the matching alias names
	 * @see javax.net.ssl.X509KeyManager#getServerAliases(String, Principal[])
	 */
	@Override
	public String[] getServerAliases(String keyType, Principal[] issuers)
	{
		if (log.isTraceEnabled())
		{
			log.trace("getting server aliases for keyType:" + keyType);
		}
		return keyManager.getServerAliases(keyType, issuers);
	}


}
