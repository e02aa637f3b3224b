/*
 * Pairs each named backend call with the service and operation to invoke. objectName is null in
 * all three constants, so getObjectName returns null for every one of them.
 */
package com.fendenor.ciba.constants;

public enum ServicesConstant {
	
	SCAJKSENDPOINT(null, "SCAJwksEndpoint", "fetchPublicKeySet"),
	BACKENDCERTIFICATESERVICE(null, "dbpRbLocalServicesdb", "dbxdb_backendcertificate_get"),
	CUSTOMERIDENTITYATTRIBUTESERVICE(null, "dbpProductServices", "getCustomerIdentityAttributes");
	
	private String serviceName;
	private String operationName;
	private String objectName;
	
	/**
	 * The parameters come in the order object, service, operation, which differs from the order
	 * the fields are declared in.
	 */
	private ServicesConstant(String objectName, String serviceName, String operationName) {
		this.objectName = objectName;
		this.serviceName = serviceName;
		this.operationName = operationName;
	}

	public String getObjectName() {
		return objectName;
	}

	public String getServiceName() {
		return serviceName;
	}

	public String getOperationName() {
		return operationName;
	}
}
