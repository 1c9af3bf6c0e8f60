/*
 * Base servlet filter that passes a request straight down the chain when its servlet path ends
 * with a listed suffix or contains a listed fragment. Every other request goes to the subclass's
 * doRealFilter. Either list may be null, which turns that check off.
 */
package io.gitee.open.nw.common.base;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;
import java.util.List;

import org.springframework.boot.web.servlet.filter.OrderedFilter;

public abstract class BaseFilter implements OrderedFilter {
    private final List<String> whiteList;
    private final List<String> suffixList;

    public BaseFilter(List<String> suffixList, List<String> whiteList) {
        this.suffixList = suffixList;
        this.whiteList = whiteList;
    }

    protected abstract void doRealFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException;

    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException {
        HttpServletRequest request = (HttpServletRequest) servletRequest;
        String servletPath = request.getServletPath();
        // Suffix checks use endsWith but whitelist checks use contains, so a fragment such as
        // "druid" matches anywhere in the path, e.g. "/x/druid/y".
        if (isStaticResource(servletPath) || isWhiteResource(servletPath)) {
            filterChain.doFilter(servletRequest, servletResponse);
        } else {
            this.doRealFilter(servletRequest, servletResponse, filterChain);
        }
    }

    @Override
    public int getOrder() {
        // Default position among ordered filters, where lower values run first; subclasses
        // override it.
        return 0;
    }

    private boolean isStaticResource(String path) {
        if (suffixList == null) {
            return false;
        }
        for (String suffix : suffixList) {
            if (path.endsWith(suffix)) {
                return true;
            }
        }
        return false;
    }

    private boolean isWhiteResource(String path) {
        if (whiteList == null) {
            return false;
        }
        for (String fragment : whiteList) {
            if (path.contains(fragment)) {
                return true;
            }
        }
        return false;
    }
}
