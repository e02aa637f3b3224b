/*
 * Handles the SCIM create-user response. Errors that have both errorCode and status are mapped to
 * the error message, code and HTTP status. On success, the new id is exposed as scaUserId, and
 * startDate and expiryDate are added to the request params as UTC timestamps.
 */
package com.fendenor.sca.onboarding.postprocessor;

import com.konylabs.middleware.common.DataPostProcessor2;
import com.konylabs.middleware.controller.DataControllerRequest;
import com.konylabs.middleware.controller.DataControllerResponse;
import com.konylabs.middleware.dataobject.Result;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

import org.apache.commons.lang3.StringUtils;

public class ScimCreateUserPostProcessor implements DataPostProcessor2 {

    /**
     * The offset is a literal in the pattern, which is correct only because the times are taken in
     * UTC.
     */
    private static final DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss+00:00");
    private static final int EXPIRY_PERIOD_DAYS = 2;

    @Override
    public Object execute(Result result, DataControllerRequest request, DataControllerResponse response) throws Exception {

        String errorCode = result.getParamValueByName("errorCode");
        String status = result.getParamValueByName("status");

        if (StringUtils.isNotEmpty(errorCode) && StringUtils.isNotEmpty(status)) {
            String errMsg = result.getParamValueByName("detail");
            if (StringUtils.isEmpty(errMsg)) {
                errMsg = "";
            }
            result.addErrMsgParam(errMsg);
            result.addParam("errorCode", errorCode);
            result.addHttpStatusCodeParam(status);
        } else {
            String scaUserId = result.getParamValueByName("id");
            // Without an id nothing is added, so no dates are set on the request.
            if (StringUtils.isNotEmpty(scaUserId)) {
                result.addStringParam("scaUserId",scaUserId);

                ZonedDateTime currentDate = ZonedDateTime.now(ZoneOffset.UTC);
                // Expiry is computed before the start is moved back. At 10:00 UTC the start
                // becomes 09:55 and the expiry 10:00 two days later, a window of two days and five
                // minutes.
                ZonedDateTime expiryDate = currentDate.plusDays(EXPIRY_PERIOD_DAYS);
                //start date is set five minutes in the past
                currentDate = currentDate.minusMinutes(5);
                request.addRequestParam_("startDate",currentDate.format(formatter));
                request.addRequestParam_("expiryDate",expiryDate.format(formatter));
            }
        }

        return result;

    }
}
