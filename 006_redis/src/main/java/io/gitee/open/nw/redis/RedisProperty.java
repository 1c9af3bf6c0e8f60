package io.gitee.open.nw.redis;

import lombok.Data;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * @Description redis参数
 */
@ConfigurationProperties(prefix = "nw.redis")
@Component
@Data
public class RedisProperty {

    /**
     * 需要支持的包路径 例如 io.gitee.open.basic.util.*
     */
    @Value("${nw.redis.auto-types:}")
    private String[] jsonAutoTypes;
}
