package io.gitee.open.nw.common.component.auth;

import java.util.List;

/**
 * 权限校验提供者
 *
 * @param <U> 用户信息
 * @param <K> 用户授权Key
 * @param <RK> 资源Key
 */
public interface AuthProvider<U, K, RK> {

    /**
     * 预授权
     *
     * @param userInfo 用户信息
     * @return 是否通过
     */
    PreAuthEnum preAuth(U userInfo);


    /**
     * 获取应用类型
     *
     * @param userInfo 用户信息
     * @return 应用类型
     */
    String userAppType(U userInfo);

    /**
     * 公共资源授权规则
     *
     * @return 授权信息
     */
    List<ResourceRule<RK>> publicResourceRule();

    /**
     * 应用登陆状态可用资源授权规则
     *
     * @return 授权信息
     */
    List<ResourceRule<RK>> loggedResourceRule(String appType);


    /**
     * 权限标识对应的资源授权规则
     *
     * @return 授权信息
     */
    List<ResourceRule<RK>> commonResourceRule(String appType, K authKey);


    /**
     * 获取用户的所有权限标识
     */
    List<K> getAuthKeyList(U userInfo);


    /**
     * Called with the first rule that matched, just before access is granted. It is never called
     * for a preAuth Allow. The default does nothing.
     */
    default void doAfterPass(ResourceRule<RK> resourceRule) {

    }
}
