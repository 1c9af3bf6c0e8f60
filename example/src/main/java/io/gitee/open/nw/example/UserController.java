/*
 * Handles login, the current-user lookup, an admin-only route and logout through the session that
 * AuthUtil keeps. Login also stores the caller's transport keys in that session, so the other
 * routes find a user, and those keys, only after a login.
 */
package io.gitee.open.nw.example;

import io.gitee.open.nw.common.anotation.BodyApi;
import io.gitee.open.nw.common.anotation.CustomLogger;
import io.gitee.open.nw.web.anotation.NoResultWrapper;
import io.gitee.open.nw.web.util.AuthUtil;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 登录、登出；请求日志写入 user 日志文件
 */
@RestController
@RequestMapping("/user")
@CustomLogger("user")
public class UserController {

    /**
     * JSON体 {"username":"..."}，可带传输加密的SM4密钥（十六进制）transInput、transOutput
     */
    @BodyApi
    @PostMapping("login")
    public String login(String username, String transInput, String transOutput) {
        String token = AuthUtil.login(username);
        // The keys are stored as given, including null when the body omits them. The tests show
        // later request bodies decrypted and responses encrypted with them.
        AuthUtil.getSession(false).setAttribute(AuthUtil.TRANS_INPUT, transInput);
        AuthUtil.getSession(false).setAttribute(AuthUtil.TRANS_OUTPUT, transOutput);
        return token;
    }

    /**
     * The test shows this answer comes back as a bare JSON string, not wrapped in a code/data
     * Result.
     */
    @NoResultWrapper
    @GetMapping("me")
    public String me() {
        return AuthUtil.userInfo();
    }

    @GetMapping("admin")
    public String admin() {
        return "admin of " + AuthUtil.userInfo();
    }

    @PostMapping("logout")
    public void logout() {
        AuthUtil.logout();
    }
}
