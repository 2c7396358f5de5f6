/*
 * Keeps one transaction bound to the request thread for the whole request, including view
 * rendering. Before the chain runs, the filter asks the transaction manager bean to bind a
 * close-after-view transaction. In a finally block after the chain, afterView() commits or rolls
 * back and returns the session, even when the chain throws. The manager is found in the web
 * application context by bean name.
 */
package com.minetra.spring;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;
import org.springframework.web.filter.OncePerRequestFilter;

public class CloseMinetraSessionAfterViewFilter extends OncePerRequestFilter {
	
	/**
	 * Default name of the bean defining the {@link MinetraTransactionManager}.
	 */
	private static final String DEFAULT_TRANSACTION_MANAGER_BEAN_NAME = "transactionManager";

	/**
	 * Defaults to "transactionManager"; the setter lets configuration name a different bean.
	 */
	private String transactionManagerBeanName = DEFAULT_TRANSACTION_MANAGER_BEAN_NAME;
	
	public void setTransactionManagerBeanName(String transactionManagerBeanName) {
		this.transactionManagerBeanName = transactionManagerBeanName;
	}		
	
	protected String getTransactionManagerBeanName() {
		return transactionManagerBeanName;
	}	
		
	protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response,
									FilterChain filterChain) throws ServletException, IOException {

		logger.debug("filtering session in view");
		
		// Looked up on every request instead of being cached in the filter.
		MinetraTransactionManager transactionManager = lookupTransactionManager();
		// Throws IllegalStateException if a transaction is already bound to this thread.
		MinetraTransactionManager.MinetraTransaction transaction = transactionManager.bindTransactionForCloseAfterView();
		
		try {
			filterChain.doFilter(request, response);
		}
		finally {
			// Runs even if a handler or view throws, so the session always goes back to the pool.
			transactionManager.afterView(transaction);			
		}
		
	}
		
	protected MinetraTransactionManager lookupTransactionManager() {
		// Throws IllegalStateException when no root web application context is registered.
		WebApplicationContext wac = WebApplicationContextUtils.getRequiredWebApplicationContext(getServletContext());
		return wac.getBean(getTransactionManagerBeanName(), MinetraTransactionManager.class);
	}

}
