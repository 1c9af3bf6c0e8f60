/*
 * Imports JpaConfig and the snowflake ID generator into the application context.
 */
package io.gitee.open.nw.jpa;

import org.springframework.context.annotation.Import;

@Import({
        JpaConfig.class,
        // 雪花算法生成ID
        SnowFlakeIdGenerator.class
})
public class JpaAutoConfiguration {

}
