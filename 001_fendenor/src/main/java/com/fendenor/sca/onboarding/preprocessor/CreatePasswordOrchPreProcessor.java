/*
 * Validates an id_token before a password is created. It fetches the JSON Web Key Set and builds
 * an authentication URI from the SCIM host and tenant, then passes both with the token to
 * JWTValidationUtil.verify. On success the token's subject goes into the request as userId and the
 * call proceeds; any validation failure answers 400 and stops. When the result already holds an
 * errorCode, that error is reshaped into errorMessage, errorCode and an HTTP status taken from the
 * upstream result.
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

import java.text.ParseException;
import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;

public class CreatePasswordOrchPreProcessor implements DataPreProcessor2 {

    @Override
    public boolean execute(HashMap inputMap, DataControllerRequest request, DataControllerResponse response, Result result) throws Exception {
        
        String id_token = request.getParameter("id_token");
        String errorCode = result.getParamValueByName("errorCode");

        // A non-blank errorCode takes this branch's place even when id_token is present.
        if (StringUtils.isNotBlank(id_token) && StringUtils.isBlank(errorCode)) {
            // Get JWKS
            Result jwksResult = FabricServiceExecutor.invokeService("SCAJwksEndpoint", "fetchPublicKeySet", null, null, request, false);

            if (jwksResult != null) {
                String scimHost = EnvironmentConfigurationHandler.getValue("SCIM_HOST", request);
                String scimTenant = EnvironmentConfigurationHandler.getValue("SCIM_TENANT", request);
                String activIdAuthURI = "https://" + scimHost + "/idp/"
                        + scimTenant + "/authn";

                if (JWTValidationUtil.verify(activIdAuthURI, id_token, ResultToJSON.convert(jwksResult))) {
                    try {
                        // The token is parsed again after verification to read its claims; the JWT
                        // subject becomes the user id.
                        SignedJWT signedJWT = SignedJWT.parse(id_token);
                        String userId = signedJWT.getJWTClaimsSet().getSubject();
                        request.addRequestParam_("userId", userId);
                        return true;
                    } catch (ParseException e) {
                        result.addIntParam("httpStatusCode", 400);
                        return false;
                    }
                } else {
                    result.addIntParam("httpStatusCode", 400);
                    return false;
                }
            } else {
                result.addIntParam("httpStatusCode", 400);
                return false;
            }
        } else if (StringUtils.isNotBlank(errorCode)) {

            // error handling scenario and unified error response.
            String status = result.getParamValueByName("status");
            // Here the message comes from detail, and opstatus is left unset.
            String errMsg = result.getParamValueByName("detail");
            if (StringUtils.isEmpty(errMsg)) {
                errMsg = "";
            }
            result.addStringParam("errorMessage", errMsg);
            result.addParam("errorCode", errorCode);
            result.addHttpStatusCodeParam(status);
        }
        
        // Also reached with a blank id_token and no errorCode, in which case nothing is added to
        // the result.
        return false;
    }
}
