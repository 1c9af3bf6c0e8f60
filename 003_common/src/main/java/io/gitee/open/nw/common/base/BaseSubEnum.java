/*
 * Enum contract that also links each constant to a parent enum constant.
 */
package io.gitee.open.nw.common.base;

public interface BaseSubEnum<T> extends BaseEnum<T> {

    BaseEnum<?> getParent();

}
