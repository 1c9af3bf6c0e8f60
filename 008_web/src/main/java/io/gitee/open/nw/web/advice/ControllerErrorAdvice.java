/*
 * Turns any exception thrown by a controller into a Result body. It logs the error first, then
 * checks the exception type in a fixed order: business exceptions, missing paths, validation
 * failures, binding failures, and finally everything else. Only the missing-path and fallback
 * branches change the HTTP status.
 */
package io.gitee.open.nw.web.advice;

import io.gitee.open.nw.common.base.AppContext;
import io.gitee.open.nw.common.base.BizException;
import io.gitee.open.nw.common.base.Result;
import io.gitee.open.nw.common.base.ResultEnum;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;
import jakarta.validation.ConstraintViolation;
import jakarta.validation.ConstraintViolationException;
import jakarta.validation.Path;

import java.nio.charset.StandardCharsets;
import java.util.Iterator;

import org.slf4j.Logger;
import org.springframework.validation.BindException;
import org.springframework.validation.FieldError;
import org.springframework.validation.ObjectError;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestControllerAdvice;
import org.springframework.web.servlet.NoHandlerFoundException;
import org.springframework.web.servlet.resource.NoResourceFoundException;

/**
 * 控制器错误通知
 */
@RestControllerAdvice
public class ControllerErrorAdvice {

    /**
     * 错误通知
     *
     * @param httpServletRequest  httpServletRequest
     * @param httpServletResponse httpServletResponse
     * @param ex                  ex
     * @return {@link Result}
     */
    @SuppressWarnings("unused")
    @ExceptionHandler(Exception.class)
    @ResponseBody
    public Result<Object> errorHandler(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse, Exception ex) {
        // Passing false reads the existing session without creating one, so logging an error never
        // starts a new session.
        HttpSession session = httpServletRequest.getSession(false);
        // The session id is added to the log line only when a session exists; the exception goes
        // last so the logger prints its stack trace.
        AppContext.get(Logger.class).error("[Error] {}", session == null ? "" : "session:" + session.getId() + " ", ex);
        Result<Object> resultObject;
        if (ex instanceof BizException) {
            // A business exception builds its own code and message through transResult, and the
            // response status is left untouched.
            resultObject = ((BizException) ex).transResult();
        } else if (ex instanceof NoHandlerFoundException || ex instanceof NoResourceFoundException) {
            resultObject = new Result<>();
            resultObject.setCode(ResultEnum.PATH_LACK_ERROT.code);
            resultObject.setMsg(ResultEnum.PATH_LACK_ERROT.msg);
            // An unmatched path or missing static resource is answered with 404 and the
            // missing-path code.
            httpServletResponse.setStatus(HttpServletResponse.SC_NOT_FOUND);
            httpServletResponse.setCharacterEncoding(StandardCharsets.UTF_8.toString());
        } else if (ex instanceof ConstraintViolationException) {
            ConstraintViolationException constraintViolationException = (ConstraintViolationException) ex;
            StringBuilder tip = new StringBuilder();
            for (ConstraintViolation<?> constraintViolation : constraintViolationException.getConstraintViolations()) {
                String message = constraintViolation.getMessage();
                // Only the last node of the property path is kept, so a path like save.arg0.name
                // yields "name".
                Iterator<Path.Node> iterator = constraintViolation.getPropertyPath().iterator();
                String name = "";
                while (iterator.hasNext()) {
                    name = iterator.next().getName();
                }
                // Each violation becomes "[field]message,", for example "[name]must not be
                // null,[age]must be positive,".
                tip.append("[").append(name).append("]").append(message).append(",");
            }
            // Drops the final trailing comma from the joined message.
            tip = new StringBuilder(tip.substring(0, tip.length() - 1));
            resultObject = new Result<>();
            resultObject.setCode(ResultEnum.PARAM_ERROR.code);
            resultObject.setMsg(tip.toString());
        } else if (ex instanceof BindException) {
            BindException bindException = (BindException) ex;
            StringBuilder tip = new StringBuilder();
            for (FieldError fieldError : bindException.getFieldErrors()) {
                // Field errors come first, each with its field name in brackets. Global errors
                // follow below, with no bracketed name.
                tip.append("[").append(fieldError.getField()).append("]").append(fieldError.getDefaultMessage()).append(",");
            }
            for (ObjectError globalError : bindException.getGlobalErrors()) {
                tip.append(globalError.getDefaultMessage()).append(",");
            }
            tip = new StringBuilder(tip.substring(0, tip.length() - 1));
            resultObject = new Result<>();
            resultObject.setCode(ResultEnum.PARAM_ERROR.code);
            resultObject.setMsg(tip.toString());
        } else {
            // Any other exception is answered with 500. Its message is appended to the generic
            // error text, and a null message shows as "null".
            httpServletResponse.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            resultObject = new Result<>();
            resultObject.setCode(ResultEnum.ERROR.code);
            resultObject.setMsg(ResultEnum.ERROR.msg + " " + ex.getMessage());
        }
        return resultObject;
    }
}
