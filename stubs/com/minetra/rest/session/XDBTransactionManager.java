/*
 * Servlet Filter: init and destroy do nothing, and doFilter just calls the chain.
 */
package com.minetra.rest.session;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/**
 * STAND-IN: the REST layer (its resources, com.minetra.rest.Config, and the session and
 * transaction handling of its requests) is not part of this source. The server registers this
 * filter on /federation/*; this stand-in passes each request on unchanged.
 */
public class XDBTransactionManager implements Filter {

    @Override
    public void init(FilterConfig filterConfig) {
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        chain.doFilter(request, response);
    }

    @Override
    public void destroy() {
    }
}
