package com.selsaren.security.impl;

import com.quartetfs.fwk.security.IEncryption;
import com.quartetfs.fwk.security.QuartetSecurityException;
import com.quartetfs.fwk.security.impl.PBKDF2Encryption;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.springframework.security.authentication.AnonymousAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;

/**
 * some useful methods for security purpose
 * 
 */
public class SecurityUtil {

	/**
	 * One static instance is shared by all callers.
	 */
	protected static IEncryption encrypt = new PBKDF2Encryption();
	
	/**
	 * Hashes the given password.
	 * @param password the password to hash & salt
	 * @return hashed password, or null for a null or empty password
	 * @throws QuartetSecurityException for failure
	 */
	public static byte[] getEncryptedPassword(Object password) throws QuartetSecurityException {
		// The password is read through toString, so any object is accepted. Null and empty both
		// yield null, not a hash.
		if (password == null || password.toString().isEmpty()) {
			return null;
		}
		return encrypt.encrypt(password);
	}

	/**
	 * @param grantedAuthorities the Spring Security granted Authorities
	 * @return a copied set of the String representations of said authorities
	 * @throws QuartetSecurityException for failure
	 */
	public static Set<String> getGrantedRoles(Collection<? extends GrantedAuthority> grantedAuthorities) throws QuartetSecurityException {
		if (grantedAuthorities == null) {
			throw new QuartetSecurityException("grantedAuthorities is null");
		}
		// A set keeps no order, and duplicate authority strings collapse to one entry.
		Set<String> roles = new HashSet<>(grantedAuthorities.size());
		for (GrantedAuthority authority : grantedAuthorities) {
			roles.add(authority.getAuthority());
		}
		return roles;
	}
	
	/**
	 * @return true if the provided authentication is denotes no logged in user in the current thread.
	 */
	public static boolean isAnonymous(final Authentication authentication) {
		// Subclasses of AnonymousAuthenticationToken count as anonymous too. A null authentication
		// throws NullPointerException.
		return AnonymousAuthenticationToken.class.isAssignableFrom(authentication.getClass());
	}
}
