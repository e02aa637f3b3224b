// Stand-in for the host API: the result of a service operation (params, records, datasets).
package com.konylabs.middleware.dataobject;

public class Result extends Holder {

	public void addStringParam(String name, String value) {
		addParam(new Param(name, value, "string"));
	}

	public void addIntParam(String name, int value) {
		addParam(new Param(name, String.valueOf(value), "int"));
	}

	public void addIntParam(String name, String value) {
		addParam(new Param(name, value, "int"));
	}

	public void addErrMsgParam(String message) {
		addParam(new Param("errmsg", message));
	}

	public void addOpstatusParam(int opstatus) {
		addIntParam("opstatus", opstatus);
	}

	public void addHttpStatusCodeParam(int status) {
		addIntParam("httpStatusCode", status);
	}

	public void addHttpStatusCodeParam(String status) {
		addIntParam("httpStatusCode", status);
	}

	public void clearParams() {
		params.clear();
	}

	public void clearDatasets() {
		datasets.clear();
	}
}
