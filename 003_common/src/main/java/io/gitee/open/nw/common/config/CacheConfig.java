/*
 * Spring caching backed by Redis, active only when Redisson is on the classpath. FastJson is used
 * on every Redis path it configures: the Redisson codec set by the auto-configuration customizer,
 * the codec on the client config behind the connection factory, and the value serializer of the
 * primary cache manager. The imported CustomCachingConfigurer and CacheClient are registered as
 * beans alongside these.
 */
package io.gitee.open.nw.common.config;

import com.alibaba.fastjson2.JSONWriter;
import com.alibaba.fastjson2.filter.ContextAutoTypeBeforeHandler;
import com.alibaba.fastjson2.filter.Filter;
import com.alibaba.fastjson2.support.config.FastJsonConfig;
import com.alibaba.fastjson2.support.spring6.data.redis.FastJsonRedisSerializer;

import io.gitee.open.nw.common.component.CacheClient;
import io.gitee.open.nw.common.component.CustomCachingConfigurer;
import io.gitee.open.nw.common.component.CustomKeyGenerator;
import io.gitee.open.nw.common.component.FastJsonCodec;

import org.redisson.Redisson;
import org.redisson.api.RedissonClient;
import org.redisson.config.Config;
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
@ConditionalOnClass(Redisson.class)
public class CacheConfig {
    private static final Logger logger = LoggerFactory.getLogger(CacheConfig.class);

    /**
     * springSession使用的自定义序列化器
     * */
    @Bean
    public FastJsonRedisSerializer<?> springSessionDefaultRedisSerializer() {
        //开启默认反序列化类型限制机制
        FastJsonRedisSerializer<?> objectFastJsonRedisSerializer = new FastJsonRedisSerializer<>(Object.class);
        // The serializer's own config is changed in place and then set back on the serializer.
        FastJsonConfig fastJsonConfig = objectFastJsonRedisSerializer.getFastJsonConfig();
        // When reading, type names embedded in the JSON are accepted only if they start with
        // "com". Because of the true flag, basic types are accepted as well.
        fastJsonConfig.setReaderFilters(new Filter[]{new ContextAutoTypeBeforeHandler(true, "com")});
        // 开启序列化类型
        fastJsonConfig.setWriterFeatures(JSONWriter.Feature.WriteClassName);
        // Values are written with their class names. On reading, only the names that pass the
        // filter above are mapped back to their classes.
        objectFastJsonRedisSerializer.setFastJsonConfig(fastJsonConfig);
        return objectFastJsonRedisSerializer;
    }

    /**
     * 自定义缓存key生成器
     * */
    @Bean
    public CustomKeyGenerator customKeyGenerator(){
        return new CustomKeyGenerator();
    }

    /**
     * 配置 RedissonConnectionFactory
     */
    @Bean
    @ConditionalOnMissingBean(ReactiveRedisConnectionFactory.class)
    public RedissonConnectionFactory redissonConnectionFactory(RedissonClient redissonClient) {
        // The codec is set on the injected client's Config before the factory wraps that client.
        // This bean is skipped if a ReactiveRedisConnectionFactory bean already exists.
        Config config = redissonClient.getConfig();
        // 注意，上面注册到redis使用fastJson，这里也需要看，否则相互不兼容
        config.setCodec(new FastJsonCodec());
        // Both codec settings use FastJsonCodec, so data written through Redisson and data read
        // through this factory are in the same format.
        return new RedissonConnectionFactory(redissonClient);
    }

    /**
     * redisson客户端配置定制
     * */
    @Bean
    public RedissonAutoConfigurationCustomizer redissonAutoConfigurationCustomizer() {
        // Applied to the Redisson Config during auto-configuration, so objects stored through
        // Redisson's own API are also encoded with FastJsonCodec.
        return configuration -> {
            // 对于redis序列化存储，统一使用FastJson
            FastJsonCodec fastJsonCodec = new FastJsonCodec();
            configuration.setCodec(fastJsonCodec);
        };
    }
    /*
    *  定义缓存管理器
    * */
    @Bean
    @Primary
    public CacheManager cacheManager(RedisConnectionFactory factory,FastJsonRedisSerializer<Object> fastJsonRedisSerializer) {
        //采用同redis内置的string序列化器
        RedisSerializer<String> redisSerializer= new StringRedisSerializer();
        //取消自带前缀，使用自定义key生成器实现前缀
        RedisCacheConfiguration config = RedisCacheConfiguration.defaultCacheConfig().disableKeyPrefix();
        // 设置key、value的序列化器
        RedisCacheConfiguration redisCacheConfiguration = config
        //设置key为String
        .serializeKeysWith(RedisSerializationContext.SerializationPair.fromSerializer(redisSerializer))
        // 配置fastjson序列化
        .serializeValuesWith(RedisSerializationContext.SerializationPair.fromSerializer(fastJsonRedisSerializer));
        // cacheDefaults applies to every cache the manager creates, including caches named only in
        // annotations. No per-cache settings are given, so all caches share these serializers and
        // the default TTL, which means entries never expire.
        return RedisCacheManager.builder(factory).cacheDefaults(redisCacheConfiguration).build();
    }

}
