/*
 * Checks that SessionAutoConfiguration, under a configuration annotated with CustomSessionId("x"),
 * registers an in-memory MapSessionRepository and a SessionRepositoryFilter. It also checks that
 * the registered HttpSessionIdResolver reads session ids from the header named "x". It then
 * creates and saves 20000 sessions on a parallel stream and asserts that every id can still be
 * found, which exercises concurrent writes to the repository.
 */
package io.gitee.open.nw.session;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.List;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.test.context.runner.WebApplicationContextRunner;
import org.springframework.context.annotation.Configuration;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.session.MapSession;
import org.springframework.session.MapSessionRepository;
import org.springframework.session.web.http.HttpSessionIdResolver;
import org.springframework.session.web.http.SessionRepositoryFilter;

class SessionAutoConfigurationTest {

    /**
     * The annotation's value "x" is the header name that the test sets later.
     */
    @Configuration
    @CustomSessionId("x")
    static class App {
    }

    @Test
    void sessionsLiveInMemoryAndTravelInTheNamedHeader() {
        new WebApplicationContextRunner()
                // A servlet application, webflux on its classpath too
                .withConfiguration(AutoConfigurations.of(SessionAutoConfiguration.class))
                .withUserConfiguration(App.class)
                .run(context -> {
                    assertThat(context).hasSingleBean(MapSessionRepository.class).hasSingleBean(SessionRepositoryFilter.class);
                    MockHttpServletRequest request = new MockHttpServletRequest();
                    request.addHeader("x", "abc");
                    // A request carrying header x: abc resolves to exactly one id, "abc".
                    assertThat(context.getBean(HttpSessionIdResolver.class).resolveSessionIds(request)).containsExactly("abc");

                    // sessions created and saved at the same time are all kept
                    MapSessionRepository repository = context.getBean(MapSessionRepository.class);
                    // Each session is created and saved on a worker thread of the parallel stream,
                    // and toList gathers every id in index order.
                    List<String> ids = IntStream.range(0, 20000).parallel()
                            .mapToObj(i -> {
                                MapSession session = repository.createSession();
                                repository.save(session);
                                return session.getId();
                            }).toList();
                    // findById returns null for an id it does not hold, so any lost save fails
                    // this assertion.
                    assertThat(ids).allMatch(id -> repository.findById(id) != null);
                });
    }
}
