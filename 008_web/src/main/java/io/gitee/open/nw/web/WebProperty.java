/*
 * Holds the web module's switches, read as Spring property placeholders: API docs on, filter
 * logging on, log length limit 0 and long-to-string JSON output on unless configured otherwise.
 */
package io.gitee.open.nw.web;

import lombok.Data;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

@ConfigurationProperties(prefix = "nw.web")
@Data
@Component
public class WebProperty {
    /**
     * 文档显示开关
     */
    @Value("${nw.web.doc.enable:true}")
    private boolean enableDoc;
    /**
     * 过滤器日志开关
     */
    @Value("${nw.web.log.enable:true}")
    private boolean enableFilterLog;
    /**
     * 日志输出限制长度
     */
    @Value("${nw.web.log.max-length:0}")
    private int maxLogLength;

    /**
     * JSON 长整形 转string 输出方式
     */
    @Value("${nw.web.json.long-to-string:true}")
    private boolean jsonLongToString;
}
