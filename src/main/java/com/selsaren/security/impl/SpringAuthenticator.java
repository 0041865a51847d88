package com.selsaren.security.impl;

import com.selsaren.jwt.impl.JwtFilter;
import com.selsaren.security.IJwtAuthentication;
import com.quartetfs.fwk.QuartetRuntimeException;

import java.io.UnsupportedEncodingException;
import java.util.Objects;

import javax.xml.bind.DatatypeConverter;

import org.springframework.security.core.Authentication;

/**
 * Trust the spring security context to create a basic authentication token with the current user information.
 */
public class SpringAuthenticator extends ASpringAuthenticator {
	
	/**
	 * Gets the Spring security context filled by previous logins.
	 */
	@Override
	public String getAuthorizationHeader() {
		Authentication auth = this.getCurrentAuthentication();
		
		if (null == auth) {
			throw new IllegalStateException("The current thread is not authenticated");
		}
		
		if (this.isAnonymous(auth)) {
			return null;
		}
		
		// Missing credentials become an empty string, so Basic credentials become "name:" with
		// nothing after the colon.
		String cred = Objects.toString(auth.getCredentials(), "");
		if (auth instanceof IJwtAuthentication) {
			return JwtFilter.BEARER + " " + cred;
		} else {
			String token = auth.getName() + ":" + cred;
			
			try {
				// For example, "bob:pw" encodes to "Basic Ym9iOnB3". UTF-8 is always supported by
				// the JVM.
				return "Basic " + DatatypeConverter.printBase64Binary(token.getBytes("UTF-8"));
			} catch (UnsupportedEncodingException ex) {
				throw new QuartetRuntimeException(ex);
			}
		} 
	}
}
