/*
 * Runtime exception that carries a result enum, so a handler can turn it into a Result whose code
 * comes from the enum and whose message is either the enum's msg or a custom text.
 */
package io.gitee.open.nw.common.base;

/**
 * 业务异常，携带状态码枚举
 */
public class BizException extends RuntimeException {

    private final ResultEnum resultEnum;

    public BizException(ResultEnum resultEnum) {
        this(resultEnum, resultEnum.msg);
    }

    public BizException(ResultEnum resultEnum, String message) {
        super(message);
        this.resultEnum = resultEnum;
    }

    public BizException(ResultEnum resultEnum, Throwable cause) {
        this(resultEnum, resultEnum.msg, cause);
    }

    public BizException(ResultEnum resultEnum, String message, Throwable cause) {
        super(message, cause);
        this.resultEnum = resultEnum;
    }

    /**
     * 转换为返回结果：枚举的状态码和异常信息
     */
    public <T> Result<T> transResult() {
        return Result.result(resultEnum, getMessage());
    }
}
