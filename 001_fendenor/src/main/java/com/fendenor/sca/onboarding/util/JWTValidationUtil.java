/*
 * Checks an OpenID Connect ID token in two separate calls. verify checks the issuer and audience,
 * then finds the signing key in the provider's published key set and checks the RSA signature.
 * validateExpiration checks only the exp claim, so callers need both. Any parse, I/O or crypto
 * error becomes false.
 */
package com.fendenor.sca.onboarding.util;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSVerifier;
import com.nimbusds.jose.crypto.RSASSAVerifier;
import com.nimbusds.jose.jwk.JWK;
import com.nimbusds.jose.jwk.JWKMatcher;
import com.nimbusds.jose.jwk.JWKSelector;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.KeyType;
import com.nimbusds.jose.jwk.RSAKey;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.openid.connect.sdk.op.OIDCProviderMetadata;

import java.io.IOException;
import java.util.Date;
import java.util.List;

public class JWTValidationUtil {

	/**
	 * The third argument is parsed as provider discovery metadata, and its jwks_uri supplies the
	 * keys.
	 */
	public static boolean verify(String activIdAuthURI, String id_token,
			String jwksResponseJson) {

		SignedJWT signedJWT;
		try {

			// Parse the JWT claims set
			signedJWT = SignedJWT.parse(id_token);

			String issuer = signedJWT.getJWTClaimsSet().getIssuer();
			if (issuer == null || !issuer.equalsIgnoreCase(activIdAuthURI)) {
				return false;
			}
			// The expected audience is read from the SCA_CLIENT_ID server property on each call.
			if (!signedJWT.getJWTClaimsSet().getAudience().contains(EnvironmentConfigurationHandler.getValue("SCA_CLIENT_ID"))) {
				return false;
			}

			// Parse the OIDC Provider Metadata
			OIDCProviderMetadata idp_discovery = OIDCProviderMetadata
					.parse(jwksResponseJson);

			// The key set is fetched over the network on every call, with no caching here.
			JWKSet publicKeys = JWKSet.load(idp_discovery.getJWKSetURI().toURL());
			String keyId = signedJWT.getHeader().getKeyID();
			List<JWK> matches = new JWKSelector(
					new JWKMatcher.Builder().keyType(KeyType.RSA).keyID(keyId).build())
							.select(publicKeys);
			// An unknown kid gives zero matches, and several RSA keys sharing the kid give more
			// than one. Both are rejected.
			if (matches.size() != 1) {
				return false;
			}
			RSAKey rsaKey = (RSAKey) matches.get(0);
			JWSVerifier verifier = new RSASSAVerifier(rsaKey.toRSAPublicKey());
			if (!signedJWT.verify(verifier)) {
				return false;
			}

		} catch (ParseException | JOSEException
				| java.text.ParseException | IOException e) {
			return false;
		}

		return true;
	}

	/**
	 * A token without an exp claim counts as valid. The comparison is strict, so a token whose
	 * expiry equals the current instant fails.
	 */
	public static boolean validateExpiration(String id_token)
			throws ParseException {
		boolean valid = false;
		SignedJWT signedJWT;
		try {
			signedJWT = SignedJWT.parse(id_token);
			JWTClaimsSet claimsSet = signedJWT.getJWTClaimsSet();

			if (claimsSet == null) {
				return false;
			}
			Date now = new Date();
			Date expiration = claimsSet.getExpirationTime();
			// Expired?
			if (expiration == null || now.before(expiration)) {
				valid = true;
			}

		} catch (java.text.ParseException e) {
			return false;
		}

		return valid;
	}
}
