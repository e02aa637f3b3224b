// Stand-in for the host's SCA provider SPI: the capabilities a provider declares.
package com.fendenor.event.provider;

public final class Features {

	private Features() {
	}

	public interface Capability {
	}

	public enum UserCapability implements Capability {
		CREATE, UPDATE, DELETE, SEARCH
	}

	public enum AuthenticatorCapability implements Capability {
		CREATE, UPDATE, DELETE, SEARCH
	}
}
