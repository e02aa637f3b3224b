/*
 * Prepares a device-creation call. When an access token is found in the result or the request, it
 * puts a validity window into the input map and sets a Bearer Authorization header. It also makes
 * the device userId distinct by appending a random number, while passing the plain id on as
 * userName. Without a token it returns false.
 */
package com.fendenor.sca.onboarding.preprocessor;

import com.konylabs.middleware.common.DataPreProcessor2;
import com.konylabs.middleware.controller.DataControllerRequest;
import com.konylabs.middleware.controller.DataControllerResponse;
import com.konylabs.middleware.dataobject.Result;

import java.security.SecureRandom;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;

public class CreateDevicePreprocessor implements DataPreProcessor2 {

    /**
     * The pattern writes a literal +00:00 offset, which matches only because every time formatted
     * here is in UTC.
     */
    private static final DateTimeFormatter formatter= DateTimeFormatter.ofPattern ("yyyy-MM-dd'T'HH:mm:ss+00:00");
    private static final int EXPIRY_PERIOD_YEARS = 2;

    @Override
    public boolean execute(HashMap inputMap, DataControllerRequest request, DataControllerResponse response, Result result) throws Exception {

        String authToken = result.getParamValueByName("access_token");
        if (authToken == null) {
            authToken = request.getParameter("access_token");
        }

        if (StringUtils.isNotBlank(authToken)) {

            ZonedDateTime currentDate = ZonedDateTime.now(ZoneOffset.UTC);
            // Example: at 10:00 UTC the window runs from 09:55 today to 10:00 two years later. The
            // expiry is computed before the start is moved back.
            ZonedDateTime expiryDate = currentDate.plusYears(EXPIRY_PERIOD_YEARS);

            // Move the start time back by 5 minutes.
            currentDate = currentDate.minusMinutes(5);

            // Generate dates
            inputMap.put("startDate", currentDate.format(formatter));
            inputMap.put("expiryDate", expiryDate.format(formatter));

            //Setting Bearer authorization
            request.addRequestParam_("Authorization", "Bearer " + authToken);

            String userId = request.getParameter("userId");
            if (StringUtils.isNotBlank(userId)) {
                SecureRandom rand = new SecureRandom();
                // nextInt(100000000) yields 0 to 99999999, so user abc may become abc4821. The
                // suffix is not zero-padded, so its length varies.
                inputMap.put("userId", userId + rand.nextInt(100000000));
                request.addRequestParam_("userName", userId);
            }

            return true;
        }

        return false;
    }
}
