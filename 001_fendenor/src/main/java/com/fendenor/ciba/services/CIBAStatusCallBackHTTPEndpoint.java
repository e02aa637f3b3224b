/*
 * Receives the CIBA push callback as a JSON POST and turns it into a cache entry the polling
 * service can read. The body's id_token is checked by JWTValidationUtil against the key set
 * fetched from the SCAJwksEndpoint service and a URI built from SCIM_HOST and SCIM_TENANT, and it
 * must carry the same auth_req_id claim as the body. From a valid token it takes
 * clientapprovalstatus and usercode, falling back to sub, and stores them with the body's
 * access_token and expires_in as a JSON string under auth_req_id. CIBAuthStatusJavaService later
 * reads that entry. Requests pass the bearer-token check in CIBAStatusCallBackHTTPEndpointFilter
 * first.
 */
package com.fendenor.ciba.services;

import com.konylabs.middleware.api.ServicesManager;
import com.konylabs.middleware.api.ServicesManagerHelper;
import com.konylabs.middleware.dataobject.Result;
import com.konylabs.middleware.dataobject.ResultToJSON;
import com.konylabs.middleware.exceptions.MiddlewareException;
import com.konylabs.middleware.servlet.IntegrationCustomServlet;
import com.nimbusds.jwt.SignedJWT;
import com.fendenor.ciba.util.FabricServiceExecutor;
import com.fendenor.sca.onboarding.util.EnvironmentConfigurationHandler;
import com.fendenor.sca.onboarding.util.JWTValidationUtil;

import java.io.IOException;
import java.text.ParseException;
import java.util.Objects;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@IntegrationCustomServlet(urlPatterns = "CIBAStatusCallBackHTTPEndpoint")
public class CIBAStatusCallBackHTTPEndpoint extends HttpServlet {
	private static final long serialVersionUID = 1L;
	private static final Logger LOG = LoggerFactory.getLogger(CIBAStatusCallBackHTTPEndpoint.class);

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {

		// Read the request body
		String statusJson = IOUtils.toString(req.getInputStream());
		LOG.debug("CIBA Approval Request Body received");

		// A body that is not a JSON object throws here, outside the try, so none of the handlers
		// below turns it into a 400.
		JSONObject sobj = new JSONObject(statusJson);

		// opt returns null for an absent key, which Objects.toString keeps as null; a numeric
		// expires_in such as 3600 becomes the string "3600".
		String authReqId = Objects.toString(sobj.opt("auth_req_id"), null);
		String access_token = Objects.toString(sobj.opt("access_token"), null);
		String id_token = Objects.toString(sobj.opt("id_token"), null);
		String expires_in = Objects.toString(sobj.opt("expires_in"), null);

		LOG.debug("CIBA CallBack - Auth Request Id ={}", authReqId);

		// Only an absent or empty id_token is rejected before verification; a malformed one fails
		// later, in the JWT parse.
		if (id_token == null || id_token.isEmpty()) {
			LOG.error("Id token is empty");
			resp.sendError(HttpServletResponse.SC_UNAUTHORIZED, "Invalid id token");
		} else {
			try {
				ServicesManager servicesManager = ServicesManagerHelper.getServicesManager(req);

				// The key set is fetched on every callback, without the request context, and is
				// converted to JSON for the verifier.
				Result jwksResult = FabricServiceExecutor.invokeService("SCAJwksEndpoint", "fetchPublicKeySet", null,
						null, null, false);

				String scimHost = EnvironmentConfigurationHandler.getValue("SCIM_HOST",
						servicesManager);
				String scimTenant = EnvironmentConfigurationHandler.getValue("SCIM_TENANT",
						servicesManager);

				String activIdAuthURI = "https://" + scimHost + "/idp/" + scimTenant + "/authn";

				// The id token names the push it answers: it counts only for that auth_req_id
				boolean validToken = JWTValidationUtil.verify(activIdAuthURI, id_token,
						ResultToJSON.convert(jwksResult)) && authReqId != null
						&& authReqId.equals(SignedJWT.parse(id_token).getJWTClaimsSet().getClaim("auth_req_id"));
				// Both stay null when verification fails, and the null userId keeps the caching
				// block below from running.
				String clientApprovalStatus = null;
				String userId = null;
				if (validToken) {
					LOG.info("JWT Verification successful");
					SignedJWT signedJWT = SignedJWT.parse(id_token);
					clientApprovalStatus = Objects.toString(
							(String) signedJWT.getJWTClaimsSet().getClaim("clientapprovalstatus"),
							null);
					// usercode is preferred; sub is used only when usercode is absent or empty.
					userId = Objects.toString(signedJWT.getJWTClaimsSet().getClaim("usercode"),
							null);
					if(StringUtils.isEmpty(userId)){
						userId = Objects.toString(signedJWT.getJWTClaimsSet().getClaim("sub"),
								null);
					}
				} else {
					LOG.error("Id token is empty");
					resp.sendError(HttpServletResponse.SC_UNAUTHORIZED, "Invalid id token");
				}
				
				if(StringUtils.isNotBlank(userId)) {
				LOG.debug("CIBA CallBack - Approval Status = {}", String.valueOf(clientApprovalStatus));
				LOG.debug("CIBA CallBack - User Code  = {}", String.valueOf(userId));

				JSONObject statusObj = new JSONObject();
				statusObj.put("clientapprovalstatus", clientApprovalStatus);
				statusObj.put("usercode", userId);
				statusObj.put("access_token", access_token);
				statusObj.put("expires_in", expires_in);

				// Insert the same into result cache so that it can be picked by
				// the client later (using the auth request id as key)
				if (StringUtils.isNotBlank(clientApprovalStatus) && StringUtils.isNotBlank(authReqId)
						&& servicesManager != null) {
					// The entry is written only when a status is present, so a valid token without
					// clientapprovalstatus leaves the poll to report UNKNOWN.
					servicesManager.getResultCache().insertIntoCache(authReqId, statusObj.toString());
				}
			}
			} catch (MiddlewareException e) {
				// A failed ServicesManager lookup maps to 500, a JWT that will not parse maps to
				// 400, and any other exception also maps to 400.
				LOG.error("Error while creating the ServicesManager object {}", e.getMessage());
				resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
			} catch (ParseException e) {
				LOG.error("Error while parsing the JWT {}", e.getMessage());
				resp.sendError(HttpServletResponse.SC_BAD_REQUEST, e.getMessage());
			} catch (Exception e) {
				resp.sendError(HttpServletResponse.SC_BAD_REQUEST, e.getMessage());
			}
		}
		resp.setStatus(HttpServletResponse.SC_OK);
	}
}
