package io.gitee.open.nw.common.component.resolver;

import org.springframework.web.method.support.HandlerMethodArgumentResolver;

/**
 * 自定义CustomArgumentResolver接口
 */
public interface CustomArgumentResolvers extends HandlerMethodArgumentResolver {
}
