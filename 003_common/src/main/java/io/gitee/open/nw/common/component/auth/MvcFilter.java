/*
 * Servlet filter that authorizes each request through PermissionChecker. The rules it checks
 * depend on whether the session holds a user. Either way, a refused request throws before the
 * chain runs, so the controller is never reached.
 */
package io.gitee.open.nw.common.component.auth;

import io.gitee.open.nw.common.base.AppContext;
import io.gitee.open.nw.common.base.BaseFilter;
import io.gitee.open.nw.common.base.BizException;
import io.gitee.open.nw.common.base.ResultEnum;
import io.gitee.open.nw.common.util.AuthUtil;

import jakarta.annotation.Resource;
import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

import java.io.IOException;
import java.util.Arrays;

public class MvcFilter extends BaseFilter {

    @Resource
    private PermissionChecker permissionChecker;

    public MvcFilter() {
        // The base filter gets two lists: static file suffixes and API-doc paths.
        super(Arrays.asList(
                ".css", ".html", ".jsp", ".js", ".png", ".ico", ".jpg"
        ), Arrays.asList(
                "/v3/api-docs/swagger-config", "v3/api-docs"
        ));
    }

    @Override
    protected void doRealFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException {
        HttpServletRequest request = (HttpServletRequest) servletRequest;
        // false means no session is created for anonymous requests, so session may be null here.
        HttpSession session = request.getSession(false);
        Object userInfo = AuthUtil.userInfo(session);
        if (userInfo != null) {
            // The user is stored before the check, so later code in the request can read it, such
            // as the JSON value filter that picks an SM4 key.
            AppContext.getContext().setUser(userInfo);
            if (!permissionChecker.checkAuth(userInfo, request.getMethod(), request.getRequestURI())) {
                throw new BizException(ResultEnum.AUTH_LACK_ERROT);
            }
            filterChain.doFilter(servletRequest, servletResponse);

        } else {
            // With no user, only the public rules apply. A refusal here reports a login error
            // instead of a lack of permission.
            if (!permissionChecker.checkUnLoginAuth(request.getMethod(), request.getRequestURI())) {
                throw new BizException(ResultEnum.AUTH_LOGIN_ERROR);
            }
            filterChain.doFilter(servletRequest, servletResponse);
        }
    }


}
