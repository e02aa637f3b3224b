// Stand-in for the host's SCA provider SPI: one condition of a search criteria.
package com.fendenor.event.provider;

public class Filter {

	public enum Operation {
		Equals
	}

	private final String attribute;
	private final Operation operation;
	private final String value;

	public Filter(String attribute, Operation operation, String value) {
		this.attribute = attribute;
		this.operation = operation;
		this.value = value;
	}

	public String getAttribute() {
		return attribute;
	}

	public Operation getOperation() {
		return operation;
	}

	public String getValue() {
		return value;
	}

	@Override
	public String toString() {
		return attribute + " " + operation + " " + value;
	}
}
