/*
 * Put on a configuration class to import SessionIdConfig, with a condition that Spring MVC's
 * RequestMappingHandlerMapping is on the classpath; value gives the custom parameter used as the
 * session id.
 */
package io.gitee.open.nw.common.anotation;

import io.gitee.open.nw.common.config.SessionIdConfig;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.Target;

import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.context.annotation.Import;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerMapping;

/**
 * 使用自定义的参数作作为sessionId
 */
@Retention(value = java.lang.annotation.RetentionPolicy.RUNTIME)
@Target(value = {java.lang.annotation.ElementType.TYPE})
@Documented
@Import({SessionIdConfig.class})
@ConditionalOnClass({RequestMappingHandlerMapping.class})
public @interface EnableCustomSessionId {
    String value();
}
