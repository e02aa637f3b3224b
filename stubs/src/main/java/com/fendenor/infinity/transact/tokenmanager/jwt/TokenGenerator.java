// Stand-in for another product's token manager: signs a backend JWT with the registered certificate's private key.
package com.fendenor.infinity.transact.tokenmanager.jwt;

import com.fendenor.infinity.transact.tokenmanager.config.BackendCertificateStore;
import com.fendenor.infinity.transact.tokenmanager.dto.BackendCertificate;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.crypto.RSASSASigner;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;

import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.Date;

public class TokenGenerator {

	/**
	 * A JWT for userId, issued by issuer, signed with the private key of backendName's certificate.
	 */
	public static String generateAuthToken(String backendName, String issuer, String userType, String userId,
			String roleId, long expiryMillis, boolean encrypt) throws Exception {
		BackendCertificate certificate = BackendCertificateStore.getBackendCertificate(backendName);
		if (certificate == null || certificate.getCertificatePrivateKey() == null) {
			throw new JOSEException("No certificate registered for " + backendName);
		}
		long now = System.currentTimeMillis();
		JWTClaimsSet claims = new JWTClaimsSet.Builder().issuer(issuer).subject(userId).audience(backendName)
				.claim("userType", userType).claim("roleId", roleId).issueTime(new Date(now))
				.expirationTime(new Date(now + expiryMillis)).build();
		JWSHeader header = new JWSHeader.Builder(certificate.getJwsAlgorithm()).keyID(certificate.getId()).build();
		SignedJWT jwt = new SignedJWT(header, claims);
		jwt.sign(new RSASSASigner(privateKey(certificate.getCertificatePrivateKey())));
		return jwt.serialize();
	}

	private static PrivateKey privateKey(String pem) throws Exception {
		String base64 = pem.replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
		return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(base64)));
	}
}
