package io.gitee.open.nw.common.config;

import org.redisson.Redisson;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.session.Session;
import org.springframework.session.data.redis.config.annotation.web.http.EnableRedisHttpSession;

/**
 * 参考:EnableRedisHttpSession
 */
@ConditionalOnClass({ Session.class, Redisson.class })
@EnableRedisHttpSession
public class SessionConfig {
}
