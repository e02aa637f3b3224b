/*
 * Gates a password change on a push approval. It looks up authReqId in the services manager's
 * result cache and parses the cached JSON. The next step runs only when clientapprovalstatus is
 * ACCEPT and usercode is non-blank. Accepted and denied records are removed from the cache, so
 * each can be used once, while an unknown status leaves the record in place. When the result
 * already carries an errorCode, that error is reshaped into a unified response instead. Every path
 * except acceptance sets opstatus -1 and returns false.
 */
package com.fendenor.sca.onboarding.preprocessor;

import com.konylabs.middleware.common.DataPreProcessor2;
import com.konylabs.middleware.controller.DataControllerRequest;
import com.konylabs.middleware.controller.DataControllerResponse;
import com.konylabs.middleware.dataobject.Result;
import com.fendenor.ciba.exception.ErrorCodeEnum;

import java.util.HashMap;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public class ChangePasswordOrchPreProcessor implements DataPreProcessor2 {

    @Override
    public boolean execute(HashMap inputMap, DataControllerRequest request, DataControllerResponse response, Result result) throws Exception {

        String authReqId = request.getParameter("authReqId");
        String errorCode = result.getParamValueByName("errorCode");

        // A non-blank errorCode takes precedence even when authReqId is present, routing to the
        // unified error branch below.
        if (StringUtils.isNotBlank(authReqId) && StringUtils.isBlank(errorCode)) {

            // validating bankapi approval/deny status
            String authJsonString = Objects.toString(request.getServicesManager().getResultCache().retrieveFromCache(authReqId), null);
            // A cache miss (unknown, expired or already used auth request id) answers 401.
            if (authJsonString != null) {
                JSONObject authJsonObj = new JSONObject(authJsonString);
                String authStatus = authJsonObj.optString("clientapprovalstatus");
                // optString returns an empty string for a missing key. So ACCEPT with no usercode
                // fails the check below and falls to the unknown-status branch.
                String userId = authJsonObj.optString("usercode");

                // setting userName & userId for validation and deletion of "authReqId" after
                // step up
                if ("ACCEPT".equalsIgnoreCase(authStatus) && StringUtils.isNotBlank(userId)) {

                    // delete cache record and populate required params for next service
                    request.getServicesManager().getResultCache().removeFromCache(authReqId);
                    // The same usercode fills both names, so later services that read either one
                    // see the approving user.
                    request.addRequestParam_("userName", userId);
                    request.addRequestParam_("userId", userId);
                    return true;
                } else if ("DENY".equalsIgnoreCase(authStatus)) {

                    // delete cache record and return error
                    request.getServicesManager().getResultCache().removeFromCache(authReqId);
                    populateErrorResponse(result, authStatus, ErrorCodeEnum.PUSH_RESET_PASSWORD_DENIED);
                } else {
                    // Any status other than ACCEPT or DENY, including a missing one, keeps the
                    // cache entry.
                    result.addParam("errorMessage", "Push request validation status is unknown");
                    result.addHttpStatusCodeParam(401);
                    result.addIntParam("opstatus", -1);
                }
            } else {
                result.addParam("errorMessage", "Push request is unknown or has expired");
                result.addHttpStatusCodeParam(401);
                result.addIntParam("opstatus", -1);
            } // validate approval/deny status.
        } else if (StringUtils.isNotBlank(errorCode)) {

            // error handling scenario and unified error response.
            String status = result.getParamValueByName("status");
            String errMsg = result.getParamValueByName("errorMessage");
            // A null or empty message becomes an empty string, so errorMessage is always added.
            if (StringUtils.isEmpty(errMsg)) {
                errMsg = "";
            }
            result.addStringParam("errorMessage", errMsg);
            result.addParam("errorCode", errorCode);
            // The upstream status string is reused as the HTTP status code.
            result.addHttpStatusCodeParam(status);
            result.addIntParam("opstatus", -1);
        } else {
            result.addParam("errorMessage", "Push request id is missing");
            result.addHttpStatusCodeParam(400);
            result.addIntParam("opstatus", -1);
        }

        // Only the ACCEPT branch returns true; every other outcome stops the orchestration here.
        return false;
    }

    /**
     * Denied pushes report through errmsg and ciba_status rather than errorMessage, carrying the
     * enum's message and the raw status text.
     */
    private void populateErrorResponse(Result result, String status, ErrorCodeEnum errEnum) {
        result.addHttpStatusCodeParam(401);
        result.addStringParam("errmsg", errEnum.getMessage());
        result.addStringParam("ciba_status", status);
        result.addIntParam("opstatus", -1);
    }
}
