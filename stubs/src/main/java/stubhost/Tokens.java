// Stand-in host: issues and checks the X-Kony-Authorization tokens (JWTs signed with a key made at start).
package stubhost;

import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.crypto.MACSigner;
import com.nimbusds.jose.crypto.MACVerifier;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;

import java.security.SecureRandom;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class Tokens {
	private static final byte[] SECRET = new byte[32];
	static {
		new SecureRandom().nextBytes(SECRET);
	}

	/** A token carrying the claims, valid for TOKEN_LIFETIME_SECONDS (default one hour). */
	public static String issue(Map<String, Object> claims) {
		try {
			long lifetime = Long.parseLong(Settings.get("TOKEN_LIFETIME_SECONDS", "3600"));
			JWTClaimsSet.Builder builder = new JWTClaimsSet.Builder()
					.expirationTime(new Date(System.currentTimeMillis() + lifetime * 1000));
			claims.forEach(builder::claim);
			SignedJWT jwt = new SignedJWT(new JWSHeader(JWSAlgorithm.HS256), builder.build());
			jwt.sign(new MACSigner(SECRET));
			return jwt.serialize();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** The claims of a token issued here and not expired, else null. */
	public static Map<String, Object> verify(String token) {
		if (token == null || token.isBlank()) {
			return null;
		}
		try {
			SignedJWT jwt = SignedJWT.parse(token.replaceFirst("^Bearer ", "").trim());
			if (!jwt.verify(new MACVerifier(SECRET))) {
				return null;
			}
			JWTClaimsSet claims = jwt.getJWTClaimsSet();
			if (claims.getExpirationTime() != null && claims.getExpirationTime().before(new Date())) {
				return null;
			}
			return claims.getClaims();
		} catch (Exception e) {
			return null;
		}
	}

	@SuppressWarnings("unchecked")
	public static Map<String, Object> map(Object claim) {
		return claim instanceof Map ? new HashMap<>((Map<String, Object>) claim) : Collections.emptyMap();
	}
}
