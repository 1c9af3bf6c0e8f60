/*
 * Makes Spring Session take the session id from a request header instead of a cookie. Spring calls
 * setImportMetadata when this class is imported. The resolver bean then reads the header name from
 * the EnableCustomSessionId value and falls back to "token".
 */
package io.gitee.open.nw.common.config;

import io.gitee.open.nw.common.anotation.EnableCustomSessionId;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.redisson.Redisson;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ImportAware;
import org.springframework.core.annotation.AnnotationAttributes;
import org.springframework.core.type.AnnotationMetadata;
import org.springframework.lang.Nullable;
import org.springframework.session.Session;
import org.springframework.session.web.http.HeaderHttpSessionIdResolver;
import org.springframework.session.web.http.HttpSessionIdResolver;

/**
 * 自定义SessionId配置
 */

@ConditionalOnClass({Session.class, Redisson.class})
public class SessionIdConfig implements ImportAware {

    @Nullable
    private AnnotationAttributes attributes;

    @Bean
    public HttpSessionIdResolver httpSessionIdResolver() {
        String value = "token";
        // attributes is null when the importing class lacks EnableCustomSessionId, since fromMap
        // returns null for a null map. A blank value also keeps "token".
        if (attributes != null) {
            String configValue = attributes.getString("value");
            if (StringUtils.isNotBlank(configValue)) {
                value = configValue;
            }
        }
        return new HeaderHttpSessionIdResolver(value);
    }

    @Override
    public void setImportMetadata(AnnotationMetadata importMetadata) {
        Map<String, Object> map = importMetadata.getAnnotationAttributes(EnableCustomSessionId.class.getName());
        this.attributes = AnnotationAttributes.fromMap(map);
    }
}
