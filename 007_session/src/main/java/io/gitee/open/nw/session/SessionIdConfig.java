/*
 * Replaces the session id cookie with a request header named by @CustomSessionId, defaulting to
 * "token". Spring calls setImportMetadata with the importing class's annotations before the
 * resolver bean is built. That is how the header name reaches httpSessionIdResolver.
 */
package io.gitee.open.nw.session;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.boot.autoconfigure.AutoConfigureBefore;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ImportAware;
import org.springframework.core.annotation.AnnotationAttributes;
import org.springframework.core.type.AnnotationMetadata;
import org.springframework.lang.Nullable;
import org.springframework.session.config.annotation.web.http.SpringHttpSessionConfiguration;
import org.springframework.session.web.http.HeaderHttpSessionIdResolver;
import org.springframework.session.web.http.HttpSessionIdResolver;

/**
 * 将Http Header(默认token)的值作为sessionId
 */
@AutoConfigureBefore(SpringHttpSessionConfiguration.class)
public class  SessionIdConfig implements ImportAware {

    @Nullable
    private AnnotationAttributes attributes;

    /**
     * this bean replaces SpringHttpSessionConfiguration's default cookie based HttpSessionIdResolver
     * @return HttpSessionIdResolver
     */
    @Bean
    public HttpSessionIdResolver httpSessionIdResolver() {
        String value = "token";
        if (this.attributes != null) {
            String configValue = this.attributes.getString("value");
            // Blank names are ignored: @CustomSessionId(" ") still yields header "token", while
            // @CustomSessionId("X-Auth") yields "X-Auth".
            if (StringUtils.isNotBlank(configValue)) {
                value = configValue;
            }
        }
        // The resolver reads the id from this request header and writes new or changed ids back in
        // the same response header.
        return new HeaderHttpSessionIdResolver(value);
    }

    @Override
    public void setImportMetadata(AnnotationMetadata importMetadata) {
        // The map is null when the importing class lacks @CustomSessionId. fromMap then returns
        // null, and the resolver keeps the default name.
        Map<String, Object> map = importMetadata.getAnnotationAttributes(CustomSessionId.class.getName());
        this.attributes = AnnotationAttributes.fromMap(map);
    }

}
