// Stand-in for the host API: a record (named group of params, records and datasets) of a service result.
package com.konylabs.middleware.dataobject;

public class Record extends Holder {
	private String id;

	public Record() {
	}

	public Record(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}
}
