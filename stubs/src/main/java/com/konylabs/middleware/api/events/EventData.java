// Stand-in for the host API: one published event (its topic and data).
package com.konylabs.middleware.api.events;

public class EventData {
	private final String topic;
	private final Object data;

	public EventData(String topic, Object data) {
		this.topic = topic;
		this.data = data;
	}

	public Object getData() {
		return data;
	}
}
