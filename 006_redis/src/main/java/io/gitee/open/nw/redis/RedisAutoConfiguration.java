/*
 * Registers the Redis module's beans: it imports the queue helper, properties, Redisson codec
 * setup, cache client and lock aspect, runs before CacheAutoConfiguration, and turns on @Async. It
 * defines the executor that RedisQueueHelper's async adds run on, and a key generator for Spring
 * cache annotations. That generator builds each key from the declaring class (or a controller's
 * "Fade" interface), the method name and the JSON of every parameter.
 */
package io.gitee.open.nw.redis;

import com.alibaba.fastjson2.JSON;

import io.gitee.open.nw.cache.CacheAutoConfiguration;
import io.gitee.open.nw.common.util.ThreadPoolUtil;
import io.gitee.open.nw.redis.lock.RedisLockAspect;

import java.util.concurrent.ExecutorService;

import org.springframework.boot.autoconfigure.AutoConfigureBefore;
import org.springframework.cache.interceptor.KeyGenerator;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.scheduling.annotation.EnableAsync;

/**
 * @Description Redis配置自动读取
 */
@Import({RedisQueueHelper.class, RedisProperty.class,RedissonCacheConfig.class, RedissonCacheClient.class, RedisLockAspect.class})
@AutoConfigureBefore(CacheAutoConfiguration.class)
@EnableAsync
@Configuration
public class RedisAutoConfiguration {

    /**
     * 延时队列的添加线程池，RedisQueueHelper 的 @Async 按这两个名字取用。
     * Not a default candidate, so the host application's own executor is still auto-configured.
     */
    @Bean(name = {"queueTaskExecutor", "queryTaskExecutor"}, defaultCandidate = false)
    public ExecutorService queueTaskExecutor() {
        // One pool of size 3 from ThreadPoolUtil is registered under both names, so both @Async
        // qualifiers in RedisQueueHelper land on the same threads.
        return ThreadPoolUtil.createThreadPool("queueTaskExecutor", 3);
    }

    /**
     * 自定义缓存生成
     */
    @Bean
    public KeyGenerator customKeyGenerator() {
        // Keys look like "ClassName:method:params". Example: findUser(1, "a") on UserController
        // implementing UserFade gives "api_UserFade:findUser:1:a".
        return (target, method, params) -> {
            final char sp = ':';
            final StringBuilder strBuilder = new StringBuilder(30);
            final Class<?> declaringClass = method.getDeclaringClass();
            String className = "";

            // 如果是接口层的接口名
            if (declaringClass.getSimpleName().contains("Controller")) {
                // Only controllers look at their interfaces; the first one in getInterfaces()
                // order whose simple name contains "Fade" wins.
                final Class<?>[] interfaces = declaringClass.getInterfaces();

                for (final Class<?> anInterface : interfaces) {
                    if (anInterface.getSimpleName().contains("Fade")) {
                        className = anInterface.getSimpleName();
                        break;
                    }
                }
            }

            // Falls back to the declaring class itself when it is not a controller or has no Fade
            // interface.
            if (className.isEmpty()) {
                className = declaringClass.getSimpleName();
            }
            // The prefix also applies when the declaring class is itself a Fade type, so UserFade
            // gives "api_UserFade".
            if (className.contains("Fade")) {
                className = "api_" + className;
            }

            strBuilder.append(className);
            strBuilder.append(sp);
            strBuilder.append(method.getName());
            strBuilder.append(":");

            // Parameters are joined by ':'. Colons in the JSON become "_" and quotes are dropped,
            // so {"k":1} adds {k_1}.
            for (int i = 0; i < params.length; i++) {
                // With no parameters the key ends with the ':' appended above, e.g.
                // "UserService:list:".
                strBuilder.append(i == 0 ? "" : ":").append(JSON.toJSONString(params[i]).replace(":","_").replace("\"",""));
            }
            return strBuilder.toString();
        };
    }

}
