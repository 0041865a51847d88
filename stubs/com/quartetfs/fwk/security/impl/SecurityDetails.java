/*
 * Stand-in for the outside framework class of the same name, which cannot be had: written from its callers in src/main.
 */
package com.quartetfs.fwk.security.impl;

import com.quartetfs.fwk.security.ISecurityDetails;

import java.util.Objects;
import java.util.Set;

/** A value class of security details, equal when all its fields are. */
public class SecurityDetails implements ISecurityDetails {

	protected final String userName;
	protected final Set<String> grantedAuthorities;
	protected final boolean anonymous;

	public SecurityDetails(String userName, Set<String> grantedAuthorities, boolean anonymous) {
		this.userName = userName;
		this.grantedAuthorities = grantedAuthorities;
		this.anonymous = anonymous;
	}

	@Override
	public String getUserName() {
		return userName;
	}

	@Override
	public Set<String> getGrantedAuthorities() {
		return grantedAuthorities;
	}

	@Override
	public boolean isAnonymous() {
		return anonymous;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof SecurityDetails)) {
			return false;
		}
		SecurityDetails other = (SecurityDetails) obj;
		return anonymous == other.anonymous && Objects.equals(userName, other.userName)
				&& Objects.equals(grantedAuthorities, other.grantedAuthorities);
	}

	@Override
	public int hashCode() {
		return Objects.hash(userName, grantedAuthorities, anonymous);
	}

	@Override
	public String toString() {
		return "SecurityDetails[" + userName + ", " + grantedAuthorities + (anonymous ? ", anonymous]" : "]");
	}
}
