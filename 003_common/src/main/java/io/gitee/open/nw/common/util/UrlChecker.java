/*
 * Checks a URI against an Ant pattern through one shared AntPathMatcher, which takes the rule as
 * its first argument.
 */
package io.gitee.open.nw.common.util;

import org.springframework.util.AntPathMatcher;

/**
 * Ant风格的URL规则校验，例如 /user/** 、/item/*
 */
public class UrlChecker {

    private static final AntPathMatcher MATCHER = new AntPathMatcher();

    public static boolean checkUrl(String uri, String rule) {
        return MATCHER.match(rule, uri);
    }
}
