// Stand-in for the host API: the response of an operation (its HTTP status).
package com.konylabs.middleware.controller;

public class DataControllerResponse {
	private int statusCode = 200;

	public int getStatusCode() {
		return statusCode;
	}

	public void setStatusCode(int statusCode) {
		this.statusCode = statusCode;
	}
}
