/*
 * A fastjson2 value filter that, while an object is serialized, replaces each String field marked
 * @JsonSm4Filed with SM4 ciphertext. The key comes from an Sm4KeyProvider chosen for the current
 * AppContext user. The provider is fetched from Spring on first need and kept in a volatile field
 * with double-checked locking. When there is no user, no key or any failure, the value is returned
 * as it was.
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
import org.springframework.data.util.ReflectionUtils;

public class FastJsonValueFilter implements ValueFilter {

    private static final Logger logger = LoggerFactory.getLogger(FastJsonValueFilter.class);

    private volatile Sm4KeyProvider sm4KeyProvider;

    @Override
    public Object apply(Object object, String name, Object value) {

        try {
            // This throws when name is not a declared field, for example a getter-only property.
            // The catch below then returns the value unchanged.
            Field field = ReflectionUtils.findRequiredField(object.getClass(), name);
            if (String.class == field.getType() && field.getAnnotation(JsonSm4Filed.class) != null) {
                String valueStr = (String) value;
                Object loginUser = AppContext.getUser();
                // Serialization with no user in AppContext, such as outside a filtered request,
                // leaves the value unencrypted.
                if (loginUser == null) {
                    return value;
                }
                if (sm4KeyProvider == null) {
                    synchronized (this) {
                        if (sm4KeyProvider == null) {
                            // If getBean throws, the catch below returns plaintext and the field
                            // stays null, so the next call tries again. A null result is replaced
                            // by a provider that always returns null, so the lookup is not
                            // repeated.
                            sm4KeyProvider = SpringContext.getBean(Sm4KeyProvider.class);
                            if (sm4KeyProvider == null) {
                                sm4KeyProvider = user -> null;
                            }
                        }
                    }
                }
                String sm4Key = sm4KeyProvider.getSm4Key(loginUser);
                // A blank key switches encryption off for this user only.
                if (StringUtils.isBlank(sm4Key)) {
                    logger.info("sm4Key不存在 放弃加密 类型为{},值为{}", object.getClass(), value);
                    return value;
                }
                //MD5摘要
                String realSm4Key = Objects.requireNonNull(MD5Util.getMD5(sm4Key.getBytes(StandardCharsets.UTF_8))).toLowerCase();
                // The cipher key is the lowercased MD5 digest string, never the provider's raw
                // key.
                return Sm4Util.encrypt(realSm4Key, valueStr);
            }
        } catch (BeansException be) {
            logger.info("SM4KeyService不存在 放弃加密 类型为{},值为{}", object.getClass(), value);
        } catch (Exception e) {
            // Any other failure is logged and falls through to return the plain value.
            logger.warn("当前数据类型为{},值为{}", object.getClass(), value);
        }
        return value;
    }
}
