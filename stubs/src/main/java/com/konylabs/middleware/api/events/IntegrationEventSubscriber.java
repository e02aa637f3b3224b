// Stand-in for the host API: marks an EventSubscriber and names its topics.
package com.konylabs.middleware.api.events;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface IntegrationEventSubscriber {
	String[] topics();
}
