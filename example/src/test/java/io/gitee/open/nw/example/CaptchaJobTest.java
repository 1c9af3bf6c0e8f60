/*
 * Checks that captchas of both types are issued over HTTP and that their answer is stored in the
 * shared cache under the captcha token. It then checks that an answer built from the stored points
 * passes only when they are not shifted. The helper reads the cache directly, so it depends on the
 * cache name and key prefix the captcha store writes to.
 */
package io.gitee.open.nw.example;

import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;
import com.anji.captcha.util.AESUtil;

import io.gitee.open.nw.cache.CacheClient;

import jakarta.annotation.Resource;

import java.util.stream.Collectors;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class CaptchaJobTest extends ExampleHttpTest {

    @Resource
    CacheClient cacheClient;

    /**
     * Posts JSON and returns only the data part of the Result, which holds the captcha response.
     */
    private JSONObject post(String path, String json, String token) throws Exception {
        return JSON.parseObject(call("POST", path, json, token).body()).getJSONObject("data");
    }

    /**
     * Answers with the points stored under the captcha's token, moved offsetX to the right.
     */
    private String check(String token, String captchaType, JSONObject captcha, int offsetX) throws Exception {
        JSONObject repData = captcha.getJSONObject("repData");
        String captchaToken = repData.getString("token");
        // Reads the expected answer straight from the cache; if the key is absent, stored is null
        // and startsWith throws.
        String stored = (String) cacheClient.getCache("CaptchaCache", "RUNNING:CAPTCHA:" + captchaToken);
        // the block puzzle stores one point, the click word a list of them
        boolean list = stored.startsWith("[");
        // Each point is shifted by offsetX and the points are joined again. A single point is
        // wrapped in brackets only so it parses as a list, and it is sent back without them. With
        // offset 40, {"x":10,"y":5} becomes {"x":50,"y":5}.
        String points = JSON.parseArray(list ? stored : "[" + stored + "]", JSONObject.class).stream()
                .map(p -> "{\"x\":" + (p.getIntValue("x") + offsetX) + ",\"y\":" + p.getIntValue("y") + "}")
                .collect(Collectors.joining(",", list ? "[" : "", list ? "]" : ""));
        // The answer is AES-encrypted with the secretKey issued with this captcha, the form the
        // check endpoint takes.
        String pointJson = AESUtil.aesEncrypt(points, repData.getString("secretKey"));
        JSONObject body = new JSONObject();
        body.put("captchaType", captchaType);
        body.put("token", captchaToken);
        body.put("pointJson", pointJson);
        // A repCode of 0000 means the check passed.
        return post("/captcha/check", body.toJSONString(), token).getString("repCode");
    }

    @ParameterizedTest
    @ValueSource(strings = {"blockPuzzle", "clickWord"})
    void captchaIsStoredInTheCacheAndChecked(String captchaType) throws Exception {
        String token = login("bob");
        String get = "{\"captchaType\":\"" + captchaType + "\"}";
        JSONObject captcha = post("/captcha/get", get, token);
        assertEquals("0000", captcha.getString("repCode"));
        assertThat(captcha.getJSONObject("repData").getString("originalImageBase64")).isNotBlank();

        // A 40-pixel shift must fail. A fresh captcha is then fetched and answered with the exact
        // stored points, which must pass.
        assertNotEquals("0000", check(token, captchaType, captcha, 40));
        assertEquals("0000", check(token, captchaType, post("/captcha/get", get, token), 0));
    }
}
