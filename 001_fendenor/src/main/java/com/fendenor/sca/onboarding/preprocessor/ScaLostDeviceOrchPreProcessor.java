/*
 * Checks a user's userid and password through the SCAAuthApis login, verifies the returned ID
 * token against the key set from SCAJwksEndpoint, and takes the token's subject as the user name.
 * It then calls dbpDBX "sendActivationCodeForEnrollment" for that user and passes the returned
 * claims token on as "X-Kony-Authorization", with "userName", to the main service. The steps run
 * in this order, and any failure stops the request.
 */
package com.fendenor.sca.onboarding.preprocessor;

import com.konylabs.middleware.common.DataPreProcessor2;
import com.konylabs.middleware.controller.DataControllerRequest;
import com.konylabs.middleware.controller.DataControllerResponse;
import com.konylabs.middleware.dataobject.Record;
import com.konylabs.middleware.dataobject.Result;
import com.konylabs.middleware.dataobject.ResultToJSON;
import com.nimbusds.jwt.SignedJWT;
import com.fendenor.ciba.util.FabricServiceExecutor;
import com.fendenor.sca.onboarding.util.EnvironmentConfigurationHandler;
import com.fendenor.sca.onboarding.util.JWTValidationUtil;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This preprocessor class validates the credentials sent in request and fetches dbx claims token 
 * for the UserID after successful validation. claims token is used in the sendActivationCodeForEnrollment
 * call - where new activation code is sent to register a new device.
 * 
 */
public class ScaLostDeviceOrchPreProcessor implements DataPreProcessor2 {
    private static final Logger LOG = LoggerFactory.getLogger(ScaLostDeviceOrchPreProcessor.class);

    @Override
    public boolean execute(HashMap inputMap, DataControllerRequest request, DataControllerResponse response,
            Result result) throws Exception {

        // All Request parameters
        String userId = request.getParameter("userid");
        String password = request.getParameter("password");

        // Both fields must be non-empty; otherwise no service is called and the 401 reply at the
        // end is returned.
        if (StringUtils.isNotEmpty(userId) && StringUtils.isNotEmpty(password)) {

            Map<String, Object> inputParamMap = new HashMap<String, Object>();
            inputParamMap.put("userid", userId);
            inputParamMap.put("password", password);

            // invoke login service
            Result loginResult = FabricServiceExecutor.invokeService("SCAAuthApis",
                                                                    "login", 
                                                                    inputParamMap, null, request, Boolean.FALSE);

            String id_token = loginResult.getParamValueByName("id_token");

            // An empty or missing id_token counts as a failed login and falls through to the 401
            // reply.
            if (StringUtils.isNotEmpty(id_token)) {

                LOG.debug("ID Token received");

                try {
                    // Get ActivId Public Key Set
                    Result jwksResult = FabricServiceExecutor.invokeService("SCAJwksEndpoint", 
                                                                           "fetchPublicKeySet",
                                                                           null, null, request, Boolean.FALSE);

                    String scimHost = EnvironmentConfigurationHandler.getValue("SCIM_HOST", request);
                    String scimTenant = EnvironmentConfigurationHandler.getValue("SCIM_TENANT", request);
                    String activIdAuthURI = "https://" + scimHost + "/idp/" + scimTenant + "/authn";
                    boolean validToken = JWTValidationUtil.verify(activIdAuthURI, id_token,
                            ResultToJSON.convert(jwksResult));

                    // A failed verification returns false without setting an error message or
                    // status code, unlike the credential failure path.
                    if (!validToken) {
                        LOG.error("JWT Verification failed");
                        return false;
                    } else {
                        LOG.info("JWT Verification successful");
                        SignedJWT signedJWT = SignedJWT.parse(id_token);
                        // The subject claim becomes both the "id" sent to the enrollment call and
                        // the "userName" request parameter.
                        String userName = signedJWT.getJWTClaimsSet().getSubject();
                        
                        request.addRequestParam_("userName", userName);

                        try {
                            // headerMap stays empty, so no extra headers are sent with the
                            // enrollment call.
                            Map<String, Object> headerMap = new HashMap<String, Object>();
                            Map<String, Object> requestMap = new HashMap<String, Object>();
                            requestMap.put("id", userName);

                            // invoke send activation code service
                            Result dbpLoginResponse = FabricServiceExecutor.invokeService(
                                                                                "dbpDBX",
                                                                                "sendActivationCodeForEnrollment", 
                                                                                requestMap, headerMap,  request, Boolean.FALSE);

                            LOG.debug("DBP Login Response: {}" , dbpLoginResponse);
                            // The claims token comes from the record with id "claims_token"; its
                            // "value" parameter holds the header value.
                            Record claimsTokenRecord = dbpLoginResponse.getRecordById("claims_token");
                            LOG.debug("DBXAPIIdentity user claims token is: {}",claimsTokenRecord);
                            if(claimsTokenRecord != null) {
                                String authHeader = claimsTokenRecord.getParamValueByName("value");
                                request.addRequestParam_("X-Kony-Authorization", authHeader);
                                return true;
                            }
                            LOG.error("DBX Identity claims token is null");
                            result.addErrMsgParam("Something went wrong. please try again later");
                            return false;
                            
                        }catch(Exception ex) {
                            // Enrollment call failures are logged only at debug level and answered
                            // with a generic message, with no status code set.
                            LOG.debug("Exception occurred: {}",ex.getMessage());
                            result.addErrMsgParam("Something went wrong. please try again later");
                            return false;
                        }
                    }
                    
                } catch (Exception e) {
                    // This outer catch covers failures in fetching the key set, reading
                    // configuration, verifying or parsing the token; it returns false with nothing
                    // added to the result.
                    LOG.error("Error occurred while extracting claim from JWT, Error: {}",e.getMessage());
                    return false;
                }
            }
        }
        
        // Reached only when credentials are missing or the login returns no ID token, because
        // every other path has already returned.
        result.addErrMsgParam("Invalid username or password");
        result.addHttpStatusCodeParam(401);
        return false;
    }
}
