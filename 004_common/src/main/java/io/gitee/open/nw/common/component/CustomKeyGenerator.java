/*
 * Builds Spring cache keys of the form class:method:params, with each parameter serialized as
 * JSON. For a controller, the name of its first implemented interface that contains Fade is used,
 * and any name containing Fade gets an api_ prefix.
 */
package io.gitee.open.nw.common.component;

import com.alibaba.fastjson2.JSON;

import java.lang.reflect.Method;

import org.springframework.cache.interceptor.KeyGenerator;

public class CustomKeyGenerator implements KeyGenerator {

    @Override
    public Object generate(Object target, Method method, Object... params) {
        char sp = ':';
        StringBuilder strBuilder = new StringBuilder(30);
        Class<?> declaringClass = method.getDeclaringClass();
        String className = "";
        // Only classes whose simple name contains Controller look at their interfaces; others use
        // their own name.
        if (declaringClass.getSimpleName().contains("Controller")) {
            Class<?>[] interfaces = declaringClass.getInterfaces();
            for (Class<?> anInterface : interfaces) {
                if (anInterface.getSimpleName().contains("Fade")) {
                    className = anInterface.getSimpleName();
                    break;
                }
            }
        }
        if ("".equals(className)) {
            className = declaringClass.getSimpleName();
        }
        // For example, UserController implementing UserFade, with method getUser and parameters 1
        // and "a:b", gives api_UserFade:getUser:1:a_b; no parameters leave a trailing colon.
        if (className.contains("Fade")) {
            className = "api_" + className;
        }
        strBuilder.append(className);
        strBuilder.append(sp);
        strBuilder.append(method.getName());
        strBuilder.append(":");
        for (int i = 0; i < params.length; i++) {
            // Colons become underscores and quotes are removed. So the string "a:b" becomes a_b
            // and cannot add extra key separators; ':' separates the parameters.
            strBuilder.append(i == 0 ? "" : ":").append(JSON.toJSONString(params[i]).replace(":", "_").replace("\"", ""));

        }
        return strBuilder.toString();
    }


}
