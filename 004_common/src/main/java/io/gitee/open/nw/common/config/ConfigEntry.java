package io.gitee.open.nw.common.config;

import org.springframework.context.annotation.Import;

/**
 * 配置类入口
 */
@Import({BaseConfig.class, JpaConfig.class, CacheConfig.class, HttpWebConfig.class, SessionConfig.class})
public class ConfigEntry {

}
