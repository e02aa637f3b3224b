// Stand-in for the host's SCA provider SPI: an audit event found by a provider (type urn:fendenor:iam:Event).
package com.fendenor.event.provider;

import java.util.Date;
import java.util.List;

public class Event extends Resource {

	private final String externalId;
	private final String action;
	private final Date created;

	public Event(String id, String externalId, String action, Date created, List<Attribute> attributes) {
		super("urn:fendenor:iam:Event");
		setId(id);
		setAttributes(attributes);
		this.externalId = externalId;
		this.action = action;
		this.created = created;
	}

	@Override
	public String toString() {
		return super.toString() + "[externalId=" + externalId + ", action=" + action + ", created=" + created + "]";
	}
}
