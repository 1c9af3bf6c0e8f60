/*
 * Wraps each request that is not a static file or whitelisted path. It resolves the request's
 * Spring MVC handler first and answers a missing or failing lookup itself with a JSON Result.
 * Otherwise it runs the rest of the chain against buffering wrappers, turns exceptions into JSON
 * Result bodies, and copies the buffered body to the real response. AppContext holds the session
 * token and the handler for the duration of the request and is cleared before the body is written.
 */
package io.gitee.open.nw.web.filter;

import com.alibaba.fastjson2.JSON;

import io.gitee.open.nw.common.base.AppContext;
import io.gitee.open.nw.common.base.BizException;
import io.gitee.open.nw.common.base.Result;
import io.gitee.open.nw.common.base.ResultEnum;
import io.gitee.open.nw.common.util.http.ContentType;
import io.gitee.open.nw.web.base.RequestWrapper;
import io.gitee.open.nw.web.base.ResponseWrapper;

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
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.HandlerExecutionChain;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerMapping;

@WebFilter(filterName = "CommonFilter")
public class CommonFilter extends AbstractFilter {

    /**
     * What this filter passes straight down the chain; the filters after it, which rely on its
     * wrappers, pass the same.
     */
    static final List<String> SUFFIX_LIST = Arrays.asList(".css", ".html", ".jsp", ".js", ".png", ".ico", ".jpg");
    /**
     * Because these are substring matches, "druid" lets through any path that contains that word
     * anywhere.
     */
    static final List<String> WHITE_LIST = Arrays.asList("/pay/callback", "/v3/api-docs/swagger-config", "v3/api-docs", "druid");

    @Resource
    RequestMappingHandlerMapping requestMappingHandlerMapping;

    /**
     * The logger is fetched from AppContext, so one must be available there when the filter is
     * constructed.
     */
    public CommonFilter() {
        super(SUFFIX_LIST, WHITE_LIST);
        AppContext.get(Logger.class).info("CommonFilter Init Ready");
    }

    @Override
    protected void doRealFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException {
        HttpServletRequest request = (HttpServletRequest) servletRequest;
        HttpServletResponse response = (HttpServletResponse) servletResponse;
        // Reads each request parameter before the request is wrapped
        Enumeration<String> parameterNames = request.getParameterNames();
        // The loop reads each parameter but keeps no value.
        while (parameterNames.hasMoreElements()) {
            String paramName = parameterNames.nextElement();
            request.getParameter(paramName);
        }
        RequestWrapper requestWrapper = new RequestWrapper(request);
        // Downstream code writes into this wrapper. Its buffered bytes are copied to the real
        // response below, and nothing else reaches the client.
        ResponseWrapper responseWrapper = new ResponseWrapper(response);
        // Passing false looks up an existing session without creating one, so the token is set
        // only for requests that already have a session.
        HttpSession session = requestWrapper.getSession(false);
        requestWrapper.setCharacterEncoding(StandardCharsets.UTF_8.name());
        responseWrapper.setCharacterEncoding(StandardCharsets.UTF_8.name());
        String result;
        try {
            String url = requestWrapper.getRequestURI();
            if (session != null) {
                AppContext.set("token", "session:" + session.getId() + " ");
            }
            HandlerExecutionChain handlerMappingHandler;
            try {
                // Resolving the handler here lets a bad path be answered before any later filter
                // or controller runs.
                handlerMappingHandler = requestMappingHandlerMapping.getHandler(requestWrapper);
            } catch (Exception e) {
                response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                response.setContentType(ContentType.JSON.getValue());
                Result<Object> resultVo = Result.result(ResultEnum.ERROR, e.getMessage());
                AppContext.get(Logger.class).warn(resultVo.getMsg());
                ServletOutputStream outputStream = response.getOutputStream();
                outputStream.write(JSON.toJSONBytes(resultVo));
                outputStream.flush();
                outputStream.close();
                return;
            }
            // No mapping gives a 404 Result naming the method and URI, for example "接口路径不存在 GET
            // /x".
            if (handlerMappingHandler == null) {
                response.setStatus(HttpServletResponse.SC_NOT_FOUND);
                response.setContentType(ContentType.JSON.getValue());
                Result<Object> result404 = Result.result(ResultEnum.PATH_LACK_ERROT, "接口路径不存在 " + requestWrapper.getMethod().toUpperCase() + " " + url);
                AppContext.get(Logger.class).warn(result404.getMsg());
                ServletOutputStream outputStream = response.getOutputStream();
                outputStream.write(JSON.toJSONBytes(result404));
                outputStream.flush();
                outputStream.close();
                return;
            }
            // Handlers from RequestMappingHandlerMapping are taken to be HandlerMethod. Storing it
            // in AppContext lets later code see which controller method serves the request.
            HandlerMethod handler = (HandlerMethod) handlerMappingHandler.getHandler();
            AppContext.set(handler);
            try {
                filterChain.doFilter(requestWrapper, responseWrapper);
            } catch (BizException e) {
                Result<Object> errorResult = e.transResult();
                // The error Result is appended to whatever the chain had already buffered, and the
                // whole buffer is sent as the body.
                responseWrapper.getOutputStream().write(JSON.toJSONBytes(errorResult));
            } catch (Exception e) {
                Result<Object> errorResult = new Result<>();
                errorResult.setCode(ResultEnum.ERROR.code);
                // The message combines the cause and the message; with no cause and the message
                // "boom" it reads "null boom".
                errorResult.setMsg(e.getCause() + " " + e.getMessage());
                responseWrapper.getOutputStream().write(JSON.toJSONBytes(errorResult));
            }
            String responseWrapperContentType = responseWrapper.getContentType();
            // A response with no content type is treated as JSON and sent through the string path
            // below.
            if (StringUtils.isBlank(responseWrapperContentType)) {
                responseWrapper.setContentType(ContentType.JSON.getValue());
                responseWrapperContentType = responseWrapper.getContentType();
            }
            // A non-JSON body, such as a file or HTML, is copied byte for byte from the buffer and
            // skips the string conversion.
            if (responseWrapperContentType != null && !responseWrapperContentType.contains("application/json")) {
                ServletOutputStream outputStream = response.getOutputStream();
                outputStream.write(responseWrapper.getResponseData());
                responseWrapper.setContentLength(responseWrapper.getResponseData().length);
                outputStream.flush();
                outputStream.close();
                return;
            }

            result = new String(responseWrapper.getResponseData(), "UTF-8");
        } finally {
            // Runs on every exit path, including the early 404 and 500 returns.
            AppContext.clear();
        }
        ServletOutputStream outputStream = response.getOutputStream();
        // The length is counted in UTF-8 bytes, not characters; for example, "中" counts as 3.
        responseWrapper.setContentLength(result.getBytes(StandardCharsets.UTF_8).length);
        outputStream.write(result.getBytes(StandardCharsets.UTF_8));
        outputStream.flush();
        outputStream.close();
    }

    @Override
    public int getOrder() {
        // Ordered.HIGHEST_PRECEDENCE is Integer.MIN_VALUE, so adding 100 places this filter ahead
        // of most ordered filters while leaving room for a few to run before it.
        return HIGHEST_PRECEDENCE + 100;
    }
}
