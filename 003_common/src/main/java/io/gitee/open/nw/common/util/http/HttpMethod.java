/*
 * Lists the request methods whose names HttpUtil passes to HttpURLConnection.
 */
package io.gitee.open.nw.common.util.http;

public enum HttpMethod {
    POST, DELETE, GET, PUT, HEAD
}
