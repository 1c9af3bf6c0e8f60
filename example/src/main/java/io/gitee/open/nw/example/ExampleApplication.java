/*
 * Starts the example Spring Boot application with the result wrapper, custom session id and nw
 * auth features enabled through their annotations. It also supplies the Sm4KeyProvider bean.
 */
package io.gitee.open.nw.example;

import io.gitee.open.nw.common.anotation.EnableNwAuth;
import io.gitee.open.nw.common.component.encrypt.Sm4KeyProvider;
import io.gitee.open.nw.session.CustomSessionId;
import io.gitee.open.nw.web.anotation.EnableResultWrapper;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;

/**
 * 示例应用：H2内存库，会话id经请求头 token 传递
 */
@SpringBootApplication
@EnableResultWrapper
@CustomSessionId
@EnableNwAuth
public class ExampleApplication {

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }

    /**
     * 每个登录用户的SM4密钥
     */
    @Bean
    public Sm4KeyProvider sm4KeyProvider() {
        // The key is the login user prefixed with a fixed string; for example, user "admin" gives
        // "sm4-key-of-admin", so a given user always gets the same key.
        return loginUser -> "sm4-key-of-" + loginUser;
    }
}
