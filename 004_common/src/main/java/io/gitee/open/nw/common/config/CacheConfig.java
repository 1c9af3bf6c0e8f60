/*
 * Sets up Redis-backed Spring caching through Redisson and is registered only when Redisson is on
 * the classpath. It declares a fastjson serializer that records class names and a Redisson
 * connection factory for Spring Data Redis. It also adds a customizer that puts FastJsonCodec on
 * the Redisson client, and a primary cache manager that stores keys as plain strings and values
 * through a fastjson serializer.
 */
package io.gitee.open.nw.common.config;

import com.alibaba.fastjson2.JSONReader;
import com.alibaba.fastjson2.JSONWriter;
import com.alibaba.fastjson2.support.config.FastJsonConfig;
import com.alibaba.fastjson2.support.spring6.data.redis.FastJsonRedisSerializer;

import io.gitee.open.nw.common.component.CacheClient;
import io.gitee.open.nw.common.component.CustomCachingConfigurer;
import io.gitee.open.nw.common.component.CustomKeyGenerator;
import io.gitee.open.nw.common.component.FastJsonCodec;

import org.redisson.Redisson;
import org.redisson.api.RedissonClient;
import org.redisson.spring.data.connection.RedissonConnectionFactory;
import org.redisson.spring.starter.RedissonAutoConfigurationCustomizer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.cache.CacheManager;
import org.springframework.cache.annotation.EnableCaching;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.context.annotation.Primary;
import org.springframework.data.redis.cache.RedisCacheConfiguration;
import org.springframework.data.redis.cache.RedisCacheManager;
import org.springframework.data.redis.connection.ReactiveRedisConnectionFactory;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.serializer.RedisSerializationContext;
import org.springframework.data.redis.serializer.RedisSerializer;
import org.springframework.data.redis.serializer.StringRedisSerializer;

/**
 * 缓存配置
 */
@EnableCaching
@Configuration
@Import({CustomCachingConfigurer.class, CacheClient.class})
// 如果没有引入Redisson依赖,则不注册当前类到容器中
@ConditionalOnClass(Redisson.class)
public class CacheConfig {

    private static final Logger logger = LoggerFactory.getLogger(CacheConfig.class);

    /**
     * Spring Session默认序列化器为 FastJsonRedisSerializer
     */
    @Bean
    public FastJsonRedisSerializer<?> springSessionDefaultRedisSerializer() {
        FastJsonRedisSerializer<?> objectFastJsonRedisSerializer = new FastJsonRedisSerializer<>(Object.class);
        FastJsonConfig fastJsonConfig = objectFastJsonRedisSerializer.getFastJsonConfig();
        // WriteClassName stores each object's class name in the JSON, and SupportAutoType lets the
        // reader use it. Together they let a value be read back as the class it was written as,
        // even though the serializer targets Object.
        fastJsonConfig.setReaderFeatures(JSONReader.Feature.SupportAutoType);
        fastJsonConfig.setWriterFeatures(JSONWriter.Feature.WriteClassName);
        objectFastJsonRedisSerializer.setFastJsonConfig(fastJsonConfig);
        return objectFastJsonRedisSerializer;
    }

    /**
     * 自定key生成策略
     */
    @Bean
    public CustomKeyGenerator customKeyGenerator() {
        return new CustomKeyGenerator();
    }

    /**
     * Redisson配置
     */
    @Bean
    @ConditionalOnMissingBean(ReactiveRedisConnectionFactory.class)
    public RedissonConnectionFactory redissonConnectionFactory(RedissonClient redissonClient) {
        // Skipped when a ReactiveRedisConnectionFactory bean already exists. Otherwise Spring Data
        // Redis reaches Redis through the same RedissonClient.
        return new RedissonConnectionFactory(redissonClient);
    }

    /**
     * 覆盖Redisson默认的序列化器
     */
    @Bean
    public RedissonAutoConfigurationCustomizer redissonAutoConfigurationCustomizer() {
        // The customizer runs on the Redisson configuration before the client is created, so
        // FastJsonCodec becomes the client's default codec.
        return configuration -> {
            FastJsonCodec fastJsonCodec = new FastJsonCodec();
            configuration.setCodec(fastJsonCodec);
        };
    }

    /**
     * Redis缓存CacheManager
     *
     * @param factory                 redis连接工厂
     * @param fastJsonRedisSerializer 缓存值序列化器
     */
    @SuppressWarnings("UnknownNullness")
    @Bean
    @Primary
    public CacheManager cacheManager(RedisConnectionFactory factory, FastJsonRedisSerializer<Object> fastJsonRedisSerializer) {
        // Marked @Primary so this manager is chosen when several CacheManager beans exist.
        RedisSerializer<String> redisSerializer = new StringRedisSerializer();

        // With the key prefix disabled, the Redis key is the cache key alone. For example, key "1"
        // in cache "user" is stored as "1" rather than "user::1".
        RedisCacheConfiguration config = RedisCacheConfiguration.defaultCacheConfig()
                .disableKeyPrefix();
        // Keys are written as UTF-8 strings and values with the injected fastjson serializer.
        // These defaults apply to every cache the manager creates.
        RedisCacheConfiguration redisCacheConfiguration =
                config.serializeKeysWith(RedisSerializationContext.SerializationPair.fromSerializer(redisSerializer))
                        .serializeValuesWith(RedisSerializationContext.SerializationPair.fromSerializer(fastJsonRedisSerializer));
        return RedisCacheManager.builder(factory).cacheDefaults(redisCacheConfiguration).build();
    }


}
