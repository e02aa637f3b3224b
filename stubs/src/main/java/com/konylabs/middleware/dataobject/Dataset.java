// Stand-in for the host API: a named list of records of a service result.
package com.konylabs.middleware.dataobject;

import java.util.ArrayList;
import java.util.List;

public class Dataset {
	private final String id;
	private final List<Record> records = new ArrayList<>();

	public Dataset(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	public void addRecord(Record record) {
		records.add(record);
	}

	public Record getRecord(int index) {
		return records.get(index);
	}

	public List<Record> getAllRecords() {
		return records;
	}

	@Override
	public String toString() {
		return id + records;
	}
}
