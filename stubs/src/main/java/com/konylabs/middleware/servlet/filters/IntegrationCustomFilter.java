// Stand-in for the host API: marks a filter applied at /services/{urlPatterns}, lower filterOrder first.
package com.konylabs.middleware.servlet.filters;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface IntegrationCustomFilter {
	int filterOrder();

	String[] urlPatterns();
}
