// Stand-in host: the event bus; @IntegrationEventSubscriber classes receive what is published on their topics.
package stubhost;

import com.konylabs.middleware.api.events.EventData;
import com.konylabs.middleware.api.events.EventSubscriber;
import com.konylabs.middleware.api.events.IntegrationEventSubscriber;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Events {
	private static final Logger LOG = LoggerFactory.getLogger(Events.class);
	private static final Map<String, List<EventSubscriber>> SUBSCRIBERS = new ConcurrentHashMap<>();

	private static boolean scanned;

	/** Subscribes every @IntegrationEventSubscriber class under com.fendenor, once. */
	private static synchronized void scan() {
		if (scanned) {
			return;
		}
		scanned = true;
		try {
			for (Class<?> type : ClassPath.classes("com.fendenor")) {
				IntegrationEventSubscriber annotation = type.getAnnotation(IntegrationEventSubscriber.class);
				if (annotation != null && EventSubscriber.class.isAssignableFrom(type)) {
					EventSubscriber subscriber = (EventSubscriber) type.getDeclaredConstructor().newInstance();
					for (String topic : annotation.topics()) {
						SUBSCRIBERS.computeIfAbsent(topic, t -> new CopyOnWriteArrayList<>()).add(subscriber);
						LOG.info("{} subscribes to {}", type.getName(), topic);
					}
				}
			}
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Hands the data to every subscriber of the topic, in this thread; returns how many received it. */
	public static int publish(String topic, Object data) {
		scan();
		List<EventSubscriber> subscribers = SUBSCRIBERS.getOrDefault(topic, List.of());
		LOG.info("Event on {} for {} subscriber(s)", topic, subscribers.size());
		for (EventSubscriber subscriber : subscribers) {
			try {
				subscriber.onEvent(new EventData(topic, data));
			} catch (RuntimeException e) {
				LOG.error("Subscriber {} failed on {}", subscriber.getClass().getName(), topic, e);
			}
		}
		return subscribers.size();
	}
}
