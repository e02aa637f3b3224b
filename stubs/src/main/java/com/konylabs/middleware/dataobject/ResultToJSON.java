// Stand-in for the host API: turns a Result into its JSON text (params as fields, records as objects, datasets as arrays).
package com.konylabs.middleware.dataobject;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class ResultToJSON {

	public static String convert(Result result) {
		return toJson(result).toString();
	}

	static JSONObject toJson(Holder holder) {
		JSONObject json = new JSONObject();
		for (Param p : holder.params) {
			json.put(p.getName(), value(p));
		}
		for (Record r : holder.records) {
			json.put(r.getId(), toJson(r));
		}
		for (Dataset d : holder.datasets) {
			JSONArray array = new JSONArray();
			for (Record r : d.getAllRecords()) {
				array.put(toJson(r));
			}
			json.put(d.getId(), array);
		}
		return json;
	}

	private static Object value(Param p) {
		String v = p.getValue();
		if (v == null) {
			return JSONObject.NULL;
		}
		try {
			switch (String.valueOf(p.getType())) {
			case "int":
			case "number":
				return new java.math.BigDecimal(v.trim());
			case "boolean":
				return Boolean.valueOf(v.trim());
			case "json":
				return new JSONTokener(v).nextValue();
			default:
				return v;
			}
		} catch (RuntimeException e) {
			return v;
		}
	}
}
