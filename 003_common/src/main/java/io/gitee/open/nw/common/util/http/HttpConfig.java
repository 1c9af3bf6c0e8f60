/*
 * Holds optional per-request settings with Lombok accessors; HttpUtil fills any field left null
 * with a default before use.
 */
package io.gitee.open.nw.common.util.http;

import java.net.Proxy;
import java.nio.charset.Charset;

import lombok.Data;

@Data
public class HttpConfig {
    private Proxy proxy;
    private Charset charset;
    private Integer connectTime;
    private Integer readTime;
    private Boolean enableLog;
}
