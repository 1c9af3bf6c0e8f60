/*
 * Static helpers that keep the logged-in user in the HTTP session of the request bound to the
 * current thread, stored under the attribute named by USER_KEY. The overloads without a session
 * argument find the session through RequestContextHolder and delegate to the overloads that take
 * one. login and logout create a session if none exists; userInfo does not, so reading the user
 * never starts a session.
 */
package io.gitee.open.nw.common.util;

import io.gitee.open.nw.common.base.BizException;
import io.gitee.open.nw.common.base.ResultEnum;

import jakarta.servlet.http.HttpSession;

import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * 用户认证协助器
 */
public class AuthUtil {

    /**
     * login and userInfo both use this key, so they must see the same value at call time for a
     * stored user to be found.
     */
    public static String USER_KEY = "nw-user";

    /**
     * 获取会话
     */
    public static HttpSession getSession (boolean create) {
        ServletRequestAttributes servletRequestAttributes = (ServletRequestAttributes) RequestContextHolder.getRequestAttributes();
        if( servletRequestAttributes != null) {
            return servletRequestAttributes.getRequest().getSession(create);
        }
        // Reached on threads with no bound request, such as background tasks.
        throw new BizException(ResultEnum.SYSTEM_ERROT,"SESSION_NOT_FOUND");
    }

    /**
     * 保存用户，返回会话id
     */
    public static <T> String login (T user) {
        HttpSession session = getSession(true);
        login(session, user);
        return session.getId();
    }

    /**
     * 保存用户
     */
    public static <T> void login (HttpSession session,  T user) {
        session.setAttribute(USER_KEY, user);
    }

    /**
     * 销毁登录
     */
    public static void logout() {
        // With no existing session, a new session is created here and then immediately
        // invalidated.
        HttpSession session = getSession(true);
        logout(session);
    }

    /**
     * 注销
     */
    public static void logout(HttpSession session) {
        session.invalidate();
    }

    /**
     * 获取用户信息
     */
    public static <T> T userInfo() {
        HttpSession session = getSession(false);
        return userInfo(session);
    }
    /**
     * 获取用户信息
     */
    public static <T> T userInfo(HttpSession session) {
        // Null when userInfo() found no existing session. A session without the attribute also
        // yields null, from the line below.
        if( session == null) return null;
        // The cast is unchecked. A wrong T fails only at the caller's assignment, with a
        // ClassCastException.
        return (T) session.getAttribute(USER_KEY);
    }

}
