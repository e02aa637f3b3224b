// Stand-in for the host API: the in-memory result cache shared by all requests.
package com.konylabs.middleware.api;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ResultCache {
	static final ResultCache INSTANCE = new ResultCache();
	private final Map<String, Object> entries = new ConcurrentHashMap<>();

	public void insertIntoCache(String key, Object value) {
		if (value == null) {
			entries.remove(key);
		} else {
			entries.put(key, value);
		}
	}

	public Object retrieveFromCache(String key) {
		return key == null ? null : entries.get(key);
	}

	public void removeFromCache(String key) {
		if (key != null) {
			entries.remove(key);
		}
	}
}
