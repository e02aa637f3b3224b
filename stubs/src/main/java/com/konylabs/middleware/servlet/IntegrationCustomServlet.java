// Stand-in for the host API: marks a servlet served at /services/{urlPatterns}.
package com.konylabs.middleware.servlet;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface IntegrationCustomServlet {
	String[] urlPatterns();
}
