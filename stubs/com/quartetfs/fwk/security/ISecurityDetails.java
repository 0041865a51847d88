/*
 * Stand-in for the outside framework class of the same name, which cannot be had: written from its callers in src/main.
 */
package com.quartetfs.fwk.security;

/** The identity of a user: name, granted authorities and whether it is anonymous. */
public interface ISecurityDetails {

	String getUserName();

	java.util.Set<String> getGrantedAuthorities();

	boolean isAnonymous();
}
