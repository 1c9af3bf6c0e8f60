/*
 * A plain mutable holder for a method rule and a URL rule, both strings with no checks on their
 * values.
 */
package io.gitee.open.nw.web.base;

/**
 * 请求规则
 */
@SuppressWarnings("unused")
public class RequestRule {
    /**
     * 方法规则
     */
    private String methodRule;
    /**
     * url规则
     */
    private String urlRule;

    public String getMethodRule() {
        return methodRule;
    }

    public void setMethodRule(String methodRule) {
        this.methodRule = methodRule;
    }

    public String getUrlRule() {
        return urlRule;
    }

    public void setUrlRule(String urlRule) {
        this.urlRule = urlRule;
    }

}
