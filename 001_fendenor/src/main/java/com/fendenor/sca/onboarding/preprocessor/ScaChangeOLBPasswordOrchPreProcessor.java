/*
 * Confirms a user's current password before an OLB password change. It calls SCAAuthApis login
 * with the user id and current password, authenticated by the core app key and secret headers. A
 * returned id_token counts only after its signature is verified against the JSON Web Key Set for
 * the SCIM authentication URI. A valid token lets the change run; any other outcome sets an
 * invalid-credentials error and returns false.
 */
package com.fendenor.sca.onboarding.preprocessor;

import com.konylabs.middleware.api.ServicesManager;
import com.konylabs.middleware.common.DataPreProcessor2;
import com.konylabs.middleware.controller.DataControllerRequest;
import com.konylabs.middleware.controller.DataControllerResponse;
import com.konylabs.middleware.dataobject.Result;
import com.konylabs.middleware.dataobject.ResultToJSON;
import com.fendenor.ciba.exception.ErrorCodeEnum;
import com.fendenor.ciba.util.FabricServiceExecutor;
import com.fendenor.sca.onboarding.util.EnvironmentConfigurationHandler;
import com.fendenor.sca.onboarding.util.JWTValidationUtil;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScaChangeOLBPasswordOrchPreProcessor implements DataPreProcessor2 {

    private static final Logger LOG = LoggerFactory.getLogger(ScaChangeOLBPasswordOrchPreProcessor.class);

    @Override
    public boolean execute(HashMap hashMap, DataControllerRequest request, DataControllerResponse response, Result result) throws Exception {

        String userId = request.getParameter("userId");
        String currentPassword = request.getParameter("currentPassword");

        Map<String, Object> requestParamMap = new HashMap<>();
        // The login call receives the keys userid and password, renamed from the request's userId
        // and currentPassword.
        requestParamMap.put("userid", userId);
        requestParamMap.put("password", currentPassword);

        String appKey = EnvironmentConfigurationHandler.getValue("DBP_CORE_APPKEY", request);
        String appSecret = EnvironmentConfigurationHandler.getValue("DBP_CORE_SECRET", request);
        LOG.debug("App key: {}", appKey);

        Map<String, Object> requestHeaderMap = new HashMap<>();
        requestHeaderMap.put("X-Kony-App-Key", appKey);
        requestHeaderMap.put("X-Kony-App-Secret", appSecret);

        Result validatePasswordResult = FabricServiceExecutor.invokeService("SCAAuthApis", "login", requestParamMap, requestHeaderMap, request, Boolean.FALSE);
        String id_token = validatePasswordResult.getParamValueByName("id_token");
        ServicesManager servicesManager = request.getServicesManager();
        if (StringUtils.isNotEmpty(id_token)) {
            // We are receiving id token from login band in case of success login, just
            // validating the signature of id token.

            // Get JWKS
            Result jwksResult = FabricServiceExecutor.invokeService("SCAJwksEndpoint", "fetchPublicKeySet", null, null, null, false);
            // Here the configuration is read through the ServicesManager rather than the request.
            String scimHost = EnvironmentConfigurationHandler.getValue("SCIM_HOST", servicesManager);
            String scimTenant = EnvironmentConfigurationHandler.getValue("SCIM_TENANT", servicesManager);
            String activIdAuthURI = "https://" + scimHost + "/idp/"
                    + scimTenant + "/authn";

            boolean validToken = JWTValidationUtil.verify(activIdAuthURI, id_token, ResultToJSON.convert(jwksResult));

            if (validToken) {
                return true;
            } else {
                LOG.error("Signature verification failed for JWT Token");
            }
        }

        // Reached both when login returns no id_token and when signature verification fails, so
        // both cases give the same error.
        LOG.error("Failed to validate the current password. Exiting");
        result.addErrMsgParam("Current password is invalid.");
        // errCode carries the INVALID_CREDENTIALS code as a string; no HTTP status is set on this
        // path.
        result.addStringParam("errCode", ErrorCodeEnum.INVALID_CREDENTIALS.getCode().toString());
        return false;
    }
}
