/*
 * Turns middleware service calls into operations on a configured SCA provider and turns the
 * provider's replies back into Result objects. Most operations first run initializeSCAProvider. It
 * picks the provider named by the SCA_IDP_NAME setting, fills the provider's initialisation
 * attributes from environment configuration read through the static servicesManager, and stores
 * the provider and its connection in instance fields that the rest of the call uses. Each
 * operation builds SearchCriteria filtered by externalId or authenticatorId, then calls search,
 * create, update or delete on the provider. The frame* helpers turn the reply into response_code 0
 * with success fields or 1 with error fields; getAuditLogs instead marks failure with opstatus -1.
 * resetUserCredentials chains the authenticator and device lookups into deletions and revokes, and
 * createUserWithActCode creates a user and then its activation code authenticator.
 */
package com.fendenor.sca.spotlight;

import com.konylabs.middleware.api.ServicesManager;
import com.konylabs.middleware.api.ServicesManagerHelper;
import com.konylabs.middleware.dataobject.Dataset;
import com.konylabs.middleware.dataobject.Record;
import com.konylabs.middleware.dataobject.Result;
import com.konylabs.middleware.exceptions.MiddlewareException;
import com.fendenor.event.provider.Attribute;
import com.fendenor.event.provider.Event;
import com.fendenor.event.provider.Filter;
import com.fendenor.event.provider.ProviderConnection;
import com.fendenor.event.provider.ProviderException;
import com.fendenor.event.provider.Resource;
import com.fendenor.event.provider.SearchCriteria;
import com.fendenor.event.provider.Status;
import com.fendenor.event.provider.iam.Authenticator;
import com.fendenor.event.provider.iam.Email;
import com.fendenor.event.provider.iam.Phone;
import com.fendenor.event.provider.iam.SCAProviderSPI;
import com.fendenor.event.provider.iam.User;
import com.fendenor.sca.util.EnvironmentConfigurationHandler;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The three instance fields are overwritten by every call to initializeSCAProvider, so after any
 * public operation they hold the provider and connection opened for that latest call.
 * createActivationCodeAuthenticator is the one method that reuses them when a provider is already
 * set.
 */
public class SCAEventHandler {

    private static final Logger LOG = LoggerFactory.getLogger(SCAEventHandler.class);
    private static final DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss+00:00");
    /**
     * Fallback activation code lifetime in days. It is used when SCA_ACT_CODE_EXPIRY_DAYS cannot
     * be read or comes back empty.
     */
    private static final int EXPIRY_PERIOD_DAYS = 2;

    /**
     * Fetched once when the class loads and shared by every instance; every environment
     * configuration lookup in this class passes it along.
     */
    private static ServicesManager servicesManager;

    static {
        try {
            // If the lookup throws, only the message is logged and servicesManager stays null, so
            // later configuration reads are handed null.
            servicesManager = ServicesManagerHelper.getServicesManager();
        } catch (MiddlewareException e) {
            LOG.error("Error while getting service manager {}", e.getMessage());
        }
    }

    /**
     * Attribute list whose names come from the provider and whose values load_attribute_values
     * fills in before the connection is opened.
     */
    private List<Attribute> scaAttributes;
    /**
     * Stays null until the first initializeSCAProvider call succeeds in finding a provider by
     * name.
     */
    private SCAProviderSPI scaProvider = null;
    /**
     * Set to null when provider lookup or connection fails, and each operation tests it before
     * talking to the provider.
     */
    private ProviderConnection scaConnection;

    /**
     * To get the audit logs from SCA
     * @param externalId
     * @param noOfRecords
     * @param startIndex
     * @return
     */
    public Result getAuditLogs(String externalId, String noOfRecords, String startIndex) {

        Result result = new Result();
        // Re-initialises provider and connection for this call; a failed connection returns the
        // default failure result before any search is built.
        initializeSCAProvider();
        if (scaConnection == null) {
            LOG.debug("Connection Failed.");
            return frameDefaultResultObject();
        }

        SearchCriteria searchCriteria = new SearchCriteria();

        // Audit events are selected by exact match on the user's externalId.
        Filter filter = new Filter("externalId", Filter.Operation.Equals, externalId);

        searchCriteria.setFilters(Arrays.asList(filter));
        // The resource type limits the search to event resources, so each result can be cast to
        // Event below.
        searchCriteria.setResourceType("urn:fendenor:iam:Event");

        // Page size comes from the caller, else 20. For example "50" requests 50 events, while
        // null, "" or "  " all request 20.
        if (StringUtils.isNotBlank(noOfRecords)) {
            searchCriteria.setCount(Integer.parseInt(noOfRecords));
        } else {
            searchCriteria.setCount(20);
        }

        // Paging offset comes from the caller, else 0, so a blank startIndex reads from the first
        // event.
        if (StringUtils.isNotBlank(startIndex)) {
            searchCriteria.setStartIndex(Integer.parseInt(startIndex));
        } else {
            searchCriteria.setStartIndex(0);
        }
        try {
            //SCA Get Audit Logs

            List<Resource> resources = scaProvider.search(scaConnection, searchCriteria);
            List<Event> userEvents = new ArrayList<>();
            // Dataset id "auditEvents" is the key callers use to find the event rows in the
            // Result.
            Dataset eventDataSet = new Dataset("auditEvents");
            // Each event becomes one record. The six attributes are looked up by name and passed
            // through Objects.toString, so a null attribute value is written as the text "null"
            // rather than dropped.
            resources.forEach(resource -> {
                Record record = new Record();
                Event event = (Event) resource;
                List<Attribute> eventAttributes = event.getAttributes();
                record.addStringParam("eventId", event.getId());
                record.addStringParam("eventTimeStamp",
                        Objects.toString(Attribute.getAttribute(eventAttributes, "eventTimeStamp").getValue()));
                record.addStringParam("eventAction",
                        Objects.toString(Attribute.getAttribute(eventAttributes, "eventAction").getValue()));
                record.addStringParam("eventResponse",
                        Objects.toString(Attribute.getAttribute(eventAttributes, "eventResponse").getValue()));
                record.addStringParam("eventStatus",
                        Objects.toString(Attribute.getAttribute(eventAttributes, "eventStatus").getValue()));
                record.addStringParam("eventAuthenticationMethod",
                        Objects.toString(Attribute.getAttribute(eventAttributes, "eventAuthenticationMethod").getValue()));
                record.addStringParam("eventChannel",
                        Objects.toString(Attribute.getAttribute(eventAttributes, "eventChannel").getValue()));
                eventDataSet.addRecord(record);
            });
            // The dataset is attached even when the search returned no events, so an empty history
            // gives an empty "auditEvents" dataset and no error fields.
            result.addDataset(eventDataSet);
        } catch (ProviderException e) {
            // Failure here uses the errmsg and opstatus -1 parameters, not the response_code and
            // error_code pair the other operations return.
            result.addErrMsgParam("Exception occurred while getting the audit logs");
            result.addOpstatusParam(-1);
            LOG.error("Exception occurred while getting the audit logs: {}", e.getMessage());
            e.printStackTrace();
        }
        return result;
    }

    /**
     * To update the status of the user
     * @param externalId
     * @param isActive
     * @return
     */
    public Result updateUserStatus(String externalId, String isActive) {
        Result result = new Result();
        initializeSCAProvider();
        SearchCriteria searchCriteria = new SearchCriteria();
        Filter userFilter = new Filter("externalId", Filter.Operation.Equals, externalId);
        searchCriteria.setFilters(Arrays.asList(userFilter));
        // Only the exact texts SUSPEND, UNSUSPEND and REVOKED map to a status constant; any other
        // text yields null and skips the provider call entirely.
        EnumConstants userStatus = setUserStatus(isActive);
        if (scaConnection != null && userStatus != null) {
            // The update payload carries only the externalId, a Status whose active flag comes
            // from the mapped constant, and the raw requested status text.
            User user = new User(null, null, null, null, externalId,
                    new Status(null, userStatus.isActive(), null, null), null, isActive);
            try {
                // The search criteria tell the provider which user to update, matched by
                // externalId.
                User updatedUser = (User) scaProvider.update(scaConnection, user, searchCriteria);
                // An errorCode of 0 counts as success. A null updatedUser is a failure.
                if (updatedUser == null) {
                    result = frameDefaultResultObject();
                } else if (updatedUser.getErrorCode() != 0) {
                    result = frameResultObject(false, updatedUser);
                } else {
                    result = frameResultObject(true, updatedUser);
                }
            } catch (ProviderException e) {
                // A provider exception is reported as the generic failure result, with the stack
                // trace printed and no provider error text passed on.
                result = frameDefaultResultObject();
                e.printStackTrace();
            }
        } else {
            result = frameDefaultResultObject();
        }
        return result;
    }

    /**
     * To update the status of the user as a channel request carrying a token
     * @param externalId
     * @param isActive
     * @param token
     * @return
     */
    public Result updateUserStatus(String externalId, String isActive, String token) {
        Result result = new Result();
        initializeSCAProvider();
        // This overload marks the request as coming from a channel; the flag and the token travel
        // inside the User payload.
        boolean isChannel = true;
        SearchCriteria searchCriteria = new SearchCriteria();
        Filter userFilter = new Filter("externalId", Filter.Operation.Equals, externalId);
        searchCriteria.setFilters(Arrays.asList(userFilter));
        EnumConstants userStatus = setUserStatus(isActive);
        if (scaConnection != null && userStatus != null) {
            // Same payload as the two-argument form plus the channel flag and token, so the same
            // status mapping and result rules apply.
            User user = new User(null, null, null, null, externalId,
                    new Status(null, userStatus.isActive(), null, null), null, isActive,
                    isChannel, token);
            try {
                User updatedUser = (User) scaProvider.update(scaConnection, user, searchCriteria);
                if (updatedUser == null) {
                    result = frameDefaultResultObject();
                } else if (updatedUser.getErrorCode() != 0) {
                    result = frameResultObject(false, updatedUser);
                } else {
                    result = frameResultObject(true, updatedUser);
                }
            } catch (ProviderException e) {
                // As in the two-argument form, an exception collapses to the generic failure
                // result.
                result = frameDefaultResultObject();
                e.printStackTrace();
            }
        } else {
            result = frameDefaultResultObject();
        }
        return result;
    }

    /**
     * To map the requested status to the user status constant
     * @param isActive
     * @return
     */
    private EnumConstants setUserStatus(String isActive) {
        // Matching is exact and case sensitive, so "suspend" in lower case gets null and the
        // caller returns the default failure.
        switch (isActive) {
            case "SUSPEND":
                return EnumConstants.SUSPEND_USER;
            case "UNSUSPEND":
                return EnumConstants.UNSUSPEND_USER;
            case "REVOKED":
                return EnumConstants.REVOKE_USER;
            default:
                return null;
        }
    }

    /**
     * To update the user details
     * @param externalId
     * @param groupName
     * @param firstName
     * @param middleName
     * @param lastName
     * @param emailId
     * @param phone
     * @return
     */
    public Result updateUserDetails(String externalId, String groupName, String firstName, String middleName,
            String lastName, String emailId, String phone) {
        Result result = new Result();
        List<Phone> phones = null;
        List<Email> emails = null;
        // The SCA_PI_EXTENSION setting gates the update. Boolean.parseBoolean is true only for
        // "true" in any letter case, so a missing or null value also takes the else branch.
        String SCAPI_Extension = EnvironmentConfigurationHandler.getValue("SCA_PI_EXTENSION", servicesManager);
        LOG.info("SCAPI_Extension {}", SCAPI_Extension);
        if (Boolean.parseBoolean(SCAPI_Extension)) {
            initializeSCAProvider();
            SearchCriteria searchCriteria = new SearchCriteria();
            Filter userFilter = new Filter("externalId", Filter.Operation.Equals, externalId);
            searchCriteria.setFilters(Arrays.asList(userFilter));
            // An email list is built only when an address was given; with a null emailId the User
            // carries a null list.
            if (emailId != null) {
                // Anonymous ArrayList subclass with one Email built from the address, the label
                // "work" and the flag true.
                emails = new ArrayList<Email>() {
                    {
                        add(new Email(emailId, "work", true));
                    }
                };
            }
            // The phone list follows the same rule as the email list.
            if (phone != null) {
                phones = new ArrayList<Phone>() {
                    {
                        add(new Phone(phone, "work", true));
                    }
                };
            }
            // The User sent for update always has an active Status; name fields may be null when
            // the caller left them out.
            User user = new User(null, firstName, middleName, lastName, emails, phones, null, null, null, externalId,
                    new Status(null, true, null, null), null);
            try {
                // The connection check sits inside the try, so a missing connection and a provider
                // exception both produce the default failure result.
                if (scaConnection != null) {
                    User updatedUser = (User) scaProvider.update(scaConnection, user, searchCriteria);
                    if (updatedUser == null) {
                        result = frameDefaultResultObject();
                    } else if (updatedUser.getErrorCode() != 0) {
                        result = frameResultObject(false, updatedUser);
                    } else {
                        result = frameResultObject(true, updatedUser);
                    }
                } else {
                    LOG.debug("Connection Failed.");
                    result = frameDefaultResultObject();
                }
            } catch (ProviderException e) {
                result = frameDefaultResultObject();
                e.printStackTrace();
            }
        } else {
            // With the extension off nothing is sent to the provider, yet the caller receives a
            // success result whose message says the extension is not enabled.
            result = framePIExtensionResultObject();
        }

        return result;
    }

    /**
     * To create the activation code authenticator
     * @param externalId
     * @param activationCode
     * @return
     */
    public Result createActivationCodeAuthenticator(String externalId, String activationCode) {
        Result result = new Result();
        // Initialisation runs only when no provider is set yet. createUserWithActCode initialises
        // first and then calls here, so that call keeps using the connection it just used to
        // create the user.
        if (scaProvider == null) {
            initializeSCAProvider();
        }
        String strActCodeExpiryDays = null;
        int actCodeExpiryDays;

        try {
            // A failure while reading the setting is caught and logged, leaving
            // strActCodeExpiryDays null so the default lifetime applies below.
            strActCodeExpiryDays = EnvironmentConfigurationHandler.getValue("SCA_ACT_CODE_EXPIRY_DAYS",
                    servicesManager);
        } catch (Exception e) {
            frameDefaultResultObject();
            LOG.error("Activation code expiry days not configured in fabric {}", "SCA_ACT_CODE_EXPIRY_DAYS");
        }

        // A configured "5" gives five days; a null or empty value gives EXPIRY_PERIOD_DAYS, which
        // is 2.
        if (StringUtils.isNotEmpty(strActCodeExpiryDays)) {
        	actCodeExpiryDays = Integer.parseInt(strActCodeExpiryDays);
        } else {
        	actCodeExpiryDays = EXPIRY_PERIOD_DAYS;
        }

        // The validity window starts now and ends the chosen number of calendar days later at the
        // same clock time, for example 10:15 now and 10:15 two days on.
        Date startDate = new Date();
        Calendar c = Calendar.getInstance();
        c.setTime(startDate);
        c.add(Calendar.DATE, actCodeExpiryDays);
        Date expiryDate = c.getTime();
        // The request authenticator bundles externalId, activation code and both window dates; it
        // is logged before the create call.
        Authenticator authenticator = Authenticator.createActivationCodeType(externalId, activationCode, startDate,
                expiryDate);
        LOG.info(authenticator.toString());
        LOG.info("Calling the SCAProvider.create()");
        Resource createdResource = null;
        try {
            if (scaConnection != null) {
                // If create throws, the broad catch leaves createdResource null and the failure
                // result is rebuilt below.
                createdResource = scaProvider.create(scaConnection, authenticator);
            } else {
                LOG.debug("Connection Failed.");
                // When the connection is missing, this default result is replaced below by the
                // failure result built from the request authenticator.
                result = frameDefaultResultObject();
            }
        } catch (Exception ex) {
            result = frameDefaultResultObject();
            LOG.error(ex.getMessage());
        }
        // The success or failure result is built from the created resource. Only when none came
        // back is the failure result built from the request authenticator.
        try {
            Authenticator actCodeAuthenticator = null;
            // Success needs both a returned resource and an error code of 0.
            if (createdResource != null && createdResource.getErrorCode() == 0) {
                actCodeAuthenticator = (Authenticator) createdResource;
                result = frameResultObject(true, actCodeAuthenticator);
                LOG.info("Authenticator creation successful");
                LOG.debug("Created Authenticator is {}", actCodeAuthenticator.toString());
            } else {
                // The cast assumes the provider returns an Authenticator; a cast failure is caught
                // by the Throwable handler below.
                result = frameResultObject(false, createdResource != null ? (Authenticator) createdResource : authenticator);
                LOG.info("Authenticator creation failed..");
            }

        } catch (Throwable e) {
            // Any throwable while building the result, including a failed cast, becomes the
            // generic failure result.
            result = frameDefaultResultObject();
            LOG.error("Provider Exception occurred {}", e.getMessage());
            e.printStackTrace();
        }
        return result;
    }

    /**
     * To get the authenticator details of the user
     * @param externalId
     * @return
     */
    public Result getUserAuthenticators(String externalId) {
        initializeSCAProvider();
        Result result = new Result();
        Filter filter = new Filter("externalId", Filter.Operation.Equals, externalId);
        SearchCriteria searchCriteria = new SearchCriteria();
        searchCriteria.setFilters(Arrays.asList(filter));
        // Searching with the authenticator resource type lets each returned resource be cast to
        // Authenticator.
        searchCriteria.setResourceType("urn:fendenor:iam:Authenticator");
        List<Resource> resources = null;
        try {
            //SCA SearchAuthenticator
            if (scaConnection != null) {
                resources = scaProvider.search(scaConnection, searchCriteria);

                List<Authenticator> userAuthenticators = new ArrayList<>();
                resources.forEach(resource -> userAuthenticators.add((Authenticator) resource));
                // An empty search yields the "Authenticator details retrival failed." result,
                // which deleteUserAuthenticators reads as meaning there is nothing to delete.
                if (userAuthenticators.size() > 0) {
                    Dataset authenticatorDataset = new Dataset("authenticators");
                    for (Authenticator authenticator : userAuthenticators) {
                        Record authenticatorRecord = new Record();
                        // Output keys are fixed strings and callers look them up by exactly these
                        // names.
                        authenticatorRecord.addStringParam("resourceType", "Authenticator");
                        if (authenticator.getId() != null) {
                            authenticatorRecord.addStringParam("id", authenticator.getId());
                        }

                        // The name is written only when it is neither null nor empty.
                        if (StringUtils.isNotEmpty(authenticator.getAuthenticatorName())) {
                            authenticatorRecord.addStringParam("authenticatorname", authenticator.getAuthenticatorName());
                        }
                        // Status fields go into a nested record with id "status" attached under
                        // the authenticator record.
                        Record statusRecord = new Record();
                        statusRecord.setId("status");
                        // The active flag is written as "TRUE" or "FALSE".
                        statusRecord.addStringParam("active",
                                String.valueOf(authenticator.getStatus().isActive()).toUpperCase());
                        if (authenticator.getStatus().getStatus() != null) {
                            statusRecord.addStringParam("status",
                                    String.valueOf(authenticator.getStatus().getStatus()).toUpperCase());
                        }
                        // Start and end dates are turned into text with String.valueOf and
                        // reformatted by timeConversionIST, which expects the Date.toString
                        // layout; a mismatch throws ParseException.
                        if (authenticator.getStatus().getStartDate() != null) {
                            statusRecord.addStringParam("startDate",
                                    timeConversionIST(String.valueOf(authenticator.getStatus().getStartDate())));
                        }
                        if (authenticator.getStatus().getEndDate() != null) {
                            statusRecord.addStringParam("expiryDate",
                                    timeConversionIST(String.valueOf(authenticator.getStatus().getEndDate())));
                        }
                        // Last failed and last successful dates go through timeConversion instead,
                        // which expects the ISO form ending in a literal Z.
                        if (authenticator.getLastFailedDate() != null) {
                            statusRecord.addStringParam("failedLogin",
                                    timeConversion(Objects.toString(authenticator.getLastFailedDate())));
                        }
                        if (authenticator.getLastSuccessfulDate() != null) {
                            statusRecord.addStringParam("lastSucessfulLogin",
                                    timeConversion(Objects.toString(authenticator.getLastSuccessfulDate())));
                        }
                        // The counters are written only when present, each as its plain decimal
                        // text.
                        if (authenticator.getTotalFailureCount() != null) {
                            statusRecord.addStringParam("failureCount",
                                    Objects.toString(authenticator.getTotalFailureCount()));
                        }
                        if (authenticator.getTotalSuccessCount() != null) {
                            statusRecord.addStringParam("successfulCount",
                                    Objects.toString(authenticator.getTotalSuccessCount()));
                        }
                        if (authenticator.getMaximumNumberOfUsages() != null) {
                            statusRecord.addStringParam("maximumNumberOfUsages",
                                    Objects.toString(authenticator.getMaximumNumberOfUsages()));
                        }
                        authenticatorRecord.addRecord(statusRecord);
                        authenticatorDataset.addRecord(authenticatorRecord);
                    }
                    // The dataset is attached only after every record is built. A ParseException
                    // from a date conversion therefore returns the default failure result with no
                    // dataset.
                    result.addDataset(authenticatorDataset);
                } else {
                    result = framegetAuthResultObject();
                }
            } else {
                LOG.debug("Connection Failed.");
                result = frameDefaultResultObject();
            }
        } catch (ProviderException ex) {
            // A provider exception becomes the default failure result; its message differs from
            // the empty-search message, so deleteUserAuthenticators treats it as a failed search.
            result = frameDefaultResultObject();
            LOG.error("Exception occurred while getting the user authenticators: {}", ex.getMessage());
        } catch (ParseException e) {
            result = frameDefaultResultObject();
            e.printStackTrace();
        }
        return result;
    }

    /**
     * To delete the authenticators of the user
     * @param externalId
     * @throws ProviderException
     */
    public void deleteUserAuthenticators(String externalId) throws ProviderException {
        // Authenticator ids come from getUserAuthenticators. An empty search yields no
        // "authenticators" dataset, so nothing is deleted; a failed search raises an exception.
        Result userAuthenticators = getUserAuthenticators(externalId);
        // The dataset exists only when the search found at least one authenticator.
        if (userAuthenticators.getDatasetById("authenticators") != null) {
            Dataset authenticatorsDataset = userAuthenticators.getDatasetById("authenticators");
            List<Record> authenticatorRecords = authenticatorsDataset.getAllRecords();
            if (authenticatorRecords.size() > 0) {
                for (Record record : authenticatorRecords) {
                    // Each id was written by getUserAuthenticators from the authenticator's own
                    // id.
                    String authenticatorId = record.getParamValueByName("id");
                    // Deletion targets one authenticator per call, selected by authenticatorId
                    // within the authenticator resource type.
                    Filter filter = new Filter("authenticatorId", Filter.Operation.Equals, authenticatorId);
                    SearchCriteria searchCriteria = new SearchCriteria();
                    searchCriteria.setResourceType("urn:fendenor:iam:Authenticator");
                    searchCriteria.setFilters(Arrays.asList(filter));
                    // A ProviderException from any single delete propagates at once, leaving the
                    // remaining authenticators in place.
                    scaProvider.delete(scaConnection, searchCriteria);
                }
            }
        } else if (!"Authenticator details retrival failed.".equals(userAuthenticators.getParamValueByName("error_message"))) {
            throw new ProviderException(new Throwable("Authenticator search failed for " + externalId), false);
        }
    }

    /**
     * To revoke the devices of the user using externalId
     * @param externalId
     * @throws ProviderException
     */
    private void deleteUserDevices(String externalId) throws ProviderException {
        // Devices are revoked through updateDeviceStatus with "REVOKE" rather than deleted. A
        // failed search or revoke raises an exception, which stops the loop.
        Result devices = getUserDevices(externalId);
        // The "devices" dataset exists only when the device search returned at least one device.
        if (devices.getDatasetById("devices") != null) {
            Dataset deviceDataset = devices.getDatasetById("devices");
            List<Record> deviceRecords = deviceDataset.getAllRecords();
            if (deviceRecords.size() > 0) {
                for (Record record : deviceRecords) {
                    String deviceId = record.getParamValueByName("id");
                    // Each device is revoked one at a time through the two-argument
                    // updateDeviceStatus, which opens its own connection.
                    Result revokeResult = updateDeviceStatus(deviceId, "REVOKE");
                    // Success is judged by the response_code parameter read back as the text "0";
                    // any other value, including a missing one, throws.
                    if (!"0".equals(revokeResult.getParamValueByName("response_code"))) {
                        throw new ProviderException(new Throwable("Device revoke failed for " + deviceId), false);
                    }
                }
            }
        } else if (!"Device details retrival failed.".equals(devices.getParamValueByName("error_message"))) {
            throw new ProviderException(new Throwable("Device search failed for " + externalId), false);
        }
    }

    /**
     * To reset the user's authenticators and devices
     * @param externalId
     * @return
     */
    public Result resetUserCredentials(String externalId) {
        Result result = new Result();
        try {
            // Authenticators are handled before devices. A ProviderException while deleting
            // authenticators skips the device revoke entirely and returns the master reset failure
            // result, as does one while revoking devices.
            deleteUserAuthenticators(externalId);
            // Reached only when every authenticator deletion finished without exception.
            deleteUserDevices(externalId);
        } catch (ProviderException e) {
            LOG.error("Error while deleting the authenticator: {}", e.getMessage());
            // The caller sees one fixed master reset failure message whichever step failed; the
            // cause appears only in the log.
            result = frameMasterResetExceptionResultObject();
            return result;
        }
        // Success is reported only when no ProviderException escaped.
        result = frameMasterResetSuccessResultObject();
        return result;
    }

    /**
     * To get the registered devices of the user
     * @param externalId
     * @return
     */
    public Result getUserDevices(String externalId) {
        initializeSCAProvider();
        Result result = new Result();
        Filter filter = new Filter("externalId", Filter.Operation.Equals, externalId);
        SearchCriteria searchCriteria = new SearchCriteria();
        searchCriteria.setFilters(Arrays.asList(filter));
        // Devices are searched by externalId under the device resource type.
        searchCriteria.setResourceType("urn:fendenor:iam:Device");
        List<Resource> resources = null;
        try {
            //SCA SearchDevice
            if (scaConnection != null) {
                resources = scaProvider.search(scaConnection, searchCriteria);

                List<Authenticator> userDevices = new ArrayList<>();
                // Device resources are cast to Authenticator, so device fields are read through
                // the Authenticator accessors.
                resources.forEach(resource -> userDevices.add((Authenticator) resource));
                if (userDevices.size() > 0) {
                    Dataset deviceDataSet = new Dataset("devices");
                    for (Authenticator device : userDevices) {
                        Record deviceRecord = new Record();
                        // The resource type is written as the fixed label "DeviceDetails" whenever
                        // the provider metadata carries any resource type.
                        if (device.getMeta().getResourceType() != null) {
                            deviceRecord.addStringParam("resourceType", "DeviceDetails");
                        }
                        if (device.getId() != null) {
                            deviceRecord.addStringParam("id", device.getId());
                        }
                        if (device.getDeviceType() != null) {
                            deviceRecord.addStringParam("deviceType", Objects.toString(device.getDeviceType()));
                        }
                        if (device.getDeviceName() != null) {
                            deviceRecord.addStringParam("deviceName", Objects.toString(device.getDeviceName()));
                        }
                        // The registration date uses timeConversion, so it must arrive in the ISO
                        // form with a literal Z.
                        if (device.getRegisteredOn() != null) {
                            deviceRecord.addStringParam("registeredOn",
                                    timeConversion(Objects.toString(device.getRegisteredOn())));
                        }
                        if (device.getFriendlyName() != null) {
                            deviceRecord.addStringParam("devicefriendlyname",
                                    Objects.toString(device.getFriendlyName()));
                        }
                        // The nested status record is added only when the device has a status,
                        // unlike the authenticator mapping, which always adds one.
                        if (device.getStatus() != null) {
                            Record statusRecord = new Record();
                            statusRecord.setId("status");
                            statusRecord.addStringParam("active",
                                    String.valueOf(device.getStatus().isActive()).toUpperCase());
                            // Unlike the authenticator mapping, the status text is written without
                            // a null check, so a null status text becomes "NULL". The dates are
                            // written only when present.
                            statusRecord.addStringParam("status",
                                    String.valueOf(device.getStatus().getStatus()).toUpperCase());
                            // Start and expiry dates reuse timeConversionIST and are written only
                            // when present.
                            if (device.getStatus().getStartDate() != null) {
                                statusRecord.addStringParam("startDate",
                                        timeConversionIST(String.valueOf(device.getStatus().getStartDate())));
                            }
                            if (device.getStatus().getEndDate() != null) {
                                statusRecord.addStringParam("expiryDate",
                                        timeConversionIST(String.valueOf(device.getStatus().getEndDate())));
                            }
                            deviceRecord.addRecord(statusRecord);
                        }
                        deviceDataSet.addRecord(deviceRecord);
                    }
                    result.addDataset(deviceDataSet);
                } else {
                    // An empty search yields the "Device details retrival failed." result, which
                    // deleteUserDevices reads as meaning there is nothing to revoke.
                    result = framegetDeviceResultObject();
                }
            } else {
                LOG.debug("Connection Failed.");
                result = frameDefaultResultObject();
            }
        } catch (ProviderException ex) {
            result = frameDefaultResultObject();
            LOG.error("Exception occurred while getting the user devices: {}", ex.getMessage());
        } catch (ParseException e) {
            result = frameDefaultResultObject();
            e.printStackTrace();
        }
        return result;
    }

    /**
     * To update the status of the authenticator
     * @param authenticatorId
     * @param action
     * @param userId
     * @param active
     * @return
     */
    public Result updateAuthenticatorStatus(String authenticatorId, String action, String userId, String active) {
        initializeSCAProvider();
        Result result = new Result();
        // The authenticator to update is selected by its id under the authenticator resource type.
        Filter filter = new Filter("authenticatorId", Filter.Operation.Equals, authenticatorId);
        SearchCriteria searchCriteria = new SearchCriteria();
        searchCriteria.setFilters(Arrays.asList(filter));
        // The update payload carries only the id, a status and the action attribute set below.
        Authenticator authenticator = new Authenticator();
        authenticator.setId(authenticatorId);
        searchCriteria.setResourceType("urn:fendenor:iam:Authenticator");
        // ACTIVATE_AUTHENTICATOR and RESET_FAILURE_COUNTER set active to true, matched ignoring
        // case. SUSPEND_AUTHENTICATOR, any other action and null all leave it false.
        boolean isActive = false;
        if (StringUtils.equalsIgnoreCase(action, "ACTIVATE_AUTHENTICATOR")) {
            isActive = true;
        } else if (StringUtils.equalsIgnoreCase(action, "RESET_FAILURE_COUNTER")) {
            isActive = true;
        } else if (StringUtils.equalsIgnoreCase(action, "SUSPEND_AUTHENTICATOR")) {
            isActive = false;
        }
        String authenticatorStatus = "";
        // The status text follows the flag, so "reset_failure_counter" gives ENABLED with true and
        // an unknown action gives DISABLED with false.
        if (isActive) {
            authenticatorStatus = "ENABLED";
        } else {
            authenticatorStatus = "DISABLED";
        }
        authenticator.setStatus(new Status(authenticatorStatus, isActive, null));
        // The raw action travels as the AUTHENTICATOR_ACTION attribute, which is how the provider
        // can tell a reset from an activation when both carry the same status.
        Attribute attribute = new Attribute("AUTHENTICATOR_ACTION", action);
        authenticator.setAttributes(Arrays.asList(attribute));
        try {
            if (scaConnection != null) {
                Resource updatedAuthenticatorResource = scaProvider.update(scaConnection, authenticator, searchCriteria);
                Authenticator updatedAuthenticator = (Authenticator) updatedAuthenticatorResource;
                // A null reply gives the default failure result; otherwise the reply's error code
                // chooses between the success and failure result.
                if (updatedAuthenticator == null) {
                    result = frameDefaultResultObject();
                } else if (updatedAuthenticator.getErrorCode() != 0) {
                    result = frameResultObject(false, updatedAuthenticator);
                } else {
                    result = frameResultObject(true, updatedAuthenticator);
                }
            } else {
                LOG.debug("Connection Failed.");
                result = frameDefaultResultObject();
            }
        } catch (ProviderException e) {
            result = frameDefaultResultObject();
            LOG.error("Provider Exception occurred while updating the authenticator: {}, exception: {}", authenticator,
                    e.getMessage());
            e.printStackTrace();
        }
        return result;
    }

    /**
     * To update the status of the device using deviceId
     * @param deviceId
     * @param deviceStatus
     * @return
     */
    public Result updateDeviceStatus(String deviceId, String deviceStatus) {
        initializeSCAProvider();
        Result result = new Result();
        // The device id is matched through the authenticatorId filter key, with the device
        // resource type selecting which kind of record it names.
        Filter filter = new Filter("authenticatorId", Filter.Operation.Equals, deviceId);
        SearchCriteria searchCriteria = new SearchCriteria();
        searchCriteria.setFilters(Arrays.asList(filter));
        Authenticator authenticator = new Authenticator();
        authenticator.setId(deviceId);
        searchCriteria.setResourceType("urn:fendenor:iam:Device");
        String authenticatorStatus = "";
        boolean isActive = false;
        // REVOKE and UNSUSPEND are matched ignoring case. Only UNSUSPEND sets active to true, and
        // any other text, null included, becomes SUSPEND with false; for example "unsuspend" gives
        // UNSUSPEND with true.
        if (StringUtils.equalsIgnoreCase(deviceStatus, "REVOKE")) {
            authenticatorStatus = "REVOKE";
        } else if (StringUtils.equalsIgnoreCase(deviceStatus, "UNSUSPEND")) {
            authenticatorStatus = "UNSUSPEND";
            isActive = true;
        } else {
            authenticatorStatus = "SUSPEND";
        }
        // The status carries the chosen text and active flag; no attributes are set for devices.
        authenticator.setStatus(new Status(authenticatorStatus, isActive, null));

        try {
            if (scaConnection != null) {
                Resource updatedAuthenticatorResource = scaProvider.update(scaConnection, authenticator, searchCriteria);
                Authenticator updatedAuthenticator = (Authenticator) updatedAuthenticatorResource;
                if (updatedAuthenticator == null) {
                    result = frameDefaultResultObject();
                } else if (updatedAuthenticator.getErrorCode() != 0) {
                    result = frameResultObject(false, updatedAuthenticator);
                } else {
                    result = frameResultObject(true, updatedAuthenticator);
                }
            } else {
                LOG.debug("Connection Failed.");
                result = frameDefaultResultObject();
            }
        } catch (ProviderException e) {
            result = frameDefaultResultObject();
            LOG.error("Provider Exception occurred while updating the device: {}, exception: {}", authenticator,
                    e.getMessage());
            e.printStackTrace();
        }
        return result;
    }

    /**
     * To update the device status of the user using deviceId
     * @param deviceId
     * @param deviceStatus
     * @param token
     * @return
     */
    public Result updateDeviceStatus(String deviceId, String deviceStatus, String token) {
        initializeSCAProvider();
        Result result = new Result();
        Filter filter = new Filter("authenticatorId", Filter.Operation.Equals, deviceId);
        SearchCriteria searchCriteria = new SearchCriteria();
        searchCriteria.setFilters(Arrays.asList(filter));
        // This overload follows the same status mapping and adds the channel flag and id token to
        // the payload.
        boolean isChannel = true;
        Authenticator authenticator = new Authenticator();
        authenticator.setId(deviceId);
        searchCriteria.setResourceType("urn:fendenor:iam:Device");
        String authenticatorStatus = "";
        boolean isActive = false;
        if (StringUtils.equalsIgnoreCase(deviceStatus, "REVOKE")) {
            authenticatorStatus = "REVOKE";
        } else if (StringUtils.equalsIgnoreCase(deviceStatus, "UNSUSPEND")) {
            authenticatorStatus = "UNSUSPEND";
            isActive = true;
        } else {
            authenticatorStatus = "SUSPEND";
        }
        authenticator.setStatus(new Status(authenticatorStatus, isActive, null));
        // Channel flag and token are set after the status and before the update, so they are part
        // of the request sent to the provider.
        authenticator.setChannel(isChannel);
        authenticator.setIdtoken(token);
        try {
            if (scaConnection != null) {
                Resource updatedAuthenticatorResource = scaProvider.update(scaConnection, authenticator, searchCriteria);
                Authenticator updatedAuthenticator = (Authenticator) updatedAuthenticatorResource;
                if (updatedAuthenticator == null) {
                    result = frameDefaultResultObject();
                } else if (updatedAuthenticator.getErrorCode() != 0) {
                    result = frameResultObject(false, updatedAuthenticator);
                } else {
                    result = frameResultObject(true, updatedAuthenticator);
                }
            } else {
                LOG.debug("Connection Failed.");
                result = frameDefaultResultObject();
            }
        } catch (ProviderException e) {
            result = frameDefaultResultObject();
            LOG.error("Provider Exception occurred while updating the device: {}, exception: {}", authenticator,
                    e.getMessage());
            e.printStackTrace();
        }
        return result;
    }

    /**
     * To create user and authenticator using activation code
     * @param externalId
     * @param activationCode
     * @return
     */
    public Result createUserWithActCode(String externalId, String activationCode) {
        Result result = new Result();
        initializeSCAProvider();
        // The new user carries only its externalId and an active status with the text "Initiated".
        User user = new User(null, null, null, null, externalId, new Status("Initiated", true, null, null), null);

        try {
            if (scaConnection != null) {
                // Only a null reply counts as failure here; any returned user goes on to the
                // activation code step.
                User createdUser = (User) scaProvider.create(scaConnection, user);
                if (createdUser != null) {
                    // The final result is whatever createActivationCodeAuthenticator returns, so
                    // its success or failure fields reach the caller.
                    result = createActivationCodeAuthenticator(externalId, activationCode);
                } else {
                    result = frameDefaultResultObject();
                    LOG.error("Error while creating the user.");
                }
            } else {
                LOG.debug("Connection Failed.");
                result = frameDefaultResultObject();
            }
        } catch (ProviderException e) {
            result = frameDefaultResultObject();
            LOG.error("Provider Exception occurred {}", e.getMessage());
        }
        return result;
    }

    /**
     * To create the user details
     * @param externalId
     * @param activationCode
     * @param firstName
     * @param middleName
     * @param lastName
     * @param emailId
     * @param phone
     * @return
     */
    public Result createUserWithActCode(String externalId, String activationCode, String firstName, String middleName,
            String lastName, String emailId, String phone) {
        Result result = new Result();
        // The same SCA_PI_EXTENSION gate as updateUserDetails; when it is off, no user is created
        // and the "PI Extension not enabled." success result is returned.
        String SCAPI_Extension = EnvironmentConfigurationHandler.getValue("SCA_PI_EXTENSION", servicesManager);
        LOG.info("SCAPI_Extension {}", SCAPI_Extension);
        if (Boolean.parseBoolean(SCAPI_Extension)) {
            initializeSCAProvider();
            // Unlike updateUserDetails, both lists are always built, so a null emailId or phone is
            // still wrapped as a one-element list.
            List<Email> emails = new ArrayList<Email>() {
                {
                    add(new Email(emailId, "work", true));
                }
            };
            List<Phone> phones = new ArrayList<Phone>() {
                {
                    add(new Phone(phone, "work", true));
                }
            };
            // Name, email and phone fields go into a user created with an active "Initiated"
            // status.
            User user = new User(null, firstName, middleName, lastName, emails, phones, null, null, null, externalId,
                    new Status("Initiated", true, null, null), null);
            try {
                if (scaConnection != null) {
                    User createdUser = (User) scaProvider.create(scaConnection, user);
                    if (createdUser != null) {
                        result = createActivationCodeAuthenticator(externalId, activationCode);
                    } else {
                        result = frameDefaultResultObject();
                        LOG.error("Error while creating the user.");
                    }
                } else {
                    LOG.debug("Connection Failed.");
                    result = frameDefaultResultObject();
                }
            } catch (ProviderException e) {
                result = frameDefaultResultObject();
                LOG.error("Provider Exception occurred {}", e.getMessage());
            }
        } else {
            result = framePIExtensionResultObject();
        }
        // When the activation code step reports "Activation code updated successfully.", the
        // success_message is set to the user-creation wording; other messages, such as the
        // extension notice, pass through unchanged.
        if ((result.getParamByName("success_message") != null)
                && result.getParamByName("success_message").getValue().equals("Activation code updated successfully.")) {
            result.addStringParam("success_message", "User Details Created Successfully.");
        }
        return result;
    }

    /**
     * To search the user in SCA
     * @param externalId
     */

    @SuppressWarnings("unused")
	private void searchUser(String externalId) {
        initializeSCAProvider();
        Filter filter = new Filter("externalId", Filter.Operation.Equals, externalId);
        SearchCriteria searchCriteria = new SearchCriteria();
        searchCriteria.setFilters(Arrays.asList(filter));
        searchCriteria.setResourceType("urn:fendenor:iam:User");
        LOG.info("Search criteria is {}", filter.toString());
        try {
            scaProvider.search(scaConnection, searchCriteria);
        } catch (ProviderException e) {
            e.printStackTrace();
        }
    }

    /**
     * To Initialize the SCA Provider
     */

    private void initializeSCAProvider() {

        // The SCA_IDP_NAME setting names the provider implementation that
        // SCAProviderSPI.findByName returns.
        String configuredSCAProvider = EnvironmentConfigurationHandler.getValue("SCA_IDP_NAME", servicesManager);
        LOG.info("Configured SCA Provider is {}", configuredSCAProvider);
        try {
            scaProvider = SCAProviderSPI.findByName(configuredSCAProvider);
            // The provider decides which attribute names it needs; their values are filled in
            // next.
            scaAttributes = scaProvider.getInitialisationAttributes();
            LOG.debug("Attribute names returned by SCA Provider: {}", String.valueOf(scaAttributes));
            // Values must be loaded before getConnection, because the connection is built from
            // this same attribute list.
            load_attribute_values();
            LOG.debug("Values for the SCA Attributes loaded from Fabric environment: {}", String.valueOf(scaAttributes));
            scaConnection = scaProvider.getConnection(scaAttributes, false);
        } catch (ProviderException e) {
            // On a provider exception only the connection is cleared; scaProvider keeps the value
            // from its last successful assignment.
            scaConnection = null;
            e.printStackTrace();
        }
    }

    /**
     * To load the values of the SCA attributes from the environment configuration
     */

    private void load_attribute_values() {
        // Each attribute's value is the environment setting stored under the attribute's own name;
        // the objects in the list are changed in place.
        for (Attribute attribute : scaAttributes) {
            attribute.setValue(EnvironmentConfigurationHandler.getValue(attribute.getName(), servicesManager));
        }
    }

    /**
     * To frame the result object from the authenticator response
     * @param isSuccess
     * @param authenticator
     * @return
     */
    public Result frameResultObject(boolean isSuccess, Authenticator authenticator) {
        // The caller decides success, usually from an error code of 0. Success copies the success
        // code and message with response_code 0; failure copies the error code and message with
        // response_code 1.
        Result result = new Result();
        if (isSuccess) {
            result.addIntParam("response_code", 0);
            result.addIntParam("success_code", authenticator.getSuccessCode());
            result.addStringParam("success_message", authenticator.getSuccessMessage());
        } else {
            result.addIntParam("response_code", 1);
            result.addIntParam("error_code", authenticator.getErrorCode());
            result.addStringParam("error_message", authenticator.getErrorMessage());
        }
        return result;
    }

    /**
     * To frame the result object from the user response
     * @param isSuccess
     * @param user
     * @return
     */

    public Result frameResultObject(boolean isSuccess, User user) {
        // Same mapping as the Authenticator overload, reading the codes and messages from a User
        // reply.
        Result result = new Result();
        if (isSuccess) {
            result.addIntParam("response_code", 0);
            result.addIntParam("success_code", user.getSuccessCode());
            result.addStringParam("success_message", user.getSuccessMessage());
        } else {
            result.addIntParam("response_code", 1);
            result.addIntParam("error_code", user.getErrorCode());
            result.addStringParam("error_message", user.getErrorMessage());
        }
        return result;
    }

    /**
     * To get the default result object
     * @return
     */

    public static Result frameDefaultResultObject() {
        // Static generic failure with a fixed message and the default error code. Callers use it
        // for missing connections, null replies and exceptions.
        Result result = new Result();
        result.addIntParam("response_code", 1);
        result.addIntParam("error_code", Constants.SCA_API_ERROR_DEFAULT_CODE);
        result.addStringParam("error_message", "Something Went Wrong");
        return result;
    }

    /**
     * To frame the result object when PI Extension is not enabled
     * @return
     */
    public Result framePIExtensionResultObject() {
        // Reports response_code 0 with the default success code even though no provider call was
        // made.
        Result result = new Result();
        result.addIntParam("response_code", 0);
        result.addIntParam("success_code", Constants.SCA_API_SUCCESS_DEFAULT_CODE);
        result.addStringParam("success_message", "PI Extension not enabled.");
        return result;
    }

    /**
     * To get the authenticator retrieval failure result object
     * @return
     */
    public Result framegetAuthResultObject() {
        // deleteUserAuthenticators compares against this exact message text, so changing it
        // changes which results count as nothing to delete.
        Result result = new Result();
        result.addIntParam("response_code", 1);
        result.addIntParam("error_code", Constants.SCA_API_ERROR_DEFAULT_CODE);
        result.addStringParam("error_message", "Authenticator details retrival failed.");
        return result;
    }

    /**
     * To get the device retrieval failure result object
     * @return
     */
    public Result framegetDeviceResultObject() {
        // deleteUserDevices compares against this exact message text in the same way.
        Result result = new Result();
        result.addIntParam("response_code", 1);
        result.addIntParam("error_code", Constants.SCA_API_ERROR_DEFAULT_CODE);
        result.addStringParam("error_message", "Device details retrival failed.");
        return result;
    }

    /**
     * To get the master reset failure result object
     * @return
     */
    public Result frameMasterResetExceptionResultObject() {
        // Returned by resetUserCredentials for a failure in either the authenticator or the device
        // step.
        Result result = new Result();
        result.addIntParam("response_code", 1);
        result.addIntParam("error_code", Constants.SCA_API_ERROR_DEFAULT_CODE);
        result.addStringParam("error_message", "Master Reset failed.");
        return result;
    }

    /**
     * To get the master reset success result object
     * @return
     */
    public Result frameMasterResetSuccessResultObject() {
        // Returned by resetUserCredentials only when both steps finished without exception.
        Result result = new Result();
        result.addIntParam("response_code", 0);
        result.addIntParam("success_code", Constants.SCA_API_SUCCESS_DEFAULT_CODE);
        result.addStringParam("success_message", "Master Reset Successful.");
        return result;
    }

    /**
     * To get the result object for an empty value
     * @return
     */

    public static Result frameDefaultResultEmptyObject() {
        // Static failure result with the default error code and an empty-value message.
        Result result = new Result();
        result.addIntParam("response_code", 1);
        result.addIntParam("error_code", Constants.SCA_API_ERROR_DEFAULT_CODE);
        result.addStringParam("error_message", "Object value is empty.");
        return result;
    }

    /**
     * To convert an ISO-8601 UTC timestamp to the display format
     * @param dateToConvert
     * @return
     * @throws ParseException
     */
    private String timeConversion(String dateToConvert) throws ParseException {
        // The Z is quoted, so it is matched as a literal letter and the time is read in the JVM
        // default time zone. The output uses that same zone, so the clock time is kept: T14:05:09Z
        // becomes 02:05:09 PM.
        SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        // Output is weekday, day-month-year and a 12-hour clock with an AM/PM marker, with names
        // in the JVM default locale.
        SimpleDateFormat outputFormat = new SimpleDateFormat("EEE dd-MM-yyyy hh:mm:ss a");
        // Input that does not match the pattern throws ParseException, which the calling search
        // methods turn into the default failure result.
        Date parsedDate = inputFormat.parse(dateToConvert);
        String formattedDate = outputFormat.format(parsedDate);
        return formattedDate;
    }

    /**
     * To convert a Date.toString() value to the display format
     * @param dateToConvert
     * @return
     * @throws ParseException
     */
    private String timeConversionIST(String dateToConvert) throws ParseException {
        // Parses the Date.toString layout of weekday, month name, day, time, zone and year. Names
        // are read in the default locale, and the zone field uses the Z pattern letter.
        SimpleDateFormat inputFormat = new SimpleDateFormat("E MMM dd HH:mm:ss Z yyyy");
        // Shares the output layout of timeConversion, so all dates in a record display the same
        // way.
        SimpleDateFormat outputFormat = new SimpleDateFormat("EEE dd-MM-yyyy hh:mm:ss a");
        // A string that does not fit the input pattern throws ParseException to the caller, which
        // discards the partly built dataset.
        Date parsedDate = inputFormat.parse(dateToConvert);
        String formattedDate = outputFormat.format(parsedDate);
        return formattedDate;
    }
}
