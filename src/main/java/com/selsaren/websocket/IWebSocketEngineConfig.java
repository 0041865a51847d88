package com.selsaren.websocket;

public interface IWebSocketEngineConfig {
	/**
	 * 
	 * @return websocket session timeout in ms
	 */
	long getMaxIdleTimeout();
	
	int getMaxTextMessageBufferSize();
	
	int getMaxBinaryMessageBufferSize();
}
