package com.selsaren.server.cfg;

import com.selsaren.rest.urls.IUrlBuilder;
import com.selsaren.server.cfg.impl.CxfServletConfig;

import org.springframework.context.annotation.Import;

/**
 * Same as {@link ASpringRestServerConfig} but versions the namespaces.
 */
@Import(CxfServletConfig.class)
public abstract class ASpringVersionedRestServerConfig extends ASpringRestServerConfig {

	/**
	 * <b>Mandatory</b>: Version that will be appended to this module's URL
	 */
	public abstract String getVersion();

	@Override
	protected IUrlBuilder.IBuildableWithVersion getServerUrl(final String serverNamespace) {
		final String version = this.getVersion();
		// The cast assumes the parent's builder is an IBuildableApi. If the parent method returned
		// another builder type, this would fail with a ClassCastException.
		return ((IUrlBuilder.IBuildableApi) super.getServerUrl(serverNamespace)).withVersion(version);
	}
}
