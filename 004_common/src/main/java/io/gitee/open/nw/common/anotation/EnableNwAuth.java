package io.gitee.open.nw.common.anotation;

import io.gitee.open.nw.common.component.auth.PermissionChecker;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Import;

/**
 * 权限认证
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@Documented
@Import(PermissionChecker.class)
public @interface EnableNwAuth {
}
