package io.gitee.open.nw.example;

import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;
import com.anji.captcha.util.AESUtil;

import io.gitee.open.nw.cache.CacheClient;

import jakarta.annotation.Resource;

import org.junit.jupiter.api.Test;

class CaptchaJobTest extends ExampleHttpTest {

    @Resource
    CacheClient cacheClient;

    private JSONObject post(String path, String json, String token) throws Exception {
        return JSON.parseObject(call("POST", path, json, token).body()).getJSONObject("data");
    }

    private String check(String token, JSONObject captcha, int offsetX) throws Exception {
        JSONObject repData = captcha.getJSONObject("repData");
        String captchaToken = repData.getString("token");
        JSONObject stored = JSON.parseObject((String) cacheClient.getCache("CaptchaCache", "RUNNING:CAPTCHA:" + captchaToken));
        String point = "{\"x\":" + (stored.getIntValue("x") + offsetX) + ",\"y\":" + stored.getIntValue("y") + "}";
        String pointJson = AESUtil.aesEncrypt(point, repData.getString("secretKey"));
        JSONObject body = new JSONObject();
        body.put("captchaType", "blockPuzzle");
        body.put("token", captchaToken);
        body.put("pointJson", pointJson);
        return post("/captcha/check", body.toJSONString(), token).getString("repCode");
    }

    @Test
    void blockPuzzleIsStoredInTheCacheAndChecked() throws Exception {
        String token = login("bob");
        String get = "{\"captchaType\":\"blockPuzzle\"}";
        JSONObject captcha = post("/captcha/get", get, token);
        assertEquals("0000", captcha.getString("repCode"));
        assertThat(captcha.getJSONObject("repData").getString("originalImageBase64")).isNotBlank();

        assertNotEquals("0000", check(token, captcha, 40));
        assertEquals("0000", check(token, post("/captcha/get", get, token), 0));
    }
}
