// Stand-in for the host's SCA provider SPI: the provider interface, and lookup of providers by name through ServiceLoader.
package com.fendenor.event.provider.iam;

import com.fendenor.event.provider.Attribute;
import com.fendenor.event.provider.Features;
import com.fendenor.event.provider.ProviderConnection;
import com.fendenor.event.provider.ProviderException;
import com.fendenor.event.provider.Resource;
import com.fendenor.event.provider.SearchCriteria;

import java.util.List;
import java.util.ServiceLoader;

public interface SCAProviderSPI {

	String getName();

	List<Attribute> getInitialisationAttributes() throws ProviderException;

	ProviderConnection getConnection(List<Attribute> attributes, boolean test) throws ProviderException;

	List<Features.Capability> getCapabilities() throws ProviderException;

	Resource create(ProviderConnection connection, Resource resource) throws ProviderException;

	Resource update(ProviderConnection connection, Resource resource, SearchCriteria oldCriteria)
			throws ProviderException;

	void delete(ProviderConnection connection, SearchCriteria criteria) throws ProviderException;

	List<Resource> search(ProviderConnection connection, SearchCriteria criteria) throws ProviderException;

	/** The provider registered under META-INF/services whose getName() equals name. */
	static SCAProviderSPI findByName(String name) throws ProviderException {
		for (SCAProviderSPI provider : ServiceLoader.load(SCAProviderSPI.class)) {
			if (provider.getName().equals(name)) {
				return provider;
			}
		}
		throw new ProviderException(new Throwable("No SCA provider named " + name), false);
	}
}
