/*
 * Supplies the resource rules that PermissionChecker caches and matches.
 */
package io.gitee.open.nw.common.component.auth;

import java.util.List;

public interface ResourceProvider {

    /**
     * 获取公开资源列表
     */
    List<ResourceRule> publicResourceRule(String appType);

    /**
     * 获取登录后可访问资源列表
     */
    List<ResourceRule> loggedResourceRule(String appType);


    /**
     * Rules granted by one auth key within an app type.
     */
    List<ResourceRule> commonResourceRule(String appType, Object resourceKey);


}
