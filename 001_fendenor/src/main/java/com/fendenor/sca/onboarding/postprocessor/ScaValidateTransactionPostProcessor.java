/*
 * Decides whether a mobile transaction-signing response succeeded and records an audit event
 * either way. If the response has an error and no id_token, it fails at once. Otherwise the
 * id_token is verified as a JWT against an issuer URI built from SCIM settings and a key set
 * fetched from the SCAJwksEndpoint service. Every failure path sets the same markers:
 * SCA_MOBILE_TXN_ERROR, HTTP 403, and the INVALID_TXN_SIGNATURE code and message. The result
 * always carries SCA_MOBILE_TXN_FLOW.
 */
package com.fendenor.sca.onboarding.postprocessor;

import com.konylabs.middleware.common.DataPostProcessor2;
import com.konylabs.middleware.controller.DataControllerRequest;
import com.konylabs.middleware.controller.DataControllerResponse;
import com.konylabs.middleware.dataobject.Result;
import com.konylabs.middleware.dataobject.ResultToJSON;
import com.fendenor.ciba.exception.ErrorCodeEnum;
import com.fendenor.ciba.util.AuditEventUtil;
import com.fendenor.ciba.util.FabricServiceExecutor;
import com.fendenor.sca.onboarding.util.EnvironmentConfigurationHandler;
import com.fendenor.sca.onboarding.util.JWTValidationUtil;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScaValidateTransactionPostProcessor implements DataPostProcessor2 {
    private static final Logger LOG = LoggerFactory.getLogger(ScaValidateTransactionPostProcessor.class);
    @Override
    public Object execute(Result result, DataControllerRequest dataControllerRequest,
                          DataControllerResponse dataControllerResponse) throws Exception {
        LOG.error("inside ScaValidateTransactionPostProcessor .......");
        // Set first and unconditionally, so the flow marker is present even when verification
        // succeeds.
        result.addStringParam("SCA_MOBILE_TXN_FLOW","YES");
        String error = result.getParamValueByName("error");
        String error_description = result.getParamValueByName("error_description");
        String id_token = result.getParamValueByName("id_token");

        // An error only counts when no id_token came back; if both are present, the token is still
        // verified in the else branch.
        if (StringUtils.isNotEmpty(error) && StringUtils.isEmpty(id_token)) {
            // set error
            LOG.error("Transaction signing verification failed. Status is {} ", dataControllerResponse.getStatusCode());
            result.addStringParam("SCA_MOBILE_TXN_ERROR","YES");
            result.addHttpStatusCodeParam(403);
            // hid_error is only logged here, not copied into the response.
            String sca_error_message = result.getParamValueByName("hid_error");
            LOG.error("Error: {} {}", error_description, sca_error_message);
            result.addIntParam("errorCode", ErrorCodeEnum.INVALID_TXN_SIGNATURE.getCode());
            result.addParam("detail", ErrorCodeEnum.INVALID_TXN_SIGNATURE.getMessage());
            // Any ocraOTP value is added as servicekey before the audit call, which receives the
            // request; the verify branch repeats the same step.
            String ocraOTP = dataControllerRequest.getParameter("ocraOTP");
            if (!StringUtils.isEmpty(ocraOTP)) {
                dataControllerRequest.addRequestParam_("servicekey", ocraOTP);
            }
            //Trigger Audit event for Authentication Failure in DBX
            AuditEventUtil.auditEventTrigger(dataControllerRequest, dataControllerResponse, result,
                    "SID_EVENT_FAILURE", "verify");
        } else {
            //verify signature
            boolean validToken;
            try {
                // Keys are fetched on every call; a fetch failure throws into the catch below and
                // ends in the same 403 as a bad signature.
                Result jwksResult = FabricServiceExecutor.invokeService("SCAJwksEndpoint", "fetchPublicKeySet", null, null,
                        dataControllerRequest, Boolean.FALSE);
                String scimHost = EnvironmentConfigurationHandler.getValue("SCIM_HOST", dataControllerRequest);
                String scimTenant = EnvironmentConfigurationHandler.getValue("SCIM_TENANT", dataControllerRequest);
                // The expected issuer joins the https scheme, the SCIM host, the idp segment, the
                // SCIM tenant and the authn segment.
                String activIdAuthURI = "https://" + scimHost + "/idp/" + scimTenant + "/authn";
                // The key set result is converted to JSON text for the verifier; an empty id_token
                // also arrives here when no error was reported.
                validToken = JWTValidationUtil.verify(activIdAuthURI, id_token, ResultToJSON.convert(jwksResult));
                if (!validToken) {
                    LOG.error("JWT Signature validation failed");
                    result.addStringParam("SCA_MOBILE_TXN_ERROR","YES");
                    result.addHttpStatusCodeParam(403);
                    result.addIntParam("errorCode", ErrorCodeEnum.INVALID_TXN_SIGNATURE.getCode());
                    result.addParam("detail", ErrorCodeEnum.INVALID_TXN_SIGNATURE.getMessage());
                }
            } catch (Exception e) {
                // Any failure while fetching keys or verifying counts as a failed signature.
                LOG.error("Error occurred while validating the signature of the JWT, Error: {}", e.getMessage());
                // Reset so the audit call below records a failure for any exception, including one
                // thrown after validToken was assigned.
                validToken = false;
                result.addStringParam("SCA_MOBILE_TXN_ERROR","YES");
                result.addHttpStatusCodeParam(403);
                result.addIntParam("errorCode", ErrorCodeEnum.INVALID_TXN_SIGNATURE.getCode());
                result.addParam("detail", ErrorCodeEnum.INVALID_TXN_SIGNATURE.getMessage());
            }
            //Trigger Audit Event for Authentication Success or Failure in DBX
            String ocraOTP = dataControllerRequest.getParameter("ocraOTP");
            if (!StringUtils.isEmpty(ocraOTP)) {
                dataControllerRequest.addRequestParam_("servicekey", ocraOTP);
            }
            // The audit status follows validToken, so this branch fires one audit event per call,
            // either success or failure.
            AuditEventUtil.auditEventTrigger(dataControllerRequest, dataControllerResponse, result,
                    validToken ? "SID_EVENT_SUCCESS" : "SID_EVENT_FAILURE", "verify");
        }
        return result;
    }
}
