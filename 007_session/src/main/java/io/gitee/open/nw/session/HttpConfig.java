/*
 * Keeps sessions in an in-memory map for servlet web apps when the Redis session repository class
 * is absent. The imported SpringHttpSessionConfiguration wraps requests in a session filter backed
 * by the repository bean declared here.
 */
package io.gitee.open.nw.session;

import java.util.concurrent.ConcurrentHashMap;

import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Import;
import org.springframework.session.MapSessionRepository;
import org.springframework.session.config.annotation.web.http.SpringHttpSessionConfiguration;
import org.springframework.web.servlet.DispatcherServlet;

@ConditionalOnClass(DispatcherServlet.class)
@ConditionalOnWebApplication(type = ConditionalOnWebApplication.Type.SERVLET)
@ConditionalOnMissingClass("org.springframework.session.data.redis.RedisSessionRepository")
@Import(SpringHttpSessionConfiguration.class)
public class HttpConfig {
	
	@Bean
	public MapSessionRepository sesson() {
		// Sessions live only in this process's memory, so they are lost on restart and not shared
		// between instances. The concurrent map lets parallel requests use them.
		return new MapSessionRepository(new ConcurrentHashMap<>());
	}

}
