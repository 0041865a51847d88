package com.selsaren.example;

import com.selsaren.security.impl.SpringSecurityFacade;
import com.selsaren.websocket.endpoint.IWsSession;
import com.selsaren.websocket.endpoint.impl.AWSFeedTopic;
import com.selsaren.websocket.endpoint.impl.JsonEndPoint;
import com.selsaren.websocket.server.cfg.impl.AVersionedWebSocketServiceConfig;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.socket.config.annotation.EnableWebSocket;

/**
 * Serves one JSON endpoint at "/example/ws/v1/user", with the "user" topic.
 */
@Configuration
@EnableWebSocket
public class ExampleWebSocketConfig extends AVersionedWebSocketServiceConfig {

	@Override
	public String getNamespace() {
		return "example";
	}

	@Override
	public String getVersion() {
		return "1";
	}

	@Bean
	public JsonEndPoint userEndPoint() {
		JsonEndPoint endPoint = new JsonEndPoint();
		endPoint.registerEndPoint(new UserTopic());
		return endPoint;
	}

	@Override
	protected void registerWebSocketHandlers(WebSocketHandlerRegistryConfigurer registry) {
		registry.addHandler(userEndPoint(), "user");
	}

	/**
	 * On connect, sends the session the user name and authorities of the thread's security context.
	 */
	public static class UserTopic extends AWSFeedTopic {

		public UserTopic() {
			super("user");
		}

		@Override
		protected void doConnect(IWsSession session, String data) {
			session.send(getTopic(), new SpringSecurityFacade().snapshotSecurityDetails());
		}

		@Override
		public void onDisconnect(IWsSession session) {
			// Nothing is kept per session.
		}
	}
}
