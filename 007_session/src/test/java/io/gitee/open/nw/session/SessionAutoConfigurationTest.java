package io.gitee.open.nw.session;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.Test;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.test.context.FilteredClassLoader;
import org.springframework.boot.test.context.runner.WebApplicationContextRunner;
import org.springframework.context.annotation.Configuration;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.session.MapSessionRepository;
import org.springframework.session.web.http.HttpSessionIdResolver;
import org.springframework.session.web.http.SessionRepositoryFilter;
import org.springframework.web.reactive.DispatcherHandler;

class SessionAutoConfigurationTest {

    @Configuration
    @CustomSessionId("x")
    static class App {
    }

    @Test
    void sessionsLiveInMemoryAndTravelInTheNamedHeader() {
        new WebApplicationContextRunner()
                // A servlet application: no webflux on its classpath.
                .withClassLoader(new FilteredClassLoader(DispatcherHandler.class))
                .withConfiguration(AutoConfigurations.of(SessionAutoConfiguration.class))
                .withUserConfiguration(App.class)
                .run(context -> {
                    assertThat(context).hasSingleBean(MapSessionRepository.class).hasSingleBean(SessionRepositoryFilter.class);
                    MockHttpServletRequest request = new MockHttpServletRequest();
                    request.addHeader("x", "abc");
                    assertThat(context.getBean(HttpSessionIdResolver.class).resolveSessionIds(request)).containsExactly("abc");
                });
    }
}
