/*
 * Calls a middleware service operation in-process and returns its Result, with helpers that read
 * the authorization header and copy request and session attributes into plain maps. invokeService
 * takes the services manager and token from the incoming request when one is given, otherwise the
 * global manager with no token, then builds the request from the operation ids, headers and
 * inputs. The output is either the middleware Result directly or, in pass-through mode, the raw
 * response body converted from JSON.
 */
package com.fendenor.ciba.util;

import com.konylabs.middleware.api.OperationData;
import com.konylabs.middleware.api.ServiceRequest;
import com.konylabs.middleware.api.ServiceRequestBuilder;
import com.konylabs.middleware.api.ServicesManager;
import com.konylabs.middleware.api.ServicesManagerHelper;
import com.konylabs.middleware.controller.DataControllerRequest;
import com.konylabs.middleware.dataobject.JSONToResult;
import com.konylabs.middleware.dataobject.Result;

import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static-only utility; the private constructor prevents instances.
 */
public class FabricServiceExecutor {

    private static final Logger LOG = LoggerFactory.getLogger(FabricServiceExecutor.class);

    private FabricServiceExecutor() {
		super();
	}

	/**
	 * Any exception from lookup, building or invocation is logged with the service and operation
	 * ids and rethrown unchanged.
	 */
	public static Result invokeService(String serviceId, String operationId, Map<String, Object> requestParameters,
            Map<String, Object> requestHeaders, DataControllerRequest dataControllerRequest, boolean isPassThroughOutput) throws Exception {
        try {
            ServicesManager serviceManager = null;
            String authToken = null;

            if (dataControllerRequest != null) {
                serviceManager = dataControllerRequest.getServicesManager();
                authToken = getKonyAuthToken(dataControllerRequest);
            } else {
                // Without a request there is no token, so the call goes out with only the caller's
                // headers.
                serviceManager = ServicesManagerHelper.getServicesManager();
            }
            
            OperationData operationData =  serviceManager.getOperationDataBuilder().withServiceId(serviceId).withOperationId(operationId).build();
            
            ServiceRequestBuilder requestBuilder = serviceManager.getRequestBuilder(operationData);
            
            // A caller-supplied headers map is not copied: the authorization header is put into
            // that same map, so the caller sees it afterwards.
            if (requestHeaders == null) {
                requestHeaders = new HashMap<>();
            }
            if (StringUtils.isNotBlank(authToken)) {
                requestHeaders.put("X-Kony-Authorization", authToken);
                requestBuilder.withAuthorizationToken(authToken);
            }
            if (requestHeaders != null && !requestHeaders.isEmpty()) {
                requestBuilder.withHeaders(requestHeaders);
            }
            if (requestParameters != null && !requestParameters.isEmpty())
                requestBuilder.withInputs(requestParameters);

            ServiceRequest serviceRequest = requestBuilder.build();
            // Pass-through mode reads the whole buffered body as UTF-8 text and hands it to
            // JSONToResult instead of taking the Result built by the middleware.
            if (isPassThroughOutput) {
                BufferedHttpEntity bufferedHttpEntity  = serviceRequest.invokePassThroughServiceAndGetEntity();
                return JSONToResult.convert(EntityUtils.toString(bufferedHttpEntity, StandardCharsets.UTF_8));
            } else {
                return serviceRequest.invokeServiceAndGetResult();
            }
        } catch (Exception e) {
            LOG.error("Failed to execute service as inline method call for service/operation:" + serviceId + "/" + operationId,
                    e);
            throw e;
        }
    }
    
    /**
     * Returns null for a null request, otherwise whatever the request reports for the header;
     * invokeService treats a blank token like a missing one.
     */
    public static String getKonyAuthToken(DataControllerRequest dataControllerRequest) {
        String authToken = null;
        if (dataControllerRequest == null) {
            return null;
        }
        authToken = dataControllerRequest.getHeader("X-Kony-Authorization");
        return authToken;
    }
    
    /**
     * Returns a new map, empty for a null request or a null name enumeration; values are the
     * request's own objects, not copies.
     */
    public static Map<String, Object> getRequestAttributesMap(DataControllerRequest request) {
        Map<String, Object> attributesMap = new HashMap<>();
        if (request != null && request.getAttributeNames() != null) {
            request.getAttributeNames()
                    .forEachRemaining(attributeKey -> attributesMap.put(attributeKey, request.getAttribute(attributeKey)));
        }
        return attributesMap;
    }
    
    public static Map<String, Object> getSessionAttributesMap(DataControllerRequest request) {
        Map<String, Object> attributesMap = new HashMap<>();
        if (request != null && request.getSession() != null && request.getSession().getAttributeNames() != null) {
            Enumeration<?> attributeNames = request.getSession().getAttributeNames();
            String attributeName = null;
            while (attributeNames.hasMoreElements()) {
                // Each name is cast to String, so a non-String name throws ClassCastException.
                attributeName = (String) attributeNames.nextElement();
                attributesMap.put(attributeName, request.getSession().getAttribute(attributeName));
            }
        }
        return attributesMap;
    }
}
