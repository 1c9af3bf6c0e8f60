package io.gitee.open.nw.web.util;

import io.gitee.open.nw.common.base.BizException;
import io.gitee.open.nw.common.base.ResultEnum;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * 统一鉴权服务
 */
public class AuthUtil {

    /**
     * 用户会话名称
     */
    public static String USER_KEY = "nw-user";


    public static String TRANS_INPUT="transInput";
    public static String TRANS_OUTPUT="transOutput";

    public static HttpSession getSession(boolean create) {
        ServletRequestAttributes sra = (ServletRequestAttributes) RequestContextHolder.getRequestAttributes();
        if (null != sra) {
            return sra.getRequest().getSession(create);
        } else {
            // Reached when the call runs outside a request-bound thread.
            throw new BizException(ResultEnum.SYSTEM_ERROT, "SESSION_NOT_FOUND");
        }
    }

    /**
     * 登录
     *
     * @param user
     * @param <T>
     * @return
     */
    public static <T> String login(T user) {
        HttpSession session = getSession(true);
        // The new ID is taken only after getSession(true) has made sure a session exists. Attributes
        // stay on the same session object, so the user set next is kept under the new ID.
        renewSessionId();
        login(session, user);
        // Reads the ID after renewal, so the caller gets the new one.
        return "session:" + session.getId() + " ";
    }

    /**
     * 为当前请求的会话分配新的会话ID
     */
    private static void renewSessionId() {
        ServletRequestAttributes sra = (ServletRequestAttributes) RequestContextHolder.getRequestAttributes();
        if (null != sra) {
            HttpServletRequest request = sra.getRequest();
            if (request.getSession(false) != null) {
                request.changeSessionId();
            }
        }
    }

    /**
     * 登录
     *
     * @param session
     * @param user
     * @param <T>
     */
    public static <T> void login(HttpSession session, T user) {
        session.setAttribute(USER_KEY, user);
    }

    /**
     * 登出
     */
    public static void logout() {
        // Creates a session if none exists, only to invalidate it.
        HttpSession session = getSession(true);
        logout(session);
    }

    /**
     * 登出
     *
     * @param session
     */
    public static void logout(HttpSession session) {
        session.invalidate();
    }

    /**
     * 如果未登录返回null
     *
     * @param <T>
     */
    public static <T> T userInfo() {
        // With false, no session is created; a visitor without one gets null.
        HttpSession session = getSession(false);
        return userInfo(session);
    }

    /**
     * 如果未登录返回null
     *
     * @param session
     * @param <T>
     */
    public static <T> T userInfo(HttpSession session) {
        if (session == null) {
            return null;
        } else {
            return (T) session.getAttribute(USER_KEY);
        }
    }

}
