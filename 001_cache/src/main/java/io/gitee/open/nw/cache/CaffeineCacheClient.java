/*
 * Keeps every cache in one Caffeine map capped at 10000 entries, keyed by cache name and key
 * joined with an underscore. Values are stored only through the variable-expiration policy with an
 * explicit millisecond lifetime. Read-through lookups check the map, then on a miss lock this
 * instance, check again, and only then call the source and store its result.
 */
package io.gitee.open.nw.cache;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.github.benmanes.caffeine.cache.Expiry;

import java.util.concurrent.TimeUnit;

import org.checkerframework.checker.index.qual.NonNegative;
import org.springframework.lang.NonNull;

public class CaffeineCacheClient implements CacheClient {

    /**
     * Building with expireAfter makes the expireVariably policy present, which addCache needs to
     * set per-entry lifetimes.
     */
    Cache<String, Object> cache = Caffeine.newBuilder()
            .expireAfter(new CaffeineExpiry())
            .initialCapacity(100)
            .maximumSize(10000)
            .build();

    @Override
    public void delCache(String cacheName, String cacheKey) {
        // Example: cache name "user" and key "42" give the map key "user_42".
        cache.invalidate(cacheName + "_" + cacheKey);

    }

    @Override
    public <T> void addCache(String cacheName, String cacheKey, T t, long expireTime) {
        // Caffeine holds no null value: a null (a source that found nothing) is not cached.
        if (t == null) {
            return;
        }
        // The entry lives exactly expireTime milliseconds.
        cache.policy().expireVariably().ifPresent(e -> {
            e.put(cacheName + "_" + cacheKey, t, expireTime, TimeUnit.MILLISECONDS);
        });
    }

    @Override
    public <T> T getCache(String cacheName, String cacheKey) {
        // The mapping function returns null, so a miss stores nothing and yields null.
        return (T) cache.get(cacheName + "_" + cacheKey, key -> {
            return null;
        });
    }

    @Override
    public <T> T getCache(String cacheName, String cacheKey, CacheSource<T> cacheSource, Long expireTime) {
        T result = (T) cache.get(cacheName + "_" + cacheKey, key -> {
            return null;
        });
        if (result != null) {
            return result;
        }
        if (cacheSource == null) {
            return null;
        }
        // One lock per instance serializes misses for all keys; the second lookup returns a value
        // another thread stored while this one waited, so the source runs once per miss rather
        // than once per caller.
        synchronized (this) {
            result = (T) cache.get(cacheName + "_" + cacheKey, key -> {
                return null;
            });
            if (result != null) {
                return result;
            }
            // A null from the source is returned but not stored, so the next call for this key
            // asks the source again.
            result = cacheSource.getCache(cacheKey);
            addCache(cacheName, cacheKey, result, expireTime);
            return result;
        }
    }

    @Override
    public <T> T getCache(String cacheName, String cacheKey, CacheSource<T> cacheSource) {
        T result = (T) cache.get(cacheName + "_" + cacheKey, key -> {
            return null;
        });
        if (result != null) {
            return result;
        }
        if (cacheSource == null) {
            return null;
        }
        synchronized (this) {
            result = (T) cache.get(cacheName + "_" + cacheKey, key -> {
                return null;
            });
            if (result != null) {
                return result;
            }
            result = cacheSource.getCache(cacheKey);
            addCache(cacheName, cacheKey, result);
            return result;
        }
    }

    @Override
    public <T> T getCache(String cacheName, String cacheKey, CacheJudge<T> cacheJudge, CacheSource<T> cacheSource) {

        T result = (T) cache.get(cacheName + "_" + cacheKey, key -> {
            return null;
        });
        // A cached value the judge rejects counts as a miss: the source is asked again and its
        // result replaces the entry.
        if (result != null && cacheJudge.checkCache(result)) {
            return result;
        }
        synchronized (this) {
            result = (T) cache.get(cacheName + "_" + cacheKey, key -> {
                return null;
            });
            if (result != null && cacheJudge.checkCache(result)) {
                return result;
            }
            result = cacheSource.getCache(cacheKey);
            addCache(cacheName, cacheKey, result);
            return result;
        }

    }

    static class CaffeineExpiry implements Expiry<String, Object> {

        @Override
        public long expireAfterCreate(@NonNull String key, @NonNull Object value, long currentTime) {
            // Applies only to entries created without an explicit duration, and addCache always
            // passes one.
            return 0;
        }

        @Override
        public long expireAfterUpdate(
                @NonNull String key,
                @NonNull Object value,
                long currentTime,
                @NonNegative long currentDuration) {
            return currentDuration;
        }

        /**
         * Reads leave the remaining lifetime unchanged, so often-read entries still expire on
         * schedule.
         */
        @Override
        public long expireAfterRead(
                @NonNull String key,
                @NonNull Object value,
                long currentTime,
                @NonNegative long currentDuration) {
            return currentDuration;
        }


    }

}
