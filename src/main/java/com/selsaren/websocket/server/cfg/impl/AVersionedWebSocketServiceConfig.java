/*
 * Appends a version segment to the server URL built by the parent config, so every registered
 * handler path lies under prefix, namespace and version.
 */
package com.selsaren.websocket.server.cfg.impl;

import com.selsaren.rest.urls.IUrlBuilder;

/**
 * Allows to configure a versioned WebSocket Service.
 *
 */
public abstract class AVersionedWebSocketServiceConfig extends AWebSocketServiceConfig {

	public abstract String getVersion();

	@Override
	protected IUrlBuilder.IBuildableWithVersion getServerUrl(){
		// The cast requires the parent's builder to also implement IBuildableApi, otherwise a
		// ClassCastException is raised.
		return ((IUrlBuilder.IBuildableApi) super.getServerUrl())
				.withVersion(getVersion());
	}
}
