/*
 * Wraps a connection's response stream so closing it also disconnects;
 * HttpURLConnection.getInputStream throws IOException for error statuses, so construction fails
 * there.
 */
package io.gitee.open.nw.common.util.http;

import java.io.FilterInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * 连接的响应流，关闭时断开连接；错误状态在构造时以IOException抛出
 */
public class ConnectionAwareInputStream extends FilterInputStream {

    private final HttpURLConnection connection;

    public ConnectionAwareInputStream(HttpURLConnection connection) throws IOException {
        super(connection.getInputStream());
        this.connection = connection;
    }

    @Override
    public void close() throws IOException {
        try {
            super.close();
        } finally {
            connection.disconnect();
        }
    }
}
