/*
 * Checks web-layer behavior over HTTP. The login token keeps a session until logout, and unknown
 * paths and bad bodies still answer Result JSON. Requests to the user controller go to its own log
 * file with long bodies cut. The API document describes responses wrapped in Result, and a string
 * asked for as plain text is wrapped as well.
 */
package io.gitee.open.nw.example;

import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class WebJobsTest extends ExampleHttpTest {

    @Test
    void loginTokenCarriesSessionUntilLogout() throws Exception {
        HttpResponse<String> login = call("POST", "/user/login", "{\"username\":\"bob\"}", null);
        String token = login.headers().firstValue("token").orElseThrow();
        JSONObject result = JSON.parseObject(login.body());
        assertEquals(0, result.getIntValue("code"));
        // The Result's data contains the same token the header carries.
        assertThat(result.getString("data")).contains(token);

        // @NoResultWrapper: the plain value, not a Result
        assertEquals("\"bob\"", call("GET", "/user/me", null, token).body());

        // Logout itself answers code 0 while the token still works.
        assertEquals(0, json("POST", "/user/logout", token).getIntValue("code"));
        // After logout the same token no longer authenticates, so the code is 401.
        assertEquals(401, json("GET", "/user/me", token).getIntValue("code"));
    }

    @Test
    void unknownPathAndBadBodyAnswerResults() throws Exception {
        HttpResponse<String> missing = call("GET", "/nowhere", null, null);
        assertEquals(404, missing.statusCode());
        // A missing route keeps HTTP status 404 and also carries 404 as the result code.
        assertEquals(404, JSON.parseObject(missing.body()).getIntValue("code"));

        JSONObject badBody = JSON.parseObject(call("POST", "/user/login", "not json", null).body());
        // A body that is not JSON answers code 101 instead of failing the request.
        assertEquals(101, badBody.getIntValue("code"));
    }

    @Test
    void requestAndResponseAreLoggedIntoTheCustomLoggerFileCut() throws Exception {
        // 400 characters make the body longer than the 300 that the log keeps.
        String name = "n".repeat(400);
        call("POST", "/user/login", "{\"username\":\"" + name + "\"}", null);
        // The controller's @CustomLogger("user") sends these lines to logs/app_user.log, read here
        // relative to the working directory.
        String log = Files.readString(Path.of("logs/app_user.log"));
        String body = "{\"username\":\"" + name;
        assertThat(log).contains("[收到请求] POST /user/login")
                .contains("[请求体] " + body.substring(0, 300) + "\n")
                .contains("[响应请求] 200 {\"code\":0");
    }

    @Test
    void apiDocumentWrapsResponsesInResult() throws Exception {
        JSONObject doc = JSON.parseObject(call("GET", "/v3/api-docs/default", null, null).body());
        // The 200 response schema of GET /item/{id} must be the Result wrapper, with exactly code,
        // msg and data.
        JSONObject schema = doc.getJSONObject("paths").getJSONObject("/item/{id}").getJSONObject("get")
                .getJSONObject("responses").getJSONObject("200").getJSONObject("content")
                .getJSONObject("*/*").getJSONObject("schema");
        JSONObject properties = schema.getJSONObject("properties");
        assertThat(properties.keySet()).containsExactlyInAnyOrder("code", "msg", "data");
        assertThat(doc.getString("openapi")).startsWith("3.0");
        assertEquals("object", schema.getString("type"));
        assertEquals("integer", properties.getJSONObject("code").getString("type"));
        assertEquals("string", properties.getJSONObject("msg").getString("type"));
        // inline schemas of the data: a list, a string
        assertEquals("array", doc.getByPath("$.paths['/item'].get.responses['200'].content['*/*'].schema.properties.data.type"));
        assertEquals("string", doc.getByPath("$.paths['/user/admin'].get.responses['200'].content['*/*'].schema.properties.data.type"));
    }

    @Test
    void stringAskedAsPlainTextIsWrappedToo() throws Exception {
        // Built without the call helper so that it can set Accept to text/plain; the answer is
        // still a JSON Result.
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://localhost:" + port + "/user/admin"))
                .header("token", login("admin")).header("Accept", "text/plain").build();
        HttpResponse<String> response = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
        assertEquals(200, response.statusCode());
        assertEquals("admin of admin", JSON.parseObject(response.body()).getString("data"));
    }
}
