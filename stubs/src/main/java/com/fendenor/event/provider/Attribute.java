// Stand-in for the host's SCA provider SPI: a named value passed between the host and a provider.
package com.fendenor.event.provider;

import java.util.List;

public class Attribute {

	private final String name;
	private Object value;

	public Attribute(String name, Object value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	/** The first attribute of the list with this name, or null. */
	public static Attribute getAttribute(List<Attribute> attributes, String name) {
		if (attributes == null) {
			return null;
		}
		for (Attribute attribute : attributes) {
			if (attribute.getName().equals(name)) {
				return attribute;
			}
		}
		return null;
	}

	@Override
	public String toString() {
		return name + "=" + value;
	}
}
