/*
 * Turns a signed id_token into a login result. When the token is present, process hands it to
 * validateIdToken, which fetches a public key set and checks the signature, issuer and expiry.
 * getuserId then reads the subject claim, fetchIdentityAttributes loads that user's attribute
 * records, and updateResult copies the user and security records into result. On that path
 * updateResult also adds a token from generateIrisToken, which takes a backend certificate from
 * the shared BackendCertificateStore or loads it through a certificate service, then re-registers
 * it with the configured encryption key. Failures are reported as httpStatusCode 400 with an error
 * code and message.
 */
package com.fendenor.ciba.preprocessor.task;

import com.konylabs.middleware.controller.DataControllerRequest;
import com.konylabs.middleware.controller.DataControllerResponse;
import com.konylabs.middleware.dataobject.Param;
import com.konylabs.middleware.dataobject.Record;
import com.konylabs.middleware.dataobject.Result;
import com.konylabs.middleware.dataobject.ResultToJSON;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jwt.SignedJWT;
import com.fendenor.ciba.constants.ServicesConstant;
import com.fendenor.ciba.exception.ErrorCodeEnum;
import com.fendenor.ciba.util.FabricConfigParamUtil;
import com.fendenor.ciba.util.FabricServiceExecutor;
import com.fendenor.infinity.transact.tokenmanager.config.BackendCertificateStore;
import com.fendenor.infinity.transact.tokenmanager.dto.BackendCertificate;
import com.fendenor.infinity.transact.tokenmanager.jwt.TokenGenerator;
import com.fendenor.sca.onboarding.util.EnvironmentConfigurationHandler;
import com.fendenor.sca.onboarding.util.JWTValidationUtil;
import com.fendenor.sca.task.IntegrationSerivceProcessorTask;

import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CIBATokenExchangeLoginServiceTask implements IntegrationSerivceProcessorTask {
	
	private static final Logger LOG = LoggerFactory.getLogger(CIBATokenExchangeLoginServiceTask.class);

	/**
	 * Fallback lifetime for the generated token, 10*60*1000 = 600000 ms, used when the configured
	 * value is missing or is not plain digits.
	 */
	private static final long EXPIRY_TIME_IN_MILLISECONDS = 10*60*1000L; //10 minutes

	@Override
	public boolean process(DataControllerRequest request, DataControllerResponse response, Result result)
			throws Exception {
		// Stays true when no id_token is sent, so result is left untouched; it becomes false once
		// this task takes the request, whether it then succeeds or fails.
		boolean status = true;
		String idToken = request.getParameter("id_token");
		if (StringUtils.isNotBlank(idToken)) {
			status = false;
			// A malformed token, a failed service call or a missing record all end in the same 400
			// validation error as a token that fails its checks.
			try {
				if (validateIdToken(request, idToken)) {
					// The subject claim becomes the user name for the attribute lookup; the token
					// is parsed again here after validation.
					String userId = getuserId(idToken);
					Result identityAttributesResult = fetchIdentityAttributes(userId);
					updateResult(result, identityAttributesResult);
				} else {
					result.addIntParam("httpStatusCode", 400);
					result.addIntParam("errorCode", ErrorCodeEnum.ID_TOKEN_VALIDATION_FAILED.getCode().intValue());
					result.addParam("errorMessage", ErrorCodeEnum.ID_TOKEN_VALIDATION_FAILED.getMessage());
				}
			} catch (Exception e) {
				result.addIntParam("httpStatusCode", 400);
				result.addIntParam("errorCode", ErrorCodeEnum.ID_TOKEN_VALIDATION_FAILED.getCode().intValue());
				result.addParam("errorMessage", ErrorCodeEnum.ID_TOKEN_VALIDATION_FAILED.getMessage());
			}
		}
		return status;
	}

	private String getuserId(String idToken) throws ParseException {
		SignedJWT signedJWT = SignedJWT.parse(idToken);
		return signedJWT.getJWTClaimsSet().getSubject();
	}
	
	private boolean validateIdToken(DataControllerRequest request, String idToken) throws Exception {
		// The key set is fetched on every call and the incoming request is passed along; a null
		// reply means there are no keys, so validation fails.
		Result jwksResult = FabricServiceExecutor.invokeService(ServicesConstant.SCAJKSENDPOINT.getServiceName(),
				ServicesConstant.SCAJKSENDPOINT.getOperationName(), null, null, request, Boolean.FALSE);
		if (jwksResult != null) {
			String scimHost = EnvironmentConfigurationHandler.getValue("SCIM_HOST");
			String scimTenant = EnvironmentConfigurationHandler.getValue("SCIM_TENANT");
			String activIdAuthURI = "https://" + scimHost + "/idp/" + scimTenant + "/authn";
			
			// Both checks must pass, verification against the issuer and key set JSON first and
			// then expiry; the && skips the expiry check once verification fails.
			return JWTValidationUtil.verify(activIdAuthURI, idToken,
					ResultToJSON.convert(jwksResult))
					&& JWTValidationUtil.validateExpiration(idToken);
		}
		return false;
	}

	private void updateResult(Result result, Result identityAttributesResult) throws Exception {

		// A null reply from the attribute service counts as a fetch failure.
		if (identityAttributesResult == null) {
			result.addIntParam("httpStatusCode", 400);
			result.addIntParam("errorCode", ErrorCodeEnum.IDENTITY_ATTRIBUTE_FETCH_FAILED.getCode().intValue());
			result.addParam("errorMessage", ErrorCodeEnum.IDENTITY_ATTRIBUTE_FETCH_FAILED.getMessage());

		} else if (identityAttributesResult.getParamByName("errmsg") != null
				|| identityAttributesResult.getParamByName("dbpErrCode") != null) {
			// A reply that carries errmsg or dbpErrCode is treated as an error, and dbpErrMsg
			// takes priority over errmsg as the message.
			result.addIntParam("httpStatusCode", 400);
			result.addIntParam("errorCode", ErrorCodeEnum.IDENTITY_ATTRIBUTE_FETCH_FAILED.getCode().intValue());
			if (identityAttributesResult.getParamByName("dbpErrMsg") != null) {
				result.addParam("errorMessage", identityAttributesResult.getParamByName("dbpErrMsg").getValue());
			} else {
				result.addParam("errorMessage", identityAttributesResult.getParamByName("errmsg").getValue());
			}
		} else {
			// customer_id from user_attributes is the subject of the generated token, which is
			// stored as iris_token in security_attributes; both records are changed in place
			// before they are copied into result.
			String customerId = identityAttributesResult.getRecordById("user_attributes").getParamValueByName("customer_id");
			String irisToken = generateIrisToken(customerId);
	        identityAttributesResult.getRecordById("security_attributes").addParam("iris_token", irisToken);
	        identityAttributesResult.getRecordById("user_attributes").addParam("userLoginAgentType", "PSD2");
	        
			result.addRecord(identityAttributesResult.getRecordById("user_attributes"));
			result.addRecord(identityAttributesResult.getRecordById("security_attributes"));
			// On the success path is_mfa_enabled is sent as the boolean false.
			result.addParam(new Param("is_mfa_enabled", "false", "boolean"));
		}
	}

	private Result fetchIdentityAttributes(String userName) throws Exception {
		Map<String, Object> requestParameters = new HashMap<>();
		requestParameters.put("userName", userName);
		// The lookup sends only userName and passes no headers and no request.
		return FabricServiceExecutor.invokeService(
				ServicesConstant.CUSTOMERIDENTITYATTRIBUTESERVICE.getServiceName(),
				ServicesConstant.CUSTOMERIDENTITYATTRIBUTESERVICE.getOperationName(), requestParameters, null, null,
				false);
	}
	
	private String generateIrisToken(String customerId) throws Exception {
		try {
			BackendCertificate backendCert= null; 
			// A certificate already registered under this backend name is reused; otherwise one is
			// loaded through the certificate service, which returns an empty certificate when
			// nothing is found.
			if (BackendCertificateStore.isBackendCertificateRegistered("T24")) {
				backendCert = BackendCertificateStore.getBackendCertificate("T24");
			}else {
				backendCert = getCertFromDB("T24");
			}
			// The encryption key is read from configuration on every call and set on the
			// certificate before it is registered again.
			String certificateEncryptionKey = FabricConfigParamUtil.getValue("T24_PRIVATE_ENCRYPTION_KEY", null);
			backendCert.setCertificateEncryptionKey(certificateEncryptionKey);
			BackendCertificateStore bcS = new BackendCertificateStore();
			// Removing and then registering replaces any earlier entry under the same name, so the
			// store holds the certificate with the current key before the token is signed.
			bcS.removeBackendCertificate("T24");
			BackendCertificateStore.registerBackendCertificate("T24", backendCert);
			
			// The token is signed for customerId with the DBX_HOST_URL config value and the
			// lifetime from getExpiryTime.
			return TokenGenerator.generateAuthToken("T24", FabricConfigParamUtil.getValue("DBX_HOST_URL", null), "FABRICUSER",
					customerId, "INFINITY.RETAIL", getExpiryTime(), false);
		} catch (Exception e) {
			// Any failure is logged and yields an empty string, which updateResult still stores as
			// iris_token.
			LOG.error("TokenGenerator exception", e);
			return "";
		}
	}
	
	private BackendCertificate getCertFromDB(String backendName) {
		BackendCertificate backendCertificate = new BackendCertificate();
		Map<String,Object> inputMap = new HashMap<>();
		// Builds the $filter text "BackendName eq " followed by the given name.
		StringBuffer queryString = new StringBuffer();
		queryString.append("BackendName ");
		queryString.append("eq ");
		queryString.append(backendName);
		inputMap.put("$filter", queryString.toString());
	
		Result backendCertResponse = null;

		try {
			backendCertResponse = FabricServiceExecutor.invokeService(
					ServicesConstant.BACKENDCERTIFICATESERVICE.getServiceName(),
					ServicesConstant.BACKENDCERTIFICATESERVICE.getOperationName(), inputMap, null, null, false);
			LOG.debug("Backend Certificate" + backendCertResponse);
		} catch (Exception e1) {
			LOG.error("Service call to dbxdb failed " + e1.toString());
		}
		// The certificate is filled only from a reply with opstatus 0 and at least one dataset,
		// using the first record of the first dataset; the algorithm is set to RS256.
		if (backendCertResponse != null && backendCertResponse.getParamValueByName("opstatus").equals("0")
				&& backendCertResponse.getAllDatasets() != null
				&& !backendCertResponse.getAllDatasets().isEmpty()) {
			Record data = backendCertResponse.getAllDatasets().get(0).getRecord(0);
		backendCertificate.setBackendName(data.getParamValueByName("BackendName"));
		backendCertificate.setCertificatePrivateKey(data.getParamValueByName("CertPrivateKey"));
		backendCertificate.setCertificatePublicKey(data.getParamValueByName("CertPublicKey"));
		backendCertificate.setGetPublicKeyServiceURL("/sample/service");
		backendCertificate.setId(data.getParamValueByName("id"));
		backendCertificate.setJwsAlgorithm(JWSAlgorithm.RS256);
		}else {
			// Otherwise the returned certificate keeps its defaults; a service call that threw
			// also ends here, because the reply stays null.
			LOG.error("EmptyResponse no backend certificate for T24");
		}

		return backendCertificate;
	}
	private long getExpiryTime() {

		// A configured "900000" gives 15 minutes; blank or non-digit values such as "15m" or "-1"
		// fall back to 600000, because StringUtils.isNumeric accepts only digits.
		String expiryTime = FabricConfigParamUtil.getValue("IRIS_TOKEN_EXPIRY_TIME_IN_MILLISECONDS", null);
		if (StringUtils.isNotBlank(expiryTime) && StringUtils.isNumeric(expiryTime)) {
			return Long.parseLong(expiryTime);
		}
		return EXPIRY_TIME_IN_MILLISECONDS;
	}
}
