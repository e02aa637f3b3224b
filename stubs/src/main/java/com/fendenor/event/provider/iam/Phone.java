// Stand-in for the host's SCA provider SPI: a phone number of a user.
package com.fendenor.event.provider.iam;

public class Phone {

	private final String value;
	private final String type;
	private final boolean primary;

	public Phone(String value, String type, boolean primary) {
		this.value = value;
		this.type = type;
		this.primary = primary;
	}

	public String getValue() {
		return value;
	}

	public String getType() {
		return type;
	}

	@Override
	public String toString() {
		return "Phone[" + value + ", " + type + ", primary=" + primary + "]";
	}
}
