// Stand-in for the host API: gives the services manager outside an operation (global, or for a servlet request).
package com.konylabs.middleware.api;

import com.konylabs.middleware.exceptions.MiddlewareException;

import javax.servlet.http.HttpServletRequest;

public class ServicesManagerHelper {

	public static ServicesManager getServicesManager() throws MiddlewareException {
		return new ServicesManager(null);
	}

	public static ServicesManager getServicesManager(HttpServletRequest request) {
		return new ServicesManager(IdentityHandler.fromToken(request.getHeader("X-Kony-Authorization")));
	}
}
