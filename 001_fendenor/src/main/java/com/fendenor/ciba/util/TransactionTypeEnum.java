/*
 * Lists the transaction kinds this code distinguishes, each with a readable description, and
 * offers a static lookup from a constant to its description. The lookup uses an EnumMap filled
 * once in a static block after all constants exist. Several constants share a description, such as
 * CARD_MANAGEMENT_ACTIVATE_CARD and ACTIVATE_CARD, which the map still keeps apart because it is
 * keyed by constant.
 */
package com.fendenor.ciba.util;

import java.util.EnumMap;

/**
 * Holds transaction types
 */

public enum TransactionTypeEnum {
	/* FUND TRANSFERS */
	INTRA_BANK_FUND_TRANSFER_CREATE("Intra Bank Transfer"),
	INTRA_BANK_FUND_TRANSFER_UPDATE("Intra Bank Transfer Update"),
	INTRA_BANK_FUND_TRANSFER_DELETE("Intra Bank Transfer Delete"),

	INTER_BANK_ACCOUNT_FUND_TRANSFER_CREATE("Inter Bank Transfer"),
	INTER_BANK_ACCOUNT_FUND_TRANSFER_UPDATE("Inter Bank Transfer Update"),
	INTER_BANK_ACCOUNT_FUND_TRANSFER_DELETE("Inter Bank Transfer Delete"),

	INTERNATIONAL_WIRE_TRANSFER_CREATE("International Wire Transfer"),

	INTERNATIONAL_ACCOUNT_FUND_TRANSFER_CREATE("International Fund Transfer"),
	INTERNATIONAL_ACCOUNT_FUND_TRANSFER_UPDATE("International Fund Transfer Update"),
	INTERNATIONAL_ACCOUNT_FUND_TRANSFER_DELETE("International Fund Transfer Delete"),

	DIRECT_DEBIT_DELETE("Direct Debits Delete"),
	DIRECT_DEBIT_SKIP_NEXT_OCCURANCE("Direct Debits Skip"),

	BULK_PAYMENT_REQUEST_CANCEL("Bulk Payments Request Cancel"),
	BULK_PAYMENT_REQUEST_SUBMIT("Bulk Payments Request Submit"),

	/* INTERNAL TRANSFERS */
	TRANSFER_BETWEEN_OWN_ACCOUNT_CREATE("Internal Transfer"),
	TRANSFER_BETWEEN_OWN_ACCOUNT_UPDATE("Internal Transfer Update"),
	TRANSFER_BETWEEN_OWN_ACCOUNT_DELETE("Internal Transfer Delete"),

	/* DOMESTIC TRANSFERS */
	DOMESTIC_WIRE_TRANSFER_CREATE("Domestic Wire Transfer"),

	/* Debit Card Management */
	CARD_MANAGEMENT_ACTIVATE_CARD("Activate Card"),
	CARD_MANAGEMENT_REPLACE_CARD("Replace Card"),
	CARD_MANAGEMENT_CANCEL_CARD("Cancel Card"),
	CARD_MANAGEMENT_CHANGE_PIN("Change Pin"),
	CARD_MANAGEMENT_LOCK_CARD("Lock Card"),

	/* Debit Card */
	ACTIVATE_CARD("Activate Card"),
	LOCK_CARD("Lock Card"),
	UNLOCK_CARD("Unlock Card"),
	REPLACE_CARD("Replace Card"),
	CANCEL_CARD("Cancel Card"),
	REPORT_LOST("Report Lost or stolen"),
	CHANGE_PIN_DEBIT("Change Pin Debit"),

	/* Credit Card Management */
	CHANGE_PIN_CREDIT("Change Pin Credit"),
	UPDATE_PURCHASE("Update Purchase Limit"),
	UPDATE_WITHDRAWAL("Update Withdraw Limit"),

	/* Device Management */
	SUSPEND_DEVICE("Suspend Device"),
	UNSUSPEND_DEVICE("UnSuspend Device"),
	REVOKE_DEVICE("Revoke Device"),

	/* Register ANew Device */
	REGISTER_NEW_DEVICE("Register a new Device"),

	/* Change OLBPassword */
	CHANGE_OLB_PASSWORD("Change OLB Password"),
	CREATE_OLB_PASSWORD("Create OLB Password"),


	/* Add Contacts */
	ADD_NEW_EMAIL("Add new Email address of the user"),
	UPDATE_EMAIL_ADDRESS("Update Email address of the user"),
	ADD_NEW_PHONE_NUMBER("Add new Phone number of the user"),
	UPDATE_PHONE_NUMBER("Update Phone number of the user"),
	
	/* Suspend user */
	SUSPEND_USER("Suspend User"),
	
	/* Chequebook Request */
	CREATE_CHEQUE_BOOK_REQUEST("Create Cheque book request"),
	APPROVE_CHEQUE_BOOK("Approve Cheque book"),
	
	/* Approve Utility */
	APPROVAL("Approval"),
	REJECT("Reject"),
	BULK_PAYMENT_REQUEST_APPROVE("Approve Bulk request"),
	BULK_PAYMENT_REQUEST_REJECT("Reject Bulk request"),
	CANCEL_CHEQUE_BOOK("Cancel Cheque book"),

	/*Reset Password */

	RESET_PASSWORD("Reset Password");

	/**
	 * Set once by the constructor; the lookup map holds the value as it was when the class was
	 * initialized.
	 */
	String description;

	/**
	 * Must not be read from the constructor: enum constants are built before the static block
	 * runs, so the map is still null then.
	 */
	private static final EnumMap<TransactionTypeEnum, String> TRANSACTION_ENUM_MAP;

	TransactionTypeEnum(String description) {
		this.description = description;
	}

	/**
	 * A null argument returns null instead of throwing, and every constant has an entry, so any
	 * non-null argument yields its description.
	 */
	public static String getTransferTypeDescription(TransactionTypeEnum transTypeEnum) {
		return TRANSACTION_ENUM_MAP.get(transTypeEnum);
	}

	static {
		// Runs after every constant is constructed, because enum constants are initialized first
		// in textual order, so values() is complete here.
		TRANSACTION_ENUM_MAP = new EnumMap<>(TransactionTypeEnum.class);
		for (TransactionTypeEnum type : values()) {
			TRANSACTION_ENUM_MAP.put(type, type.description);
		}
	}

}
