/*
 * Tests HttpUtil against an in-process JDK HttpServer: request method, content type, the
 * SOAPAction header and body reach the server, an error status raises HttpException with the
 * response body, and a mock file set in AppContext answers a single request from the classpath.
 */
package io.gitee.open.nw.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.sun.net.httpserver.HttpServer;

import io.gitee.open.nw.common.base.AppContext;
import io.gitee.open.nw.common.util.http.ContentType;
import io.gitee.open.nw.common.util.http.HttpException;
import io.gitee.open.nw.common.util.http.HttpMethod;
import io.gitee.open.nw.common.util.http.HttpUtil;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class HttpUtilTest {

    static HttpServer server;
    static String base;

    @BeforeAll
    static void start() throws IOException {
        // Port 0 lets the OS pick a free port; base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Echoes method, Content-Type, SOAPAction and body; /fail answers 500 with a body.
        server.createContext("/echo", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // Absent headers concatenate as the text "null", which the expected strings rely on.
            String answer = exchange.getRequestMethod() + "|" + exchange.getRequestHeaders().getFirst("Content-Type")
                    + "|" + exchange.getRequestHeaders().getFirst("SOAPAction") + "|" + body;
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.createContext("/fail", exchange -> {
            byte[] bytes = "broken".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(500, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @AfterAll
    static void stop() {
        server.stop(0);
    }

    @Test
    void requestsCarryMethodHeadersAndBody() {
        // A GET with no body sends no Content-Type, while the two-argument form posts JSON.
        assertEquals("GET|null|null|", HttpUtil.request(base + "/echo"));
        assertEquals("POST|application/json|null|{\"a\":1}", HttpUtil.request(base + "/echo", "{\"a\":1}"));
        // requestSoup sends text/xml plus the SOAPAction value.
        assertEquals("PUT|text/xml|urn:act|<x/>", HttpUtil.requestSoup(HttpMethod.PUT, base + "/echo", "<x/>", "urn:act"));
        assertEquals("POST|application/x-www-form-urlencoded|null|a=1",
                HttpUtil.request(HttpMethod.POST, base + "/echo", "a=1", ContentType.FORM));
    }

    @Test
    void errorStatusRaisesHttpExceptionWithBody() {
        // A 500 response does not come back as a normal result: the exception carries status 500
        // and the body "broken" as its message.
        HttpException exception = assertThrows(HttpException.class, () -> HttpUtil.request(base + "/fail"));
        assertEquals(500, exception.getCode());
        assertEquals("broken", exception.getMessage());
    }

    @Test
    void mockFileAnswersFromClasspathOnce() {
        AppContext.set("mock_file", "mock/answer.json");
        // The mock answer includes the file's trailing newline; the next call reaches the server
        // again, so the mock is used once.
        assertEquals("{\"mocked\":true}\n", HttpUtil.request(base + "/echo"));
        assertEquals("GET|null|null|", HttpUtil.request(base + "/echo"));
        AppContext.clear();
    }
}
