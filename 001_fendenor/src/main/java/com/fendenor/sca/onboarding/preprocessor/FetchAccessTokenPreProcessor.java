/*
 * Chooses how an access token is obtained, based on IS_SCA_CLOUD_ORG. When the flag is empty, N or
 * No, the token is fetched through ClientCredentials fetchClientBearerToken and written into the
 * result with opstatus 0 and HTTP 200. Returning false then skips the configured service.
 * Otherwise it puts the org admin client id and secret into the input map, builds an HTTP Basic
 * Authorization header from SCA_CLIENT_ID and SCA_CLIENT_SECRET, and lets the service run. Missing
 * admin credentials stop the service.
 */
package com.fendenor.sca.onboarding.preprocessor;

import com.konylabs.middleware.common.DataPreProcessor2;
import com.konylabs.middleware.controller.DataControllerRequest;
import com.konylabs.middleware.controller.DataControllerResponse;
import com.konylabs.middleware.dataobject.Result;
import com.fendenor.ciba.util.FabricServiceExecutor;
import com.fendenor.sca.onboarding.util.EnvironmentConfigurationHandler;

import java.util.Base64;
import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FetchAccessTokenPreProcessor implements DataPreProcessor2 {
    private static final Logger LOG = LoggerFactory.getLogger(FetchAccessTokenPreProcessor.class);
    @Override
    public boolean execute(HashMap hashMap, DataControllerRequest request, DataControllerResponse response, Result result) throws Exception {
        // Check if SCA cloud org
        String isScaCloudOrg = EnvironmentConfigurationHandler.getValue("IS_SCA_CLOUD_ORG");
        LOG.error("SCACloudOrg value is: {}", isScaCloudOrg);
        // The comparison ignores case; any other value, such as Y or Yes, is handled as a cloud
        // org.
        if(StringUtils.isEmpty(isScaCloudOrg) || isScaCloudOrg.equalsIgnoreCase("N") || isScaCloudOrg.equalsIgnoreCase("No")){
            LOG.debug("On Prem Instance. Executing ClientCredentials/fetchClientBearerToken");
            Result clientCredResult = FabricServiceExecutor.invokeService("ClientCredentials", "fetchClientBearerToken", null, null, request, false);
            String accessToken = clientCredResult.getParamValueByName("access_token");
            // A blank token leaves access_token, opstatus and status code unset, and the method
            // still returns false.
            if(StringUtils.isNotBlank(accessToken)) {
                result.addParam("access_token", accessToken);
                result.addOpstatusParam(0);
                result.addHttpStatusCodeParam(200);
            }
            LOG.debug("Result is: {}", result.getAllParams());
            return false;
        }else {
            String orgAdminClientId = EnvironmentConfigurationHandler.getValue("SCA_ORG_ADMIN_CLIENT_ID", request);
            String orgAdminClientSecret = EnvironmentConfigurationHandler.getValue("SCA_ORG_ADMIN_CLIENT_SECRET", request);
            if(StringUtils.isNotEmpty(orgAdminClientId) && StringUtils.isNotEmpty(orgAdminClientSecret)) {
                hashMap.put("orgAdminClientId", orgAdminClientId);
                hashMap.put("orgAdminClientSecret", orgAdminClientSecret);

                // Generate authorization header from client id and secret
                String clientId = EnvironmentConfigurationHandler.getValue("SCA_CLIENT_ID", request);
                String clientSecret = EnvironmentConfigurationHandler.getValue("SCA_CLIENT_SECRET", request);
                String authorizationStr = clientId + ":" + clientSecret;
                // Example: id abc and secret xyz give abc:xyz, which encodes to YWJjOnh5eg==, so
                // the header is Basic YWJjOnh5eg==.
                String authorizationHeader = Base64.getEncoder().encodeToString(authorizationStr.getBytes());
                authorizationHeader = "Basic " + authorizationHeader;
                LOG.debug("Authorization Header is set");
                request.addRequestParam_("Authorization", authorizationHeader);
                // The header goes both into the request parameters and into the input map.
                hashMap.put("Authorization", authorizationHeader);

                return true;
            }
            // Only the org admin credentials are checked before this point. When either is empty,
            // the map is left untouched and the service does not run.
            return false;
        }
    }

}
