package io.gitee.open.nw.example;

import io.gitee.open.nw.common.component.auth.AuthProvider;
import io.gitee.open.nw.common.component.auth.PreAuthEnum;
import io.gitee.open.nw.common.component.auth.ResourceRule;

import java.util.List;

import org.springframework.stereotype.Component;

/**
 * 登录和文档公开；其他接口需登录；/user/admin 只对持有 admin 权限的用户开放。用户信息即用户名
 */
@Component
public class ExampleAuthProvider implements AuthProvider<String, String, String> {

    @Override
    public PreAuthEnum preAuth(String userInfo) {
        return PreAuthEnum.Continue;
    }

    @Override
    public String userAppType(String userInfo) {
        return "web";
    }

    @Override
    public List<ResourceRule<String>> publicResourceRule() {
        return List.of(new ResourceRule<>("login", "POST", "/user/login"),
                new ResourceRule<>("doc", "GET", "/v3/api-docs/**"));
    }

    @Override
    public List<ResourceRule<String>> loggedResourceRule(String appType) {
        // The {action:me|logout} segment restricts the user rule to /user/me and /user/logout.
        return List.of(new ResourceRule<>("user", "*", "/user/{action:me|logout}"),
                new ResourceRule<>("item", "*", "/item/**"),
                new ResourceRule<>("captcha", "POST", "/captcha/*"));
    }

    @Override
    public List<ResourceRule<String>> commonResourceRule(String appType, String authKey) {
        // Any key other than "admin" gets an empty list rather than null.
        return "admin".equals(authKey) ? List.of(new ResourceRule<>("admin", "GET", "/user/admin")) : List.of();
    }

    @Override
    public List<String> getAuthKeyList(String userInfo) {
        return "admin".equals(userInfo) ? List.of("admin") : List.of();
    }
}
