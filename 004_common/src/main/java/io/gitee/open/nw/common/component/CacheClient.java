/*
 * Read-through cache over Redisson maps: each entry lives in a Redis hash named by the
 * application-name prefix, a colon and the cache name. A miss is filled from a caller-supplied
 * CacheSource under a distributed lock. Both getters check the map, take a per-key lock, check
 * again, then load and store, so concurrent callers for one key load it once. The second getter
 * also reloads when CacheJudge marks a cached value as stale.
 */
package io.gitee.open.nw.common.component;

import io.gitee.open.nw.common.base.BizException;
import io.gitee.open.nw.common.base.ResultEnum;

import jakarta.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.redisson.RedissonObject;
import org.redisson.api.RLock;
import org.redisson.api.RMap;
import org.redisson.api.RedissonClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;

/**
 * 通用缓存工具类
 */
@SuppressWarnings("unused")
@ConditionalOnClass(RedissonObject.class)
public class CacheClient {
    /**
     * Empty when spring.application.name is unset, which gives map names such as ":users" for
     * cacheName users.
     */
    @Value("${spring.application.name:}")
    private String keyPrefix;
    @Resource
    private RedissonClient redissonClient;
    private static final Logger logger = LoggerFactory.getLogger(CacheClient.class);

    /**
     * 从map中删除缓存
     */
    @SuppressWarnings("rawtypes")
    public void delMapCache(String cacheName, String mapKey) {
        if (StringUtils.isBlank(cacheName)) {
            throw new BizException(ResultEnum.PARAM_ERROR, "缓存cacheName不能为空");
        }
        if (mapKey == null) {
            throw new BizException(ResultEnum.PARAM_ERROR, "缓存mapKey不能为空");
        }
        RMap<Object, ?> cacheMap = redissonClient.getMap(keyPrefix + ":" + cacheName);
        cacheMap.remove(mapKey);
    }


    /**
     * 从map中获取缓存
     */
    @SuppressWarnings("rawtypes")
    public <T> T getMapCache(String cacheName, String mapKey, CacheSource<T> cacheSource) {
        if (StringUtils.isBlank(cacheName)) {
            throw new BizException(ResultEnum.PARAM_ERROR, "缓存cacheName不能为空");
        }
        if (mapKey == null) {
            throw new BizException(ResultEnum.PARAM_ERROR, "缓存mapKey不能为空");
        }
        final String realCacheName = keyPrefix + ":" + cacheName;
        RMap<Object, T> cacheMap = redissonClient.getMap(realCacheName);
        T result;
        if (cacheMap.containsKey(mapKey)) {
            result = cacheMap.get(mapKey);
        } else {
            // The lock name includes cacheName and mapKey, so different keys load in parallel;
            // e.g. prefix app, cache user and key 7 give app:System:Lock:Cache:user_7.
            RLock lock = redissonClient.getLock(keyPrefix + ":System:Lock:Cache:" + cacheName + "_" + mapKey);
            lock.lock();
            try {
                // Checked again after locking because another caller may have filled the entry
                // while this one waited.
                if (cacheMap.containsKey(mapKey)) {
                    result = cacheMap.get(mapKey);
                } else {
                    result = cacheSource.getCache(mapKey);
                    // A null load is only logged here, unlike the judged variant below, which
                    // throws.
                    if (result == null) {
                        CacheClient.logger.info("cacheName {} cacheKey {} 缓存结果为空", realCacheName, mapKey);
                    }
                    cacheMap.put(mapKey, result);
                }
            } finally {
                lock.unlock();
            }
        }
        return result;
    }


    /**
     * 从map中获取缓存
     */
    @SuppressWarnings("rawtypes")
    public <T> T getMapCache(String cacheName, String mapKey, CacheJudge<T> cacheJudge, CacheSource<T> cacheSource) {
        if (StringUtils.isBlank(cacheName)) {
            throw new BizException(ResultEnum.PARAM_ERROR, "缓存cacheName不能为空");
        }
        if (mapKey == null) {
            throw new BizException(ResultEnum.PARAM_ERROR, "缓存mapKey不能为空");
        }
        final String realCacheName = keyPrefix + ":" + cacheName;
        RMap<Object, T> cacheMap = redissonClient.getMap(realCacheName);
        T result = cacheMap.get(mapKey);
        // Reloads when the entry is absent or when checkCache returns true, so true means the
        // cached value must be replaced.
        if (result == null || cacheJudge.checkCache(result)) {
            RLock lock = redissonClient.getLock(keyPrefix + ":lock:cache:" + cacheName + "_" + mapKey);
            lock.lock();
            try {
                result = cacheMap.get(mapKey);
                if (result == null || cacheJudge.checkCache(result)) {
                    result = cacheSource.getCache(mapKey);
                    if (result == null) {
                        // Here a null load fails the call, so no null is written to the map.
                        throw new BizException(ResultEnum.RESULT_LACK_ERROT, "缓存结果不能为空");
                    }
                    cacheMap.put(mapKey, result);
                }
            } finally {
                lock.unlock();
            }
        }
        return result;
    }

    /**
     * 缓存获取
     */
    public interface CacheSource<T> {
        /**
         * Receives the mapKey and returns the value to cache; it is called only while the per-key
         * lock is held.
         */
        T getCache(String cacheKey);
    }

    /**
     * 缓存判断
     */
    public interface CacheJudge<T> {
        boolean checkCache(T cacheResult);
    }
}
