/*
 * Builds the list of configuration keys the connector expects, creating each Attribute from its
 * key and null as the second argument. It reads no values itself.
 */
package com.fendenor.sca.hid.wrapper;

import com.fendenor.event.provider.Attribute;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InitAttributeLoader {

	private static final Logger LOGGER = LoggerFactory.getLogger(InitAttributeLoader.class.getName());
	/**
	 * This field is replaced on each call, so every call returns a new list and leaves earlier
	 * lists unchanged.
	 */
	private static List<Attribute> attributes;

	/* Load all the required Attributes list */
	public static List<Attribute> getIdpAttributesFromEnvironment() {
		attributes = new ArrayList<Attribute>();
		Attribute clientId = new Attribute("SCA_CLIENT_ID", null);
		Attribute clientSecret = new Attribute("SCA_CLIENT_SECRET", null);

		Attribute isCloudOrg = new Attribute("IS_SCA_CLOUD_ORG", null);

		Attribute orgAdminClientId = new Attribute("SCA_ORG_ADMIN_CLIENT_ID", null);
		Attribute orgAdminClientSecret = new Attribute("SCA_ORG_ADMIN_CLIENT_SECRET", null);

		Attribute baseIdpEndpoint = new Attribute("SCA_BASE_IDP_URL", null);
		Attribute baseScimEndpoint = new Attribute("SCA_BASE_SCIM_URL", null);
		Attribute activationCodePolicy =  new Attribute("SCA_ACT_CODE_AUTHENTICATOR_CODE",null);
		Attribute scaUserGroups =  new Attribute("SCA_USER_GROUP_CODE",null);
		Attribute scaScimCallsLogLevel = new Attribute("SCA_SCIM_CALLS_LOG_LEVEL", null);
		Attribute scaPIExtension = new Attribute("SCA_PI_EXTENSION",null);

		/* Add all the attributes to the list */
		attributes.add(clientId);
		// The list order follows these add calls: client credentials, the cloud flag, org admin
		// credentials, the two base URLs, then the code policy, user group, log level and
		// extension keys. That makes eleven entries in all.
		attributes.add(clientSecret);
		attributes.add(isCloudOrg);
		attributes.add(orgAdminClientId);
		attributes.add(orgAdminClientSecret);
		attributes.add(baseIdpEndpoint);
		attributes.add(baseScimEndpoint);
		attributes.add(activationCodePolicy);
		attributes.add(scaUserGroups);
		attributes.add(scaScimCallsLogLevel);
		attributes.add(scaPIExtension);
		
		// The logged text is whatever Attribute's toString gives, and only seven of the eleven
		// entries are logged.
		LOGGER.debug("Client Id is: " + clientId);
		LOGGER.debug("Client secret is: " + clientSecret);
		LOGGER.debug("Base Idp endpoint is: " + baseIdpEndpoint);
		LOGGER.debug("Base scim endpoint is: " + baseScimEndpoint);
		LOGGER.debug("Is Cloud Organization ?: " + isCloudOrg);
		LOGGER.debug("Org Admin Client Id: " + orgAdminClientId);
		LOGGER.debug("Org Admin Client Secret: " + orgAdminClientSecret);

		return attributes;
	}

}
