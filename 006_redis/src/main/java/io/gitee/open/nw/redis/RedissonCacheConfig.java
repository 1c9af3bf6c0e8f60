/*
 * Sets up the JSON serialization used with Redis. A FastJsonRedisSerializer writes class names
 * and, when nw.redis.auto-types lists package patterns, accepts autoType reading for them. A
 * FastJsonCodec is installed as Redisson's codec through the starter customizer. The serializer
 * bean's name is the one Spring Session looks up for its Redis serializer.
 */
package io.gitee.open.nw.redis;

import com.alibaba.fastjson2.JSONReader;
import com.alibaba.fastjson2.JSONWriter;
import com.alibaba.fastjson2.filter.Filter;
import com.alibaba.fastjson2.support.config.FastJsonConfig;
import com.alibaba.fastjson2.support.spring6.data.redis.FastJsonRedisSerializer;

import jakarta.annotation.Resource;

import org.redisson.client.codec.Codec;
import org.redisson.spring.starter.RedissonAutoConfigurationCustomizer;
import org.springframework.context.annotation.Bean;

public class RedissonCacheConfig {

    @Resource
    private RedisProperty redisProperty;

    @SuppressWarnings("defaultCvtToObjectWarn")
    @Bean
    public FastJsonRedisSerializer<?> springSessionDefaultRedisSerializer () {
        final FastJsonRedisSerializer<?> fastJsonRedisSerializer =
                new FastJsonRedisSerializer<>(Object.class);

        FastJsonConfig fastJsonConfig = fastJsonRedisSerializer.getFastJsonConfig();

        // An empty auto-types property binds to an empty array, so no reader filter is set.
        if(redisProperty.getJsonAutoTypes().length > 0 ){
            Filter autoTypeBeforeHandler = JSONReader.autoTypeFilter(redisProperty.getJsonAutoTypes());
            fastJsonConfig.setReaderFilters(autoTypeBeforeHandler);
        }
        // WriteClassName records each object's type, which reading into Object needs in order to
        // rebuild the concrete class.
        fastJsonConfig.setWriterFeatures(JSONWriter.Feature.WriteClassName);

        fastJsonRedisSerializer.setFastJsonConfig(fastJsonConfig);
        return fastJsonRedisSerializer;
    }

    @Bean
        //在Spring中注册FastJsonCodec
    Codec fastJsonCodec() {
        return new FastJsonCodec();
    }

    /**
     * Easy configuration way example
     */
    @Bean
    public RedissonAutoConfigurationCustomizer redissonAutoConfigurationCustomizer() {
        // The customizer applies to the configuration the Redisson starter builds, so maps,
        // buckets and queues on that client use the FastJson codec.
        return configuration -> configuration.setCodec(fastJsonCodec());
    }
}
