// Stand-in for the host's SCA provider SPI: a provider's connection, holding its configuration attributes.
package com.fendenor.event.provider;

import java.util.List;

public abstract class ProviderConnection {

	private final List<Attribute> attributes;
	private boolean shareable;

	protected ProviderConnection(List<Attribute> attributes) {
		this.attributes = attributes;
	}

	public List<Attribute> getAttributes() {
		return attributes;
	}

	/** The first attribute with this name, or null. */
	public Attribute getAttribute(String name) {
		return Attribute.getAttribute(attributes, name);
	}

	public void setShareable(boolean shareable) {
		this.shareable = shareable;
	}
}
