/*
 * Stand-in for the outside framework class of the same name, which cannot be had: written from its callers in src/main.
 */
package com.quartetfs.fwk.security;

import java.util.Set;

/** Gives the security details of the current thread, and lets them be overridden. */
public interface ISecurityFacade {

	String getUserName() throws QuartetSecurityException;

	Set<String> getGrantedRoles() throws QuartetSecurityException;

	ISecurityDetails snapshotSecurityDetails() throws QuartetSecurityException;

	void setSecurityDetails(ISecurityDetails securityDetails);

	void clearSecurityDetails();
}
