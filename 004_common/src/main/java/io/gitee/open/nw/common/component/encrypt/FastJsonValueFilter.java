/*
 * Encrypts with SM4, during fastjson serialization, each String field marked with JsonSm4Filed,
 * using a key derived from the logged-in user's SM4 key. Any other value passes through unchanged,
 * as do calls with no logged-in user or no key, and any failure.
 */
package io.gitee.open.nw.common.component.encrypt;

import com.alibaba.fastjson2.filter.ValueFilter;

import io.gitee.open.nw.common.anotation.JsonSm4Filed;
import io.gitee.open.nw.common.base.AppContext;
import io.gitee.open.nw.common.component.SpringContext;
import io.gitee.open.nw.common.util.encrypt.MD5Util;
import io.gitee.open.nw.common.util.encrypt.Sm4Util;
import io.micrometer.common.util.StringUtils;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.data.util.ReflectionUtils;

public class FastJsonValueFilter implements ValueFilter {

    private ApplicationContext applicationContext;

    private static final Logger logger = LoggerFactory.getLogger(FastJsonValueFilter.class);

    /**
     * Looked up lazily from Spring with double-checked locking; volatile makes the assigned
     * service visible to other threads.
     */
    private volatile Sm4KeyService sm4KeyService;

    @Override
    public Object apply(Object object, String name, Object value) {
        try {
            //使用spring的反射工具类
            Field field = ReflectionUtils.findRequiredField(object.getClass(), name);
            if (String.class == field.getType() && field.getAnnotation(JsonSm4Filed.class) != null) {
                String valueStr = (String) value;
                Object loginUser = AppContext.getUser();
                if (loginUser == null) {
                    return value;
                }
                if (sm4KeyService == null) {
                    synchronized (this) {
                        if (sm4KeyService == null) {
                            sm4KeyService = SpringContext.getBean(Sm4KeyService.class);
                            // With no bean, a service that always answers null is kept, so later
                            // calls skip encryption without another lookup.
                            if (sm4KeyService == null) {
                                sm4KeyService = (user) -> null;
                            }
                        }
                    }
                }
                String sm4Key = sm4KeyService.getSm4Key(loginUser);
                if (StringUtils.isBlank(sm4Key)) {
                    logger.info("sm4Key不存在 放弃加密 类型为{},值为{}", object.getClass(), value);
                    return value;
                }
                // The cipher key is the lowercased MD5 of the user's key in UTF-8, not the key
                // itself.
                String realSm4Key = Objects.requireNonNull(MD5Util.getMD5(sm4Key.getBytes(StandardCharsets.UTF_8))).toLowerCase();
                return Sm4Util.encrypt(realSm4Key, valueStr);
            }
            return value;
        } catch (BeansException be) {
            logger.info("SM4KeyService不存在 放弃加密 类型为{},值为{}", object.getClass(), value);
        } catch (Exception e) {
            logger.warn("当前数据类型为{},值为{}", object.getClass(), value);
        }
        return value;
    }

}
