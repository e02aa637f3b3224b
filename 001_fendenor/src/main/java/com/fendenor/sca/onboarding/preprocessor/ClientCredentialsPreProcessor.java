/*
 * Turns an error left in request attributes by an earlier step into a unified error result. When
 * no such error is present, it fetches a token from ClientCredentials fetchAccessToken, returns it
 * as access_token and sets it as a Bearer Authorization request parameter, so the next service
 * call is authenticated.
 */
package com.fendenor.sca.onboarding.preprocessor;

import com.konylabs.middleware.common.DataPreProcessor2;
import com.konylabs.middleware.controller.DataControllerRequest;
import com.konylabs.middleware.controller.DataControllerResponse;
import com.konylabs.middleware.dataobject.Result;
import com.fendenor.ciba.util.FabricServiceExecutor;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class ClientCredentialsPreProcessor implements DataPreProcessor2 {

    @Override
    public boolean execute(HashMap inputMap, DataControllerRequest request, DataControllerResponse response,
            Result result) throws Exception {

        String dbxErrorCode = request.getAttribute("errcode") == null ? "" : (String) request.getAttribute("errcode");
        String dbxErrMessage = request.getAttribute("errmsg") == null ? "" : (String) request.getAttribute("errmsg");
        String mfcode = (String) request.getAttribute("code");

        // Both code and message must be non-blank. An error code without a message falls through
        // to token fetching.
        if (StringUtils.isNotBlank(dbxErrorCode) && StringUtils.isNotBlank(dbxErrMessage)) {
            // common error handling
            result.addStringParam("errmsg", dbxErrMessage);
            result.addIntParam("backend_error_code", dbxErrorCode);
            result.addStringParam("backend_error_message", dbxErrMessage);

            // Attribute code -14 or -4 maps to 401; any other or missing code maps to 500.
            if (StringUtils.isNotBlank(mfcode) && (mfcode.equals("-14") || mfcode.equals("-4"))) {
                result.addIntParam("httpStatusCode", 401);
            } else {
                result.addIntParam("httpStatusCode", 500);
            }
            return false;
        }

        Map<String, Object> headerMap = new HashMap<String, Object>();
        Result clientCredResult = FabricServiceExecutor.invokeService("ClientCredentials", "fetchAccessToken", null,
                headerMap, request, false);
        
        // The same token value is used for the result and the Authorization header.
        result.addStringParam("access_token", clientCredResult.getParamValueByName("access_token"));

        //Setting Bearer authorization
        request.addRequestParam_("Authorization", "Bearer " + clientCredResult.getParamValueByName("access_token"));
        return true;
    }
}
