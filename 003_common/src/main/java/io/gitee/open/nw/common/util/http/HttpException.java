/*
 * Unchecked error for an HTTP error status, keeping the numeric status code alongside the message
 * text.
 */
package io.gitee.open.nw.common.util.http;

/**
 * 响应状态为错误时抛出，携带状态码和错误响应体
 */
public class HttpException extends RuntimeException {

    private final int code;

    public HttpException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
