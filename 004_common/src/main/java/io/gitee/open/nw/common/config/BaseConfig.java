package io.gitee.open.nw.common.config;

import io.gitee.open.nw.common.anotation.EnableNwMvc;
import io.gitee.open.nw.common.component.CommonFilter;
import io.gitee.open.nw.common.component.CustomControllerAdvice;
import io.gitee.open.nw.common.component.SpringContext;

import org.springframework.context.annotation.Import;

/**
 * 通用项目基础配置类
 */
@EnableNwMvc
@Import({CommonFilter.class, SpringContext.class, CustomControllerAdvice.class})
public class BaseConfig {

}
