/*
 * Null-tolerant accessors for a BaseEnum's name and value, returning null or a caller-supplied
 * default when the enum itself is null.
 */
package io.gitee.open.nw.common.util;

import io.gitee.open.nw.common.base.BaseEnum;

public class EnumUtil {

    /**
     * 获取枚举的名称，如果传入的枚举是null，那么返回null
     * @param t 基本枚举类
     * @return 结果值
     * @param <T> 结果值的类型
     */
    public static<T> String getEnumNameOrNull(BaseEnum<T> t) {
        return t == null ? null : t.getName();
    }

    public static<T> T getEnumValueOrNull(BaseEnum<T> t) {
        return t == null ? null : t.getValue();
    }

    public static <T> String getEnumName(BaseEnum<T> t, String defaultValue) {
        return t == null ? defaultValue : t.getName();
    }

    /**
     * The default applies only to a null enum; a non-null enum whose value is null still yields
     * null.
     */
    public static<T> T getEnumValue(BaseEnum<T> t, T defaultValue) {
        return t == null ? defaultValue : t.getValue();
    }
    
}
