package io.gitee.open.nw.common.component.auth;

/**
 * 预检定，用于对接第三方权限体系的
 */
public enum PreAuthEnum {
    /**
     * 拒绝
     */
    Forbid,
    /**
     * 通过
     */
    Allow,
    /**
     * 框架检定
     */
    Continue
}
