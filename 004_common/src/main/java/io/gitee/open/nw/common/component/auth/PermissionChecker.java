/*
 * Decides whether a request's method and URI are allowed for an app type by matching them against
 * resource rules cached per app type. Rules are loaded from the ResourceProvider only when the
 * cache has no entry. An unlogged caller gets the public rules, and a logged-in one also gets the
 * logged-in rules and those of each of its auth keys.
 */
package io.gitee.open.nw.common.component.auth;

import io.gitee.open.nw.common.component.CacheClient;
import io.gitee.open.nw.common.util.UrlChecker;

import jakarta.annotation.Resource;

import java.util.List;

import org.redisson.RedissonObject;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;

@ConditionalOnClass(RedissonObject.class)
public class PermissionChecker {

    @Resource
    CacheClient cacheClient;

    @Resource
    ResourceProvider resourceProvider;

    public boolean checkUnLoginAuth(String appType, String method, String uri) {
        List<ResourceRule> publicResourceRules = cacheClient.getMapCache("Auth:Resource", appType, key -> resourceProvider.publicResourceRule(appType));
        return checkAuth(publicResourceRules, method, uri);
    }

    public boolean checkAuth(String appType, String method, String uri, List<?> authKeyList) {
        List<ResourceRule> resourceRules = cacheClient.getMapCache("Auth:Resource", appType, key -> resourceProvider.publicResourceRule(appType));
        // Each kind of rule has its own cache entry: logged-in rules per appType, key rules per
        // appType and key.
        resourceRules.addAll(cacheClient.getMapCache("Auth:Resource:Logged", appType, key -> resourceProvider.loggedResourceRule(appType)));
        // An empty key list adds no rules.
        for (Object authKey : authKeyList) {
            resourceRules.addAll(cacheClient.getMapCache("Auth:Resource:" + appType, String.valueOf(authKey), key -> resourceProvider.commonResourceRule(appType, authKey)));
        }
        return checkAuth(resourceRules, method, uri);
    }

    private boolean checkAuth(List<ResourceRule> resourceRules, String method, String uri) {
        for (ResourceRule resourceRule : resourceRules) {
            // The first rule whose method is * or equal to the request method, and whose URL
            // pattern matches, allows access; no match, or no rules, denies it.
            if (("*".equals(resourceRule.getMethod()) || method.equals(resourceRule.getMethod())) && UrlChecker.checkUrl(uri, resourceRule.getUrl())) {
                return true;
            }
        }
        return false;
    }


}
