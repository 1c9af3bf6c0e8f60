package io.gitee.open.nw.common.anotation;

import io.gitee.open.nw.common.component.snowflaker.SnowFlakeIdGenerator;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Import;

/**
 * snowFlake主键生成器
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@Documented
@Import(SnowFlakeIdGenerator.class)
public @interface EnableNwJpaSnowFlaker {
}
