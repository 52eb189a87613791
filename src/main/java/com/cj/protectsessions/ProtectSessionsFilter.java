/*
 * Ties each HTTP session to the client address that first used it, and invalidates the session
 * when a request comes from a different address. doFilter stores the current address in a session
 * attribute the first time it sees the session, then compares later requests against it. A
 * mismatch invalidates the session and then passes the request on, redirects it or forwards it,
 * depending on the "redirect" init parameter. setFilterConfig only configures while no_init is
 * still true, so it has no effect after init or an earlier call.
 */
package com.cj.protectsessions;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class ProtectSessionsFilter implements Filter, ProtectSessions {
	private FilterConfig config;
	/**
	 * Stays true until init or setFilterConfig stores a config.
	 */
	private boolean no_init = true;

	@Override
	public void init(FilterConfig config) throws ServletException {
		this.config = config;
		no_init = false;
		System.out.println(CPR + " " + VERSION);
		initRoute();
	}

	@Override
	public void destroy() {
		this.config = null;
	}

	public FilterConfig getFilterConfig() {
		return config;
	}

	public void setFilterConfig(FilterConfig config) {
		if (this.no_init) {
			this.no_init = false;
			this.config = config;
			System.out.println(CPR + " " + VERSION);
			initRoute();
		}
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response,
			FilterChain chain) throws IOException, ServletException {
		HttpSession session;
		HttpServletRequest req = (HttpServletRequest) request;
		// Passing false creates no session here, so requests without a session pass through
		// unchecked.
		session = req.getSession(false);
		ServletContext sc = config.getServletContext();
		if (session == null) {
			chain.doFilter(request, response);
		} else { // session != null
			String init_value = (String) session
					.getAttribute(PROTECTSESSIONSFILTER);
			String incoming_addr = req.getRemoteAddr();
			// The first request seen on a session records its own address, so it always matches
			// below.
			if (init_value == null) {
				session.setAttribute(PROTECTSESSIONSFILTER, incoming_addr);
				init_value = incoming_addr;
			}
			if (init_value.equals(incoming_addr)) {
				chain.doFilter(request, response);
			} else {
				HttpServletResponse res = (HttpServletResponse) response;
				String redirect = config.getInitParameter(REDIRECT);
				// With no redirect parameter, the request still continues down the chain, but the
				// session is already gone.
				session.invalidate();
				if (redirect == null) {
					chain.doFilter(request, response);
				} else {
					// Absolute URLs whose scheme starts with HTTP go to the client; any other
					// value is forwarded as a path inside this context.
					if (isRedirect(redirect)) {
						res.sendRedirect(redirect);
					} else {
						RequestDispatcher rd = sc.getRequestDispatcher(redirect);
						rd.forward(request, response);
					}
				}
			}
		}
	}

	public void initRoute() {
		String redir = config.getInitParameter(REDIRECT);
		if (redir == null) {
			System.out
					.println("Session Life Time filter: could not get an initial parameter "
							+ REDIRECT);
		}
	}

	private boolean isRedirect(String redirect) {
		int end_prt = redirect.indexOf(":");
		if (end_prt <= 0)
			return false;
		String protocol = redirect.substring(0, end_prt).toUpperCase();
		return protocol.startsWith("HTTP");
	}

}
