package com.fendenor.sca.onboarding;

import com.konylabs.middleware.common.JavaService2;
import com.konylabs.middleware.controller.DataControllerRequest;
import com.konylabs.middleware.controller.DataControllerResponse;
import com.konylabs.middleware.dataobject.Result;
import com.fendenor.sca.Constants;
import com.fendenor.sca.onboarding.util.EnvironmentConfigurationHandler;
import com.fendenor.sca.onboarding.util.HttpClientConfigurer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpHost;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provisions a device for a user by posting to the SCIM Device/Provision endpoint and returns the
 * provisioning string from the first attribute of the reply.
 */
public class DeviceProvision implements JavaService2 {
	
	private static final Logger LOG = LoggerFactory.getLogger(DeviceProvision.class);

	@Override
	public Object invoke(String methodID, Object[] inputArray, DataControllerRequest dcRequest,
			DataControllerResponse dcResponse) throws Exception {
		
		// The service input map is expected at index 1; a different map type there makes this cast
		// fail.
		Map<String, String> inputMap = (HashMap<String, String>) inputArray[1];
		String accessToken = inputMap.get("access_token");
		String deviceId = inputMap.get("deviceId"); 
		String userId = inputMap.get("userId");
		String deviceType = inputMap.get("deviceType");

		// fall back to the request parameter when the token is not in the input map
		if (StringUtils.isBlank(accessToken)) {
			accessToken = dcRequest.getParameter("access_token");
		}
		String deviceRegistrationCallBackURL = EnvironmentConfigurationHandler.getValue("SCIM_DEVICE_REGISTRATION_CALLBACK_URL", dcRequest);
		String scimHost = EnvironmentConfigurationHandler.getValue("SCIM_HOST", dcRequest);
		String scimTenant = EnvironmentConfigurationHandler.getValue("SCIM_TENANT", dcRequest);
		
		StringBuilder provisionSb = new StringBuilder("https://");
		String provisionScimURL = provisionSb.append(scimHost)
				.append("/scim/").append(scimTenant).append("/v2/Device/Provision").toString();
		
		HttpPost httpPost = new HttpPost(provisionScimURL);
		httpPost.addHeader("Authorization", "Bearer " + accessToken);
		
		// The identity server sends this token back as the Bearer of the registration callback,
		// which accepts it once.
		String notificationToken = UUID.randomUUID().toString();
		dcRequest.getServicesManager().getResultCache().insertIntoCache(notificationToken, userId);
		String json = getDeviceProvisionPayload(deviceId, deviceType, userId, deviceRegistrationCallBackURL, scimHost + "/" + scimTenant, notificationToken);
		StringEntity entity = new StringEntity(json);
		LOG.debug("SCA Device Provision Payload ----> {}", json);
		httpPost.setEntity(entity);
		httpPost.setHeader("Accept", "application/scim+json");
		httpPost.setHeader("Content-type", "application/scim+json");

		Result result = new Result();
		CloseableHttpClient httpClient = null;
		
		try {
			String isScaProxyEnabled = EnvironmentConfigurationHandler.getValue(Constants.CONFIG_IS_SCA_PROXY_ENABLED, dcRequest);
			// Throws a NullPointerException when the proxy flag is not configured; that exception
			// is caught below and reported as a failure.
			if(isScaProxyEnabled.equalsIgnoreCase("true")) {
				String scaProxyHost = EnvironmentConfigurationHandler.getValue(Constants.CONFIG_SCA_PROXY_HOST, dcRequest);
				String scaProxyPort = EnvironmentConfigurationHandler.getValue(Constants.CONFIG_SCA_PROXY_PORT, dcRequest);
				LOG.debug("SCA Proxy Host is: {}, SCA Proxy Port is: {}", scaProxyHost, scaProxyPort);
				// A port that is not a number throws NumberFormatException, which the catch below
				// reports as a failure.
				HttpHost proxy = new HttpHost(scaProxyHost, Integer.parseInt(scaProxyPort));
				
				httpClient = HttpClients.custom()
				        .setProxy(proxy)
				        .build();
			}
			else {
				httpClient = HttpClientConfigurer.createHttpClient();
			}
			CloseableHttpResponse response = httpClient.execute(httpPost);
			// Any status outside 2xx is raised as an IOException, which the catch below reports
			// as a failure (httpStatusCode 500, opstatus -1).
			if (response.getStatusLine().getStatusCode() < 200 || response.getStatusLine().getStatusCode() >= 300) {
				throw new IOException("DeviceProvision: " + response.getStatusLine().getStatusCode() + ", " + response.getStatusLine().getReasonPhrase());
			}
			
			JSONObject provisionResponse = new JSONObject(EntityUtils.toString(response.getEntity()));
			//extracting the provisioning value from the first attribute
			JSONArray resultAttributes = provisionResponse.optJSONArray("attributes");
			if(resultAttributes != null) {
				// Only the first attribute is read; an empty array throws and is caught below.
				JSONObject attribute = resultAttributes.getJSONObject(0);
				result.addStringParam("provisionJSON", attribute.optString("value"));
			}
			else {
				result.addStringParam("provisionJSON", "");
				// A reply without attributes is reported as status 420 with opstatus -1 and an
				// empty provisioning string.
				result.addIntParam("httpStatusCode", 420);
				result.addIntParam("opstatus", -1);
			}
		} catch (Exception ex) {
			LOG.error("Exception occurred while provisioning device: {}", ex.getMessage());
			result.addIntParam("httpStatusCode", 500);
			result.addIntParam("opstatus", -1);
		} finally {
			// Closing the client also releases the connection of the response.
			if (httpClient != null) {
				httpClient.close();
			}
		}

		return result;
	}
	
	/**
	 * Builds the SCIM provision request; the description packs device id, SCIM URL, callback URL
	 * and the notification token into one comma-separated string.
	 */
	private String getDeviceProvisionPayload(String deviceId, String deviceType, String userId, String callBackURL, String scimURL, String notificationToken) {
		JSONObject obj = new JSONObject();		
		ArrayList<String> arr = new ArrayList<String>();
		arr.add("urn:hid:scim:api:idp:2.0:Provision");		
		obj.put("schemas",arr);	
		obj.put("deviceType",deviceType);
		// A new UUID is made on each call, so two provisions of the same device never share a
		// notification token.
		obj.put("description", "did=" + deviceId + ",url=" + scimURL + ",cb_url=" + callBackURL + ",cb_notif_token=" + notificationToken 
			+ ",pch=CH_TDSPROV,pth=AT_TDSOOB,pct=CT_TDSOOB,pdt=DT_TDSOOB,mod=GEN,sec=");
		JSONObject owner=new JSONObject();	
		owner.put("value", userId);
		obj.put("owner", owner);
		ArrayList<JSONObject> al = new ArrayList<JSONObject>();
		JSONObject attr = new JSONObject();
		attr.put("name","AUTH_TYPE");
		attr.put("value","AT_SMK");
		attr.put("readOnly", false);	
		al.add(attr);
		obj.put("attributes", al);
		return obj.toString();
	}

}
