/*
 * Prepares the input map for a CIBA authorization request. It works out the caller's user id and
 * access token, then reads a few fields from the JSON "payload" parameter according to which
 * TransactionTypeEnum constant "serviceName" names. Those fields become a readable confirmation
 * text through one of the CIBAMessageUtil builders. That text and the user id go as claims into a
 * compact JWT placed in inputMap as "login_hint_token", together with a fresh
 * "client_notification_token". Each execute call keeps its values in locals and shares no state
 * with other calls; main only prints a sample token and is not used by execute.
 */
package com.fendenor.ciba.preprocessor;

import com.konylabs.middleware.api.ServicesManager;
import com.konylabs.middleware.common.DataPreProcessor2;
import com.konylabs.middleware.controller.DataControllerRequest;
import com.konylabs.middleware.controller.DataControllerResponse;
import com.konylabs.middleware.dataobject.Result;
import com.fendenor.ciba.util.AuditEventUtil;
import com.fendenor.ciba.util.CIBAMessageUtil;
import com.fendenor.ciba.util.TransactionTypeEnum;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.Jwts;

import java.util.HashMap;
import java.util.Objects;
import java.util.UUID;

import org.apache.commons.lang3.EnumUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CIBATransactionInitiationPreprocessor implements DataPreProcessor2 {
    
    private static final Logger LOG = LoggerFactory.getLogger(CIBATransactionInitiationPreprocessor.class);

    /**
     * Returns true only after it has stored login_hint_token and client_notification_token; every
     * other path returns false. A payload that cannot be parsed makes execute throw to its caller.
     */
    @Override
    public boolean execute(HashMap inputMap, DataControllerRequest request, DataControllerResponse response, Result result)
            throws Exception {
        
        // Fallback text used as the "tds" claim when no branch below builds a message, e.g. an
        // unknown serviceName or a payload whose relevant fields are all empty.
        String cibaValidationMessage = "Please validate the operation";
        // A token already in the Result wins, and the request parameter is read only when the
        // Result has none. A blank token makes execute return false at the end.
        String authToken = result.getParamValueByName("access_token");
        if (authToken == null) {
            authToken = request.getParameter("access_token");
        }
      
        String userId = "";
        // The identity handler lookups can throw when there is no authenticated session; the error
        // is logged and userId stays empty, so the request parameter below is used instead.
        try {
            if (request.getServicesManager().getIdentityHandler() != null
                    && request.getServicesManager().getIdentityHandler().getUserAttributes() != null) {
                // Objects.toString with a null default yields null, not the text "null", when the
                // UserName attribute is absent, and the isEmpty check below treats that as empty.
                userId = Objects
                        .toString(request.getServicesManager().getIdentityHandler().getUserAttributes().get("UserName"), null);
            }
        } catch (Exception ex) {
            LOG.error("Error while fetching user attributes from service manager");
        }
        // Falls back to the client-supplied "userId" parameter, which may itself be null; the
        // result ends up in the usercode claim and in the reset-password message.
        if(StringUtils.isEmpty(userId)) {
            userId = request.getParameter("userId");
        }
        String serviceName = request.getParameter("serviceName");
        String serviceKey = request.getParameter("serviceKey");
        String transactionPayload = request.getParameter("payload");
        
        LOG.debug("CIBA Transaction Service Key == {}", serviceKey);
        LOG.debug("CIBA Transaction Payload == {}", transactionPayload);

         // A missing or blank payload becomes an empty object, so parsing succeeds and every
         // optString below yields its "" default. A non-JSON payload still makes the JSONObject
         // constructor throw out of execute.
         if(StringUtils.isBlank(transactionPayload)) {
        	 transactionPayload = "{}";
         }
        JSONObject transactionPayloadJSONObj = new JSONObject(transactionPayload);

        // Each extracted value starts as "" so the branch chain after the switch sees only what
        // the matching case filled in; each case fills at most one group of these fields.
        JSONObject cibaTxnObject = new JSONObject();
        String creditAccount = "";
        String creditAmount = "";
        String currency = "";
        String reference = "";
        String cardAction = "";
        String cardReference = "";
        String resource ="";
        String chequeReference = "";
        String chequeAction = "";
        String requestId = "";
        String approveAction = "";
        String featureActionId = "";
        String cancellationId = "";
        String bulkPaymentId = "";

        //Audit 
        AuditEventUtil.auditEventTrigger(request, response, result, "SID_EVENT_SUCCESS", "request");
        
        // A missing or unknown service name keeps the default message
        if (EnumUtils.isValidEnum(TransactionTypeEnum.class, serviceName)) {
        // valueOf is reached only after isValidEnum accepted the name, so it cannot throw here.
        // The match is exact and case-sensitive, so "create_cheque_book_request" stays outside the
        // switch.
        switch (TransactionTypeEnum.valueOf(serviceName)) {
            
            // Cheque cases take the reference from "chequeIssueId" and a fixed action label, which
            // routes the message to the cheque builder.
            case CREATE_CHEQUE_BOOK_REQUEST:
                chequeReference = transactionPayloadJSONObj.optString("chequeIssueId", "");
                chequeAction = "New Request";
                break;
            case CANCEL_CHEQUE_BOOK:
                chequeReference = transactionPayloadJSONObj.optString("chequeIssueId", "");
                chequeAction = "Cancel Request";
                break;
            case APPROVE_CHEQUE_BOOK:
                chequeReference = transactionPayloadJSONObj.optString("chequeIssueId", "");
                chequeAction = "Approve Request";
                break;
                // All transfer create and update cases read the same four payload keys. An empty
                // "toAccountNumber" leaves creditAccount empty, so the transfer message is skipped
                // even when amount and currency are present.
                case TRANSFER_BETWEEN_OWN_ACCOUNT_CREATE:
                case TRANSFER_BETWEEN_OWN_ACCOUNT_UPDATE:
                    creditAccount = transactionPayloadJSONObj.optString("toAccountNumber", "");
                   
                    currency = transactionPayloadJSONObj.optString("transactionCurrency", "");
                    creditAmount = transactionPayloadJSONObj.optString("amount", "");
                    reference = transactionPayloadJSONObj.optString("transactionsNotes", "");
                    break;
                case INTRA_BANK_FUND_TRANSFER_CREATE:
                case INTER_BANK_ACCOUNT_FUND_TRANSFER_CREATE:
                case INTRA_BANK_FUND_TRANSFER_UPDATE:
                case INTER_BANK_ACCOUNT_FUND_TRANSFER_UPDATE:
                    creditAccount = transactionPayloadJSONObj.optString("toAccountNumber", "");
                    currency = transactionPayloadJSONObj.optString("transactionCurrency", "");
                    creditAmount = transactionPayloadJSONObj.optString("amount", "");
                    reference = transactionPayloadJSONObj.optString("transactionsNotes", "");
                    break;
                    
                case INTERNATIONAL_ACCOUNT_FUND_TRANSFER_CREATE:
                case INTERNATIONAL_ACCOUNT_FUND_TRANSFER_UPDATE:
                    creditAccount = transactionPayloadJSONObj.optString("toAccountNumber", "");
                    currency = transactionPayloadJSONObj.optString("transactionCurrency", "");
                    creditAmount = transactionPayloadJSONObj.optString("amount", "");
                    reference = transactionPayloadJSONObj.optString("transactionsNotes", "");
                    break;
     
                // Card cases pair a fixed action label with the card id. The label alone is enough
                // to select the card message, so a payload without "cardId" still yields one with
                // an empty reference.
                case CARD_MANAGEMENT_REPLACE_CARD:
                case REPLACE_CARD:
                   cardAction = "Replace Card";
                   cardReference = transactionPayloadJSONObj.optString("cardId", "");
                   resource = "Card Request";
                    break;
                case REPORT_LOST:
                	cardAction = "Report Lost Card";
                	cardReference = transactionPayloadJSONObj.optString("cardId", "");
                 	resource = "Card Request";     
                	break;
                case UPDATE_PURCHASE:
                	cardAction = "Update Purchase Limit";
                	cardReference = transactionPayloadJSONObj.optString("cardId", "");
                 	resource = "Card Request";        
                	break;
                case UPDATE_WITHDRAWAL:
                	cardAction = "Update Withdraw Limit";
                	cardReference = transactionPayloadJSONObj.optString("cardId", "");
                 	resource = "Card Request";        
                	break;
                case CARD_MANAGEMENT_LOCK_CARD:
                case  LOCK_CARD :        	
                	cardAction = "Lock Card";
                	cardReference = transactionPayloadJSONObj.optString("cardId", "");
                 	resource = "Card Request";     
                	break;
                case UNLOCK_CARD:
                	cardAction = "Unlock Card";
                	cardReference = transactionPayloadJSONObj.optString("cardId", "");
                 	resource = "Card Request";     
                	break;
                case CARD_MANAGEMENT_ACTIVATE_CARD:
                case ACTIVATE_CARD:
                	cardAction = "Activate Card";
                	cardReference = transactionPayloadJSONObj.optString("cardId", "");
                	resource = "I wish to upgrade";
                	break;
                // The credit PIN change reads "CardAccountNumber" instead of "cardId", unlike the
                // debit case below.
                case CARD_MANAGEMENT_CHANGE_PIN:
                case CHANGE_PIN_CREDIT:
                	cardAction = "Pin Change";
                	cardReference = transactionPayloadJSONObj.optString("CardAccountNumber", "");
                 	resource = "Card Request";     
                	break;
                case CHANGE_PIN_DEBIT:
                	cardAction = "Pin Change";
                	cardReference = transactionPayloadJSONObj.optString("cardId", "");
                 	resource = "Card Request";     
                	break;
                // Card cancellation takes action, reference and resource from the payload keys
                // "Action", "accountId" and "Reason". If "Action" and "accountId" are both
                // missing, no card message is built and the default text remains.
                case CANCEL_CARD:
                case CARD_MANAGEMENT_CANCEL_CARD:
                	cardAction = transactionPayloadJSONObj.optString("Action", "");
                	cardReference = transactionPayloadJSONObj.optString("accountId", "");
                	resource = transactionPayloadJSONObj.optString("Reason", "");                   	
                	break;
                // Delete and skip flows fill only cancellationId, each from its own payload key,
                // and share the cancel-flow message.
                case DIRECT_DEBIT_DELETE:
                    cancellationId = transactionPayloadJSONObj.optString("directDebitId", "");
                    break;
                case DIRECT_DEBIT_SKIP_NEXT_OCCURANCE:
                	cancellationId = transactionPayloadJSONObj.optString("Id", "");
                    break;
                case BULK_PAYMENT_REQUEST_CANCEL:
                	cancellationId = transactionPayloadJSONObj.optString("recordId", "");
                	break;
                // Bulk submit reads "recordId" like bulk cancel, but fills bulkPaymentId so it
                // reaches the last branch instead of the cancel one.
                case BULK_PAYMENT_REQUEST_SUBMIT:
                	bulkPaymentId = transactionPayloadJSONObj.optString("recordId", "");
                    break;
                // Approve and reject share "requestId" and differ only in the action label passed
                // to the message builder.
                case BULK_PAYMENT_REQUEST_APPROVE:
                case APPROVAL:
                	requestId = transactionPayloadJSONObj.optString("requestId", "");
                	approveAction = "Approve Request";
                     break;  
                case REJECT:
                case BULK_PAYMENT_REQUEST_REJECT:
                	requestId = transactionPayloadJSONObj.optString("requestId", "");
                	approveAction = "Cancel Request";
                     break; 
                case TRANSFER_BETWEEN_OWN_ACCOUNT_DELETE:
                	cancellationId = transactionPayloadJSONObj.optString("transactionId", "");
                	break;
                case INTRA_BANK_FUND_TRANSFER_DELETE:
                case INTER_BANK_ACCOUNT_FUND_TRANSFER_DELETE:
                	cancellationId = transactionPayloadJSONObj.optString("transactionId", "");
                	break;
                case INTERNATIONAL_ACCOUNT_FUND_TRANSFER_DELETE:
                	cancellationId = transactionPayloadJSONObj.optString("transactionId", "");
                	break;
                // Valid constants not listed above leave every field empty.
                default:
                    break;
            
        }
        }
        
        String firstName = "";
		String lastName = "";
		// Names are read only when the identity handler and its profile exist, and they are added
		// to every message object except the reset-password one.
		ServicesManager serviceManager = request.getServicesManager();
		try {
			if (serviceManager != null && serviceManager.getIdentityHandler() != null
					&& serviceManager.getIdentityHandler().getUserProfile() != null) {
				firstName = request.getServicesManager().getIdentityHandler().getUserProfile().getFirstName();
				lastName = request.getServicesManager().getIdentityHandler().getUserProfile().getLastName();
			}

		} catch (Exception e) {
			// the profile is optional; names stay empty
		}

        // At most one branch runs, chosen by which field group the switch filled. Example:
        // INTRA_BANK_FUND_TRANSFER_CREATE with payload
        // {"toAccountNumber":"123","amount":"50","transactionCurrency":"EUR"} fills creditAccount,
        // so this branch builds the message with an empty reference. The same payload without
        // toAccountNumber matches no branch and the default text is kept.
        if (StringUtils.isNotEmpty(creditAccount)) {
        	
        	cibaTxnObject.put("firstName", firstName);
        	cibaTxnObject.put("lastName", lastName);
            cibaTxnObject.put("creditAccount", creditAccount);
            cibaTxnObject.put("currency", currency);
            cibaTxnObject.put("amount", creditAmount);
            cibaTxnObject.put("reference", reference);
            
            cibaValidationMessage = CIBAMessageUtil.constructCIBAMessage(cibaTxnObject);
        

        } else if (StringUtils.isNotEmpty(cardReference) || StringUtils.isNotEmpty(cardAction)) {
        	cibaTxnObject.put("firstName", firstName);
        	cibaTxnObject.put("lastName", lastName);
        	cibaTxnObject.put("action", cardAction);
        	cibaTxnObject.put("reference", cardReference);
        	cibaTxnObject.put("resource", resource);
        	
        	cibaValidationMessage = CIBAMessageUtil.constructCIBAMessageForCards(cibaTxnObject);
	    } else if (StringUtils.isNotEmpty(chequeReference) || StringUtils.isNotEmpty(chequeAction)) {
	    	
        	cibaTxnObject.put("firstName", firstName);
        	cibaTxnObject.put("lastName", lastName);
        	cibaTxnObject.put("action", chequeAction);
        	cibaTxnObject.put("reference", chequeReference);
        	
        	cibaValidationMessage = CIBAMessageUtil.constructCIBAMessageForCheques(cibaTxnObject);
	    
	    } else if (StringUtils.isNotEmpty(requestId) || StringUtils.isNotEmpty(approveAction)) {
	    	
        	cibaTxnObject.put("firstName", firstName);
        	cibaTxnObject.put("lastName", lastName);
        	cibaTxnObject.put("action", approveAction);
        	cibaTxnObject.put("reference", requestId);
        	// featureActionId is read from the payload only here. "CHEQUE_BOOK_REQUEST_CREATE"
        	// sends the approval to the cheque builder; anything else, including an absent key,
        	// goes to the approvals builder.
        	featureActionId = transactionPayloadJSONObj.optString("featureActionId", "");
        	
        	if (StringUtils.equals(featureActionId, "CHEQUE_BOOK_REQUEST_CREATE")) {
        		cibaValidationMessage = CIBAMessageUtil.constructCIBAMessageForCheques(cibaTxnObject);
        	} else {
        		cibaValidationMessage = CIBAMessageUtil.constructCIBAMessageForApprovals(cibaTxnObject);
        	}
	    
	    } else if ("RESET_PASSWORD".equalsIgnoreCase(serviceName)) {
            cibaTxnObject.put("userId", userId);
            cibaValidationMessage = CIBAMessageUtil.constructCIBAMessageForResetPassword(cibaTxnObject);
        } else if (StringUtils.isNotEmpty(cancellationId)) {
        	cibaTxnObject.put("firstName", firstName);
        	cibaTxnObject.put("lastName", lastName);
        	
        	cibaTxnObject.put("reference", cancellationId);
			
			cibaValidationMessage = CIBAMessageUtil.constructCIBAMessageForCancelFlows(cibaTxnObject);        	
        } else if(StringUtils.isNotEmpty(bulkPaymentId)) {
        	cibaTxnObject.put("firstName", firstName);
        	cibaTxnObject.put("lastName", lastName);
        	cibaTxnObject.put("reference", bulkPaymentId);
        	cibaValidationMessage = CIBAMessageUtil.constructCIBAMessageForBulkPaymentSubmit(cibaTxnObject);
        }
        // Both values are required; without either, execute returns false and inputMap gets no
        // token.
        if (StringUtils.isNotBlank(authToken) && StringUtils.isNotBlank(userId)) {

            // The access token is forwarded as a bearer Authorization parameter on the request.
            request.addRequestParam_("Authorization", "Bearer " + authToken);

            // The claims carry the confirmation text in "tds" and the resolved user id in
            // "usercode"; the other three claims are fixed values.
            Claims claims = Jwts.claims();
            claims.put("authpol", "AT_TDS");
            claims.put("tds", cibaValidationMessage);
            claims.put("channel", "CH_DIRECT");
            claims.put("usercode", userId);
            claims.put("createsession", "0");

            String jwt = Jwts.builder().setClaims(claims).compact();
            inputMap.put("login_hint_token", jwt);
            // A new random UUID per call is stored both in inputMap and as a request parameter, so
            // the two carry the same value.
            String uuid = UUID.randomUUID().toString();
            inputMap.put("client_notification_token", uuid);
            request.addRequestParam_("client_notification_token", uuid);
            return true;
        }
        return false;
    }

    /**
     * Standalone helper that builds the same claim set as execute, with fixed text and user code,
     * and prints the compact token; execute never calls it.
     */
    public static void main(String[] args) throws Exception {
        Claims claims = Jwts.claims();

        claims.put("authpol", "AT_TDS");
        claims.put("tds",
                "We are passionate about helping financial institutions of all sizes, in all sectors, around the world, to dramatically accelerate their digital transformation.\r\n"
                        + "\r\n"
                        + "Fendenor software is proven to enable its top-performing clients to achieve industry-leading cost-income ratios of 26.8% and returns on equity of 29.0%, 3X better than the industry average. These clients also invest over 51% of their IT budget on growth and innovation versus maintenance, which is 2X the industry average, proving the banks\u2019 IT investment is adding tangible value to their business.\r\n"
                        + "\r\n"
                        + "Our products combine the richest end-to-end packaged country model bank functionality and the most advanced cloud-native, cloud-agnostic, AI and API-first technology, helping our clients go live faster, giving them the freedom to innovate and deliver personalized experiences.\r\n"
                        + "\r\n"
                        + "With the largest global community of banks, FinTechs, developers and partners, we are bound by the belief that working together will make banking better.");
        claims.put("channel", "CH_DIRECT");
        claims.put("usercode", "infinityuser");
        claims.put("createsession", "0");

        String jwt = Jwts.builder().setClaims(claims).compact();
        System.out.println(jwt);
    }

}
