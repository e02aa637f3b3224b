// Stand-in for the host API: turns JSON text into a Result (fields as params, objects as records,
// arrays of objects as datasets, other arrays as JSON params).
package com.konylabs.middleware.dataobject;

import org.json.JSONArray;
import org.json.JSONObject;
import net.minidev.json.JSONValue;

public class JSONToResult {

	public static Result convert(String json) {
		Result result = new Result();
		if (json != null && !json.isBlank()) {
			fill(result, new JSONObject(json));
		}
		return result;
	}

	static void fill(Holder holder, JSONObject json) {
		for (String key : json.keySet()) {
			Object v = json.get(key);
			if (v instanceof JSONObject) {
				Record record = new Record(key);
				fill(record, (JSONObject) v);
				holder.addRecord(record);
			} else if (v instanceof JSONArray && allObjects((JSONArray) v)) {
				Dataset dataset = new Dataset(key);
				for (Object o : (JSONArray) v) {
					Record record = new Record();
					fill(record, (JSONObject) o);
					dataset.addRecord(record);
				}
				holder.addDataset(dataset);
			} else {
				holder.addParam(param(key, v));
			}
		}
	}

	/** A param for one JSON value: numbers as "int"/"number", booleans, JSON arrays as "json", text as string. */
	public static Param param(String key, Object v) {
		if (v == null || v == JSONObject.NULL) {
			return new Param(key, null);
		}
		if (v instanceof Integer || v instanceof Long || v instanceof java.math.BigInteger) {
			return new Param(key, v.toString(), "int");
		}
		if (v instanceof Number) {
			return new Param(key, v.toString(), "number");
		}
		if (v instanceof Boolean) {
			return new Param(key, v.toString(), "boolean");
		}
		if (v instanceof JSONArray || v instanceof JSONObject) {
			return Param.json(key, parse(v.toString()));
		}
		return new Param(key, v.toString());
	}

	/** JSON values as the host gives them: json-smart ones, what the parts cast to. */
	private static Object parse(String text) {
		return JSONValue.parse(text);
	}

	private static boolean allObjects(JSONArray array) {
		for (Object o : array) {
			if (!(o instanceof JSONObject)) {
				return false;
			}
		}
		return true;
	}
}
