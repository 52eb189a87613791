/*
 * Tests, using Mockito mocks, a filter that stores the client address in a session attribute on
 * the first request and invalidates the session when a later request comes from a different
 * address. Each filter is built through init with a config whose redirect init parameter picks
 * what happens after invalidation: an http or https URL is redirected to, any other value is
 * forwarded through the context's dispatcher, and null passes the request down the chain. The
 * response, chain and dispatcher mocks are fields shared by every filter in a test, so
 * verification counts add up across those filters.
 */
package com.cj.protectsessions;

import static org.junit.Assert.assertSame;
import static org.mockito.Mockito.*;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.junit.Test;
import org.mockito.InOrder;

public class ProtectSessionsFilterTest {
	private final HttpServletResponse res = mock(HttpServletResponse.class);
	private final FilterChain chain = mock(FilterChain.class);
	private final RequestDispatcher rd = mock(RequestDispatcher.class);

	/**
	 * The dispatcher is stubbed only for this exact redirect string, so a forward can be verified
	 * only if the filter asks the context for that same path.
	 */
	private FilterConfig config(String redirect) {
		FilterConfig config = mock(FilterConfig.class);
		ServletContext sc = mock(ServletContext.class);
		when(config.getServletContext()).thenReturn(sc);
		when(config.getInitParameter(ProtectSessions.REDIRECT)).thenReturn(redirect);
		when(sc.getRequestDispatcher(redirect)).thenReturn(rd);
		return config;
	}

	private ProtectSessionsFilter filter(String redirect) throws Exception {
		ProtectSessionsFilter filter = new ProtectSessionsFilter();
		filter.init(config(redirect));
		return filter;
	}

	/** A session already bound to addr, or to none. */
	private HttpSession session(String addr) {
		HttpSession session = mock(HttpSession.class);
		// Passing null stubs a session that no address has been bound to yet.
		when(session.getAttribute(ProtectSessions.PROTECTSESSIONSFILTER)).thenReturn(addr);
		return session;
	}

	private HttpServletRequest request(HttpSession session, String addr) {
		HttpServletRequest req = mock(HttpServletRequest.class);
		// Only getSession(false) is stubbed, so the first test can check that the filter never
		// creates a session.
		when(req.getSession(false)).thenReturn(session);
		when(req.getRemoteAddr()).thenReturn(addr);
		return req;
	}

	@Test
	public void requestWithoutSessionPassesAndGetsNone() throws Exception {
		HttpServletRequest req = request(null, "127.0.0.1");
		filter("/index.jsp").doFilter(req, res, chain);
		verify(chain).doFilter(req, res);
		verify(req, never()).getSession();
		verify(req, never()).getSession(true);
	}

	@Test
	public void firstRequestBindsAddressAndSameAddressKeepsSession() throws Exception {
		HttpSession session = session(null);
		HttpServletRequest req = request(session, "127.0.0.1");
		ProtectSessionsFilter filter = filter("/index.jsp");
		filter.doFilter(req, res, chain);
		verify(session).setAttribute(ProtectSessions.PROTECTSESSIONSFILTER, "127.0.0.1");
		// The mock does not keep values passed to setAttribute, so the stored address is stubbed
		// by hand before the second request.
		when(session.getAttribute(ProtectSessions.PROTECTSESSIONSFILTER)).thenReturn("127.0.0.1");
		filter.doFilter(req, res, chain);
		verify(chain, times(2)).doFilter(req, res);
		verify(session, never()).invalidate();
	}

	@Test
	public void changedAddressInvalidatesThenRedirectsForwardsOrPasses() throws Exception {
		HttpSession session = session("127.0.0.1");
		HttpServletRequest req = request(session, "127.0.0.2");
		// One InOrder over all four mocks requires each invalidate to come before its redirect,
		// forward or chain call. The final check then shows no unverified calls were made on them.
		InOrder order = inOrder(session, res, rd, chain);
		filter("http://localhost/expired").doFilter(req, res, chain);
		order.verify(session).invalidate();
		order.verify(res).sendRedirect("http://localhost/expired");
		filter("/expired.jsp").doFilter(req, res, chain);
		order.verify(session).invalidate();
		order.verify(rd).forward(req, res);
		filter(null).doFilter(req, res, chain);
		order.verify(session).invalidate();
		order.verify(chain).doFilter(req, res);
		order.verifyNoMoreInteractions();
	}

	@Test
	public void onlyHttpSchemesRedirect() throws Exception {
		HttpServletRequest req = request(session("127.0.0.1"), "127.0.0.2");
		// The value "/a:b" contains a colon but has no http scheme, so it is forwarded like the
		// ftp URL. That gives two forwards and exactly one redirect, the https one.
		for (String redirect : new String[] { "https://localhost/x", "/a:b", "ftp://localhost/x" })
			filter(redirect).doFilter(req, res, chain);
		verify(res).sendRedirect("https://localhost/x");
		verify(res).sendRedirect(anyString());
		verify(rd, times(2)).forward(req, res);
	}

	@Test
	public void setFilterConfigAfterAnotherFilterWasInitialised() throws Exception {
		// A filter initialised with a null redirect comes first, yet the new instance still
		// forwards, so it uses its own config. Setting null afterwards does not clear the config
		// already set.
		filter(null);
		ProtectSessionsFilter filter = new ProtectSessionsFilter();
		FilterConfig config = config("/expired.jsp");
		filter.setFilterConfig(config);
		filter.setFilterConfig(null);
		assertSame(config, filter.getFilterConfig());
		HttpServletRequest req = request(session("127.0.0.1"), "127.0.0.2");
		filter.doFilter(req, res, chain);
		verify(rd).forward(req, res);
	}
}
