/*
 * Holds one authenticator record read from the SCIM server: identifiers, metadata, validity
 * status, usage statistics and the linked policy, each exposed through a getter. The only setter
 * is for errorCode, so a caller can record a failed lookup on an object of this type.
 */
package com.fendenor.sca.hid.pojo;

import java.util.List;

public class GetAuthenticatorResponse {

	private List<String> schemas;
	private String id;
	private String externalId;
	private Meta meta;
	private Status status;
	private Statistics statistics;
	private Policy policy;
	private String errorCode;

	public List<String> getSchemas() {
		return schemas;
	}

	public String getId() {
		return id;
	}

	public String getExternalId() {
		return externalId;
	}

	public Meta getMeta() {
		return meta;
	}

	public Status getStatus() {
		return status;
	}

	public Statistics getStatistics() {
		return statistics;
	}

	public Policy getPolicy() {
		return policy;
	}

	private class Policy {
		String display;
		String value;
	}

	/**
	 * Every counter, including the totals, consecutive runs and the maximum number of usages, is
	 * held as a String, so callers must parse it before comparing or adding. A member missing from
	 * the data stays null.
	 */
	public class Statistics {
		String consecutiveFailed;
		String consecutiveSuccess;
		String lastSuccessfulChannel;
		String lastSuccessfulDate;
		String lastUnsuccessfulChannel;
		String lastUnsuccessfulDate;
		String maximumNumberOfUsages;
		String totalFailed;
		String totalSuccess;

		public String getLastUnsuccessfulChannel() {
			return lastUnsuccessfulChannel;
		}

		public String getLastUnsuccessfulDate() {
			return lastUnsuccessfulDate;
		}

		public String getConsecutiveFailed() {
			return consecutiveFailed;
		}

		public String getConsecutiveSuccess() {
			return consecutiveSuccess;
		}

		public String getLastSuccessfulChannel() {
			return lastSuccessfulChannel;
		}

		public String getLastSuccessfulDate() {
			return lastSuccessfulDate;
		}


		public String getMaximumNumberOfUsages() {
			return maximumNumberOfUsages;
		}

		public String getTotalFailed() {
			return totalFailed;
		}

		public String getTotalSuccess() {
			return totalSuccess;
		}

	}

	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}

	public String getErrorCode() {
		return errorCode;
	}

	public class Status {
		String status;
		/**
		 * This is a primitive boolean, so it reads false when nothing has set it.
		 */
		boolean active;
		/**
		 * The expiry and start dates stay in whatever text form they arrive in, because nothing
		 * here parses them.
		 */
		String expiryDate;
		String startDate;

		public String getStatus() {
			return status;
		}

		public boolean isActive() {
			return active;
		}

		public String getExpiryDate() {
			return expiryDate;
		}

		public String getStartDate() {
			return startDate;
		}
	}

	public class Meta {
		String resourceType;
		String created;
		String location;
		String version;
	}
}
