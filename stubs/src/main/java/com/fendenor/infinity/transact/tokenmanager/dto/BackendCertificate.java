// Stand-in for another product's token manager: a backend's signing certificate (key pair in PKCS#8/X.509 base64 or PEM).
package com.fendenor.infinity.transact.tokenmanager.dto;

import com.nimbusds.jose.JWSAlgorithm;

public class BackendCertificate {
	private String id;
	private String backendName;
	private String certificatePrivateKey;
	private String certificatePublicKey;
	private String certificateEncryptionKey;
	private String getPublicKeyServiceURL;
	private JWSAlgorithm jwsAlgorithm = JWSAlgorithm.RS256;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setBackendName(String backendName) {
		this.backendName = backendName;
	}

	public String getCertificatePrivateKey() {
		return certificatePrivateKey;
	}

	public void setCertificatePrivateKey(String certificatePrivateKey) {
		this.certificatePrivateKey = certificatePrivateKey;
	}

	public void setCertificatePublicKey(String certificatePublicKey) {
		this.certificatePublicKey = certificatePublicKey;
	}

	public void setCertificateEncryptionKey(String certificateEncryptionKey) {
		this.certificateEncryptionKey = certificateEncryptionKey;
	}

	public void setGetPublicKeyServiceURL(String getPublicKeyServiceURL) {
		this.getPublicKeyServiceURL = getPublicKeyServiceURL;
	}

	public JWSAlgorithm getJwsAlgorithm() {
		return jwsAlgorithm;
	}

	public void setJwsAlgorithm(JWSAlgorithm jwsAlgorithm) {
		this.jwsAlgorithm = jwsAlgorithm;
	}
}
