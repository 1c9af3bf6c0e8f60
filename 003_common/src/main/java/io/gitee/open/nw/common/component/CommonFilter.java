/*
 * Servlet filter that wraps each request it handles and resolves the Spring MVC handler up front.
 * It logs the request and the response through a per-handler logger kept in AppContext. An unknown
 * path gets a JSON 404 and a failed handler lookup gets a JSON 500, and in both cases the chain
 * never runs. Otherwise the chain writes into a response wrapper, and thrown exceptions become
 * JSON Result bodies. The captured output is then copied to the real response: byte for byte for
 * non-JSON types, and decoded, logged and re-encoded as UTF-8 for JSON. AppContext is cleared
 * after either copy.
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
 * 请求处理过滤器
 */
@WebFilter(filterName = "CommonFilter")
public class CommonFilter extends BaseFilter {

    /**
     * Defaults to true. false silences the request, body and response logs, but not the lookup
     * warnings or the non-JSON response line.
     */
    @Value("${filter.enableLog:true}")
    private boolean enableLog;

    @Resource
    RequestMappingHandlerMapping requestMappingHandlerMapping;

    public CommonFilter() {
        super(Arrays.asList(".css", ".html", ".jsp", ".js", ".png", ".ico", ".jpg"),
                Arrays.asList("/pay/callback", "/v3/api-docs/swagger-config", "v3/api-docs", "druid"));
        AppContext.getLogger().info("CommonFilter Init Ready");
    }

    @Override
    protected void doRealFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException {

        HttpServletRequest request = (HttpServletRequest) servletRequest;
        HttpServletResponse response = (HttpServletResponse) servletResponse;
        // Builds name=value pairs joined by &, e.g. a=1&b=2, for the request log. getParameter
        // yields only the first value of a repeated name, so ?a=1&a=2 logs a=1.
        StringBuilder formParam = new StringBuilder();
        Enumeration<String> parameterNames = request.getParameterNames();
        if (parameterNames.hasMoreElements()) {
            do{
                String paramName = parameterNames.nextElement();
                String paramValue = request.getParameter(paramName);
                formParam.append(paramName).append("=").append(paramValue);
                // Breaking before the append keeps a trailing & off the last pair.
                if (!parameterNames.hasMoreElements()) {
                    break;
                }
                formParam.append("&");
            } while(true);
        }
        RequestWrapper requestWrapper = new RequestWrapper(request);
        ResponseWrapper responseWrapper = new ResponseWrapper(response);
        // Passing false never creates a session here, so the token is set only when the client
        // already has one.
        HttpSession session = requestWrapper.getSession(false);
        requestWrapper.setCharacterEncoding(StandardCharsets.UTF_8.name());
        responseWrapper.setCharacterEncoding(StandardCharsets.UTF_8.name());
        String result = "";
        String url = requestWrapper.getRequestURI();

        if (session != null) {
            AppContext.getContext().setToken(session.getId());
        }

        HandlerExecutionChain handlerMappingHandler = null;
        try {
            // Resolving the handler before the chain lets the filter choose a logger and answer
            // unmapped paths itself.
            handlerMappingHandler = requestMappingHandlerMapping.getHandler(requestWrapper);
        }catch (Exception e){
            // Written to the raw response, then the method returns without running the chain.
            response.setStatus(500);
            response.setContentType(HttpUtil.ContentType.JSON.getValue());
            Result<Object> result500 = Result.result(ResultEnum.ERROR, e.getMessage());
            AppContext.getLogger().warn(result500.getMsg());
            ServletOutputStream outputStream = response.getOutputStream();
            outputStream.write(JSON.toJSONBytes(result500));
            outputStream.flush();
            outputStream.close();
            return;
        }
        if (handlerMappingHandler == null) {
            response.setStatus(404);
            response.setContentType(HttpUtil.ContentType.JSON.getValue());
            // Names the method and path that found no mapping, e.g. GET /foo.
            Result<Object> result404 = Result.result(ResultEnum.PATH_LACK_ERROT, "接口路径不存在 " + requestWrapper.getMethod().toUpperCase() + " " + url);
            AppContext.getLogger().warn(result404.getMsg());
            ServletOutputStream outputStream = response.getOutputStream();
            outputStream.write(JSON.toJSONBytes(result404));
            outputStream.flush();
            outputStream.close();
            return;
        }

        // Handlers from RequestMappingHandlerMapping are HandlerMethod instances, which this cast
        // relies on.
        HandlerMethod handler = (HandlerMethod) handlerMappingHandler.getHandler();
        AppContext.getContext().setHandlerMethod(handler);
        Method method = handler.getMethod();

        Logger annotation = method.getAnnotation(Logger.class);

        // A @Logger on the method wins. The controller class's annotation is read only when the
        // method has none.
        if (annotation == null) {
            Class<?> beanType = handler.getBeanType();
            annotation = beanType.getAnnotation(Logger.class);
        }

        if(annotation != null) {
            // With enable set to false, this request logs through a logger named emptyLogger;
            // otherwise the annotation's value names the logger. The logger header reports the
            // choice either way.
            if (!annotation.enable()) {
                response.setHeader("logger","emptyLogger");
                AppContext.getContext().setLogger(LoggerFactory.getLogger("emptyLogger"));
            }else {
                response.setHeader("logger",annotation.value());
                AppContext.getContext().setLogger(LoggerFactory.getLogger(annotation.value()));
            }
        }else {
            // Without @Logger, the controller class's own logger is used and no header is set.
            Class<?> beanType = handler.getBeanType();
            AppContext.getContext().setLogger(LoggerFactory.getLogger(beanType));
        }
        if(enableLog) {
            AppContext.getLogger().info("{}[收到请求] {} {} {}", session == null ? "" : session.getId(), requestWrapper.getMethod().toUpperCase(), url, formParam);
        }
        String contentType = requestWrapper.getContentType();

        // ====请求体处理
        if (contentType != null && !contentType.contains("multipart/form-data")) {
            // Runs only for a present, non-multipart content type. The whole body is read even
            // when logging is off, and it is logged only if not blank.
            String body = new String(IOUtils.toByteArray(requestWrapper.getInputStream()), StandardCharsets.UTF_8);
            if (StringUtils.isNotBlank(body)) {
                if(enableLog) {
                    AppContext.getLogger().info("[请求体] {} ", body);
                }
            }
        }

        // 处理返回
        try {
            // Both wrappers go down the chain, and its output is taken back below through
            // getResponseData.
            filterChain.doFilter(requestWrapper, responseWrapper);
        } catch (BizException e) {
            // The exception's Result is written into the wrapped output, and processing then
            // continues as for a normal response.
            Result<Object> errorResult = e.transResult();
            responseWrapper.getOutputStream().write(JSON.toJSONBytes(errorResult));
        } catch (Exception e) {
            Result<Object> errorResult = new Result<>();
            errorResult.setCode(ResultEnum.ERROR.code);
            // The cause and the message are joined by a space, so an exception with no cause and
            // the message boom gives "null boom".
            errorResult.setMsg(e.getCause() +" " +  e.getMessage());
            responseWrapper.getOutputStream().write(JSON.toJSONBytes(errorResult));
        }
        String responseWrapperContentType = responseWrapper.getContentType();
        // A response that set no content type is treated as JSON.
        if (StringUtils.isBlank(responseWrapperContentType)) {
            responseWrapper.setContentType(HttpUtil.ContentType.JSON.getValue());
            responseWrapperContentType = responseWrapper.getContentType();
        }

        if (responseWrapperContentType != null && !responseWrapperContentType.contains("application/json")) {
            // Files, HTML and other non-JSON bodies skip decoding and size checks. This line logs
            // the request's content type.
            AppContext.getLogger().info("{}[响应请求] {} 特殊返回体", session == null ? "" : session.getId(), contentType);
            ServletOutputStream outputStream = response.getOutputStream();
            outputStream.write(responseWrapper.getResponseData());
            outputStream.flush();
            outputStream.close();
            AppContext.clear();
            return;
        }

        // From here the body is handled as UTF-8 text and is re-encoded as UTF-8 when written.
        result = new String(responseWrapper.getResponseData(), "UTF-8");

        if(enableLog) {
            // Fetched again because the handler may have created a session during the chain.
            session = requestWrapper.getSession(false);
            // 4096 characters, counted as chars rather than bytes, so a 4095-char body is logged
            // and a 4096-char one is skipped.
            final int size = 4 * 1024;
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
        // Clears the context that holds the token, handler and logger set earlier in this method.
        AppContext.clear();
    }

    @Override
    public int getOrder() {
        // Runs very early while leaving 100 order values before it.
        return HIGHEST_PRECEDENCE + 100;
    }
}
