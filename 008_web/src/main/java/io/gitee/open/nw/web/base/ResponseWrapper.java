/*
 * Captures everything written to a response, through either the output stream or the writer, in
 * one in-memory buffer instead of sending it. Flushing only moves pending writer text into the
 * buffer. getResponseData flushes and returns the bytes, and the caller must write them to the
 * real response itself. Headers and status still go to the wrapped response.
 */
package io.gitee.open.nw.web.base;

import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.WriteListener;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpServletResponseWrapper;

import java.io.ByteArrayOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;

/**
 * 缓存响应内容（流或Writer写入的），由getResponseData取出后再写给真实响应
 */
public class ResponseWrapper extends HttpServletResponseWrapper {

    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    /**
     * Every byte written goes into the buffer, and isReady is always true because nothing waits on
     * I/O.
     */
    private final ServletOutputStream outputStream = new ServletOutputStream() {
        @Override
        public boolean isReady() {
            return true;
        }

        @Override
        public void setWriteListener(WriteListener writeListener) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void write(int b) {
            buffer.write(b);
        }
    };
    /**
     * Created on the first getWriter call and reused afterwards, so all writer text shares one
     * encoder feeding the buffer.
     */
    private PrintWriter writer;

    public ResponseWrapper(HttpServletResponse response) {
        super(response);
    }

    @Override
    public ServletOutputStream getOutputStream() {
        return outputStream;
    }

    @Override
    public PrintWriter getWriter() {
        if (writer == null) {
            // Encodes as UTF-8 regardless of any character encoding set on the response.
            writer = new PrintWriter(new OutputStreamWriter(buffer, StandardCharsets.UTF_8));
        }
        return writer;
    }

    /**
     * 内容仍在缓存中，不提交真实响应
     */
    @Override
    public void flushBuffer() {
        // Text held inside the PrintWriter reaches the buffer only when flushed; without this it
        // would be missing from getResponseData.
        if (writer != null) {
            writer.flush();
        }
    }

    @Override
    public void resetBuffer() {
        buffer.reset();
    }

    @Override
    public void reset() {
        // super.reset clears the status and headers of the wrapped response, and the buffer is
        // cleared so previously written body bytes are discarded too.
        super.reset();
        buffer.reset();
    }

    public byte[] getResponseData() {
        flushBuffer();
        // toByteArray returns a copy and leaves the buffer intact, so a second call returns the
        // same bytes.
        return buffer.toByteArray();
    }
}
