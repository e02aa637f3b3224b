// Stand-in for the host API: a named value of a service result.
package com.konylabs.middleware.dataobject;

public class Param {
	private final String name;
	private final String value;
	private final String type;
	private Object objectValue;

	public Param(String name, String value) {
		this(name, value, "string");
	}

	public Param(String name, String value, String type) {
		this.name = name;
		this.value = value;
		this.type = type;
	}

	/** A param that carries a parsed JSON value (type "json"); its value is the JSON text. */
	public static Param json(String name, Object parsed) {
		Param p = new Param(name, String.valueOf(parsed), "json");
		p.objectValue = parsed;
		return p;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	public String getType() {
		return type;
	}

	public Object getObjectValue() {
		return objectValue != null ? objectValue : value;
	}

	@Override
	public String toString() {
		return name + "=" + value;
	}
}
