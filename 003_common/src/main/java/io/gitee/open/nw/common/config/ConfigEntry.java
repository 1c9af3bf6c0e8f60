package io.gitee.open.nw.common.config;

import org.springframework.context.annotation.Import;

/**
 * @description: 配置项入口，在不同项目中引入公共项目，内部再把基础配置依次引入，提供到系统中
 */
@Import({BaseConfig.class, JpaConfig.class, CacheConfig.class, HttpWebConfig.class})
public class ConfigEntry {

}
