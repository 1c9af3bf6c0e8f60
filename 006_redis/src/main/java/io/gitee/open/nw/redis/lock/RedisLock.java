package io.gitee.open.nw.redis.lock;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 分布式锁：方法执行期间持有以value命名的Redis锁
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface RedisLock {

    /**
     * 锁名称，SpEL表达式，可引用方法参数，例如 "'order:' + #id"
     */
    String value();

    /**
     * 等待获取锁的秒数
     */
    long time() default 0;

    /**
     * 未获取到锁时的提示
     */
    String tips() default "操作太频繁，请稍后再试";
}
