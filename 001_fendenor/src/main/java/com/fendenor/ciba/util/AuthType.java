/*
 * Maps each authentication method's code to a short name; fromCode finds the constant whose code
 * matches the given string exactly.
 */
package com.fendenor.ciba.util;

public enum  AuthType {
		
			PASSWORD_AUTHENTICATION ( "AT_CUSTPW" , "PASSWORD" ),
			OTP_AUTHENTICATION ( "AT_CUSTOTP" , "OTP" ),
			LOGON_PUSH_AUTHENTICATION ( "AT_PASA" , "LOGON_CIBA" ), 
			ACTION_PUSH_AUTHENTICATION ( "AT_TDS" , "ACTION_CIBA");
				
		private String code;
		private String name;
		
		AuthType(String code, String name) {
			this.code = code;
			this.name = name;
		}

		public String getName() {
			return name;
		}

		public String getCode() {
			return code;
		}

		/**
		 * Linear search over the four constants. Null, empty or unmatched codes throw
		 * IllegalArgumentException instead of returning null.
		 */
		public static AuthType fromCode(String code) {
			if (code == null || "".equals(code))
				throw new IllegalArgumentException("Code cannot be null or empty!");

			for (AuthType enumEntry : AuthType.values()) {
				if (enumEntry.getCode().equals(code)) {
					return enumEntry;
				}
			}
			throw new IllegalArgumentException("Cannot create enum from " + code + " value!");
		}

}
