/*
 * Guards the CIBA callback servlet with a single-use bearer token. The token after "Bearer " is
 * trimmed and looked up in the result cache. A non-blank stored value lets the request through
 * after the entry is removed, so replaying the same token gets a 401. A missing or non-Bearer
 * header raises a ServletException, and a cache failure becomes a 500.
 */
package com.fendenor.ciba.services;

import com.konylabs.middleware.api.ServicesManagerHelper;
import com.konylabs.middleware.servlet.filters.IntegrationCustomFilter;

import java.io.IOException;
import java.util.Objects;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@IntegrationCustomFilter(filterOrder = 102, urlPatterns = "CIBAStatusCallBackHTTPEndpoint")
public class CIBAStatusCallBackHTTPEndpointFilter implements Filter {

	private static final Logger LOG = LoggerFactory.getLogger(CIBAStatusCallBackHTTPEndpointFilter.class);

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
		//Nothing to init
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
			throws IOException, ServletException {
		HttpServletRequest httpRequest = (HttpServletRequest) request;
		HttpServletResponse httpResponse = (HttpServletResponse) response;

		// Authorization Header
		String authHeader = httpRequest.getHeader("Authorization");
		LOG.debug("Authorization Request Header present --> {}", authHeader != null);

		// The prefix check is case-sensitive and needs the trailing space, so "bearer x" or a bare
		// "Bearer" is rejected.
		if (authHeader != null && authHeader.startsWith("Bearer ")) {

			// 7 is the length of "Bearer ", so "Bearer  abc " gives " abc ", which trimming turns
			// into "abc".
			String token = authHeader.substring(7);
			try {
				if (token != null) {
					token = token.trim();
				}
				// Read the token from cache
				String storedToken = Objects.toString(
						ServicesManagerHelper.getServicesManager(httpRequest).getResultCache().retrieveFromCache(token),
						null);

				// Blank covers both a missing cache entry and an empty stored string.
				if (StringUtils.isBlank(storedToken)) {
					LOG.debug("Invalid Bearer token in Authorization header ....");
					httpResponse.sendError(HttpServletResponse.SC_UNAUTHORIZED,
							"Invalid Bearer token in Authorization header");
				} else {
					// Perform this to prevent reuse of the same token multiple
					// times
					ServicesManagerHelper.getServicesManager(httpRequest).getResultCache().removeFromCache(token);
					LOG.debug("Continuing middleware servlet chain execution....");
					// The token is removed before the servlet runs, so it is spent even if the
					// callback then fails.
					chain.doFilter(request, response);
				}

			} catch (Exception e) {
				LOG.error("Error occurred while retrieving the client notification token from result cache", e);
				httpResponse.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
			}
		} else {
			// Thrown rather than sent as an error response, so the container picks the resulting
			// status.
			throw new ServletException("Missing or invalid Authorization header.");
		}

	}

	@Override
	public void destroy() {

	}

}
