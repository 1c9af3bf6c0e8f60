/*
 * Handles each request that is not a static file or whitelisted. It records the session token and
 * resolves the Spring MVC handler to pick a per-request logger. It logs the parameters and body,
 * runs the chain on request and response wrappers, then copies the collected response to the real
 * response and logs it. Unmatched paths get a 404 JSON error without running the chain, and
 * exceptions thrown down the chain become JSON error results. AppContext is cleared before each
 * normal return.
 */
package io.gitee.open.nw.common.component;

import com.alibaba.fastjson2.JSON;

import io.gitee.open.nw.common.anotation.Logger;
import io.gitee.open.nw.common.base.AppContext;
import io.gitee.open.nw.common.base.BaseFilter;
import io.gitee.open.nw.common.base.BizException;
import io.gitee.open.nw.common.base.RequestWrapper;
import io.gitee.open.nw.common.base.ResponseWrapper;
import io.gitee.open.nw.common.base.Result;
import io.gitee.open.nw.common.base.ResultEnum;
import io.gitee.open.nw.common.util.HttpUtil;

import jakarta.annotation.Resource;
import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.annotation.WebFilter;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Enumeration;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.HandlerExecutionChain;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerMapping;

/**
 * 通用过滤
 */
@WebFilter(filterName = "CommonFilter")
public class CommonFilter extends BaseFilter {
    /**
     * Defaults to true; when false, the parameter, body and response-content logs are skipped, but
     * the 404 warning and the non-JSON response line are still logged.
     */
    @Value("${filter.enableLog:true}")
    private boolean enableLog;
    @Resource
    RequestMappingHandlerMapping requestMappingHandlerMapping;

    public CommonFilter() {
        // Suffixes such as .png pass straight through; the whitelist entries match anywhere in the
        // servlet path.
        super(Arrays.asList(".css", ".html", ".jsp", ".js", ".png", ".ico", ".jpg"), Arrays.asList("/pay/callback", "/v3/api-docs/swagger-config", "v3/api-docs", "druid"));
        AppContext.getLogger().info("CommonFilter Init Ready");
    }

    @Override
    protected void doRealFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException {
        HttpServletRequest request = (HttpServletRequest) servletRequest;
        HttpServletResponse response = (HttpServletResponse) servletResponse;
        //请求参数
        StringBuilder formParam = new StringBuilder();
        Enumeration<String> parameterNames = request.getParameterNames();
        // Builds name=value pairs joined by &, keeping only the first value of a repeated
        // parameter; e.g. a=1&a=2&b=3 logs as a=1&b=3.
        if (parameterNames.hasMoreElements()) {
            while (true) {
                String paramName = parameterNames.nextElement();
                String paramValue = request.getParameter(paramName);
                //拼接键值对
                formParam.append(paramName).append("=").append(paramValue);
                if (parameterNames.hasMoreElements()) {
                    formParam.append("&");
                } else {
                    break;
                }
            }
        }
        RequestWrapper requestWrapper = new RequestWrapper(request);
        ResponseWrapper responseWrapper = new ResponseWrapper(response);
        HttpSession session = requestWrapper.getSession(false);
        requestWrapper.setCharacterEncoding(StandardCharsets.UTF_8.name());
        responseWrapper.setCharacterEncoding(StandardCharsets.UTF_8.name());
        String result = "";
        String url = requestWrapper.getRequestURI();
        //已有session时记录token
        if (session != null) {
            // The token is the existing session id; getSession(false) above never creates a
            // session.
            AppContext.getContext().setToken(session.getId());
        }
        HandlerExecutionChain handlerMappingHandler = null;
        try {
            handlerMappingHandler = requestMappingHandlerMapping.getHandler(requestWrapper);
        } catch (Exception e) {
            // A lookup failure escapes as an unchecked exception before any response is written.
            throw new RuntimeException(e);
        }
        if (handlerMappingHandler == null) {
            //404
            response.setStatus(404);
            response.setContentType(HttpUtil.ContentType.JSON.getValue());
            Result<Object> result404 = Result.result(ResultEnum.PATH_LACK_ERROT, "接口路径不存在 " + requestWrapper.getMethod().toUpperCase() + " " + url);
            AppContext.getLogger().warn(result404.getMsg());
            ServletOutputStream outputStream = response.getOutputStream();
            outputStream.write(JSON.toJSONBytes(result404));
            outputStream.flush();
            outputStream.close();
            AppContext.clear();
            return;
        }
        //获取请求对应的处理方法
        HandlerMethod handler = (HandlerMethod) handlerMappingHandler.getHandler();
        AppContext.getContext().setHandlerMethod(handler);
        Method method = handler.getMethod();
        // A Logger annotation on the method wins over one on the class; without either, the logger
        // is named after the controller class.
        Logger annotation = method.getAnnotation(Logger.class);
        if (annotation == null) {
            //方法上没有注解时获取类上的注解
            Class<?> beanType = handler.getBeanType();
            annotation = beanType.getAnnotation(Logger.class);
        }
        if (annotation != null) {
            if (!annotation.enable()) {
                // The chosen logger name is also sent in a logger response header; no header is
                // set when the class logger is used.
                response.setHeader("logger", "emptyLogger");
                AppContext.getContext().setLogger(LoggerFactory.getLogger("emptyLogger"));
            } else {
                response.setHeader("logger", annotation.value());
                AppContext.getContext().setLogger(LoggerFactory.getLogger(annotation.value()));
            }
        } else {
            Class<?> beanType = handler.getBeanType();
            AppContext.getContext().setLogger(LoggerFactory.getLogger(beanType));
        }

        if (enableLog) {
            AppContext.getLogger().info("{}[收到请求] {} {} {}", session == null ? "" : session.getId(), requestWrapper.getMethod().toUpperCase(), url, formParam);
        }
        //非文件上传时记录请求体
        String contentType = requestWrapper.getContentType();
        // Requests without a Content-Type, and multipart uploads, are not read here; the body is
        // read even when logging is off, and only the log line depends on enableLog.
        if (contentType != null && !contentType.contains("multipart/form-data")) {
            String body = new String(IOUtils.toByteArray(requestWrapper.getInputStream()), StandardCharsets.UTF_8);
            if (StringUtils.isNotBlank(body) && enableLog) {
                AppContext.getLogger().info("[请求体] {} ", body);
            }
        }
        try {
            // The chain runs on the wrappers, so the handler's output is collected in
            // responseWrapper rather than sent directly.
            filterChain.doFilter(requestWrapper, responseWrapper);
        } catch (BizException e) {
            // A BizException becomes its own Result, and any other exception becomes an
            // ERROR-coded Result whose message joins cause and message, e.g. "null boom" when
            // there is no cause. Both are written after whatever the handler had already output.
            Result<Object> errorResult = e.transResult();
            responseWrapper.getOutputStream().write(JSON.toJSONBytes(errorResult));
        } catch (Exception e) {
            Result<Object> errorResult = new Result<>();
            errorResult.setCode(ResultEnum.ERROR.code);
            errorResult.setMsg(e.getCause() + " " + e.getMessage());
            responseWrapper.getOutputStream().write(JSON.toJSONBytes(errorResult));
        }

        String responseWrapperContentType = responseWrapper.getContentType();
        // A response with no content type is treated as JSON, so it takes the logged path below.
        if (StringUtils.isBlank(responseWrapperContentType)) {
            responseWrapper.setContentType(HttpUtil.ContentType.JSON.getValue());
            responseWrapperContentType = responseWrapper.getContentType();
        }
        //非json响应直接输出
        if (responseWrapperContentType != null && !responseWrapperContentType.contains("application/json")) {
            AppContext.getLogger().info("{}[响应请求] {} 特殊返回体", session == null ? "" : session.getId(), contentType);
            ServletOutputStream outputStream = response.getOutputStream();
            outputStream.write(responseWrapper.getResponseData());
            outputStream.flush();
            outputStream.close();
            AppContext.clear();
            return;
        }
        // JSON bodies are decoded as UTF-8 and encoded the same way again when written.
        result = new String(responseWrapper.getResponseData(), "UTF-8");
        if (enableLog) {
            // The session is fetched again because the handler may have created one during the
            // chain.
            session = requestWrapper.getSession(false);
            // Bodies of 4096 characters or more are not logged; e.g. a 5000-character JSON body
            // logs only the skip notice.
            int size = 4096;
            if (result.isEmpty()) {
                AppContext.getLogger().info("{}[响应请求] {} 结果为空", session == null ? "" : session.getId(), response.getStatus());
            } else if (result.length() < size) {
                AppContext.getLogger().info("{}[响应请求] {} {}", session == null ? "" : session.getId(), response.getStatus(), result);
            } else {
                AppContext.getLogger().info("{}[响应请求] 请求体超过{}略过日志", session == null ? "" : session.getId(), size);
            }
        }
        ServletOutputStream outputStream = response.getOutputStream();
        outputStream.write(result.getBytes(StandardCharsets.UTF_8));
        outputStream.flush();
        outputStream.close();
        AppContext.clear();
    }

    @Override
    public int getOrder() {
        // Places this filter near the very front of the ordered filters, with 100 lower order
        // values left for filters that must run earlier.
        return Integer.MIN_VALUE + 100;
    }
}
