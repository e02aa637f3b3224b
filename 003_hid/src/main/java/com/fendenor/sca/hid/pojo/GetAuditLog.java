package com.fendenor.sca.hid.pojo;

import java.util.List;

import com.google.gson.annotations.SerializedName;

/**
 * Reply of the SCIM AuditRecords search (POST /AuditRecords/.search): a list response whose
 * resources are audit records of the target user.
 */
public class GetAuditLog {

	// A SCIM list reply names the member "Resources"; "resources" is read as well.
	@SerializedName(value = "Resources", alternate = "resources")
	private List<Resource> resources;

	/**
	 * Null when the reply has neither "Resources" nor "resources".
	 */
	public List<Resource> getResources() {
		return resources;
	}

	/**
	 * Gson fills these fields by name. A member missing from the reply leaves its field null, so
	 * every getter here may return null.
	 */
	public static class Resource {
		String id;
		String created;
		String result;
		Action action;
		ReturnValue returnValue;
		TargetUserId targetUserId;

		public String getId() {
			return id;
		}

		public String getCreated() {
			return created;
		}

		public String getResult() {
			return result;
		}

		public Action getAction() {
			return action;
		}

		public ReturnValue getReturnValue() {
			return returnValue;
		}

		public TargetUserId getTargetUserId() {
			return targetUserId;
		}
	}

	public static class Action {
		String actionName;
		ActionParameters actionParameters;

		public String getActionName() {
			return actionName;
		}

		public ActionParameters getActionParameters() {
			return actionParameters;
		}
	}

	/**
	 * CHC is the channel the action came from.
	 */
	public static class ActionParameters {
		/**
		 * The field keeps the member name CHC exactly as received, because Gson maps unannotated
		 * fields by their own name.
		 */
		String CHC;

		public String getCHC() {
			return CHC;
		}
	}

	public static class ReturnValue {
		String response;

		public String getResponse() {
			return response;
		}
	}

	/**
	 * The user the record is about.
	 */
	public static class TargetUserId {
		Session session;

		public Session getSession() {
			return session;
		}
	}

	public static class Session {
		String authenticationMethod;

		public String getAuthenticationMethod() {
			return authenticationMethod;
		}
	}
}
