/*
 * Contract for enums that expose a typed value and a display name, and tells fastjson2 to
 * serialize the value.
 */
package io.gitee.open.nw.common.base;

import com.alibaba.fastjson2.annotation.JSONField;

/**
 * @Description : 枚举的基类
 */
public interface BaseEnum<T> {

    @JSONField(serialize = true)
    T getValue();

    String getName();

}
