package io.gitee.open.nw.session;

import java.util.HashMap;

import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingClass;
import org.springframework.context.annotation.Bean;
import org.springframework.session.MapSessionRepository;
import org.springframework.session.SessionRepository;
import org.springframework.web.reactive.DispatcherHandler;

/**
 * Applies only to reactive apps without the Redis session repository on the classpath.
 */
@ConditionalOnClass(DispatcherHandler.class)
@ConditionalOnMissingClass("org.springframework.session.data.redis.RedisSessionRepository")
public class WebConfig {
	
	@Bean
	public SessionRepository sesson() {
		// Sessions are held in memory per process and do not survive a restart.
		return new MapSessionRepository(new HashMap<>());
	}

}
