package com.minetra.spring;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * Ensures xDB transactions will not be commited until all models and views are built, ie
 * probably until whatever is responding to the servlet request has ended.
 */
public class CloseMinetraSessionAfterViewFilter extends OncePerRequestFilter {

	private static final String DEFAULT_TRANSACTION_MANAGER_BEAN_NAME = "transactionManager";


	private String transactionManagerBeanName = DEFAULT_TRANSACTION_MANAGER_BEAN_NAME;


	public void setTransactionManagerBeanName(String transactionManagerBeanName) {
		this.transactionManagerBeanName = transactionManagerBeanName;
	}

	protected String getTransactionManagerBeanName() {
		return this.transactionManagerBeanName;
	}

	@Override
	protected void doFilterInternal(
			HttpServletRequest request, HttpServletResponse response, FilterChain filterChain)
			throws ServletException, IOException {

		logger.debug("filtering session in view");

		// bindTransactionForManualClose throws if a transaction is already bound to this thread.
		// The filter must therefore run before any transactional code in the request.
		MinetraTransactionManager tm = lookupTransactionManager();
		/*
		 *  set the transaction to 'manually manage, ie committed manually in close' 
		 */
		MinetraTransactionManager.MinetraTransaction tx = tm.bindTransactionForManualClose();
		try {
			filterChain.doFilter(request, response);
		} finally {
			// In finally, so the deferred commit or rollback and the session return happen even
			// when the chain throws.
			tm.manualClose(tx);
		}
	}

	/**
	 * Look up the MinetraTransactionManager bean in the web application context.
	 */
	protected MinetraTransactionManager lookupTransactionManager() {
		// Throws IllegalStateException when no web application context is registered for this
		// servlet context.
		WebApplicationContext wac = WebApplicationContextUtils.getRequiredWebApplicationContext(getServletContext());
		return wac.getBean(getTransactionManagerBeanName(), MinetraTransactionManager.class);
	}
}
