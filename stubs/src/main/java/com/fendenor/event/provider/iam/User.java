// Stand-in for the host's SCA provider SPI: a user resource (type urn:fendenor:iam:User).
package com.fendenor.event.provider.iam;

import com.fendenor.event.provider.Attribute;
import com.fendenor.event.provider.Resource;
import com.fendenor.event.provider.Status;

import java.util.List;

public class User extends Resource {

	private final String firstName;
	private final String middleName;
	private final String lastName;
	private final List<Email> emails;
	private final List<Phone> phones;
	private final List<String> groups;
	private final List<String> roles;
	private final String userName;
	private String externalId;
	private Status status;
	private final String action;
	private final boolean isChannel;
	private final String idtoken;

	public User(String id, String firstName, String middleName, String lastName) {
		this(id, firstName, middleName, lastName, null, null, null);
	}

	public User(String id, String firstName, String middleName, String lastName, String externalId, Status status,
			List<Attribute> attributes) {
		this(id, firstName, middleName, lastName, externalId, status, attributes, null);
	}

	public User(String id, String firstName, String middleName, String lastName, String externalId, Status status,
			List<Attribute> attributes, String action) {
		this(id, firstName, middleName, lastName, externalId, status, attributes, action, false, null);
	}

	public User(String id, String firstName, String middleName, String lastName, String externalId, Status status,
			List<Attribute> attributes, String action, boolean isChannel, String idtoken) {
		this(id, firstName, middleName, lastName, null, null, null, null, null, externalId, status, attributes,
				action, isChannel, idtoken);
	}

	public User(String id, String firstName, String middleName, String lastName, List<Email> emails,
			List<Phone> phones, List<String> groups, List<String> roles, String userName, String externalId,
			Status status, List<Attribute> attributes) {
		this(id, firstName, middleName, lastName, emails, phones, groups, roles, userName, externalId, status,
				attributes, null, false, null);
	}

	private User(String id, String firstName, String middleName, String lastName, List<Email> emails,
			List<Phone> phones, List<String> groups, List<String> roles, String userName, String externalId,
			Status status, List<Attribute> attributes, String action, boolean isChannel, String idtoken) {
		super("urn:fendenor:iam:User");
		setId(id);
		setAttributes(attributes);
		this.firstName = firstName;
		this.middleName = middleName;
		this.lastName = lastName;
		this.emails = emails;
		this.phones = phones;
		this.groups = groups;
		this.roles = roles;
		this.userName = userName;
		this.externalId = externalId;
		this.status = status;
		this.action = action;
		this.isChannel = isChannel;
		this.idtoken = idtoken;
	}

	public String getFirstName() {
		return firstName;
	}

	public String getMiddleName() {
		return middleName;
	}

	public String getLastName() {
		return lastName;
	}

	public List<Email> getEmails() {
		return emails;
	}

	public List<Phone> getPhones() {
		return phones;
	}

	public List<String> getGroups() {
		return groups;
	}

	public String getExternalId() {
		return externalId;
	}

	public void setExternalId(String externalId) {
		this.externalId = externalId;
	}

	public Status getStatus() {
		return status;
	}

	public void setStatus(Status status) {
		this.status = status;
	}

	public boolean getIsChannel() {
		return isChannel;
	}

	public String getIdtoken() {
		return idtoken;
	}

	@Override
	public String toString() {
		return super.toString() + "[externalId=" + externalId + ", userName=" + userName + ", firstName=" + firstName
				+ ", middleName=" + middleName + ", lastName=" + lastName + ", emails=" + emails + ", phones=" + phones
				+ ", groups=" + groups + ", roles=" + roles + ", status=" + status + ", action=" + action
				+ ", channel=" + isChannel + "]";
	}
}
