/*
 * Logs each request: its method, URI and parameters, plus the text body unless it is multipart.
 * After the chain runs, it logs the response status and any captured response body. It first picks
 * a logger from a CustomLogger annotation on the handler method, or failing that on its
 * controller, and stores it in AppContext, so later code that reads the Logger from there uses it.
 * Logging is skipped, though the chosen logger still applies, when the property switch is off or
 * the annotation disables it. Logged bodies are cut to a configured maximum length.
 */
package io.gitee.open.nw.web.filter;

import io.gitee.open.nw.common.anotation.CustomLogger;
import io.gitee.open.nw.common.base.AppContext;
import io.gitee.open.nw.common.util.LoggerContext;
import io.gitee.open.nw.web.WebProperty;
import io.gitee.open.nw.web.base.ResponseWrapper;

import jakarta.annotation.Resource;
import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.springframework.util.StreamUtils;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.util.WebUtils;

/**
 * 请求日志：在CommonFilter之后记录请求（方法、地址、参数、请求体）和响应（状态、响应体）。
 * 处理方法或控制器上的CustomLogger决定本次请求使用的日志文件
 */
public class LoggerFilter extends AbstractFilter {

    @Resource
    private WebProperty webProperty;

    public LoggerFilter() {
        super(CommonFilter.SUFFIX_LIST, CommonFilter.WHITE_LIST);
    }

    @Override
    protected void doRealFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException {
        HttpServletRequest request = (HttpServletRequest) servletRequest;
        // A method-level CustomLogger takes precedence over the controller's.
        HandlerMethod handler = AppContext.get(HandlerMethod.class);
        CustomLogger customLogger = null;
        if (handler != null) {
            customLogger = handler.getMethodAnnotation(CustomLogger.class);
            if (customLogger == null) {
                customLogger = handler.getBeanType().getAnnotation(CustomLogger.class);
            }
        }
        if (customLogger != null) {
            // This is set before the enable check, so a disabled annotation still decides which
            // logger downstream code uses.
            AppContext.getContext().setLogger(LoggerContext.getLogger(customLogger.value()));
        }
        // Either condition passes the request on unlogged: the global switch is off, or an
        // annotation is present with enable false.
        if (!webProperty.isEnableFilterLog() || (customLogger != null && !customLogger.enable())) {
            filterChain.doFilter(servletRequest, servletResponse);
            return;
        }
        Logger logger = AppContext.get(Logger.class);
        // A missing token becomes "", so the log line then starts directly with the tag.
        String token = Objects.toString(AppContext.get("token"), "");
        // Multi-valued parameters are joined with commas and pairs with &; for example, a=[1,2]
        // and b=[3] give a=1,2&b=3.
        String params = request.getParameterMap().entrySet().stream()
                .map(e -> e.getKey() + "=" + String.join(",", e.getValue()))
                .collect(Collectors.joining("&"));
        logger.info("{}[收到请求] {} {} {}", token, request.getMethod(), request.getRequestURI(), params);
        String contentType = request.getContentType();
        // Requests with no content type are not read. Reading here consumes the stream, so the
        // handler can still read the body only if the request passed in serves a repeatable body,
        // as RequestWrapper does.
        if (contentType != null && !contentType.contains("multipart/form-data")) {
            String body = StreamUtils.copyToString(request.getInputStream(), StandardCharsets.UTF_8);
            if (StringUtils.isNotBlank(body)) {
                logger.info("[请求体] {}", cut(body));
            }
        }
        filterChain.doFilter(servletRequest, servletResponse);
        // WebUtils.getNativeResponse unwraps response decorators to find a ResponseWrapper; with
        // none present, the response body is logged as empty. getResponseData leaves the buffer
        // intact, so its owner can still write the bytes out afterwards.
        ResponseWrapper responseWrapper = WebUtils.getNativeResponse(servletResponse, ResponseWrapper.class);
        String body = responseWrapper == null ? "" : new String(responseWrapper.getResponseData(), StandardCharsets.UTF_8);
        logger.info("{}[响应请求] {} {}", token, ((HttpServletResponse) servletResponse).getStatus(), cut(body));
    }

    private String cut(String text) {
        int maxLength = webProperty.getMaxLogLength();
        // A maximum of zero or less disables cutting; with a maximum of 5, "abcdefg" is logged as
        // "abcde".
        return maxLength > 0 && text.length() > maxLength ? text.substring(0, maxLength) : text;
    }

    @Override
    public int getOrder() {
        // At +110 this runs outside TransFilter (+120), so the request body logged is as received,
        // before decryption. Any ResponseWrapper found holds what inner filters such as
        // TransFilter wrote.
        return HIGHEST_PRECEDENCE + 110;
    }
}
