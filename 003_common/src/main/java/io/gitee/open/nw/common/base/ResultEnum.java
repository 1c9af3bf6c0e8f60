/*
 * Fixed set of response status codes, each pairing an Integer code with a message; fromCode maps a
 * code back to its constant by scanning all values.
 */
package io.gitee.open.nw.common.base;

/**
 * @Description : 状态码枚举
 */
public enum ResultEnum {
    SUCCESS(0, "请求成功。"),

    PARAM_ERROR(101, "参数有误。"),

    AUTH_LOGIN_ERROR(401, "您没有权限，请登录。"),
    AUTH_LACK_ERROT(403, "您没有权限，请联系管理员。"),
    PATH_LACK_ERROT(404, "无效的请求地址"),

    RESULT_LACK_ERROT(601, "结果为空"),

    SYSTEM_ERROT(801, "系统错误"),

    FAILD(-3, "请求失败"),
    ERROR(1, "请求错误"),

    ;

    public final Integer code;
    public final String msg;

    /**
     * Returns null when no constant has the code, and also for a null argument, because
     * equals(null) is false.
     */
    public static ResultEnum fromCode(Integer code) {
        ResultEnum[] values = values();
        for (ResultEnum value : values) {
            if (value.code.equals(code)) {
                return value;
            }
        }
        return null;
    }

    ResultEnum(Integer code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    @Override
    public String toString() {
        // Joins code and message with an underscore, so SUCCESS prints as "0_请求成功。".
        return code + "_" + msg;
    }
}
