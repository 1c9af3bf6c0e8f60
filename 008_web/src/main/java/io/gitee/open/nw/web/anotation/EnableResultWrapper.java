package io.gitee.open.nw.web.anotation;

import io.gitee.open.nw.web.advice.ControllerResponseAdvice;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Import;

/**
 * 激活统一响应包裹，默认为基础包扫描路径下的所有控制器
 * <p> 激活后默认生效，如需不生效，使用{@link NoResultWrapper} </p>
 * <p> 可以单独注解控制类，来激活指定的控制器包 </p>
 */

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
@Documented
@Import({ControllerResponseAdvice.class})
public @interface EnableResultWrapper {
    // Package prefixes whose controllers get wrapped. The empty default makes the advice use the
    // package of the @SpringBootApplication bean instead.
    String[] value() default {};
}
