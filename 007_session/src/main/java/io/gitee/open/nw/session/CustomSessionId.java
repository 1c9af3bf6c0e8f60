/*
 * Marks a configuration class so that SessionIdConfig is imported and the named HTTP header
 * carries the session id.
 */
package io.gitee.open.nw.session;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Import;

/**
 * 自定义Session Id的 Http Header name
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@Documented
@Import(SessionIdConfig.class)
public @interface CustomSessionId {

    /**
     * A blank value also ends up as "token", because SessionIdConfig ignores blank names.
     */
    String value() default "token";
}
