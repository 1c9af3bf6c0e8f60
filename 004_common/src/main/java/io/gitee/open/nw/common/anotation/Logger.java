/*
 * Runtime annotation on a method or class that names the request logger in value; with enable
 * false, CommonFilter uses the logger named emptyLogger instead.
 */
package io.gitee.open.nw.common.anotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 日志名注解
 */
@Target({ElementType.METHOD, ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface Logger {
    String value();

    boolean enable() default true;
}
