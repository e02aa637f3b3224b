/*
 * Turns a finished MFA-checked request into an audit event. auditEventTrigger hands the work to a
 * shared executor. The worker reads the service name and the customer id, and on verify it fetches
 * the stored transfer payload from the SCA integration service. It then classifies a transfer as
 * recurring, scheduled or one-time from that payload and maps the service name to an event type
 * and sub-type. createAuditEvent dispatches the event with the MFA state and a digest of the
 * session token. Exceptions inside the worker and the dispatcher are logged rather than rethrown.
 */
package com.fendenor.ciba.util;

import com.google.gson.JsonObject;
import com.kony.objectserviceutils.EventsDispatcher;
import com.kony.utils.TokenUtils;
import com.konylabs.middleware.controller.DataControllerRequest;
import com.konylabs.middleware.controller.DataControllerResponse;
import com.konylabs.middleware.dataobject.Result;
import com.fendenor.dbx.product.utils.ThreadExecutor;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AuditEventUtil {

	private static final Logger LOG = LoggerFactory.getLogger(AuditEventUtil.class);
	private static final String PRODUCER = "";
	private static final String APP_ID = null;
	
	/**
	 * Builds a TokenUtils over the raw authorization header and returns the value of one named
	 * claim. Here it is only used for "_prov_userid", which becomes the customer id of the event.
	 */
	private static String getParamFromIToken(String authkey, String tokenName) {
        TokenUtils tokenobj = new TokenUtils(authkey);
        return tokenobj.getValue(tokenName);
    }

	
	/**
	 * Queues auditEventTriggerThread on the shared ThreadExecutor and returns without waiting for
	 * it. The lambda captures the request, response and result, so the worker reads them after
	 * this method has returned, and its boolean result is discarded.
	 */
	public static void auditEventTrigger(DataControllerRequest request, DataControllerResponse response, Result result, String statusId, String mfaState) {
		try {
			ThreadExecutor.getExecutor().execute(() ->auditEventTriggerThread(request,response,result,statusId,mfaState));
		}
		 catch (InterruptedException e) {

			LOG.error("Exception occurred while calling alerts engine", e);
		}
	}
	
	/**
	 * Returns false only when serviceName is missing. In every other case it returns true, even
	 * when classification or dispatch fails, because those exceptions are caught and logged at the
	 * end of the method.
	 */
	public static boolean auditEventTriggerThread(DataControllerRequest request, DataControllerResponse response, Result result, String statusId, String mfaState) {
			
		LOG.error("======= inside auditEventTrigger ");
		
		try {

			String eventType = "" ;
			String eventSubType = "" ;
						
			String serviceName = request.getParameter("serviceName");		
	        if (StringUtils.isEmpty(serviceName)) {	        	
	        	LOG.error(" serviceName is empty");
	            return false;
	        }
	        LOG.error(" serviceName === {}" , serviceName);
	        
			// The customer id comes from the token claim, not from a request parameter. If it is
			// empty, createAuditEvent dispatches nothing.
			String customerId = getParamFromIToken(request.getHeader("X-Kony-Authorization"),"_prov_userid");
			
			String payloadStr =  request.getParameter("payload");
			boolean isRecurringTransaction = false;
			boolean isScheduledTransaction = false;
			// On verify, the transfer details are read from the payload stored with the SCA service key
			if ("verify".equals(mfaState) && serviceName.toLowerCase().contains("transfer")) {
				String serviceKey = request.getParameter("serviceKey");
				LOG.error(" serviceKey === {}" , serviceKey);
				// If the service call throws, this is null. Both flags below then stay false, and
				// a transfer is recorded with its ONETIME sub-type.
				payloadStr = getPayloadStrFromScaServiceKey(serviceKey,customerId,request,response);
			}
			
		    // An empty or null payload skips JSON parsing, and the transfer cases fall through to
		    // their one-time branch.
		    if (!StringUtils.isEmpty(payloadStr)) {
		    	isRecurringTransaction = checkingIsRecurringTransaction(payloadStr);
		    	isScheduledTransaction = checkingIsScheduledTransaction(payloadStr);
		    }
		    
		   LOG.error("isRecurringTransaction == {} , isScheduledTransaction =={} , customerId == {} " , isRecurringTransaction, isScheduledTransaction, customerId);
		    
		    // valueOf throws IllegalArgumentException for a name that is not a TransactionTypeEnum
		    // constant; the catch below logs it and no event is created. A constant with no case
		    // here reaches default, which leaves eventType empty, so createAuditEvent also skips
		    // dispatch.
		    switch (TransactionTypeEnum.valueOf(serviceName)) {
		    
		    case TRANSFER_BETWEEN_OWN_ACCOUNT_CREATE:
				
		   // Recurring is tested before scheduled, but the two helpers cannot both be true: one
		   // needs frequencyType "Once" and the other rules it out.
		   if (isRecurringTransaction) {
		        eventType = "MAKE_TRANSFER";
		        eventSubType = "RECURRING_OWN_ACCOUNT_TRANSFER_MFA";   	
		    } else if (isScheduledTransaction) {
		        eventType = "MAKE_TRANSFER";
		        eventSubType = "SCHEDULED_OWN_ACCOUNT_TRANSFER_MFA";
		    } else {
		        eventType = "MAKE_TRANSFER";
		        eventSubType = "ONETIME_OWN_ACCOUNT_TRANSFER_MFA";
		    }
		    break;
		    
		    case TRANSFER_BETWEEN_OWN_ACCOUNT_UPDATE:
						
		    // Same three-way choice as the create case, with the UPDATE_ prefix on each sub-type.
		    if (isRecurringTransaction) {
		        eventType = "MAKE_TRANSFER";
		        eventSubType = "UPDATE_RECURRING_OWN_ACCOUNT_TRANSFER_MFA";     	
		    } else if (isScheduledTransaction) {
		        eventType = "MAKE_TRANSFER";
		        eventSubType = "UPDATE_SCHEDULED_OWN_ACCOUNT_TRANSFER_MFA";
		    } else {
		        eventType = "MAKE_TRANSFER";
		        eventSubType = "UPDATE_ONETIME_OWN_ACCOUNT_TRANSFER_MFA";
		    }				    
		    break;
		    
		    case INTRA_BANK_FUND_TRANSFER_CREATE:
		    	
		    if (isRecurringTransaction) {
			        eventType = "MAKE_TRANSFER";
			        eventSubType = "RECURRING_SAMEBANK_OTHER_ACCOUNT_TRANSFER_MFA";	    	
			    } else if (isScheduledTransaction) {
			        eventType = "MAKE_TRANSFER";
			        eventSubType = "SCHEDULED_SAMEBANK_OTHER_ACCOUNT_TRANSFER_MFA";
			    } else {
			        eventType = "MAKE_TRANSFER";
			        eventSubType = "ONETIME_SAMEBANK_OTHER_ACCOUNT_TRANSFER_MFA";
			    }	    
		    break;

		    
		    // Other-bank transfers get their own sub-types, kept apart from same-bank transfers to
		    // another account.
		    case INTER_BANK_ACCOUNT_FUND_TRANSFER_CREATE:
		    	
		    	if (isRecurringTransaction) {
			        eventType = "MAKE_TRANSFER";		        
			        eventSubType = "RECURRING_OTHER_BANK_TRANSFER_MFA";
			    } else if (isScheduledTransaction) {
			        eventType = "MAKE_TRANSFER";			        			       
			        eventSubType = "SCHEDULED_OTHER_BANK_TRANSFER_MFA";
			    } else {
			        eventType = "MAKE_TRANSFER";
			        eventSubType = "ONETIME_OTHER_BANK_TRANSFER_MFA";
			    }	    	
		    	break;

		    	
		    case INTRA_BANK_FUND_TRANSFER_UPDATE:
		    	
    		    if (isRecurringTransaction) {
    		        eventType = "MAKE_TRANSFER";
    		        eventSubType = "UPDATE_RECURRING_SAMEBANK_OTHER_ACCOUNT_TRANSFER_MFA";     	
    		    } else if (isScheduledTransaction) {
    		        eventType = "MAKE_TRANSFER";
    		        eventSubType = "UPDATE_SCHEDULED_SAMEBANK_OTHER_ACCOUNT_TRANSFER_MFA";
    		    } else {
    		        eventType = "MAKE_TRANSFER";
    		        eventSubType = "UPDATE_ONETIME_SAMEBANK_OTHER_ACCOUNT_TRANSFER_MFA";
    		    }				    
    		    break;
		    
		    	
		    case INTER_BANK_ACCOUNT_FUND_TRANSFER_UPDATE:
		    	
		        if (isRecurringTransaction) {
		            eventType = "MAKE_TRANSFER";
		            eventSubType = "UPDATE_RECURRING_OTHER_BANK_TRANSFER_MFA";     	
		        } else if (isScheduledTransaction) {
		            eventType = "MAKE_TRANSFER";
		            eventSubType = "UPDATE_SCHEDULED_OTHER_BANK_TRANSFER_MFA";
		        } else {
		            eventType = "MAKE_TRANSFER";
		            eventSubType = "UPDATE_ONETIME_OTHER_BANK_TRANSFER_MFA";
		        }				    
		        break;
		    	
		    	
		    case INTERNATIONAL_ACCOUNT_FUND_TRANSFER_CREATE:
		    	
		    	if (isRecurringTransaction) {
			        eventType = "MAKE_TRANSFER";	
			        eventSubType = "RECURRING_INTERNATIONAL_BANK_TRANSFER_MFA";
			    } else if (isScheduledTransaction) {
			        eventType = "MAKE_TRANSFER";
			        eventSubType = "SCHEDULED_INTERNATIONAL_BANK_TRANSFER_MFA";
			    } else {
			        eventType = "MAKE_TRANSFER";
			        eventSubType = "ONETIME_INTERNATIONAL_BANK_TRANSFER_MFA";
			    }	    	
		    	break;
		    	
		    	
		    case INTERNATIONAL_ACCOUNT_FUND_TRANSFER_UPDATE:
		    	
		    	 if (isRecurringTransaction) {
				        eventType = "MAKE_TRANSFER";				        				        
				        eventSubType = "UPDATE_RECURRING_INTERNATIONAL_BANK_TRANSFER_MFA";
				    } else if (isScheduledTransaction) {
				        eventType = "MAKE_TRANSFER";		
				        eventSubType = "UPDATE_SCHEDULED_INTERNATIONAL_BANK_TRANSFER_MFA";
				    } else {
				        eventType = "MAKE_TRANSFER";	
				        eventSubType = "UPDATE_ONETIME_INTERNATIONAL_BANK_TRANSFER_MFA";
				    }
		    	 break;
				    	    	
		    // Lock and unlock both give LOCK/UNLOCK_CARD_MFA, so the event does not record which
		    // of the two was asked for.
		    case CARD_MANAGEMENT_LOCK_CARD:
		    case LOCK_CARD:	    	
		        eventType = "CARD_MANAGEMENT";     
		        eventSubType = "LOCK/UNLOCK_CARD_MFA";
		        break;
		
		    case UNLOCK_CARD:	    	
		        eventType = "CARD_MANAGEMENT";  
		        eventSubType = "LOCK/UNLOCK_CARD_MFA"; 
		        break;

		    case CARD_MANAGEMENT_ACTIVATE_CARD:
		    case ACTIVATE_CARD:	    	
		        eventType = "CARD_MANAGEMENT";  
		        eventSubType = "NEW_CARD_ACTIVATION_MFA"; 
		        break;

		    // Credit and debit PIN changes, and the card-management form, all produce
		    // CHANGE_CARD_PIN_MFA.
		    case CARD_MANAGEMENT_CHANGE_PIN:
		    case CHANGE_PIN_CREDIT:	    	
		        eventType = "CARD_MANAGEMENT";   
		        eventSubType = "CHANGE_CARD_PIN_MFA";  
		        break;
		        
		    case CHANGE_PIN_DEBIT:	    	
		        eventType = "CARD_MANAGEMENT";     
		        eventSubType = "CHANGE_CARD_PIN_MFA";  
		        break;

		        
		    case CREATE_CHEQUE_BOOK_REQUEST:	
		        eventType = "CHECKBOOK_MANAGEMENT";   
		        eventSubType = "CREATE_CHECKBOOK_MFA";  
		        break;
		        
		    case CANCEL_CHEQUE_BOOK:	
		        eventType = "CHECKBOOK_MANAGEMENT";     
		        eventSubType = "CANCEL_CHECKBOOK_MFA";  
		        break;
		        
		    case APPROVE_CHEQUE_BOOK:	
		        eventType = "CHECKBOOK_MANAGEMENT";  
		        eventSubType = "APPROVE_CHECKBOOK_MFA";       
		        break;
		        		        
		        
		    case REVOKE_DEVICE:	    	
		        eventType = "DEVICE_MANAGEMENT";  
		        eventSubType = "REVOKE_DEVICE_MFA";      
		        break;	     		        
		    
		    	 case UNSUSPEND_DEVICE:	    	
		        eventType = "DEVICE_MANAGEMENT";  
		        eventSubType = "UNSUSPEND_DEVICE_MFA";      
		        break;	   
		        
		    	 case SUSPEND_DEVICE:	    	
		        eventType = "DEVICE_MANAGEMENT";  
		        eventSubType = "SUSPEND_DEVICE_MFA";      
		        break;	   
		        
		    	 case REGISTER_NEW_DEVICE:	    	
		        eventType = "DEVICE_MANAGEMENT";  
		        eventSubType = "NEW_DEVICE_REGISTER_REQUEST_MFA";      
		        break;	     		   
		                
		   
		    // Adding and updating an email give the same sub-type, and likewise for phone numbers
		    // below.
		    case ADD_NEW_EMAIL:		
		    case UPDATE_EMAIL_ADDRESS:
		    	LOG.error("inside switch case EMAIL_CHANGE_MFA ");
		        eventType = "PROFILE_UPDATE";
		        eventSubType = "EMAIL_CHANGE_MFA";      
		        break;
		        
		    case ADD_NEW_PHONE_NUMBER:
		    case UPDATE_PHONE_NUMBER:
		    	eventType = "PROFILE_UPDATE";
		        eventSubType = "PHONE_CHANGE_MFA";      
		        break;
		        
		    case CHANGE_OLB_PASSWORD:       
		        eventType = "CREDENTIAL_CHANGE";	    	
		        eventSubType = "PASSWORD_UPDATE_MFA";      
		        break;
		        
				// Leaves eventType empty, and that empty value is what stops createAuditEvent from
				// dispatching.
				default:
					break;
				}
		    
		    LOG.error("STATUS_ID == {} " , statusId);
		    LOG.error("EVENT_TYPE == {} " , eventType);
		    LOG.error("EVENT_SUB_TYPE == {} " , eventSubType);
		    
		    // statusId and mfaState are passed through unchanged, and customerId is the token
		    // claim read above.
		    createAuditEvent(eventType,eventSubType,request, response, result,customerId,statusId,mfaState);
		   
	        } catch (Exception e) {
	       LOG.error("Exception :: "+e);
		   }
		
		return true;
	}
	
	/**
	 * Calls SCAIntegrationService.getPayload with serviceKey and userId as parameters and no extra
	 * headers, and returns the "payload" parameter of the result. It returns null when the call
	 * throws.
	 */
	private static String getPayloadStrFromScaServiceKey(String serviceKey, String userId, DataControllerRequest request, DataControllerResponse response) {
		
		LOG.error("inside getPayloadStrFromScaServiceKey");		
		Map<String, Object> requestParameters = new HashMap<>();
		requestParameters.put("serviceKey", serviceKey);
		requestParameters.put("userId", userId);
		Map<String, Object> requestHeaders = new HashMap<String, Object>();
		try {
			Result payloadResult = FabricServiceExecutor.invokeService("SCAIntegrationService",
					"getPayload", requestParameters, requestHeaders, null, false);
			
			return payloadResult.getParamValueByName("payload");

		} catch (Exception e) {
			LOG.error("Exception occurred while calling alerts engine", e);

		}

		return null;

	}
	

    /**
     * True only when isScheduled is "1", frequencyType is present and not "Once" (ignoring case),
     * and frequencyEndDate is non-empty. Example: isScheduled "1", frequencyType "Monthly" and an
     * end date gives true. The same payload with frequencyType "Once", or with no end date, gives
     * false.
     */
    private static boolean checkingIsRecurringTransaction(String payloadStr) {			
    	
		// Malformed JSON throws JSONException here; the caller's catch logs it, and no event is
		// created for that request.
		JSONObject obj = new JSONObject(payloadStr);
   
		if (!obj.has("isScheduled")) {
		    return false;
		}

		// Once isScheduled is present, a missing frequencyType or frequencyEndDate reads as empty.
		String isScheduledPram = obj.getString("isScheduled");
		String frequencyType = obj.optString("frequencyType");
		String frequencyEndDate = obj.optString("frequencyEndDate");
						
		if (StringUtils.isEmpty(isScheduledPram) || StringUtils.isEmpty(frequencyType)) {
		    return false;
		}
		
		boolean isScheduled = isScheduledPram.equals("1");
		
		LOG.error("isScheduled == {} , frequencyType =={} , frequencyEndDate == {} " , isScheduled,frequencyType, frequencyEndDate);
		
		// isScheduled must equal "1" exactly; a value such as "true" reads as not scheduled.
		return !frequencyType.equalsIgnoreCase("Once") && isScheduled && !StringUtils.isEmpty(frequencyEndDate);
	  
	}
      
      
      /**
       * True only when isScheduled is "1", frequencyType is "Once" (ignoring case) and
       * frequencyEndDate is empty or absent. Example: "1", "ONCE" and no end date gives true.
       * Adding an end date gives false here, and the recurring check also fails because of "Once",
       * so the transfer is labelled one-time.
       */
      private static boolean checkingIsScheduledTransaction(String payloadStr) {
    	  
    	  JSONObject obj = new JSONObject(payloadStr);
      	   
  		if (!obj.has("isScheduled")) {
  		    return false;
  		}		
  		      	  
  		  	String isScheduledPram = obj.getString("isScheduled");
          	String frequencyType = obj.optString("frequencyType");
          	String frequencyEndDate = obj.optString("frequencyEndDate");
          	
          	if (StringUtils.isEmpty(isScheduledPram) || StringUtils.isEmpty(frequencyType) ) {
    		    return false;
    		} 		 	
      	 
	          boolean isScheduled = isScheduledPram.equals("1");
	      		
	      	LOG.error("isScheduled == {} , frequencyType =={} , frequencyEndDate == {} " , isScheduled,frequencyType, frequencyEndDate);
	      	return (frequencyType.equalsIgnoreCase("Once") && isScheduled && StringUtils.isEmpty(frequencyEndDate) );
      	
      }

      
      /**
       * Dispatches only when both eventType and customerId are non-empty; the extra data carries
       * the MFA state and a SHA-256 digest of the session token (never the token itself).
       */
      public static void createAuditEvent(String eventType, String eventSubType, DataControllerRequest request, DataControllerResponse response, Result result, String customerId, String statusId, String mfaState) {
  		try {
  			LOG.error("EVENT_TYPE: {}, customerId: {}", eventType, customerId);
  			// Both values must be non-empty; an unmapped service or an empty token claim ends the
  			// call quietly.
  			if (!(StringUtils.isEmpty(eventType) || StringUtils.isEmpty(customerId))) {
  				JsonObject obj = new JsonObject();
  				obj.addProperty("mfastate", mfaState);
  				// The token is read from the identity handler's security attributes under
  				// "session_token" and cast to String; only its digest goes into the event.
  				String sessToken = (String) request.getServicesManager().getIdentityHandler().getSecurityAttributes().get("session_token");
  				// A missing token gives a null sessionId property rather than a digest.
  				obj.addProperty("sessionId", sessToken == null ? null : DigestUtils.sha256Hex(sessToken));
  				EventsDispatcher.dispatch(request, response, eventType, eventSubType, PRODUCER, statusId, "", customerId,APP_ID, obj);
  			}

  		} catch (Exception e) {
  			// Failures reading the identity handler or dispatching are only logged, so the caller
  			// goes on as if the event was sent.
  			LOG.error("Exception occurred while calling alerts engine", e);
  		}
  	}

}
