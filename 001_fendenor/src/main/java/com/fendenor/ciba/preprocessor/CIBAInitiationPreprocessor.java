/*
 * Starts a CIBA login confirmation for a user who already holds an access token and an id_token.
 * It returns false when either token is blank or when an rmsUserBlock parameter is present.
 * Otherwise it sets the bearer header and takes the user id from the id_token claims. It then
 * builds a login message with a fixed "|206" suffix and places it in a login_hint_token JWT, along
 * with a random client_notification_token.
 */
package com.fendenor.ciba.preprocessor;

import com.konylabs.middleware.common.DataPreProcessor2;
import com.konylabs.middleware.controller.DataControllerRequest;
import com.konylabs.middleware.controller.DataControllerResponse;
import com.konylabs.middleware.dataobject.Result;
import com.fendenor.ciba.util.CIBAMessageUtil;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.Header;
import io.jsonwebtoken.Jwt;
import io.jsonwebtoken.Jwts;

import java.util.HashMap;
import java.util.Objects;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CIBAInitiationPreprocessor implements DataPreProcessor2 {

	private static final Logger LOG = LoggerFactory.getLogger(CIBAInitiationPreprocessor.class);

	@Override
	public boolean execute(HashMap inputMap, DataControllerRequest request, DataControllerResponse response,
			Result result) throws Exception {

		String authToken = request.getParameter("access_token");
		String id_token = Objects.toString(request.getAttribute("id_token"), null);
		String rmsUserBlock = request.getParameter("rmsUserBlock");
		// Any rmsUserBlock value, even an empty string, counts as a block; only its absence lets
		// the login go ahead.
		boolean rmsBlock = (rmsUserBlock != null) ? true : false;
		LOG.debug("rmsUserBlock in CIBAInitiation " + rmsBlock);
		LOG.debug("CIBA Initiation Preprocessor :: Access Token present = {} id_token present = {}",
				StringUtils.isNotBlank(authToken), StringUtils.isNotBlank(id_token));
		if (StringUtils.isNotBlank(authToken) && StringUtils.isNotBlank(id_token) && !rmsBlock) {
			// The id_token is split on dots below and must have at least two parts; a token with
			// no dot throws ArrayIndexOutOfBoundsException after this header has already been
			// added.
			request.addRequestParam_("Authorization", "Bearer " + authToken);
			// Only header and payload are parsed; the signature part is dropped
			Jwt<Header, Claims> idTokenJwt = Jwts.parser().parseClaimsJwt(
					id_token.split("\\.")[0] + "." + id_token.split("\\.")[1] + ".");
			// preferred_username is used when present and non-empty; otherwise the sub claim gives
			// the user id.
			String userId = Objects.toString(idTokenJwt.getBody().get("preferred_username"), null);
			if (StringUtils.isEmpty(userId)) {
				userId = Objects.toString(idTokenJwt.getBody().get("sub"), null);
			}
			String userName = userId;

			// Apart from the AT_PASA policy and the login message, the claims match the
			// device-transaction preprocessor's: direct channel, the user id as usercode, and
			// createsession "0".
			Claims claims = Jwts.claims();
			JSONObject loginJson = new JSONObject();
			loginJson.put("userId", userId);
			String tds = CIBAMessageUtil.constructCIBAMessageForLogin(loginJson);
			tds = tds + "|" + "206";
			claims.put("authpol", "AT_PASA");
			claims.put("tds", tds);
			claims.put("channel", "CH_DIRECT");
			claims.put("usercode", userId);
			claims.put("createsession", "0");
			String jwt = Jwts.builder().setClaims(claims).compact();
			inputMap.put("login_hint_token", jwt);
			String uuid = UUID.randomUUID().toString();
			inputMap.put("client_notification_token", uuid);
			request.addRequestParam_("client_notification_token", uuid);
			return true;
		}
		
		// Returning false stops the service with no error written to the result.
		return false;
	}

}
