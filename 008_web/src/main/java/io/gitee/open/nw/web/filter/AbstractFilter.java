/*
 * Gives filters a common entry that lets static files and whitelisted paths through untouched.
 * Only other requests reach the subclass's doRealFilter, which must continue or end the chain
 * itself. Both checks look at the servlet path only.
 */
package io.gitee.open.nw.web.filter;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;
import java.util.List;

import org.springframework.boot.web.servlet.filter.OrderedFilter;

/**
 * 模板过滤器, 需要实现doRealFilter方法, 在doRealFilter所需静态资源可放行
 */
public abstract class AbstractFilter implements OrderedFilter {

    /**
     * Substrings; a path containing any of them skips doRealFilter. A null list disables this
     * check.
     */
    private final List<String> whiteList;
    /**
     * Endings such as ".js"; a path ending in any of them skips doRealFilter. A null list disables
     * this check.
     */
    private final List<String> suffixList;

    public AbstractFilter(List<String> suffixList, List<String> whiteList) {
        this.suffixList = suffixList;
        this.whiteList = whiteList;
    }

    protected abstract void doRealFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException;

    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException {
        HttpServletRequest request = (HttpServletRequest) servletRequest;
        String servletPath = request.getServletPath();
        // A bypassed request goes straight down the chain, so none of doRealFilter's work happens
        // for it.
        if (isStaticResource(servletPath) || isWhiteResource(servletPath)) {
            filterChain.doFilter(servletRequest, servletResponse);
            return;
        }
        doRealFilter(servletRequest, servletResponse, filterChain);
    }

    @Override
    public int getOrder() {
        // Default position for subclasses that do not choose their own order.
        return 0;
    }

    private boolean isStaticResource(String servletPath) {
        if (suffixList == null) return false;
        for (String suffix : suffixList) {
            // The match is on the path's end, so "/static/app.js" ends with ".js" and is let
            // through.
            if (servletPath.endsWith(suffix)) {
                return true;
            }
        }
        return false;
    }

    private boolean isWhiteResource(String servletPath) {
        if (whiteList == null) return false;
        for (String fragment : whiteList) {
            // The match is on a substring anywhere in the path, so "v3/api-docs" also matches
            // "/x/v3/api-docs/g".
            if (servletPath.contains(fragment)) {
                return true;
            }
        }
        return false;
    }
}
