/*
 * Cache helpers over Redisson, where each cache is a Redis map named by the application name plus
 * a cache name, and a caller-supplied CacheSource loads an entry on a miss. Misses are loaded
 * under a per-entry distributed lock, with a second check inside it, so concurrent callers on any
 * node load a given key one at a time. The two-argument getMapCache remembers an empty result for
 * 30 seconds in a separate bucket. The overload taking a CacheJudge instead rejects empty results
 * and reloads whatever the judge flags. Every method rejects a blank cache name or a null key with
 * PARAM_ERROR.
 */
package io.gitee.open.nw.common.component;

import io.gitee.open.nw.common.base.BizException;
import io.gitee.open.nw.common.base.ResultEnum;

import jakarta.annotation.Resource;

import java.time.Duration;

import org.apache.commons.lang3.StringUtils;
import org.redisson.RedissonObject;
import org.redisson.api.RBucket;
import org.redisson.api.RLock;
import org.redisson.api.RMap;
import org.redisson.api.RedissonClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;

@ConditionalOnClass(RedissonObject.class)
public class CacheClient {


    /**
     * Empty when spring.application.name is unset, giving names like :OrderServiceImpl:CacheByKey;
     * with the name shop it becomes shop:OrderServiceImpl:CacheByKey.
     */
    @Value("${spring.application.name:}")
    private String keyPrefix;

    @Resource
    private RedissonClient redissonClient;

    private final static Logger logger = LoggerFactory.getLogger(CacheClient.class);


    public void delMapCache(String cacheName,String mapKey){
        if(StringUtils.isBlank(cacheName)){
            throw new BizException(ResultEnum.PARAM_ERROR,"缓存cacheName不能为空");
        }
        if(mapKey == null){
            throw new BizException(ResultEnum.PARAM_ERROR,"缓存mapKey不能为空");
        }
        RMap<Object, ?> cacheMap = redissonClient.getMap(keyPrefix + ":" + cacheName);
        cacheMap.remove(mapKey);
    }

    public <T> void updateMapCache(String cacheName,String mapKey,T t){
        if(StringUtils.isBlank(cacheName)){
            throw new BizException(ResultEnum.PARAM_ERROR,"缓存cacheName不能为空");
        }
        if(mapKey == null){
            throw new BizException(ResultEnum.PARAM_ERROR,"缓存mapKey不能为空");
        }
        RMap<Object,T> cacheMap = redissonClient.getMap(keyPrefix + ":" + cacheName);
        // Replaces only an entry that already exists. An absent key stays absent, so the next read
        // loads it from the source.
        T cached = cacheMap.get(mapKey);
        if(cached!= null){
            cacheMap.put(mapKey,t);
        }
    }

    public <T> T getMapCache(String cacheName,String mapKey,CacheSource<T> cacheSource){
        if(StringUtils.isBlank(cacheName)){
            throw new BizException(ResultEnum.PARAM_ERROR,"缓存cacheName不能为空");
        }
        if(mapKey == null){
            throw new BizException(ResultEnum.PARAM_ERROR,"缓存mapKey不能为空");
        }
        String realCacheName = keyPrefix + ":" + cacheName;
        RMap<Object, T> cacheMap = redissonClient.getMap(realCacheName);
        T result = null;
        // Fast path without the lock. containsKey is tested rather than a null value.
        if(cacheMap.containsKey(mapKey)){
            result = cacheMap.get(mapKey);
        } else {
            // The lock is per entry, e.g. shop:System:Lock:Cache:OrderServiceImpl:CacheByKey_42,
            // so loads of different keys never wait on each other.
            RLock lock = redissonClient.getLock(keyPrefix + ":System:Lock:Cache:" + cacheName + "_" + mapKey);
            lock.lock();
            try{
                // Checked again because another caller may have stored the value while this one
                // waited for the lock.
                if(cacheMap.containsKey(mapKey)){
                    result = cacheMap.get(mapKey);
                }else{
                    // Empty-result marker such as shop:OrderServiceImpl:CacheByKey:42. While it
                    // exists, the call returns null without asking the source, and the finally
                    // block still unlocks.
                    RBucket<String> bucket = redissonClient.getBucket(realCacheName + ":" + mapKey);
                    if(bucket.isExists()){
                        return null;
                    }
                    try {
                        result = cacheSource.getCache(mapKey);
                    }catch (BizException ex){
                        throw ex;
                    }catch (Exception ex){
                        throw new BizException(ResultEnum.ERROR,ex.getMessage());
                    }
                    // Reached only after the source answers: a failed load stores nothing,
                    // and the next call asks the source again.
                    if(result == null){
                        // Null is never put into the map, so the marker makes calls for this key
                        // return null for 30 seconds before the source is asked again.
                        bucket.set("",Duration.ofSeconds(30));
                        logger.info("{} {} 缓存空30秒",realCacheName,mapKey);
                    }else {
                        logger.info("{} {} 存储缓存结果为{}", realCacheName, mapKey, result);
                        cacheMap.put(mapKey,result);
                    }
                }
            }finally {
                lock.unlock();
            }
        }

        return result;
    }


    public <T> T getMapCache(String cacheName,String mapKey,CacheJudge<T> cacheJudge,CacheSource<T> cacheSource){
        if(StringUtils.isBlank(cacheName)){
            throw new BizException(ResultEnum.PARAM_ERROR,"缓存cacheName不能为空");
        }
        if(mapKey == null){
            throw new BizException(ResultEnum.PARAM_ERROR,"缓存mapKey不能为空");
        }
        String realCacheName = keyPrefix + ":" + cacheName;
        RMap<Object, T> cacheMap = redissonClient.getMap(realCacheName);
        T result = cacheMap.get(mapKey);
        // Reloads when the entry is missing or when checkCache returns true for it.
        if(result == null || cacheJudge.checkCache(result)){
            // Uses the :lock:cache: name rather than the other overload's :System:Lock:Cache:, so
            // the two overloads lock separately for the same entry.
            RLock lock = redissonClient.getLock(keyPrefix + ":lock:cache:" + cacheName + "_" + mapKey);
            lock.lock();
            try{
                result = cacheMap.get(mapKey);
                if(result == null || cacheJudge.checkCache(result)){
                    result = cacheSource.getCache(mapKey);
                    if(result == null){
                        // An empty load is an error here, so this overload returns a non-null
                        // value or throws. Source exceptions propagate unwrapped.
                        throw new BizException(ResultEnum.RESULT_LACK_ERROT,"缓存结果不能为空");
                    }
                    cacheMap.put(mapKey,result);
                }
            }finally {
                lock.unlock();
            }
        }

        return result;
    }

    public interface CacheSource<T>{
        /**
         * 获取缓存值
         */
        T getCache(String mapKey);
    }

    public interface CacheJudge<T>{
        /**
         * 判断缓存值是否需要重新加载
         */
        boolean checkCache(T t);
    }
}
