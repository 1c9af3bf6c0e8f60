/*
 * Marker interfaces that name validation groups for add and update checks.
 */
package io.gitee.open.nw.common.base;

/**
 * 校验分组
 */
public class ValidGroup {
    public interface Add  {
    }
    public interface Update {
    }
}
