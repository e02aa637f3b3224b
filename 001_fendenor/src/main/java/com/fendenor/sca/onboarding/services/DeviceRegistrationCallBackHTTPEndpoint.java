/*
 * Accepts the identity server's device-registration callback. It first checks the request's Bearer
 * token against the result cache and removes it, then reads the JSON body. It then activates the
 * customer through the UpdateCustomerStatusToActive Fabric service. A repeat callback with the
 * same token finds nothing in the cache and gets 401.
 */
package com.fendenor.sca.onboarding.services;

import com.konylabs.middleware.api.ServicesManagerHelper;
import com.konylabs.middleware.servlet.IntegrationCustomServlet;
import com.fendenor.ciba.util.FabricServiceExecutor;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@IntegrationCustomServlet(urlPatterns = { "DeviceRegistrationCallBackHTTPEndpoint" })
public class DeviceRegistrationCallBackHTTPEndpoint extends HttpServlet {
	private static final long serialVersionUID = 1L;

	private static final Logger LOG = LoggerFactory
			.getLogger(DeviceRegistrationCallBackHTTPEndpoint.class);

	protected void doPost(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		// Only the identity server holds the notification token that DeviceProvision handed it
		// (cb_notif_token); it comes back as the Bearer token and is accepted once.
		String authHeader = req.getHeader("Authorization");
		// substring(7) drops the "Bearer " prefix, so "Bearer abc " becomes "abc". A missing or
		// non-Bearer header gives an empty token, which is rejected before the cache is consulted.
		String token = authHeader != null && authHeader.startsWith("Bearer ") ? authHeader.substring(7).trim() : "";
		try {
			if (token.isEmpty() || ServicesManagerHelper.getServicesManager(req).getResultCache().retrieveFromCache(token) == null) {
				LOG.debug("Invalid Bearer token in Authorization header ....");
				resp.sendError(HttpServletResponse.SC_UNAUTHORIZED, "Invalid Bearer token in Authorization header");
				return;
			}
			// The token is removed before the body is read, so a callback whose body later fails
			// has still used up its token.
			ServicesManagerHelper.getServicesManager(req).getResultCache().removeFromCache(token);
		} catch (Exception e) {
			LOG.error("Error occurred while retrieving the notification token from result cache", e);
			// A cache failure answers 500 with the exception message and never reaches the service
			// call.
			resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
			return;
		}

		String statusJson = IOUtils.toString(req.getInputStream());
		LOG.debug("Device Registration CallBack Result == {}",
				statusJson);

		JSONObject sobj = new JSONObject(statusJson);
		// opt gives null for an absent key, and Objects.toString keeps that null. A numeric value
		// becomes its string form.
		String username = Objects.toString(sobj.opt("usercode"), null);
		String deviceId = Objects.toString(sobj.opt("deviceid"), null);

		// Both fields must be present, but only the user code is passed on, as userName.
		if (username != null && deviceId != null) {
			Map<String, Object> requestParamMap = new HashMap<>();
			requestParamMap.put("userName", username);

			try {

				FabricServiceExecutor.invokeService("dbpProductServices",
						"UpdateCustomerStatusToActive", requestParamMap, null,
						null, Boolean.FALSE);
				resp.setStatus(HttpServletResponse.SC_OK);
			} catch (Exception e) {

				LOG.error(
						"Exception occured while invoking UpdateCustomerStatusToActive service",
						e);
				resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			}
		}
	}

}
