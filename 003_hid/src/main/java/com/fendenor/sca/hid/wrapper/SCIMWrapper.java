package com.fendenor.sca.hid.wrapper;

import com.fendenor.event.provider.ProviderException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.HttpClientUtils;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sends SCIM JSON POST requests through one client shared by every call and created at class load.
 */
public class SCIMWrapper {
    private static CloseableHttpClient httpClient = HttpClients.createDefault();
    private static final Logger LOGGER = LoggerFactory.getLogger(SCIMWrapper.class.getName());

    /**
     * Returns a 2xx reply parsed as a JSON object. A 409 throws RESOURCE_ALREADY_EXISTS, and any
     * other non-2xx status throws a ProviderException carrying the status code. Encoding,
     * protocol, I/O and parse errors are only logged, and the method then returns null, so callers
     * must allow for a null result.
     */
    public static JSONObject makePostCall(String SCIMEndPoint, JSONObject jsonBody, List<Header> headers) throws ProviderException {
        HttpPost httpPost = new HttpPost(SCIMEndPoint);
        LOGGER.debug("Attempting to make a call");
        StringEntity userCreateInput = null;
        JSONObject jsonResponse = null;
        CloseableHttpResponse httpResponse = null;
        try {

            /* Add all the required headers */
            Header[] headersArray = new Header[headers.size()];
            httpPost.setHeaders(headers.toArray(headersArray));

            /*
             * Set the SCIM call input parameters
             */
            userCreateInput = new StringEntity(jsonBody.toJSONString(), StandardCharsets.UTF_8);
            // The entity is built without a content type. If headers carries no Content-Type, the
            // library's default text type for StringEntity is sent instead.
            httpPost.setEntity(userCreateInput);

            LOGGER.info("Making post call to " + httpPost.getRequestLine());
            httpResponse = httpClient.execute(httpPost);
            LOGGER.info("Http Status Code = {}", httpResponse.getStatusLine());

            /*
             * Check whether the HTTP response from user create request is a success
             * or a failure. If the status code is a success(2xx) then continue with
             * the user create
             */
            if (httpResponse.getStatusLine().getStatusCode() < 200 || httpResponse.getStatusLine().getStatusCode() >= 300) {

                // Checked first inside the non-2xx branch, so a conflict gets its own error code
                // rather than the generic one.
                if (httpResponse.getStatusLine().getStatusCode() == 409) {
                    throw new ProviderException(ProviderException.ResourceErrorCode.RESOURCE_ALREADY_EXISTS,false);
                }

                // The message holds only the bare status number with no separator, e.g. "Error in
                // the HTTP Request404".
                Throwable cause = new Throwable("Error in the HTTP Request" + httpResponse.getStatusLine().getStatusCode());
                throw new ProviderException(cause,false);
            } else {

                LOGGER.info("Created successfully");

                /*
                 * Fetch the response of SCIM 2.0 call in a String and convert it to
                 * JSON
                 */
                HttpEntity userResponseEntity = httpResponse.getEntity();
                // The body is decoded with the charset its Content-Type names, UTF-8 when it names none.
                String userCreateResponseString = EntityUtils.toString(userResponseEntity, StandardCharsets.UTF_8);
                JSONParser jsonParser = new JSONParser();
                // A top-level JSON array would fail this cast with a ClassCastException, which
                // none of the catches below handle.
                jsonResponse = (JSONObject) jsonParser.parse(userCreateResponseString);
            }

        } catch (UnsupportedEncodingException e) {

            LOGGER.error("Unsupported encoding: ", e);

        } catch (ClientProtocolException e) {

            LOGGER.error("Client Protocol exception:v ", e);

        } catch (ParseException e) {
            LOGGER.error("Unable to parse to json: ",e);
        } catch (IOException e) {
            LOGGER.error("Input output exception in post call");
        } finally {
            // Returns the connection to the shared client's pool, also after a failure.
            HttpClientUtils.closeQuietly(httpResponse);
        }

        return jsonResponse;
    }
}
