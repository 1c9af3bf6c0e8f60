/*
 * Sends HTTP requests over HttpURLConnection and returns the response either as a stream or as one
 * string. The request and requestSoup overloads only supply a method, a Content-Type header or a
 * null config, then pass everything to the five-argument request, which calls requestStream and
 * reads the result into text. requestStream first fills defaults into the config and logs the
 * request. It may then return a one-shot classpath mock file named in AppContext; otherwise it
 * calls openConnection up to three times. requestStream reports failures as exceptions, while a
 * read error in request yields null.
 */
package io.gitee.open.nw.common.util.http;

import com.alibaba.fastjson2.JSON;

import io.gitee.open.nw.common.base.AppContext;
import io.gitee.open.nw.common.base.BizException;
import io.gitee.open.nw.common.base.ResultEnum;
import io.gitee.open.nw.common.util.StringUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.springframework.core.io.ClassPathResource;

public class HttpUtil {

    /**
     * Decodes every text response in request, whatever charset the config holds, and is the
     * default for encoding request bodies.
     */
    private static final Charset CHARSET = StandardCharsets.UTF_8;
    /**
     * Default connect timeout of 2000 ms, used when the config leaves it null.
     */
    private static final int CONNECT_TIME = 2 * 1000;
    /**
     * Default read timeout of 90000 ms, used when the config leaves it null.
     */
    private static final int READ_TIME = 90 * 1000;

    /**
     * GET with no body, no extra headers and all config defaults.
     */
    public static String request(String requestUrl) {
        HttpConfig config = null;
        return request(requestUrl, config);
    }

    public static String request(String requestUrl, HttpConfig httpConfig) {
        String body = null;
        HashMap<String, String> headers = null;
        return HttpUtil.request(HttpMethod.GET, requestUrl, body, headers, httpConfig);
    }

    /**
     * Sends one GET to a fixed public page and prints the body, or null if reading it failed.
     */
    public static void main(String[] args) {
        String request = HttpUtil.request("https://www.baidu.com/");
        System.out.println(request);
    }

    public static String request(String requestUrl, String body) {
        HttpConfig config = null;
        return request(requestUrl, body, config);
    }

    /**
     * POST with a JSON Content-Type; the body string is sent exactly as given.
     */
    public static String request(String requestUrl, String body, HttpConfig httpConfig) {
        return HttpUtil.request(HttpMethod.POST, requestUrl, body, ContentType.JSON, httpConfig);
    }

    public static String request(HttpMethod method, String requestUrl, String body, ContentType contentType) {
        HttpConfig httpConfig = null;
        return HttpUtil.request(method, requestUrl, body, contentType, httpConfig);
    }

    /**
     * Wraps the content type in a one-entry header map so the header-map overload does the work.
     */
    public static String request(HttpMethod method, String requestUrl, String body, ContentType contentType, HttpConfig httpConfig) {
        Map<String, String> headers = new HashMap<>(4);
        headers.put("Content-Type", contentType.value);
        return HttpUtil.request(method, requestUrl, body, headers, httpConfig);
    }

    public static String requestSoup(HttpMethod method, String requestUrl, String body, String soupAction) {
        HttpConfig httpConfig = null;
        return requestSoup(method, requestUrl, body, soupAction, httpConfig);
    }

    /**
     * Sends an XML Content-Type plus a SOAPAction header; the caller still picks the method, and
     * openConnection turns a null method into GET.
     */
    public static String requestSoup(HttpMethod method, String requestUrl, String body, String soupAction, HttpConfig httpConfig) {
        Map<String, String> headers = new HashMap<>(4);
        headers.put("Content-Type", ContentType.XML.value);
        headers.put("SOAPAction", soupAction);
        return HttpUtil.request(method, requestUrl, body, headers, httpConfig);
    }

    public static String request(HttpMethod method, String requestUrl, String body, Map<String, String> headers) {
        return request(method, requestUrl, body, headers, null);
    }

    /**
     * Exceptions thrown by requestStream itself are not caught here; only an IOException while
     * reading is logged and turned into a null return.
     */
    public static String request(HttpMethod method, String requestUrl, String body, Map<String, String> headers, HttpConfig httpConfig) {
        try {
            try (InputStream inputStream = requestStream(method, requestUrl, body, headers, httpConfig)){
                // Reads up to 1024 chars at a time, so a 2500-char reply arrives as 1024, 1024 and
                // 452; read then returns -1 and the text is returned.
                int bufferSize = 1024;
                char[] buffer = new char[bufferSize];
                StringBuilder out = new StringBuilder();
                // Always decoded as UTF-8, even when the config names another charset for the
                // request body.
                Reader in = new InputStreamReader(inputStream, CHARSET);
                while (true) {
                    int rsz = in.read(buffer, 0, buffer.length);
                    if (rsz < 0) {
                        String responseStr = out.toString();
                        // requestStream has already filled a non-null config in place, so
                        // getEnableLog is set by now; a null config means the default, which logs.
                        if (httpConfig == null || httpConfig.getEnableLog()) {
                            AppContext.get(Logger.class).info("[HttpUtil] Response : {} ", responseStr);
                        }
                        return responseStr;
                    }
                    out.append(buffer, 0, rsz);
                }
            }
        } catch (IOException e) {
            AppContext.get(Logger.class).error("[HttpUtil] Response faild", e);
        }
        return null;
    }

    public static InputStream requestStream(HttpMethod method, String requestUrl, String body, ContentType contentType) {
        Map<String, String> headers = new HashMap<>(4);
        headers.put("Content-Type", contentType.value);
        return requestStream(method, requestUrl, body, headers, null);
    }

    /**
     * When a config is passed, each null field gets its default and the same object is returned,
     * so the caller's config changes in place; proxy stays null, which means a direct connection.
     */
    private static HttpConfig fillHttpConfig(HttpConfig httpConfig) {
        if (httpConfig == null) {
            httpConfig = new HttpConfig();
        }
        if (httpConfig.getCharset() == null) {
            httpConfig.setCharset(CHARSET);
        }
        if (httpConfig.getConnectTime() == null) {
            httpConfig.setConnectTime(CONNECT_TIME);
        }
        if (httpConfig.getReadTime() == null) {
            httpConfig.setReadTime(READ_TIME);
        }
        if (httpConfig.getEnableLog() == null) {
            httpConfig.setEnableLog(true);
        }
        return httpConfig;
    }

    public static InputStream requestStream(HttpMethod method, String requestUrl, String body, Map<String, String> headers, HttpConfig httpConfig) {
        httpConfig = fillHttpConfig(httpConfig);
        if (httpConfig.getEnableLog()) {
            AppContext.get(Logger.class).info("[HttpUtil] Request start url: {} method:{}", requestUrl, String.valueOf(method));
            if (headers != null && !headers.isEmpty()) {
                AppContext.get(Logger.class).info("[HttpUtil] Request header: {}", StringUtil.replaceAllBlank(JSON.toJSONString(headers)));
            }
            if (StringUtils.isNotEmpty(body)) {
                AppContext.get(Logger.class).info("[HttpUtil] Request body: {}", body);
            }
        }
        // mock file
        final String mockFilePath = (String) AppContext.get("mock_file");
        if (StringUtils.isNotEmpty(mockFilePath)) {
            AppContext.remove("mock_file");
            AppContext.get(Logger.class).info("[HttpUtil] Mock enabled file path: {}", mockFilePath);
            ClassPathResource mockResource = new ClassPathResource(mockFilePath);
            // A missing file only writes a log line, and the real request goes ahead.
            if (mockResource.exists()) {
                try {
                    return mockResource.getInputStream();
                } catch (IOException e) {
                    // An unreadable mock file becomes a BizException with ResultEnum.ERROR instead
                    // of falling back to the network.
                    throw new BizException(ResultEnum.ERROR, e.getMessage());
                }
            } else {
                AppContext.get(Logger.class).info("[HttpUtil] Mock file not exist: {}", mockFilePath);
            }
        }
        HttpURLConnection conn = null;
        try {
            // up to 3 attempts when the connection is refused
            for (int i = 0; i < 3; i++) {
                try {
                    conn = openConnection(method, requestUrl, body, headers, httpConfig);
                    break;
                } catch (ConnectException e) {
                    AppContext.get(Logger.class).info("[HttpUtil] Request connect faild {} retry times {}", requestUrl, i + 1);
                }
            }
            // conn is still null only when all three attempts were refused.
            if (conn != null) {
                try {
                    // If wrapping the connection throws IOException, any error body the server
                    // sent is read and passed on with the status code in an HttpException.
                    return new ConnectionAwareInputStream(conn);
                } catch (IOException e) {
                    try(InputStream es = conn.getErrorStream();) {
                        if (es != null) {
                            // Lines are joined without their line breaks and decoded with the
                            // platform default charset, since no charset is given here.
                            BufferedReader br = new BufferedReader(new InputStreamReader(es));
                            String line;
                            StringBuilder strBuilder = new StringBuilder();
                            while ((line = br.readLine()) != null) {
                                strBuilder.append(line);
                            }
                            AppContext.get(Logger.class).error("[HttpUtil] Request faild！url:{} body:{} info:{}", requestUrl, body, strBuilder);
                            throw new HttpException(conn.getResponseCode(), strBuilder.toString());
                        } else {
                            AppContext.get(Logger.class).error("[HttpUtil] Request faild");
                            throw new HttpException(conn.getResponseCode(), "Request faild");
                        }
                    }
                }
            } else {
                throw new RuntimeException("Request connect faild place check");
            }
        } catch (IOException e) {
            // Other IOExceptions are rethrown as RuntimeException carrying their message.
            throw new RuntimeException(e.getMessage());
        }
    }

    /**
     * Needs a config that fillHttpConfig has already filled, because the timeouts are unboxed here
     * without null checks.
     */
    private static HttpURLConnection openConnection(HttpMethod method, String requestUrl, String body, Map<String, String> headers, HttpConfig httpConfig) throws IOException {
        if (method == null) {
            method = HttpMethod.GET;
        }
        URL url = new URL(requestUrl);
        HttpURLConnection conn;
        if (httpConfig.getProxy() != null) {
            conn = (HttpURLConnection) url.openConnection(httpConfig.getProxy());
        } else {
            conn = (HttpURLConnection) url.openConnection();
        }
        // Headers must be set before connect(); request properties cannot be
        // changed after that.
        conn.setRequestMethod(method.toString());
        // Output is enabled for every method, so a body can be written whenever one is given.
        conn.setDoOutput(true);
        conn.setDoInput(true);
        conn.setConnectTimeout(httpConfig.getConnectTime());
        conn.setReadTimeout(httpConfig.getReadTime());
        if (headers != null && !headers.isEmpty()) {
            Set<Map.Entry<String, String>> entries = headers.entrySet();
            for (Map.Entry<String, String> entry : entries) {
                conn.setRequestProperty(entry.getKey(), entry.getValue());
            }
        }
        // Connects here, so a refused connection is retried by the caller, with or without a body.
        conn.connect();
        // A null body sends nothing; an empty body still opens the output stream and writes zero
        // bytes.
        if (body != null) {
            OutputStream outputStream = conn.getOutputStream();
            // Encoded with the config charset, UTF-8 unless the caller set another.
            outputStream.write(body.getBytes(httpConfig.getCharset()));
            outputStream.flush();
        }
        return conn;
    }

}
