/*
 * Settings holder for one documentation group; Lombok @Data generates its accessors, equals and
 * hashCode.
 */
package io.gitee.open.nw.web.doc;

import io.gitee.open.nw.web.base.RequestRule;

import java.util.List;

import lombok.Data;

/**
 * 文档分组：分组名、显示名和保留接口的请求规则（null 保留全部）
 */
@Data
public class DocGroup {
    private String group;
    private String displayName;
    private List<RequestRule> requestRules;
}
