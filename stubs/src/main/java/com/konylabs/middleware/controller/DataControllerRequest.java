// Stand-in for the host API: the request an operation and its processors see (inputs, headers, attributes, session).
package com.konylabs.middleware.controller;

import com.konylabs.middleware.api.ServicesManager;
import com.konylabs.middleware.session.Session;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

public class DataControllerRequest {
	private final Map<String, String> params = new LinkedHashMap<>();
	private final Map<String, Object> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
	private final Map<String, Object> attributes = new ConcurrentHashMap<>();
	private final Session session;
	private final ServicesManager servicesManager;

	public DataControllerRequest(Map<String, ?> inputs, Map<String, ?> headers, Session session,
			ServicesManager servicesManager) {
		if (inputs != null) {
			inputs.forEach((k, v) -> params.put(k, v == null ? null : v.toString()));
		}
		if (headers != null) {
			headers.forEach((k, v) -> this.headers.put(k, v == null ? null : v.toString()));
		}
		this.session = session;
		this.servicesManager = servicesManager;
	}

	public String getParameter(String name) {
		return params.get(name);
	}

	/** The request params (inputs and those added by processors). */
	public Map<String, String> getParameters() {
		return params;
	}

	public void addRequestParam_(String name, String value) {
		params.put(name, value);
	}

	public String getHeader(String name) {
		Object v = headers.get(name);
		return v == null ? null : v.toString();
	}

	public Map<String, Object> getHeaderMap() {
		return headers;
	}

	public Object getAttribute(String name) {
		return attributes.get(name);
	}

	public void setAttribute(String name, Object value) {
		if (value == null) {
			attributes.remove(name);
		} else {
			attributes.put(name, value);
		}
	}

	public Iterator<String> getAttributeNames() {
		return attributes.keySet().iterator();
	}

	public Session getSession() {
		return session;
	}

	public ServicesManager getServicesManager() {
		return servicesManager;
	}
}
