/*
 * Runtime marker on a method or class about response data; its enable flag defaults to true when
 * omitted.
 */
package io.gitee.open.nw.common.anotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 控制响应数据的注解
 */
@Target({ElementType.METHOD,ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface BodyApi {
    boolean enable() default true;
}
