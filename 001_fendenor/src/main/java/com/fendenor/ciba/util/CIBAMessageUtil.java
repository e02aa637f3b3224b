/*
 * Turns a transaction or login JSON object into a text message by copying selected string fields
 * into a map, rendering a classpath Velocity template with it through VelocityUtils, and usually
 * appending a pipe and a three-digit suffix. Every builder follows the same steps and differs only
 * in the fields read, the template path and the suffix. Missing fields and JSON nulls become empty
 * strings, so the template always receives every key a builder lists. Templates are read and
 * parsed anew on every call, with no caching in this class.
 */
package com.fendenor.ciba.util;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stateless holder of static builders; a null JSON argument makes any of them throw
 * NullPointerException at the first field read or log call.
 */
public class CIBAMessageUtil {
	
    private static final Logger LOG = LoggerFactory.getLogger(CIBAMessageUtil.class);


    /**
     * Builds the single-payment message from the names, credit account, currency, amount and
     * reference; a missing template resource or a parse or render failure propagates as an
     * exception.
     */
    public static String constructCIBAMessage(JSONObject transactionJson) throws Exception {
    	Map<String, Object> contextMap = new HashMap<>();
    	// The argument is turned into a string before the logger checks its level, so this runs,
    	// and throws on a null argument, even with debug logging off.
    	LOG.debug("Received Transaction json is: {}", transactionJson.toString());
    	// optString returns the default for a missing key or a JSON null and otherwise the value's
    	// string form, so {"firstName":null} yields "" and a numeric amount 10.5 yields "10.5".
    	contextMap.put("firstName", transactionJson.optString("firstName", ""));
    	contextMap.put("lastName", transactionJson.optString("lastName", ""));
        contextMap.put("creditAccount", transactionJson.optString("creditAccount", ""));
        contextMap.put("currency", transactionJson.optString("currency", ""));
        contextMap.put("amount", transactionJson.optString("amount", ""));
        contextMap.put("reference", transactionJson.optString("reference", ""));
        // Loads and parses the template from the classpath, then merges it with the map; every map
        // value here is a String, which VelocityUtils.interpolate needs because it casts each
        // value to String.
        String result = VelocityUtils.interpolate(VelocityUtils.getVelocityTemplate("templates/ciba_payments_message_template.vm"), contextMap);
        // Only a pipe separates the suffix, so rendered text "Pay" becomes "Pay|202"; if the
        // rendered text itself contains a pipe, the suffix is still only the part after the last
        // one.
        result = result.concat("|202");
        return result;
    }
    
    /**
     * Bulk payment submit reads only the names and reference, and shares the 202 suffix with the
     * single-payment and approval builders.
     */
    public static String constructCIBAMessageForBulkPaymentSubmit(JSONObject transactionJson) throws Exception {
    	Map<String, Object> contextMap = new HashMap<>();
    	LOG.debug("Received Transaction json is: {}", transactionJson.toString());
    	contextMap.put("firstName", transactionJson.optString("firstName", ""));
    	contextMap.put("lastName", transactionJson.optString("lastName", ""));
        contextMap.put("reference", transactionJson.optString("reference", ""));
        String result = VelocityUtils.interpolate(VelocityUtils.getVelocityTemplate("templates/ciba_bulk_payments_message_template.vm"), contextMap);
        result = result.concat("|202");
        return result;
    }

    /**
     * Card actions read an action and a resource as well as the reference, and this is the only
     * builder that ends in 201.
     */
    public static String constructCIBAMessageForCards(JSONObject transactionJson) throws Exception {
        Map<String, Object> contextMap = new HashMap<>();
        contextMap.put("firstName", transactionJson.optString("firstName", ""));
        contextMap.put("lastName", transactionJson.optString("lastName", ""));
        contextMap.put("action", transactionJson.optString("action", ""));
        contextMap.put("reference", transactionJson.optString("reference", ""));
        contextMap.put("resource", transactionJson.optString("resource", ""));
        String result = VelocityUtils.interpolate(VelocityUtils.getVelocityTemplate("templates/ciba_cards_message_template.vm"), contextMap);
        result = result.concat("|201");
        return result;
    }
    
    /**
     * The four device builders (revoke, suspend, register, unsuspend) read the same three fields
     * and all end in 203; they differ only in the template path.
     */
    public static String constructCIBAMessageForRevokeDevice(JSONObject transactionJson) throws Exception {
        Map<String, Object> contextMap = new HashMap<>();
        contextMap.put("firstName", transactionJson.optString("firstName", ""));
        contextMap.put("lastName", transactionJson.optString("lastName", ""));
        contextMap.put("friendlyName", transactionJson.optString("friendlyName", ""));
        String result = VelocityUtils.interpolate(VelocityUtils.getVelocityTemplate("templates/revoke_device_message_template.vm"), contextMap);
        result = result.concat("|203");
        return result;
    }
    
    /**
     * Same fields and suffix as revoke; only the suspend-status template differs.
     */
    public static String constructCIBAMessageForSuspendDeviceStatus(JSONObject transactionJson) throws Exception {
        Map<String, Object> contextMap = new HashMap<>();
        contextMap.put("firstName", transactionJson.optString("firstName", ""));
        contextMap.put("lastName", transactionJson.optString("lastName", ""));
        contextMap.put("friendlyName", transactionJson.optString("friendlyName", ""));
        String result = VelocityUtils.interpolate(VelocityUtils.getVelocityTemplate("templates/suspend_device_status_message_template.vm"), contextMap);
        result = result.concat("|203");
        return result;
    }
    
    public static String constructCIBAMessageForRegisterNewDevice(JSONObject transactionJson) throws Exception {
        Map<String, Object> contextMap = new HashMap<>();
        contextMap.put("firstName", transactionJson.optString("firstName", ""));
        contextMap.put("lastName", transactionJson.optString("lastName", ""));
        contextMap.put("friendlyName", transactionJson.optString("friendlyName", ""));
        String result = VelocityUtils.interpolate(VelocityUtils.getVelocityTemplate("templates/register_new_device.vm"), contextMap);
        result = result.concat("|203");
        return result;
    }
    
    public static String constructCIBAMessageForUnSuspendDeviceStatus(JSONObject transactionJson) throws Exception {
        Map<String, Object> contextMap = new HashMap<>();
        contextMap.put("firstName", transactionJson.optString("firstName", ""));
        contextMap.put("lastName", transactionJson.optString("lastName", ""));
        contextMap.put("friendlyName", transactionJson.optString("friendlyName", ""));
        String result = VelocityUtils.interpolate(VelocityUtils.getVelocityTemplate("templates/unsuspend_device_status_message_template.vm"), contextMap);
        result = result.concat("|203");
        return result;
    }
    
    /**
     * Email, phone number and suspend-user messages all end in 204; this one passes the email
     * address to its template.
     */
    public static String constructCIBAMessageForUpdateEmailAddress(JSONObject transactionJson) throws Exception {
        Map<String, Object> contextMap = new HashMap<>();
        contextMap.put("firstName", transactionJson.optString("firstName", ""));
        contextMap.put("lastName", transactionJson.optString("lastName", ""));
        contextMap.put("email", transactionJson.optString("email", ""));
        String result = VelocityUtils.interpolate(VelocityUtils.getVelocityTemplate("templates/update_email_address.vm"), contextMap);
        result = result.concat("|204");
        return result;
    }
    
    public static String constructCIBAMessageForUpdatePhoneNumber(JSONObject transactionJson) throws Exception {
        Map<String, Object> contextMap = new HashMap<>();
        contextMap.put("firstName", transactionJson.optString("firstName", ""));
        contextMap.put("lastName", transactionJson.optString("lastName", ""));
        contextMap.put("phoneNumber", transactionJson.optString("phoneNumber", ""));
        // The country code is a separate context entry, so the template alone decides how it is
        // joined to the number.
        contextMap.put("phoneCountryCode", transactionJson.optString("phoneCountryCode", ""));
        String result = VelocityUtils.interpolate(VelocityUtils.getVelocityTemplate("templates/update_phone_number.vm"), contextMap);
        result = result.concat("|204");
        return result;
    }
    
    /**
     * Reads the user id besides the names and shares the 204 suffix with the contact-update
     * builders.
     */
    public static String constructCIBAMessageForSuspendUser(JSONObject transactionJson) throws Exception {
        Map<String, Object> contextMap = new HashMap<>();
        contextMap.put("firstName", transactionJson.optString("firstName", ""));
        contextMap.put("lastName", transactionJson.optString("lastName", ""));
        contextMap.put("userId", transactionJson.optString("userId", ""));
        String result = VelocityUtils.interpolate(VelocityUtils.getVelocityTemplate("templates/suspend_user_message_template.vm"), contextMap);
        result = result.concat("|204");
        return result;
    }

    /**
     * Cheque actions read action and reference and are the only ones ending in 205.
     */
    public static String constructCIBAMessageForCheques(JSONObject transactionJson) throws Exception {
        Map<String, Object> contextMap = new HashMap<>();
        contextMap.put("firstName", transactionJson.optString("firstName", ""));
        contextMap.put("lastName", transactionJson.optString("lastName", ""));
        contextMap.put("action", transactionJson.optString("action", ""));
        contextMap.put("reference", transactionJson.optString("reference", ""));
        String result = VelocityUtils.interpolate(VelocityUtils.getVelocityTemplate("templates/ciba_cheques_message_template.vm"), contextMap);
        result = result.concat("|205");
        return result;
    }
    
    /**
     * Cancellation messages carry the names and reference and are the only ones ending in 208.
     */
    public static String constructCIBAMessageForCancelFlows(JSONObject transactionJson) throws Exception {
    	Map<String, Object> contextMap = new HashMap<>();
        contextMap.put("firstName", transactionJson.optString("firstName", ""));
        contextMap.put("lastName", transactionJson.optString("lastName", ""));
        contextMap.put("reference", transactionJson.optString("reference", ""));
        String result = VelocityUtils.interpolate(VelocityUtils.getVelocityTemplate("templates/ciba_cancel_transactions_message_template.vm"), contextMap);
        result = result.concat("|208");
        return result;
    }
    
    /**
     * Reads the same fields as the cheque builder but reuses the 202 suffix of the payment
     * builders, so the suffix alone does not tell an approval from a payment message.
     */
    public static String constructCIBAMessageForApprovals(JSONObject transactionJson) throws Exception {
        Map<String, Object> contextMap = new HashMap<>();
        contextMap.put("firstName", transactionJson.optString("firstName", ""));
        contextMap.put("lastName", transactionJson.optString("lastName", ""));
        contextMap.put("action", transactionJson.optString("action", ""));
        contextMap.put("reference", transactionJson.optString("reference", ""));
        String result = VelocityUtils.interpolate(VelocityUtils.getVelocityTemplate("templates/ciba_approval_message_template.vm"), contextMap);
        result = result.concat("|202");
        return result;
    }

    /**
     * The login message reads nothing but the user id.
     */
    public static String constructCIBAMessageForLogin(JSONObject loginJson) throws Exception {
        Map<String, Object> contextMap = new HashMap<>();
        contextMap.put("userId", loginJson.optString("userId", ""));

        // Unlike every other builder, the rendered text is returned without any pipe suffix.
        String result = VelocityUtils.interpolate(VelocityUtils.getVelocityTemplate("templates/ciba_login_template.vm"), contextMap);
        return result;
    }
    
    /**
     * Password change passes only the names and ends in 210.
     */
    public static String constructCIBAMessageForChangePassword(JSONObject transactionJson) throws Exception {
        Map<String, Object> contextMap = new HashMap<>();
        contextMap.put("firstName", transactionJson.optString("firstName", ""));
        contextMap.put("lastName", transactionJson.optString("lastName", ""));
        String result = VelocityUtils.interpolate(VelocityUtils.getVelocityTemplate("templates/ciba_change_passsword_template.vm"), contextMap);
        result = result.concat("|210");
        return result;
    }

    /**
     * Password reset, like login, reads only the user id, but it appends 207.
     */
    public static String constructCIBAMessageForResetPassword(JSONObject transactionJson) throws Exception {
        Map<String, Object> contextMap = new HashMap<>();
        contextMap.put("userId", transactionJson.optString("userId", ""));

        String result = VelocityUtils.interpolate(VelocityUtils.getVelocityTemplate("templates/ciba_reset_password_template.vm"), contextMap);
        result = result.concat("|207");
        return result;
    }
}
