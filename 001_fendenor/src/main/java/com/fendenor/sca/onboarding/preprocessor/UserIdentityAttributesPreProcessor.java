/*
 * When an id_token request parameter is present, verifies it using a key set fetched from a
 * service and an authn URI built from configuration. On success it puts the token's subject claim
 * into the input map as userName. Failed verification or any exception returns false. An absent or
 * blank token returns true, so the request continues without a userName.
 */
package com.fendenor.sca.onboarding.preprocessor;

import com.konylabs.middleware.common.DataPreProcessor2;
import com.konylabs.middleware.controller.DataControllerRequest;
import com.konylabs.middleware.controller.DataControllerResponse;
import com.konylabs.middleware.dataobject.Result;
import com.konylabs.middleware.dataobject.ResultToJSON;
import com.nimbusds.jwt.SignedJWT;
import com.fendenor.ciba.util.FabricServiceExecutor;
import com.fendenor.sca.onboarding.util.EnvironmentConfigurationHandler;
import com.fendenor.sca.onboarding.util.JWTValidationUtil;

import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Class UserIdentityAttributesPreProcessor.
 *
 */
public class UserIdentityAttributesPreProcessor implements DataPreProcessor2 {
	
	private static final Logger LOG = LoggerFactory.getLogger(UserIdentityAttributesPreProcessor.class);

	@Override
	public boolean execute(HashMap inputMap, DataControllerRequest request, DataControllerResponse response,
			Result result) throws Exception {

		String id_token = request.getParameter("id_token");
		
		if (StringUtils.isNotBlank(id_token)) {
			LOG.debug("User Identity Attributes Preprocessor :: ID Token received");
			
			try {
				// The key set is fetched on every call with no caching here.
				Result jwksResult = FabricServiceExecutor.invokeService("SCAJwksEndpoint", "fetchPublicKeySet", null, null, request, Boolean.FALSE);
				
				String activIdHost = EnvironmentConfigurationHandler.getValue("SCIM_HOST", request);
				String activIdTenant = EnvironmentConfigurationHandler.getValue("SCIM_TENANT", request);
				
				String activIdAuthURI = "https://" + activIdHost + "/idp/" + activIdTenant + "/authn";
				
				// The URI, the raw token and the key set converted to JSON go to
				// JWTValidationUtil.verify, whose boolean picks the path below.
				boolean validToken = JWTValidationUtil.verify(activIdAuthURI, id_token, ResultToJSON.convert(jwksResult));
				
				if(validToken) {
					LOG.info("JWT Verification successful");
					// The token is parsed again after verification only to read its subject.
					SignedJWT signedJWT = SignedJWT.parse(id_token);
					String userName = signedJWT.getJWTClaimsSet().getSubject();
					inputMap.put("userName", userName);
				} else {
					LOG.error("JWT Verification failed");
					return false;
				}
				
				return true;
						
			} catch (Exception e) {
				// Any exception from the fetch, conversion, verification or parsing is caught, and
				// only its message is logged.
				LOG.error("Error occurred while extracting claim from JWT, Error: {}", e.getMessage());
				return false;
			}
		}
		// With no id_token, the request passes through unchanged.
		return true;
	}

}
