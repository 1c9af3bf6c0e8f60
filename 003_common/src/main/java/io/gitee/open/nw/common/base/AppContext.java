/*
 * Holds per-thread request state: a logger, the matched handler method, a token, a user object and
 * a map of extra values. The static getters create one context per thread on first use, so
 * getContext never returns null, and the instance setters are reached through getContext(). clear
 * must run at the end of each request, or a reused thread would keep the previous request's
 * values.
 */
package io.gitee.open.nw.common.base;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.method.HandlerMethod;

/**
 * 系统上下文
 */

public class AppContext {
    private static final ThreadLocal<AppContext> CONTEXT_THREADLOCAL = new ThreadLocal<>();
    private static final Logger defaultLogger = LoggerFactory.getLogger(AppContext.class);
    private Logger logger;
    private HandlerMethod handlerMethod;
    private String token;
    private Object user;
    /**
     * Keyed both by Class objects through set(Object) and by strings through set(String, Object);
     * the two kinds of key never collide because a Class never equals a String.
     */
    private final Map<Object, Object> values = new HashMap<>();

    /**
     * 获得上下文
     *
     * @return 当前线程的上下文
     */
    public static AppContext getContext() {
        AppContext appContext = CONTEXT_THREADLOCAL.get();
        if (appContext == null) {
            appContext = new AppContext();
            CONTEXT_THREADLOCAL.set(appContext);
        }
        return appContext;
    }

    /**
     * 获取日志
     *
     * @return 上下文记录器
     */
    public static Logger getLogger() {
        Logger logger = getContext().logger;
        // Falls back to the class-wide logger when no request logger was set, so the result is
        // never null.
        return logger == null ? defaultLogger : logger;
    }

    /**
     * 清空线程变量
     */
    public static void clear() {
        CONTEXT_THREADLOCAL.remove();
    }

    @SuppressWarnings("unchecked")
    public static <T> T getUser() {
        return (T) getContext().user;
    }

    public void setUser(Object user) {
        this.user = user;
    }

    public void setLogger(Logger logger) {
        this.logger = logger;
    }

    public static String getToken() {
        return getContext().token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    /**
     * The request's logger for Logger.class, otherwise what set(Object) stored under that class.
     */
    @SuppressWarnings("unchecked")
    public static <T> T get(Class<T> clazz) {
        if (clazz == Logger.class) {
            return (T) getLogger();
        }
        return (T) getContext().values.get(clazz);
    }

    public static Object get(String key) {
        return getContext().values.get(key);
    }

    public static void set(Object value) {
        // Keys by the runtime class, so a value stored as a subclass is not found by get with its
        // supertype, and a later value of the same class replaces the earlier one.
        getContext().values.put(value.getClass(), value);
    }

    public static void set(String key, Object value) {
        getContext().values.put(key, value);
    }

    public static void remove(String key) {
        getContext().values.remove(key);
    }

    public HandlerMethod getHandlerMethod() {
        return handlerMethod;
    }

    public void setHandlerMethod(HandlerMethod handlerMethod) {
        this.handlerMethod = handlerMethod;
    }
}
