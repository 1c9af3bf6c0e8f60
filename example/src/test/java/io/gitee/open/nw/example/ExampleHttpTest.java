/*
 * Base for the example's HTTP tests. It starts the application on a random port and lets
 * subclasses send requests with an optional JSON body and token header, parse a JSON answer, and
 * log in. The token that login returns in a response header is sent back as the token header on
 * later calls.
 */
package io.gitee.open.nw.example;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;

/**
 * Calls the example application over a real HTTP port, as a user would.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
abstract class ExampleHttpTest {

    /**
     * One client, shared by all the calls made from one test instance.
     */
    private final HttpClient client = HttpClient.newHttpClient();

    @LocalServerPort
    int port;

    HttpResponse<String> call(String method, String path, String json, String token) throws Exception {
        // A null json sends no body and no Content-Type. A null token sends no token header, so
        // the call is made as an anonymous user.
        HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create("http://localhost:" + port + path))
                .method(method, json == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(json));
        if (json != null) {
            builder.header("Content-Type", "application/json");
        }
        if (token != null) {
            builder.header("token", token);
        }
        return client.send(builder.build(), HttpResponse.BodyHandlers.ofString());
    }

    JSONObject json(String method, String path, String token) throws Exception {
        return JSON.parseObject(call(method, path, null, token).body());
    }

    /**
     * @return the session token of the logged-in user
     */
    String login(String username) throws Exception {
        HttpResponse<String> response = call("POST", "/user/login", "{\"username\":\"" + username + "\"}", null);
        // orElseThrow fails the test when the login response carries no token header.
        return response.headers().firstValue("token").orElseThrow();
    }
}
