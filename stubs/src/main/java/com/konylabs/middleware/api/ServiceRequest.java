// Stand-in for the host API: an in-process service call, run by the same dispatcher as POST /services/{service}/{operation}.
package com.konylabs.middleware.api;

import com.konylabs.middleware.dataobject.Result;
import com.konylabs.middleware.dataobject.ResultToJSON;

import java.util.Map;

import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;

import stubhost.Dispatcher;

public class ServiceRequest {
	private final OperationData operationData;
	private final Map<String, Object> inputs;
	private final Map<String, Object> headers;

	ServiceRequest(OperationData operationData, Map<String, Object> inputs, Map<String, Object> headers) {
		this.operationData = operationData;
		this.inputs = inputs;
		this.headers = headers;
	}

	public Result invokeServiceAndGetResult() throws Exception {
		return Dispatcher.call(operationData.getServiceId(), operationData.getOperationId(), inputs, headers).result;
	}

	/** The answer as the HTTP body (the Result's JSON). */
	public BufferedHttpEntity invokePassThroughServiceAndGetEntity() throws Exception {
		Result result = invokeServiceAndGetResult();
		return new BufferedHttpEntity(new StringEntity(ResultToJSON.convert(result), ContentType.APPLICATION_JSON));
	}
}
