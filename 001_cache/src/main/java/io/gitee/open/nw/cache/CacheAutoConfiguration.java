/*
 * Provides a default Caffeine-backed CacheClient bean.
 */
package io.gitee.open.nw.cache;

import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration(proxyBeanMethods = false)
public class CacheAutoConfiguration {
    /**
     * Skipped when the context already holds a CacheClient bean, so an application's own
     * implementation is used instead.
     */
    @Bean
    @ConditionalOnMissingBean
    public CacheClient cacheClient() {
        return new CaffeineCacheClient();
    }

}
