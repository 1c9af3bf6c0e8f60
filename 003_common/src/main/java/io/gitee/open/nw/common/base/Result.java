/*
 * Uniform response body whose code and msg come from a ResultEnum; ok sets data, while result
 * leaves it null, so BizException.transResult yields an error body with no data.
 */
package io.gitee.open.nw.common.base;

import lombok.Data;

/**
 * 统一返回结果
 */
@Data
public class Result<T> {
    /**
     * 状态码
     */
    private Integer code;
    /**
     * 结果说明
     */
    private String msg;
    /**
     * 请求结果
     */
    private T data;

    public static <T> Result<T> ok() {
        return ok(null);
    }

    public static <T> Result<T> ok(T data) {
        Result<T> result = result(ResultEnum.SUCCESS, ResultEnum.SUCCESS.msg);
        result.setData(data);
        return result;
    }

    public static <T> Result<T> result(ResultEnum resultEnum, String msg) {
        Result<T> result = new Result<>();
        result.setCode(resultEnum.code);
        result.setMsg(msg);
        return result;
    }
}
