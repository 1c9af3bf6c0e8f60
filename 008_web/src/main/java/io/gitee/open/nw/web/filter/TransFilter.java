/*
 * Decrypts request bodies and encrypts response bodies with SM4 keys stored in the session. If an
 * input key is present, a non-blank body is decrypted and passed on in a RequestWrapper. If an
 * output key is present, the response is captured in a ResponseWrapper and, when it is JSON or has
 * no content type, encrypted before being written to the real response. The two directions are
 * independent, so either key can be set without the other.
 */
package io.gitee.open.nw.web.filter;

import io.gitee.open.nw.common.util.encrypt.Sm4Util;
import io.gitee.open.nw.web.base.RequestWrapper;
import io.gitee.open.nw.web.base.ResponseWrapper;
import io.gitee.open.nw.web.util.AuthUtil;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.commons.lang3.StringUtils;
import org.springframework.util.StreamUtils;

/**
 * 传输加密：会话中TRANS_INPUT的SM4密钥解密请求体，TRANS_OUTPUT的SM4密钥加密JSON响应体
 */
public class TransFilter extends AbstractFilter {

    public TransFilter() {
        super(CommonFilter.SUFFIX_LIST, CommonFilter.WHITE_LIST);
    }

    @Override
    protected void doRealFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException {
        HttpServletRequest request = (HttpServletRequest) servletRequest;
        // getSession(false) creates no session; without one, both keys are null and the request
        // and response pass through untouched.
        HttpSession session = request.getSession(false);
        String inputKey = session == null ? null : (String) session.getAttribute(AuthUtil.TRANS_INPUT);
        String outputKey = session == null ? null : (String) session.getAttribute(AuthUtil.TRANS_OUTPUT);
        if (StringUtils.isNotBlank(inputKey)) {
            String body = StreamUtils.copyToString(request.getInputStream(), StandardCharsets.UTF_8);
            // A blank body, as on most GET requests, is passed on as it is, with no decryption
            // attempted.
            if (StringUtils.isNotBlank(body)) {
                // Trimming strips surrounding whitespace such as a trailing newline from the
                // ciphertext before it is decrypted.
                String plain = Sm4Util.decrypt(inputKey, body.trim(), StandardCharsets.UTF_8);
                // The replacement wrapper makes downstream readers see the plaintext, and its
                // content length is the plaintext's byte count.
                servletRequest = new RequestWrapper(request, plain.getBytes(StandardCharsets.UTF_8));
            }
        }
        if (StringUtils.isBlank(outputKey)) {
            filterChain.doFilter(servletRequest, servletResponse);
            return;
        }
        // The whole output is buffered because encryption needs the complete body after the chain
        // returns.
        ResponseWrapper responseWrapper = new ResponseWrapper((HttpServletResponse) servletResponse);
        filterChain.doFilter(servletRequest, responseWrapper);
        byte[] data = responseWrapper.getResponseData();
        String contentType = responseWrapper.getContentType();
        // Like CommonFilter, a body without a content type is taken as JSON.
        if (StringUtils.isBlank(contentType) || contentType.contains("application/json")) {
            data = Sm4Util.encrypt(outputKey, new String(data, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
        }
        // The captured bytes reach the client only here, through the original response's output
        // stream.
        servletResponse.getOutputStream().write(data);
    }

    @Override
    public int getOrder() {
        // At +120 this runs inside LoggerFilter (+110).
        return HIGHEST_PRECEDENCE + 120;
    }
}
