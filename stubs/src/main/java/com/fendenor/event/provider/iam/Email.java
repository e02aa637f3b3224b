// Stand-in for the host's SCA provider SPI: an email address of a user.
package com.fendenor.event.provider.iam;

public class Email {

	private final String value;
	private final String type;
	private final boolean primary;

	public Email(String value, String type, boolean primary) {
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
		return "Email[" + value + ", " + type + ", primary=" + primary + "]";
	}
}
