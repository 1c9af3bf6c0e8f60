/*
 * Holds a request body as a byte array and serves a fresh stream over it on every call, so the
 * body can be read any number of times. The one-argument constructor drains the original input
 * stream once. The two-argument form substitutes the given bytes. Either way, the content length
 * reports the array's length and the reader decodes as UTF-8.
 */
package io.gitee.open.nw.web.base;

import jakarta.servlet.ReadListener;
import jakarta.servlet.ServletInputStream;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletRequestWrapper;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.springframework.util.StreamUtils;

/**
 * 缓存请求体，之后的每个读取者都能重新读到完整请求体
 */
public class RequestWrapper extends HttpServletRequestWrapper {

    private final byte[] body;

    public RequestWrapper(HttpServletRequest request) throws IOException {
        // Copying consumes the original stream, so afterwards the body is only available through
        // this wrapper.
        this(request, StreamUtils.copyToByteArray(request.getInputStream()));
    }

    /**
     * 以给定内容代替原请求体
     */
    public RequestWrapper(HttpServletRequest request, byte[] body) {
        super(request);
        this.body = body;
    }

    @Override
    public ServletInputStream getInputStream() {
        // A new ByteArrayInputStream on each call means every caller starts at byte 0,
        // independently of other readers.
        ByteArrayInputStream stream = new ByteArrayInputStream(body);
        return new ServletInputStream() {
            @Override
            public boolean isFinished() {
                // For an empty body this is true at once.
                return stream.available() == 0;
            }

            @Override
            public boolean isReady() {
                return true;
            }

            @Override
            public void setReadListener(ReadListener readListener) {
                // Only blocking reads are supported, so registering an asynchronous listener is
                // rejected.
                throw new UnsupportedOperationException();
            }

            @Override
            public int read() {
                // Returns -1 once the bytes run out, which marks the end of the stream.
                return stream.read();
            }
        };
    }

    @Override
    public BufferedReader getReader() {
        // Decodes as UTF-8 whatever character encoding the request declares.
        return new BufferedReader(new InputStreamReader(getInputStream(), StandardCharsets.UTF_8));
    }

    @Override
    public int getContentLength() {
        // Reports the cached length, which after a substitution can differ from the original
        // Content-Length header.
        return body.length;
    }

    @Override
    public long getContentLengthLong() {
        return body.length;
    }
}
