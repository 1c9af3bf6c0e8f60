/*
 * Supplies in-memory session storage for reactive apps. The imported SpringWebSessionConfiguration
 * builds the web session manager on top of the repository bean declared here. The
 * HttpSessionIdResolver from SessionIdConfig is a servlet type, so it does not change how reactive
 * sessions are identified.
 */
package io.gitee.open.nw.session;

import java.util.concurrent.ConcurrentHashMap;

import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Import;
import org.springframework.session.ReactiveMapSessionRepository;
import org.springframework.session.ReactiveSessionRepository;
import org.springframework.session.config.annotation.web.server.SpringWebSessionConfiguration;
import org.springframework.web.reactive.DispatcherHandler;

/**
 * Applies only to reactive apps (a servlet app may have webflux on its classpath too) without
 * the Redis session repository on the classpath.
 */
@ConditionalOnClass(DispatcherHandler.class)
@ConditionalOnWebApplication(type = ConditionalOnWebApplication.Type.REACTIVE)
@ConditionalOnMissingClass("org.springframework.session.data.redis.RedisSessionRepository")
@Import(SpringWebSessionConfiguration.class)
public class WebConfig {
	
	@Bean
	public ReactiveSessionRepository sesson() {
		// Sessions stay in this process's memory, so they vanish on restart and are not shared
		// between instances. The concurrent map allows parallel access.
		return new ReactiveMapSessionRepository(new ConcurrentHashMap<>());
	}

}
