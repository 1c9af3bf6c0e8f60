/*
 * Replaces Spring MVC's standard configuration so that its request-mapping handler is an
 * InheritMvcMappingHandler instead of the default RequestMappingHandlerMapping.
 */
package io.gitee.open.nw.common.component.mvc;

import org.springframework.context.annotation.Configuration;
import org.springframework.web.servlet.config.annotation.DelegatingWebMvcConfiguration;

/**
 * 使用自定义的RequestMappingHandlerMapping
 */
@Configuration
public class InheritWebMvcConfiguration extends DelegatingWebMvcConfiguration {
    @Override
    protected InheritMvcMappingHandler createRequestMappingHandlerMapping() {
        return new InheritMvcMappingHandler();
    }
}
