/*
 * Backs the captcha library's cache service with the shared CacheClient, keeping every entry in
 * the fixed "CaptchaCache" group, so set, get, exists and delete each pass the caller's key
 * straight to that client.
 */
package io.gitee.open.nw.captcha;

import com.anji.captcha.service.CaptchaCacheService;

import io.gitee.open.nw.cache.CacheClient;

import jakarta.annotation.Resource;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component("captchaCacheService")
public class CaptchaCacheServiceImpl implements CaptchaCacheService {

    @Resource
    private CacheClient cacheClient;

    @Value("${spring.application.name:}")
    private String cacheKey;

    private String getCacheKey() {
        return cacheKey + ":CaptchaCache";
    }

    @Override
    public void set(String key, String value, long expiresInSeconds) {
        // The interface gives the lifetime in seconds while addCache is handed milliseconds, so 60
        // seconds becomes 60000.
        cacheClient.addCache("CaptchaCache", key, value, expiresInSeconds * 1000L);
    }

    @Override
    public boolean exists(String key) {
        Object captchaCache = cacheClient.getCache("CaptchaCache", key);
        // Only a null lookup result counts as absent.
        return captchaCache != null;
    }

    @Override
    public void delete(String key) {
        cacheClient.delCache("CaptchaCache", key);
    }

    @Override
    public String get(String key) {
        return cacheClient.getCache("CaptchaCache", key);
    }

    @Override
    public String type() {
        // Reported through the interface's type method to name this cache kind.
        return "cache";
    }

}
