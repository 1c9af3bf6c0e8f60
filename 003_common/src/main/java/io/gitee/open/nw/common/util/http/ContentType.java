/*
 * Maps each request body format to the MIME string that HttpUtil sends as the Content-Type header.
 */
package io.gitee.open.nw.common.util.http;

public enum ContentType {
    JSON("application/json"),
    XML("text/xml"),
    FORM("application/x-www-form-urlencoded");

    final String value;

    ContentType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
