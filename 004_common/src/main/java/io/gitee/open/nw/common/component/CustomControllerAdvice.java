/*
 * Turns any exception that escapes a Spring MVC handler into a Result sent as the response body,
 * after logging it. The first stack frames, the session id and the exception class and message go
 * to the warn log, and then the exception type picks the code and message. Business exceptions
 * convert themselves, a missing handler gives 404, and validation and binding failures list each
 * bad field. Anything else gives 500 with the exception message appended.
 */
package io.gitee.open.nw.common.component;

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
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.validation.BindException;
import org.springframework.validation.FieldError;
import org.springframework.validation.ObjectError;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.NoHandlerFoundException;
import org.springframework.web.servlet.mvc.Controller;

@ControllerAdvice
@ConditionalOnClass(Controller.class)
public class CustomControllerAdvice {

    @ExceptionHandler(value = Exception.class)
    @ResponseBody
    public Result<Object> errorHandler(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse, Exception ex) {
        Result<Object> resultObject = null;
        StackTraceElement[] stackTrace = ex.getStackTrace();
        List<StackTraceElement> showTrace = new ArrayList<>();
        // Only the top five frames are logged, or fewer when the trace is shorter.
        int maxTranceNum = 5;
        for (int i = 0; i < maxTranceNum && i < stackTrace.length; i++) {
            showTrace.add(stackTrace[i]);
        }
        // Passing false reads an existing session id without creating a session for a request that
        // had none; without a session the log prefix is empty.
        HttpSession session = httpServletRequest.getSession(false);
        AppContext.getLogger().warn("{}[服务异常] 异常种类:{} 异常信息:{} 堆栈信息:{}", session == null ? "" : session.getId(), ex.getClass().getName(), ex.getMessage(), System.lineSeparator() + StringUtils.join(showTrace, System.lineSeparator()));
        // The exception's own result is returned, and the HTTP status is left unchanged.
        if (ex instanceof BizException) {
            resultObject = ((BizException) ex).transResult();
        } else {
            if (ex instanceof NoHandlerFoundException) {
                resultObject = new Result<>();
                resultObject.setCode(ResultEnum.PATH_LACK_ERROT.code);
                resultObject.setMsg(ResultEnum.PATH_LACK_ERROT.msg);
                httpServletResponse.setStatus(404);
                httpServletResponse.setCharacterEncoding(StandardCharsets.UTF_8.toString());
            } else if (ex instanceof ConstraintViolationException) {
                ConstraintViolationException constraintEx = (ConstraintViolationException) ex;
                StringBuilder tip = new StringBuilder();
                for (ConstraintViolation<?> constraintViolation : constraintEx.getConstraintViolations()) {
                    String message = constraintViolation.getMessage();
                    Iterator<Path.Node> iterator = constraintViolation.getPropertyPath().iterator();
                    String name = "";
                    // Only the last node of the property path is kept, so a violation on a path
                    // ending in name reads [name] followed by its message.
                    while (iterator.hasNext()) {
                        name = iterator.next().getName();
                    }
                    tip.append("[").append(name).append("]").append(message).append(",");
                }
                // Drops the trailing comma, so two violations give [a]msg1,[b]msg2.
                tip = new StringBuilder(tip.substring(0, tip.length() - 1));
                resultObject = new Result<>();
                resultObject.setCode(ResultEnum.PARAM_ERROR.code);
                resultObject.setMsg(tip.toString());
            } else if (ex instanceof BindException) {
                BindException bindEx = (BindException) ex;
                StringBuilder tip = new StringBuilder();
                // Field errors come first as [field]message, then object-level errors with their
                // message only, all comma separated.
                for (FieldError fieldError : bindEx.getFieldErrors()) {
                    tip.append("[").append(fieldError.getField()).append("]").append(fieldError.getDefaultMessage()).append(",");
                }
                for (ObjectError globalError : bindEx.getGlobalErrors()) {
                    tip.append(globalError.getDefaultMessage()).append(",");
                }
                tip = new StringBuilder(tip.substring(0, tip.length() - 1));
                resultObject = new Result<>();
                resultObject.setCode(ResultEnum.PARAM_ERROR.code);
                resultObject.setMsg(tip.toString());
            } else {
                // Unmatched exceptions answer 500 with the generic error message, a space and the
                // exception's own message.
                httpServletResponse.setStatus(500);
                resultObject = new Result<>();
                resultObject.setCode(ResultEnum.ERROR.code);
                resultObject.setMsg(ResultEnum.ERROR.msg + " " + ex.getMessage());
            }
        }
        return resultObject;
    }
}
