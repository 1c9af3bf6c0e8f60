/*
 * Supplies a Spring cache key generator that builds keys of the form class:method:param1:param2,
 * where each parameter is its JSON text. For a class whose name contains Controller, the name is
 * taken from its first interface whose simple name contains Fade. Any name containing Fade gets an
 * api_ prefix.
 */
package io.gitee.open.nw.common.component;

import com.alibaba.fastjson2.JSON;

import org.springframework.cache.annotation.CachingConfigurerSupport;
import org.springframework.cache.interceptor.KeyGenerator;
import org.springframework.context.annotation.Lazy;

/**
 * 自定义缓存键
 * 为类名、方法名与参数
 */
@Lazy
public class CustomCachingConfigurer extends CachingConfigurerSupport {
    @Override
    public KeyGenerator keyGenerator() {
        return (target, method, params) -> {
            char sp = ':';
            StringBuilder strBuilder = new StringBuilder(30);
            String className = "";
            Class<?> declaringClass = method.getDeclaringClass();
            if (declaringClass.getSimpleName().contains("Controller")) {
                Class<?>[] interfaces = declaringClass.getInterfaces();
                for (Class<?> anInterface : interfaces) {
                    // E.g. UserController implementing UserFade gives className api_UserFade;
                    // without such an interface it stays UserController.
                    if (anInterface.getSimpleName().contains("Fade")) {
                        className = anInterface.getSimpleName();
                        break;
                    }
                }
            }
            if (className.isEmpty()) {
                className = declaringClass.getSimpleName();
            }
            if (className.contains("Fade")) {
                className = "api_" + className;
            }
            strBuilder.append(className);
            strBuilder.append(sp);
            strBuilder.append(method.getName());
            strBuilder.append(":");
            //拼接参数
            for (int i = 0; i < params.length; i++) {
                // Colons in the JSON become underscores and quotes are dropped, so ':' only
                // separates the key parts, the parameters included.
                strBuilder.append(i == 0 ? "" : ":").append(JSON.toJSONString(params[i]).replace(":", "_").replace("\"", ""));
            }
            // E.g. get(5, "a:b") on OrderService gives OrderService:get:5:a_b, and a method
            // without parameters gives a key ending in a bare colon.
            return strBuilder.toString();
        };
    }
}
