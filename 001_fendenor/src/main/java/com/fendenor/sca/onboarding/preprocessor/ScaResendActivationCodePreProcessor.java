/*
 * Checks a signed id_token before the resend-activation-code service runs, and sets up a backend
 * session when the token is good. The token's signature is checked against a key set fetched from
 * a JWKS service, using a URI built from the SCIM host and tenant settings. The token's subject is
 * used to look up the customer's user_id. An API login with app key, secret and shared-secret
 * headers then returns a claims token. The token goes into the session and the request, and the
 * user_id becomes the userName input. Any failed step writes an error into result and returns
 * false.
 */
package com.fendenor.sca.onboarding.preprocessor;

import com.konylabs.middleware.common.DataPreProcessor2;
import com.konylabs.middleware.controller.DataControllerRequest;
import com.konylabs.middleware.controller.DataControllerResponse;
import com.konylabs.middleware.dataobject.Record;
import com.konylabs.middleware.dataobject.Result;
import com.konylabs.middleware.dataobject.ResultToJSON;
import com.nimbusds.jwt.SignedJWT;
import com.fendenor.ciba.exception.ErrorCodeEnum;
import com.fendenor.ciba.util.FabricServiceExecutor;
import com.fendenor.sca.onboarding.util.EnvironmentConfigurationHandler;
import com.fendenor.sca.onboarding.util.JWTValidationUtil;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScaResendActivationCodePreProcessor implements DataPreProcessor2 {

	private static final Logger LOG = LoggerFactory.getLogger(ScaResendActivationCodePreProcessor.class);	


	/**
	 * Returns true only on the path that ends with a non-empty claims token. Every other exit
	 * returns false after adding an error message to result.
	 */
	public boolean execute(HashMap inputMap, DataControllerRequest request, DataControllerResponse response,
			Result result) throws Exception {
		
		String idToken = request.getParameter("id_token");

		// A null or empty id_token skips the whole block and gets the same invalid-credentials
		// answer as a token whose signature fails.
		if (StringUtils.isNotEmpty(idToken)) {
			LOG.debug("ID Token received");
			try {
				// fetch jwks from self URL
				Result jwksResult = FabricServiceExecutor.invokeService("SCAJwksEndpoint", "fetchPublicKeySet", null,
						null, request, Boolean.FALSE);

				// fetch SCIM host and tenant from the environment configuration
				String scimHost = EnvironmentConfigurationHandler.getValue("SCIM_HOST", request);
				String scimTenant = EnvironmentConfigurationHandler.getValue("SCIM_TENANT", request);

				String activIdAuthURI = "https://" + scimHost + "/idp/" + scimTenant + "/authn";

				// verify JWT signature
				boolean validToken = JWTValidationUtil.verify(activIdAuthURI, idToken, ResultToJSON.convert(jwksResult));

				if (validToken) {
					LOG.info("JWT Verification successful");
					// The token is parsed only after verify returns true. Its subject claim is the
					// user name sent to the customer attribute lookup.
					SignedJWT signedJWT = SignedJWT.parse(idToken);

					String userName = signedJWT.getJWTClaimsSet().getSubject();

					Map<String, Object> custIdentityAttrrequestMap = new HashMap<>();
					custIdentityAttrrequestMap.put("userName", userName);
					Result custAttributes = FabricServiceExecutor.invokeService("dbpProductServices", "getCustomerIdentityAttributes", custIdentityAttrrequestMap, null, request, Boolean.FALSE);

					LOG.info("Customer attributes: {}", custAttributes);

					// If the lookup has no user_attributes record, userId stays "" and the flow
					// still goes on. That empty value is what later becomes userName.
					Record userAttrs = custAttributes.getRecordById("user_attributes");
					String userId = "";
					if (userAttrs != null) {
						userId = userAttrs.getParamValueByName("user_id");
					}
					LOG.debug("User Id is: {}", userId);

					Map<String, Object> headerMap = new HashMap<String, Object>();
					String dbpAppKey = EnvironmentConfigurationHandler.getValue("DBP_CORE_APPKEY", request);
					String dbpAppSecret = EnvironmentConfigurationHandler.getValue("DBP_CORE_SECRET", request);
					String dbpSharedSecret = EnvironmentConfigurationHandler.getValue("AC_DBP_SHARED_SECRET", request);

					LOG.debug("dbpAppkey: {}", dbpAppKey);

					headerMap.put("X-Kony-App-Key", dbpAppKey);
					headerMap.put("X-Kony-App-Secret", dbpAppSecret);
					headerMap.put("x-kony-dbp-api-access-token", dbpSharedSecret);

					// Only the header names are logged here, not their values.
					LOG.debug("Header Map keys are: {}", headerMap.keySet());

					Result dbpApiLoginResult = FabricServiceExecutor.invokeService("DBPAPILogin", "APILogin", null, headerMap, request, Boolean.FALSE);

					LOG.info("DBP API Login completed");

					String dbpClaimsToken = dbpApiLoginResult.getParamValueByName("claimsToken");

					LOG.debug("Claims token present: {}", StringUtils.isNotEmpty(dbpClaimsToken));

					// Without a claims token the service does not run.
					if (StringUtils.isNotEmpty(dbpClaimsToken)) {
						// The claims token is stored in the session under backendToken and also
						// added as an authorization request param. The userName written to both
						// inputMap and the request is the looked-up user_id, not the token
						// subject.
						request.getSession().setAttribute("backendToken", dbpClaimsToken);
						request.addRequestParam_("X-Kony-Authorization", dbpClaimsToken);
						inputMap.put("userName", userId);
						request.addRequestParam_("userName", userId);
						return true;
					}
					result.addErrMsgParam("Something went wrong. please try again later");
					return false;
				}
				result.addStringParam("errCode", ErrorCodeEnum.INVALID_CREDENTIALS.getCode().toString());
				result.addErrMsgParam("Invalid username or password");
				return false;
			} catch (Exception ex) {
				LOG.debug("Exception occurred: {}", ex.getMessage());
				result.addErrMsgParam("Something went wrong. please try again later");
				return false;
			}
		}

		// Reached only when id_token was null or empty.
		result.addStringParam("errCode", ErrorCodeEnum.INVALID_CREDENTIALS.getCode().toString());
		result.addErrMsgParam("Invalid username or password");
		return false;
	}
}
