/*
 * Catches a request for the start page and forwards it to the language-specific page of the admin
 * application, found from the browser's preferred locale. It forwards only when such a page exists
 * in the servlet context. Otherwise it passes the request on unchanged.
 */
package com.minetra.adminclient.servlet;

import java.io.IOException;
import java.util.Locale;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/**
 * Serves the start page of the web admin application in the language of the browser:
 * /admin/index_LANG.html where the application holds one for that language, else the page asked
 * for.
 */
public class AdminLanguageFilter implements Filter {

    private FilterConfig config;

    @Override
    public void init(FilterConfig filterConfig) {
        this.config = filterConfig;
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        Locale locale = request.getLocale();
        // The filter is passed through when init has not run, when there is no locale or when the
        // locale has no language.
        if (config != null && locale != null && !locale.getLanguage().isEmpty()) {
            // For a browser that prefers French, the language is "fr" and the page is
            // "/admin/index_fr.html".
            String page = "/admin/index_" + locale.getLanguage() + ".html";
            // A null resource means the application holds no page for that language, so the
            // request continues down the chain.
            if (config.getServletContext().getResource(page) != null) {
                request.getRequestDispatcher(page).forward(request, response);
                // The chain is not continued after a forward, because the forwarded page has
                // already produced the response.
                return;
            }
        }
        chain.doFilter(request, response);
    }

    @Override
    public void destroy() {
    }
}
