package com.selsaren.security.impl;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * Base class for authentication initiated from a Spring SecurityContext.
 */
public abstract class ASpringAuthenticator extends AAuthenticator {
	
	/**
	 * @return Current authentication from Spring security context
	 */
	protected Authentication getCurrentAuthentication() {
		// Null when the current thread has no authentication.
		return SecurityContextHolder.getContext().getAuthentication();
	}

	/**
	 * @return true if the authentication is anonymous, either for Spring or through its security details
	 */
	protected boolean isAnonymous(Authentication authentication) {
		// SecurityUtil.isAnonymous dereferences the argument, so callers must rule out null first.
		if (SecurityUtil.isAnonymous(authentication)) {
			return true;
		}
		// An override installed by SpringSecurityFacade carries its own anonymous flag in its
		// details.
		if (authentication instanceof SpringSecurityFacade.SecurityDetailsAuthentication) {
			return ((SpringSecurityFacade.SecurityDetailsAuthentication) authentication).getSecurityDetails().isAnonymous();
		}
		
		return false;
	}
}
