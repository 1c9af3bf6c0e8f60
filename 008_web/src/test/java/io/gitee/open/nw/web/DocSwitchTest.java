/*
 * Starts a minimal servlet context with Jackson, message converters, the dispatcher servlet, MVC,
 * springdoc and WebAutoConfiguration, then requests the default OpenAPI group document through
 * MockMvc. It expects status 200 with default properties and 404 once nw.web.doc.enable is false,
 * so the property is shown to switch the document endpoint off.
 */
package io.gitee.open.nw.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

import org.junit.jupiter.api.Test;
import org.springdoc.core.configuration.SpringDocConfiguration;
import org.springdoc.core.properties.SpringDocConfigProperties;
import org.springdoc.webmvc.core.configuration.SpringDocWebMvcConfiguration;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.autoconfigure.http.HttpMessageConvertersAutoConfiguration;
import org.springframework.boot.autoconfigure.jackson.JacksonAutoConfiguration;
import org.springframework.boot.autoconfigure.web.servlet.DispatcherServletAutoConfiguration;
import org.springframework.boot.autoconfigure.web.servlet.WebMvcAutoConfiguration;
import org.springframework.boot.test.context.runner.WebApplicationContextRunner;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;

class DocSwitchTest {

    private final WebApplicationContextRunner runner = new WebApplicationContextRunner()
            .withConfiguration(AutoConfigurations.of(JacksonAutoConfiguration.class, HttpMessageConvertersAutoConfiguration.class,
                    DispatcherServletAutoConfiguration.class, WebMvcAutoConfiguration.class,
                    SpringDocConfiguration.class, SpringDocConfigProperties.class, SpringDocWebMvcConfiguration.class, WebAutoConfiguration.class));

    /**
     * A fresh MockMvc is built for each context, and only the status is returned; the document's
     * content is not checked.
     */
    private int documentStatus(WebApplicationContext context) throws Exception {
        return MockMvcBuilders.webAppContextSetup(context).build()
                .perform(get("/v3/api-docs/default")).andReturn().getResponse().getStatus();
    }

    @Test
    void documentsAreServedUnlessSwitchedOff() {
        runner.run(context -> assertEquals(200, documentStatus(context)));
        // withPropertyValues returns a new runner, so the first run above keeps the default
        // properties. A 404 means no handler served the path.
        runner.withPropertyValues("nw.web.doc.enable=false").run(context -> assertEquals(404, documentStatus(context)));
    }
}
