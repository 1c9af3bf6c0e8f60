/*
 * Checks over HTTP which routes need a login or the admin name. It also checks that a field marked
 * for SM4 is encrypted with the caller's key, and that transport keys given at login decrypt later
 * request bodies and encrypt responses. Each test logs in through the shared helper, then sends
 * the returned token header.
 */
package io.gitee.open.nw.example;

import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;

import io.gitee.open.nw.common.base.AppContext;
import io.gitee.open.nw.common.component.encrypt.FastJsonValueFilter;
import io.gitee.open.nw.common.util.encrypt.MD5Util;
import io.gitee.open.nw.common.util.encrypt.Sm4Util;

import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class AuthJobsTest extends ExampleHttpTest {

    /**
     * MD5 of the UTF-8 text, used to build the SM4 keys the tests send or expect.
     */
    private static String md5(String text) {
        return MD5Util.getMD5(text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void routesFollowLoginAndKeyRules() throws Exception {
        // Without a token the answer is still a Result, with code 401, while the API document
        // stays reachable without a login.
        assertEquals(401, json("GET", "/user/me", null).getIntValue("code"));
        assertEquals(200, call("GET", "/v3/api-docs/default", null, null).statusCode());

        String bob = login("bob");
        assertEquals("\"bob\"", call("GET", "/user/me", null, bob).body());
        // bob is logged in but not allowed on the admin route, so the result code is 403.
        assertEquals(403, json("GET", "/user/admin", bob).getIntValue("code"));

        JSONObject admin = json("GET", "/user/admin", login("admin"));
        assertEquals(0, admin.getIntValue("code"));
        assertEquals("admin of admin", admin.getString("data"));

        // The logged-in rules never join the cached public ones.
        assertEquals(401, json("GET", "/item", null).getIntValue("code"));
    }

    @Test
    void markedFieldIsEncryptedWithTheUsersKey() throws Exception {
        String token = login("bob");
        String id = JSON.parseObject(call("POST", "/item?name=box&remark=secret", null, token).body()).getString("data");
        String remark = json("GET", "/item/" + id, token).getJSONObject("data").getString("remark");
        // The expected ciphertext assumes the server's key for bob is the MD5 of "sm4-key-of-bob".
        assertEquals(Sm4Util.encrypt(md5("sm4-key-of-bob"), "secret"), remark);

        // With the context cleared there is no user, so the filter leaves the marked field as
        // plain text.
        AppContext.clear();
        ItemVo vo = new ItemVo();
        vo.setRemark("secret");
        assertThat(JSON.toJSONString(vo, new FastJsonValueFilter())).contains("\"secret\"");
    }

    @Test
    void transportKeysDecryptRequestsAndEncryptResponses() throws Exception {
        String inKey = md5("in");
        String outKey = md5("out");
        // The first login has no token and sends both keys in plain JSON; its token then lets the
        // next request be read with them.
        String token = call("POST", "/user/login", "{\"username\":\"dave\",\"transInput\":\"" + inKey
                + "\",\"transOutput\":\"" + outKey + "\"}", null).headers().firstValue("token").orElseThrow();

        // This login body is encrypted with the input key, and the whole response body comes back
        // encrypted with the output key.
        HttpResponse<String> response = call("POST", "/user/login", Sm4Util.encrypt(inKey, "{\"username\":\"carol\"}"), token);
        JSONObject result = JSON.parseObject(Sm4Util.decrypt(outKey, response.body(), StandardCharsets.UTF_8));
        assertEquals(0, result.getIntValue("code"));
        // The new token belongs to carol, as /user/me confirms.
        String newToken = response.headers().firstValue("token").orElseThrow();
        assertEquals("\"carol\"", call("GET", "/user/me", null, newToken).body());
    }
}
