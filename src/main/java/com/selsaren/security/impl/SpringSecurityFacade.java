/*
 * Bridges the Quartet ISecurityFacade to Spring's thread-bound SecurityContextHolder. Reads turn
 * the current Authentication into ISecurityDetails, except for a SecurityDetailsAuthentication,
 * whose details are returned as they are. setSecurityDetails pushes a
 * SecurityDetailsAuthentication that remembers the authentication it replaced, and
 * clearSecurityDetails pops it back, so the two calls pair up on the same thread. Details that
 * differ from an existing authentication cannot be set, and a Spring-defined authentication cannot
 * be cleared.
 */
package com.selsaren.security.impl;

import com.quartetfs.fwk.QuartetType;
import com.quartetfs.fwk.security.ISecurityDetails;
import com.quartetfs.fwk.security.ISecurityFacade;
import com.quartetfs.fwk.security.QuartetSecurityException;
import com.quartetfs.fwk.security.impl.SecurityDetails;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * Spring Security integration into Quartet FS. This {@link ISecurityFacade} allows get
 * security details and informations from current Spring Security Context (e.i. {@link SecurityContextHolder}).
 * <p>
 * {@link #setSecurityDetails(ISecurityDetails)} allows overriding the current security context with the given {@link ISecurityDetails}.
 * It is recommended to clear such an override after authentication, e.i. with {@link #clearSecurityDetails()}.
 * 
 */
@QuartetType(intf = ISecurityFacade.class, description = "Spring Security Facade")
public class SpringSecurityFacade implements ISecurityFacade {

	/**
	 * @return Spring-based authentication (including both the Spring Security Context and {@link #setSecurityDetails(ISecurityDetails)} override)
	 */
	protected Authentication getCurrentAuthentication() {
		return SecurityContextHolder.getContext().getAuthentication();
	}
	
	/**
	 * @param auth Spring Authentication.
	 * @return Quartet Security Details built from authentication
	 */
	protected ISecurityDetails getSecurityDetails(Authentication auth) {
		if (null == auth) {
			return null;
		}
		
		// An override from setSecurityDetails is returned unwrapped, so a snapshot gives back the
		// same details object that was set.
		if (auth instanceof SecurityDetailsAuthentication) {
			return ((SecurityDetailsAuthentication) auth).getSecurityDetails();
		}
		
		// Otherwise a new snapshot is built from the name, the roles as strings via SecurityUtil,
		// and the anonymous flag taken from the authentication's class.
		return new SecurityDetails(getUserName(auth), getGrantedRoles(auth), isAnonymous(auth));
	}

	
	/**
	 * @return true if the provided authentication is denotes no logged in user in the current thread.
	 */
	protected boolean isAnonymous(final Authentication authentication) {
		// Anonymous means an AnonymousAuthenticationToken or a subclass of it; the argument must
		// be non-null because its class is read.
		return SecurityUtil.isAnonymous(authentication);
	}


	protected String getUserName(Authentication currentAuthentication) {
		if (currentAuthentication == null) {
			return null;
		}
		return currentAuthentication.getName();
	}

	@Override
	public String getUserName() throws QuartetSecurityException {
		Authentication currentAuthentication = getCurrentAuthentication();
		return currentAuthentication != null ? getUserName(currentAuthentication) : null;
	}

	protected Set<String> getGrantedRoles(Authentication currentAuthentication) throws QuartetSecurityException {
		if (currentAuthentication == null) {
			return Collections.emptySet();
		}
		return SecurityUtil.getGrantedRoles(currentAuthentication.getAuthorities());
	}
	
	@Override
	public Set<String> getGrantedRoles() throws QuartetSecurityException {
		Authentication currentAuthentication = getCurrentAuthentication();
		return currentAuthentication != null ? getGrantedRoles(currentAuthentication) : Collections.emptySet();
	}
	
	@Override
	public ISecurityDetails snapshotSecurityDetails() throws QuartetSecurityException {
		return getSecurityDetails(getCurrentAuthentication());
	}
	
	@Override
	public void setSecurityDetails(ISecurityDetails securityDetails) {
		Authentication currentAuth = getCurrentAuthentication();
		// Details are compared rather than authentications, so setting details equal to the
		// current ones is allowed, whether they come from Spring or from an earlier override. Each
		// such call nests one more layer.
		ISecurityDetails currentDetails = getSecurityDetails(currentAuth);
		
		if (currentDetails != null) {
			if (!currentDetails.equals(securityDetails)) {
				throw new QuartetSecurityException("It is llegal to override a Spring-defined authentication. Trying to replace " + currentDetails + " with " + String.valueOf(securityDetails));
			}
		}
		
		// The replaced authentication, possibly null, is kept so that clearSecurityDetails can
		// restore it.
		Authentication newAuth = new SecurityDetailsAuthentication(securityDetails, currentAuth);
		SecurityContextHolder.getContext().setAuthentication(newAuth);
	}
	
	@Override
	public void clearSecurityDetails() {
		Authentication currentAuth = getCurrentAuthentication();
		
		// Clearing when nothing is set is allowed and leaves a null authentication.
		if (currentAuth != null && !(currentAuth instanceof SecurityDetailsAuthentication)) {
			throw new QuartetSecurityException("It is llegal to clear a Spring-defined authentication");
		}
				
		// One layer is removed per call: after two nested setSecurityDetails calls, one clear
		// restores the first override and a second clear restores the original.
		Authentication previousAuth = (currentAuth != null ? ((SecurityDetailsAuthentication) currentAuth).getPreviousAuthentication() : null);
		SecurityContextHolder.getContext().setAuthentication(previousAuth);
	}
	
	/**
	 * Spring authentication implementation based on {@link ISecurityDetails}
	 */
	protected static class SecurityDetailsAuthentication implements Authentication {

		private static final long serialVersionUID = 1L;

		/**
		 * Never null after construction, while previousAuth may be null when nothing was
		 * authenticated before the override.
		 */
		protected final ISecurityDetails securityDetails;
		protected final Authentication previousAuth;
		
		public SecurityDetailsAuthentication(ISecurityDetails securityDetails, Authentication previousAuth) {
			if (securityDetails == null) {
				throw new NullPointerException("Missing security details");
			}
			this.securityDetails = securityDetails;
			
			this.previousAuth = previousAuth;
		}

		public ISecurityDetails getSecurityDetails() {
			return securityDetails;
		}

		public Authentication getPreviousAuthentication() {
			return previousAuth;
		}

		@Override
		public String getName() {
			return securityDetails.getUserName();
		}

		@Override
		public Collection<? extends GrantedAuthority> getAuthorities() {
			// Role strings are wrapped as SimpleGrantedAuthority on each call. Null roles give
			// null authorities, which SecurityUtil.getGrantedRoles rejects with a
			// QuartetSecurityException.
			Set<String> roles = securityDetails.getGrantedAuthorities();
			if (roles == null) {
				return null;
			}
			
			List<GrantedAuthority> authorities = new ArrayList<>(roles.size());
			for (String role : roles) {
				authorities.add(new SimpleGrantedAuthority(role));
			}
			return authorities;
		}

		@Override
		public Object getCredentials() {
			// No credentials are held, so any caller that reads them gets an exception.
			throw new UnsupportedOperationException();
		}

		@Override
		public Object getDetails() {
			return null;
		}

		@Override
		public Object getPrincipal() {
			return securityDetails.getUserName();
		}

		@Override
		public boolean isAuthenticated() {
			// Reports authenticated even when the wrapped details are anonymous; anonymity has to
			// be read from the details.
			return true;
		}

		@Override
		public void setAuthenticated(boolean isAuthenticated) {
			throw new UnsupportedOperationException();
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			// Only the details take part in equality and hashing, so two overrides of the same
			// details over different previous authentications compare equal.
			result = prime * result + ((securityDetails == null) ? 0 : securityDetails.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			SecurityDetailsAuthentication other = (SecurityDetailsAuthentication) obj;
			if (securityDetails == null) {
				if (other.securityDetails != null)
					return false;
			} else if (!securityDetails.equals(other.securityDetails))
				return false;
			return true;
		}
	}
}
