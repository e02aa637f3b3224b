package com.fendenor.ciba.constants;

public class ServerPropertiesConstant {
	
	/**
	 * Holds only static property keys, so the private constructor blocks instances.
	 */
	private ServerPropertiesConstant() {}
	
	/** holds the value for the "SCIM_HOST" property */
	public static final String SCIM_HOST = "SCIM_HOST";
	
	/** holds the value for the "SCIM_TENANT" property */
	public static final String SCIM_TENANT = "SCIM_TENANT";
}
