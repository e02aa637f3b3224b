// Stand-in for the host API: what a Result and a Record both hold (params, records, datasets).
package com.konylabs.middleware.dataobject;

import java.util.ArrayList;
import java.util.List;

abstract class Holder {
	final List<Param> params = new ArrayList<>();
	final List<Record> records = new ArrayList<>();
	final List<Dataset> datasets = new ArrayList<>();

	public void addParam(Param param) {
		if (param == null) {
			return;
		}
		removeParamByName(param.getName());
		params.add(param);
	}

	public void addParam(String name, String value) {
		addParam(new Param(name, value));
	}

	public void addParam(String name, String value, String type) {
		addParam(new Param(name, value, type));
	}

	public void addStringParam(String name, String value) {
		addParam(new Param(name, value));
	}

	public Param getParamByName(String name) {
		for (Param p : params) {
			if (p.getName().equals(name)) {
				return p;
			}
		}
		return null;
	}

	public String getParamValueByName(String name) {
		Param p = getParamByName(name);
		return p == null ? null : p.getValue();
	}

	public void removeParamByName(String name) {
		params.removeIf(p -> p.getName().equals(name));
	}

	public List<Param> getAllParams() {
		return params;
	}

	public void addRecord(Record record) {
		if (record == null) {
			return;
		}
		records.removeIf(r -> r.getId() != null && r.getId().equals(record.getId()));
		records.add(record);
	}

	public List<Record> getAllRecords() {
		return records;
	}

	public Record getRecordById(String id) {
		for (Record r : records) {
			if (id.equals(r.getId())) {
				return r;
			}
		}
		return null;
	}

	public void addDataset(Dataset dataset) {
		if (dataset == null) {
			return;
		}
		datasets.removeIf(d -> d.getId() != null && d.getId().equals(dataset.getId()));
		datasets.add(dataset);
	}

	public Dataset getDatasetById(String id) {
		for (Dataset d : datasets) {
			if (id.equals(d.getId())) {
				return d;
			}
		}
		return null;
	}

	public List<Dataset> getAllDatasets() {
		return datasets;
	}

	@Override
	public String toString() {
		return ResultToJSON.toJson(this).toString();
	}
}
