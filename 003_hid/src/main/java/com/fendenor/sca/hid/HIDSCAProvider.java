/*
 * Exposes the HID integration through the SCA provider interface: it names the provider, supplies
 * its initialisation attributes and capabilities, and opens connections through HIDConnection.
 * Create, update and search each pick an SCAUtil helper from a resource type URN, delete picks one
 * from the first filter's attribute, and the connection is passed through to the helper. A request
 * that matches no branch returns null from create, update and search and does nothing in delete.
 */
package com.fendenor.sca.hid;

import com.fendenor.event.provider.Attribute;
import com.fendenor.event.provider.Features;
import com.fendenor.event.provider.Filter;
import com.fendenor.event.provider.ProviderConnection;
import com.fendenor.event.provider.ProviderException;
import com.fendenor.event.provider.Resource;
import com.fendenor.event.provider.SearchCriteria;
import com.fendenor.event.provider.iam.Authenticator;
import com.fendenor.event.provider.iam.SCAProviderSPI;
import com.fendenor.event.provider.iam.User;
import com.fendenor.sca.hid.wrapper.InitAttributeLoader;
import com.fendenor.sca.hid.wrapper.SCAUtil;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HIDSCAProvider implements SCAProviderSPI {

	private static final Logger LOGGER = LoggerFactory.getLogger(HIDSCAProvider.class.getName());
	HIDConnection hidConnection;

	@Override
	public String getName() {
		return "HID";
	}

	@Override
	public List<Attribute> getInitialisationAttributes() throws ProviderException {
		List<Attribute> attributes = InitAttributeLoader.getIdpAttributesFromEnvironment();

		return attributes;

	}

	@Override
	public ProviderConnection getConnection(List<Attribute> attributes, boolean test) throws ProviderException {
		// A fresh connection holds no token yet, so passing false for refresh still leads to a
		// token fetch on every call.
		return HIDConnection.getConnection(attributes, test, false);
	}

	@Override
	public List<Features.Capability> getCapabilities() throws ProviderException {
		// A new list is built on each call, holding four authenticator and four user capabilities.
		List<Features.Capability> scaFeatures = new ArrayList<Features.Capability>();
		scaFeatures.add(Features.AuthenticatorCapability.CREATE);
		scaFeatures.add(Features.AuthenticatorCapability.UPDATE);
		scaFeatures.add(Features.AuthenticatorCapability.DELETE);
		scaFeatures.add(Features.AuthenticatorCapability.SEARCH);

		scaFeatures.add(Features.UserCapability.CREATE);
		scaFeatures.add(Features.UserCapability.UPDATE);
		scaFeatures.add(Features.UserCapability.DELETE);
		scaFeatures.add(Features.UserCapability.SEARCH);

		return scaFeatures;
	}

	@Override
	public Resource create(ProviderConnection connection, Resource resource) throws ProviderException {
		Resource res = null;
		List<Attribute> attributes = connection.getAttributes();
		// The attribute dump is only produced when debug output is enabled.
		if (LOGGER.isDebugEnabled()) {
			SCAUtil.logAttributes(attributes);
		}
		// Both the type URN and the Java class must match; a User object with another type string,
		// or the URN on another class, falls through and null is returned.
		if (resource.getResourceType().equals("urn:fendenor:iam:User") && resource instanceof User) {
			LOGGER.info("Resource is of type user and attempting to create the user");
			User user = (User) resource;
			res = SCAUtil.createUser(connection, user);
		} else if (resource.getResourceType().equals("urn:fendenor:iam:Authenticator")
				&& resource instanceof Authenticator) {
			Authenticator authenticator = (Authenticator) resource;
			LOGGER.info("Resource is of type authenticator");
			res = SCAUtil.assignAuthenticator(connection, authenticator);
		}
		return res;
	}

	@Override
	public Resource update(ProviderConnection connection, Resource resource, SearchCriteria oldCriteria)
			throws ProviderException {
		Resource res = null;
		if (resource.getResourceType().equals("urn:fendenor:iam:User") && resource instanceof User) {
			LOGGER.info("Resource is of type user and updating the user");

			User user = (User) resource;
			res = SCAUtil.updateUser(connection, user, oldCriteria);
		} else if (oldCriteria.getResourceType().equals("urn:fendenor:iam:Authenticator")) {
			LOGGER.info("Resource is of type Authenticator and updating the Authenticator");
			Authenticator authenticator = (Authenticator) resource;
			res = SCAUtil.updateAuthenticator(connection, authenticator);
		} else if (oldCriteria.getResourceType().equals("urn:fendenor:iam:Device")) {
			LOGGER.info("Resource is of type Device and updating the Device");
			Authenticator authenticator = (Authenticator) resource;
			res = SCAUtil.updateDevice(connection, authenticator);
		}
		return res;
	}

	@Override
	public void delete(ProviderConnection connection, SearchCriteria criteria) throws ProviderException {
		// An empty filter list makes get(0) throw, and a first filter on any other attribute
		// leaves the call a no-op.
		Filter filter = criteria.getFilters().get(0); // assuming
														// authenticatorID/userID
														// always be the first
														// one
		if (filter.getAttribute().equals("authenticatorId")) {
			SCAUtil.resetAuthenticator(connection, criteria);

		} else if (filter.getAttribute().equals("externalId")) {
			SCAUtil.deleteUser(connection, criteria);

		}

	}

	@Override
	public List<Resource> search(ProviderConnection connection, SearchCriteria criteria) throws ProviderException {
		LOGGER.debug("Search criteria is: " + criteria.toString());

		String resourceType = "";
		resourceType = criteria.getResourceType();

		// Authenticator and Device types are matched ignoring case, User and Event exactly; a null
		// type throws here and an unknown one yields null.
		if (resourceType.equalsIgnoreCase("urn:fendenor:iam:Authenticator")) {
			return SCAUtil.getAuthenticators(connection, criteria);
		} else if (resourceType.equalsIgnoreCase("urn:fendenor:iam:Device")) {
			return SCAUtil.getDevices(connection, criteria);
		} else if (criteria.getResourceType().equals("urn:fendenor:iam:User")) {
			return SCAUtil.searchUser(connection, criteria);
		} else if (criteria.getResourceType().equals("urn:fendenor:iam:Event")) {
			return SCAUtil.searchEvents(connection, criteria);
		}

		return null;
	}

}
