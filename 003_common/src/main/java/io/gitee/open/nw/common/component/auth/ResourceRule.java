/*
 * Pairs a resource key with a request method and an Ant-style URL rule, the data an authorization
 * check matches requests against.
 */
package io.gitee.open.nw.common.component.auth;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 资源授权规则：请求方法（"*" 为任意方法）与Ant风格的URL规则
 *
 * @param <RK> 资源Key
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ResourceRule<RK> {
    private RK resourceKey;
    private String requestMethod;
    private String requestUrl;
}
