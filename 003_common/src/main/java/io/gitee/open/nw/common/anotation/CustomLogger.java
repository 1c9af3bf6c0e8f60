/*
 * Runtime-retained marker for methods or types. It carries a required log-name key and an enable
 * switch, which is true unless set otherwise, so reflection can read both at run time.
 */
package io.gitee.open.nw.common.anotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.METHOD, ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface CustomLogger {

    /**
     * 日志文件名称标识
     * @return 日志文件名称
     */
    String value();

    /**
     * 控制日志开关，全局控制
     * @return true，记录日志；false不记录
     */
    boolean enable() default true;
}
