package io.gitee.open.nw.common.config;

import io.gitee.open.nw.common.anotation.EnableNwMvc;
import io.gitee.open.nw.common.component.RedisQueue;
import io.gitee.open.nw.common.component.SpringContext;

import org.springframework.context.annotation.Import;

/**
 * 服务配置
 */
@EnableNwMvc
@Import({SpringContext.class, RedisQueue.class})
public class BaseConfig {

}
