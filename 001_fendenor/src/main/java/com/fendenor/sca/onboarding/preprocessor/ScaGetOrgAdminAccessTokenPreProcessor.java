/*
 * When the environment marks the deployment as a cloud org, fetches an org admin access token from
 * the ClientCredentials service and adds it to the request as a Bearer Authorization parameter.
 * For any other setting the request continues without it. On a cloud org, a blank token stops the
 * request.
 */
package com.fendenor.sca.onboarding.preprocessor;

import com.konylabs.middleware.common.DataPreProcessor2;
import com.konylabs.middleware.controller.DataControllerRequest;
import com.konylabs.middleware.controller.DataControllerResponse;
import com.konylabs.middleware.dataobject.Result;
import com.fendenor.ciba.util.FabricServiceExecutor;
import com.fendenor.sca.onboarding.util.EnvironmentConfigurationHandler;

import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This preprocessor implementation is used to get the orgAdmin access token
 * 
 * 
 *
 */

public class ScaGetOrgAdminAccessTokenPreProcessor implements DataPreProcessor2 {

    private static final Logger LOG = LoggerFactory.getLogger(ScaGetOrgAdminAccessTokenPreProcessor.class);

    @Override
    public boolean execute(HashMap inputMap, DataControllerRequest request, DataControllerResponse response,
            Result result) throws Exception {

        String isScaCloudOrg = EnvironmentConfigurationHandler.getValue("IS_SCA_CLOUD_ORG", request);
        // The flag comparison ignores case and accepts only "Y" or "Yes". A missing value or
        // anything else, such as "true", counts as not a cloud org.
        if (StringUtils.isNotEmpty(isScaCloudOrg) && (isScaCloudOrg.equalsIgnoreCase("Y") || isScaCloudOrg.equalsIgnoreCase("Yes"))) {

            LOG.debug("Cloud org, trying to get the orgAdmin access token");

            Result fetchOrgAdminToken = FabricServiceExecutor.invokeService("ClientCredentials",
                                                                           "fetchOrgAdminAccessToken",
                                                                           null, null,  request, Boolean.FALSE);

            String accessToken = fetchOrgAdminToken.getParamValueByName("access_token");

            // The double negative tests for a blank token: null, empty or whitespace-only returns
            // false with nothing added to the result.
            if (!StringUtils.isNotBlank(accessToken)) {
                LOG.error("Org Admin access token is null. ");
                return false;
            }

            request.addRequestParam_("Authorization", "Bearer " + accessToken);
        }
        return true;
    }
}
