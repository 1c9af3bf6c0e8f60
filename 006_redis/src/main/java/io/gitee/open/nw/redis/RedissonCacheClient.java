/*
 * Implements CacheClient over Redisson map caches, one Redis map per cache name prefixed with the
 * application name, and entries can carry their own TTL in milliseconds. Each loading getCache
 * variant checks the map, takes a per-key distributed lock, checks again, and only then calls the
 * CacheSource, so concurrent misses across instances load once. One variant remembers null loads
 * with a short-lived marker. The other lets a CacheJudge reject stored values and refuses null
 * loads.
 */
package io.gitee.open.nw.redis;

import io.gitee.open.nw.cache.CacheClient;
import io.gitee.open.nw.common.base.AppContext;
import io.gitee.open.nw.common.base.BizException;
import io.gitee.open.nw.common.base.ResultEnum;

import jakarta.annotation.Resource;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.redisson.api.RBucket;
import org.redisson.api.RLock;
import org.redisson.api.RMap;
import org.redisson.api.RMapCache;
import org.redisson.api.RedissonClient;
import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Primary;

/**
 * @Description 微服务使用的Redisson实现版本
 */
@Primary
public class RedissonCacheClient implements CacheClient {
    /**
     * keyPrefix goes before the cache name: app "order" and cache "user" give "order:user". An
     * empty name gives ":user".
     */
    @Value("${spring.application.name:}")
    private String keyPrefix;
    @Resource
    private RedissonClient redissonClient;


    @Override
    public void delCache(String cacheName, String cacheKey) {
        // Blank names and null keys are rejected before Redis is touched; an empty key string is
        // still allowed.
        if (StringUtils.isBlank(cacheName)) {
            throw new BizException(ResultEnum.PARAM_ERROR, "CacheName Is Null");
        }
        if (cacheKey == null) {
            throw new BizException(ResultEnum.PARAM_ERROR, "CacheKey Is Null");
        }

        // getMapCache is used even for the plain RMap view, so deletes hit the same structure that
        // addCache writes.
        RMap<Object, ?> cacheMap = redissonClient.getMapCache(keyPrefix + ":" + cacheName);
        cacheMap.remove(cacheKey);
    }

    @Override
    public <T> void addCache(String cacheName, String cacheKey, T t) {
        // No argument checks here: a null cacheName becomes the text "null" in "prefix:null".
        String realCacheName = keyPrefix + ":" + cacheName;
        RMapCache<Object, Object> mapCache = redissonClient.getMapCache(realCacheName);
        mapCache.put(cacheKey,t);
    }

    @Override
    public <T> void addCache(String cacheName, String cacheKey, T t,long expireTime) {
        String realCacheName = keyPrefix + ":" + cacheName;
        RMapCache<Object, Object> mapCache = redissonClient.getMapCache(realCacheName);
        // expireTime is in milliseconds: 60000 keeps this entry for one minute, and other entries
        // in the same map keep their own TTL.
        mapCache.put(cacheKey,t,expireTime, TimeUnit.MILLISECONDS);
    }

    @Override
    public <T> T getCache(final String cacheName, final String cacheKey) {
        String realCacheName = keyPrefix + ":" + cacheName;
        RMap<Object, T> cacheMap = redissonClient.getMapCache(realCacheName);
        // A plain read that returns null for a missing or expired key; there is no loading and no
        // marker check.
        return cacheMap.get(cacheKey);
    }

    @Override
    public <T> T getCache(String cacheName, String cacheKey, CacheSource<T> cacheSource, Long expireTime) {
        if (StringUtils.isBlank(cacheName)) {
            throw new BizException(ResultEnum.PARAM_ERROR, "CacheName Is Null");
        }
        if (cacheKey == null) {
            throw new BizException(ResultEnum.PARAM_ERROR, "CacheKey Is Null");
        }
        String realCacheName = keyPrefix + ":" + cacheName;
        RMapCache<String, T> mapCache = redissonClient.getMapCache(realCacheName);
        T result = null;
        // Fast path: a present entry is returned without taking the lock.
        if (mapCache.containsKey(cacheKey)) {
            result = mapCache.get(cacheKey);
        } else {
            // A per-key lock name, e.g. prefix "order", cache "user", key "7" gives
            // "order:System:Lock:Cache:user_7"; lock() waits with no time limit.
            RLock lock = redissonClient.getLock(keyPrefix + ":System:Lock:Cache:" + cacheName + "_" + cacheKey);
            lock.lock();
            try {
                // Second check under the lock: another thread or instance may have loaded the
                // value while this one waited, so the source is not called again.
                if (mapCache.containsKey(cacheKey)) {
                    result = mapCache.get(cacheKey);
                } else {
                    // The marker sits in its own bucket key, e.g. "order:user:7", outside the map,
                    // so it expires on its own clock.
                    RBucket<String> bucket = redissonClient.getBucket(realCacheName + ":" + cacheKey);
                    // 空值标记存在时直接返回空，防止缓存穿透
                    if (!bucket.isExists()) {
                        // When the marker exists, result stays null and the source is skipped.
                        try {
                            result = cacheSource.getCache(cacheKey);
                        }catch (BizException bizException){
                            // A BizException passes through unchanged; any other exception becomes
                            // a BizException with ResultEnum.ERROR that carries only the message.
                            throw bizException;
                        } catch (Exception e) {
                            throw new BizException(ResultEnum.ERROR, e.getMessage());
                        }
                        // Reached only after the source answers: a failed load stores nothing,
                        // and the next call asks the source again.
                        if (result == null) {
                            // For 30 seconds, calls for this key return null without calling the
                            // source.
                            bucket.set("",Duration.ofSeconds(30));
                            AppContext.get(Logger.class)
                                    .info("Cache empty name:{} key:{} ", realCacheName, cacheKey);
                        } else {
                            // A null expireTime stores the value with no TTL, so it stays until it
                            // is deleted.
                            if (expireTime != null) {
                                AppContext.get(Logger.class)
                                        .info("Cache saved name:{} key:{} time:{} result:{}", realCacheName,
                                                cacheKey, expireTime, result);
                                mapCache.put(cacheKey, result, expireTime, TimeUnit.MILLISECONDS);
                            } else {
                                AppContext.get(Logger.class)
                                        .info("Cache saved name:{} key:{} result:{}", realCacheName,
                                                cacheKey, result);
                                mapCache.put(cacheKey, result);
                            }
                        }
                    }
                }
            } finally {
                // Released in finally so a throwing source does not leave the key locked for other
                // instances.
                lock.unlock();
            }
        }
        return result;
    }

    @Override
    public <T> T getCache(String cacheName, String cacheKey, CacheSource<T> cacheSource) {
        return getCache(cacheName,cacheKey,cacheSource,null);
    }

    @Override
    public <T> T getCache(String cacheName, String cacheKey, CacheJudge<T> cacheJudge,CacheSource<T> cacheSource) {
        if (StringUtils.isBlank(cacheName)) {
            throw new BizException(ResultEnum.PARAM_ERROR, "CacheName Is Null");
        }
        if (cacheKey == null) {
            throw new BizException(ResultEnum.PARAM_ERROR, "CacheKey Is Null");
        }
        String realCacheName = keyPrefix + ":" + cacheName;
        RMap<Object, T> cacheMap = redissonClient.getMapCache(realCacheName);
        // Unlike the variant above, a null here always counts as a miss, because this variant
        // never stores a null marker.
        T result = cacheMap.get(cacheKey);
        // checkCache returning false means the cached value must be reloaded.
        if (result == null || !cacheJudge.checkCache(result)) {
            // This lock name ("lock:cache") differs from the other loader's ("System:Lock:Cache"),
            // so the two variants do not exclude each other on the same key.
            RLock lock = redissonClient.getLock(keyPrefix + ":lock:cache:" + cacheName + "_" + cacheKey);
            lock.lock();
            try {
                result = cacheMap.get(cacheKey);
                if (result == null || !cacheJudge.checkCache(result)) {
                    result = cacheSource.getCache(cacheKey);
                    if (result == null) {
                        // A null load throws instead of being cached, so a caller of this variant
                        // never gets null back.
                        throw new BizException(ResultEnum.RESULT_LACK_ERROT, "缓存结果不能为空");
                    }
                    // Stored with no TTL; freshness depends on checkCache alone.
                    cacheMap.put(cacheKey, result);
                }
            } finally {
                lock.unlock();
            }
        }
        return result;
    }


}
