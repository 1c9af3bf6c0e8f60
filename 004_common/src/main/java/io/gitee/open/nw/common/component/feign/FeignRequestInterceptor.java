/*
 * Adds headers to each outgoing Feign request: the current context's token, when it is not blank,
 * and the headers of the servlet request being handled on this thread.
 */
package io.gitee.open.nw.common.component.feign;

import feign.RequestInterceptor;
import feign.RequestTemplate;

import io.gitee.open.nw.common.base.AppContext;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Enumeration;

import org.apache.commons.lang3.StringUtils;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

public class FeignRequestInterceptor implements RequestInterceptor {

    @Override
    public void apply(RequestTemplate requestTemplate) {
        if (StringUtils.isNotBlank(AppContext.getContext().getToken())) {
            requestTemplate.header("token", AppContext.getContext().getToken());
        }
        RequestAttributes requestAttributes = RequestContextHolder.getRequestAttributes();
        // With no request bound to the thread, such as on a thread outside request handling, only
        // the token is sent.
        if (requestAttributes == null) {
            return;
        }
        // Expects servlet request attributes; the cast fails for any other kind.
        HttpServletRequest request = ((ServletRequestAttributes) requestAttributes).getRequest();
        Enumeration<String> headerNames = request.getHeaderNames();
        // The incoming headers are copied to the outgoing request, except its length and host,
        // which belong to the incoming call, and a header already set here, such as the token.
        while (headerNames.hasMoreElements()) {
            String name = headerNames.nextElement();
            if ("content-length".equalsIgnoreCase(name) || "host".equalsIgnoreCase(name) || requestTemplate.headers().containsKey(name)) {
                continue;
            }
            // Only the first value of a repeated header is copied, since getHeader returns one
            // value.
            requestTemplate.header(name, request.getHeader(name));
        }
    }

}
