/*
 * Sends the browser from the web application's root to its admin pages with an HTTP redirect. All
 * other paths go on down the filter chain. It assumes HTTP requests and responses.
 */
package com.minetra.adminclient.servlet;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Redirects a request for the root of the web server to the web admin application; every other
 * request passes on.
 */
public class RedirectToAdminFilter implements Filter {

    @Override
    public void init(FilterConfig filterConfig) {
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        HttpServletRequest httpRequest = (HttpServletRequest) request;
        // Strips the context path so the test works at any deployment path; with context "/app",
        // the URI "/app/" gives "/" and "/app" gives "".
        String path = httpRequest.getRequestURI().substring(httpRequest.getContextPath().length());
        // Both forms of the root redirect to the context path plus "/admin/", here "/app/admin/".
        if (path.isEmpty() || "/".equals(path)) {
            ((HttpServletResponse) response).sendRedirect(httpRequest.getContextPath() + "/admin/");
        } else {
            chain.doFilter(request, response);
        }
    }

    @Override
    public void destroy() {
    }
}
