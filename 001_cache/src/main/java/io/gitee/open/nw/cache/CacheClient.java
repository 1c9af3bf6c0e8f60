/*
 * Defines a name-scoped key/value cache whose read-through lookups call a CacheSource on a miss
 * and store what it returns. The shorter add and lookup overloads delegate to the longer ones with
 * Long.MAX_VALUE milliseconds as expiry, which leaves their entries effectively without a time
 * limit.
 */
package io.gitee.open.nw.cache;

public interface CacheClient {

    void delCache(String cacheName, String cacheKey);

    default <T> void addCache(String cacheName, String cacheKey, T t) {
        addCache(cacheName, cacheKey, t, Long.MAX_VALUE);
    }

    <T> void addCache(String cacheName, String cacheKey, T t, long expireTime);

    <T> T getCache(String cacheName, String cacheKey);

    /**
     * @param expireTime  单位毫秒
     * @return 结果
     */
    <T> T getCache(String cacheName, String cacheKey, CacheSource<T> cacheSource, Long expireTime);

    interface CacheJudge<T> {
        boolean checkCache(T t);
    }

    /**
     * The source receives only the key, not the cache name.
     */
    interface CacheSource<T> {
        T getCache(String cacheKey);
    }

    default <T> T getCache(String cacheName, String cacheKey, CacheSource<T> cacheSource) {
        return getCache(cacheName, cacheKey, cacheSource, Long.MAX_VALUE);
    }

    <T> T getCache(String cacheName, String cacheKey, CacheJudge<T> cacheJudge, CacheSource<T> cacheSource);


}
