package com.fendenor.sca.onboarding.services;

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
		String statusJson = IOUtils.toString(req.getInputStream());
		LOG.debug("Device Registration CallBack Result == {}",
				String.valueOf(statusJson));

		JSONObject sobj = new JSONObject(statusJson);
		String username = Objects.toString(sobj.opt("usercode"), null);
		String deviceId = Objects.toString(sobj.opt("deviceid"), null);

		if (username != null && deviceId != null) {
			Map<String, Object> requestParamMap = new HashMap<>();
			requestParamMap.put("userName", username);

			try {

				FabricServiceExecutor.invokeService("dbpProductServices",
						"UpdateCustomerStatusToActive", requestParamMap, null,
						null, Boolean.FALSE);
				resp.setStatus(200);
			} catch (Exception e) {

				LOG.error(
						"Exception occured while invoking UpdateCustomerStatusToActive service",
						e);
				resp.setStatus(500);
			}
		}
	}

}
