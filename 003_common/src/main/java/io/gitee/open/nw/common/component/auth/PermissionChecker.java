/*
 * Decides whether an HTTP method and URI are allowed by scanning rule lists from AuthProvider,
 * each cached through CacheClient. Anonymous requests see only the public rules. For a logged-in
 * user, the provider's preAuth can allow or forbid at once; Continue goes on to the public rules,
 * the app-type rules and the rules for each auth key. Lists are cached under group "Auth:Resource"
 * keyed by "public" or the app type, and under "Auth:Resource:<appType>" keyed by
 * authKey.toString(). Each lambda asks the provider for the rules.
 */
package io.gitee.open.nw.common.component.auth;

import io.gitee.open.nw.cache.CacheClient;
import io.gitee.open.nw.common.base.BizException;
import io.gitee.open.nw.common.base.ResultEnum;
import io.gitee.open.nw.common.util.UrlChecker;

import jakarta.annotation.Resource;

import java.util.ArrayList;
import java.util.List;

/**
 * 权限校验器
 *
 * @param <U>  用户信息
 * @param <K>  用户权限key
 * @param <RK> 资源key
 */
@SuppressWarnings("unchecked")
public class PermissionChecker<U, K, RK> {

    private static final String AUTH_RES = "Auth:Resource";
    private static final String PUBLIC = "public";

    @Resource
    CacheClient cacheClient;

    @Resource
    AuthProvider<U, K, RK> authProvider;


    public boolean checkUnLoginAuth(String method, String uri) {
        List<ResourceRule<RK>> publicResourceRules = cacheClient.getCache(AUTH_RES, PUBLIC, key -> authProvider.publicResourceRule());
        return checkAuth(publicResourceRules, method, uri);
    }


    public boolean checkAuth(U userInfo, String method, String uri) {
        PreAuthEnum preAuthEnum = authProvider.preAuth(userInfo);
        if (preAuthEnum.equals(PreAuthEnum.Allow)) {
            return true;
        }
        if (preAuthEnum.equals(PreAuthEnum.Forbid)) {
            return false;
        }
        //> 1 先判定用户应用类型>
        String appType = authProvider.userAppType(userInfo);
        // A null app type would give cache keys built from "null", so it is refused as a system
        // error.
        if (appType == null) {
            throw new BizException(ResultEnum.SYSTEM_ERROT, "应用类型不能为NULL");
        }
        //> 2 获取用户的所有权限标识：这个标识可能是该用户所属角色编码、用户id、系统客户id等>
        List<K> authKeyList = authProvider.getAuthKeyList(userInfo);
        // Order is public rules, then app-type rules, then one list per auth key. The first match
        // wins, so this order decides which rule doAfterPass gets.
        // A copy, so the rules added below never reach the cached public list.
        List<ResourceRule<RK>> resourceRules = new ArrayList<>(cacheClient.getCache(AUTH_RES, PUBLIC, key -> authProvider.publicResourceRule()));
        resourceRules.addAll(cacheClient.getCache(AUTH_RES, appType, key -> authProvider.loggedResourceRule(appType)));
        for (K authKey : authKeyList) {
            // For app type "admin" and role key 7, the group is "Auth:Resource:admin" and the key
            // is "7". An empty key list leaves only the public and app rules.
            resourceRules.addAll(cacheClient.getCache(AUTH_RES + ":" + appType, authKey.toString(), key -> authProvider.commonResourceRule(appType, authKey)));
        }
        return checkAuth(resourceRules, method, uri);
    }

    private boolean checkAuth(List<ResourceRule<RK>> resourceRules, String method, String uri) {
        for (ResourceRule<RK> resourceRule : resourceRules) {
            // A rule method of "*" matches any method. Otherwise the match is exact and
            // case-sensitive, so a rule of "GET" does not match "get".
            if ((("*".equals(resourceRule.getRequestMethod()) || method.equals(resourceRule.getRequestMethod()))
                    && UrlChecker.checkUrl(uri, resourceRule.getRequestUrl()))) {
                // doAfterPass runs once, for the first matching rule only. An empty list or no
                // match returns false.
                authProvider.doAfterPass(resourceRule);
                return true;
            }
        }
        return false;
    }
}
