/*
 * Runtime-retained marker for types: placing it on a configuration class makes Spring register
 * PermissionChecker and MvcFilter as beans through @Import. It has no attributes.
 */
package io.gitee.open.nw.common.anotation;

import io.gitee.open.nw.common.component.auth.MvcFilter;
import io.gitee.open.nw.common.component.auth.PermissionChecker;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Import;

/**
 * 项目打开权限控制注解
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@Documented
@Import({
        PermissionChecker.class,
        MvcFilter.class
})
public @interface EnableNwAuth{
}
