// Stand-in for the host API: receives the events of the topics named in @IntegrationEventSubscriber.
package com.konylabs.middleware.api.events;

public interface EventSubscriber {
	void onEvent(EventData eventData);
}
