/*
 * Reads a named server property through the middleware's configurable-parameters helper. Three
 * overloads differ only in where the ServicesManager comes from: the request, the caller, or the
 * static lookup. Each logs a lookup failure and returns null instead of throwing.
 */
package com.fendenor.sca.onboarding.util;

import com.konylabs.middleware.api.ConfigurableParametersHelper;
import com.konylabs.middleware.api.ServicesManager;
import com.konylabs.middleware.api.ServicesManagerHelper;
import com.konylabs.middleware.controller.DataControllerRequest;
import com.konylabs.middleware.exceptions.MiddlewareException;
import com.konylabs.middleware.registry.AppRegistryException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EnvironmentConfigurationHandler {

	private static final Logger LOG = LoggerFactory.getLogger(EnvironmentConfigurationHandler.class);

	/**
	 * Only AppRegistryException is caught here, so any other exception from the request's services
	 * manager reaches the caller.
	 */
	public static String getValue(String key,
			DataControllerRequest requestInstance) {

		ConfigurableParametersHelper configurableParametersHelper;
		try {
			ServicesManager serviceManager = requestInstance.getServicesManager();
			configurableParametersHelper = serviceManager.getConfigurableParametersHelper();
			String propertyValue = configurableParametersHelper
					.getServerProperty(key);
			return propertyValue;
		} catch (AppRegistryException e) {
			LOG.error("Error occured in fetching server property -->" + e);
		}
		return null;

	}

	/**
	 * Catches every Exception, so a null serviceManager also ends in a logged error and a null
	 * result.
	 */
	public static String getValue(String key, ServicesManager serviceManager) {
		try {
			ConfigurableParametersHelper configurableParametersHelper = serviceManager
					.getConfigurableParametersHelper();
			String propertyValue = configurableParametersHelper
					.getServerProperty(key);
			return propertyValue;
		} catch (Exception exception) {
			LOG.error("Error while reading the property " + exception.getMessage());
		}
		return null;
	}

	/**
	 * Needs no request, which lets code outside a service call, such as JWTValidationUtil, read
	 * SCA_CLIENT_ID.
	 */
	public static String getValue(String key) {
		try {
			ServicesManager serviceManager = ServicesManagerHelper.getServicesManager();
			ConfigurableParametersHelper configurableParametersHelper = serviceManager
					.getConfigurableParametersHelper();
			return configurableParametersHelper.getServerProperty(key);
		} catch (AppRegistryException e) {
			LOG.error("Error occured in fetching server property -->" + e);
		} catch (MiddlewareException e) {
			LOG.error("Error occured in fetching server property -->" + e);
		}
		return null;
	}
	
}
