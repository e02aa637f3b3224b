package com.fendenor.sca.hid.wrapper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpWrapper {

	private static final Logger LOGGER = LoggerFactory.getLogger(HttpWrapper.class.getName());

	/**
	 * One client shared by every call, created once at class load.
	 */
	private static final CloseableHttpClient closeableHttpClient = HttpClients.createDefault();

	public JSONObject makeGetRequest() {

		return null;
	}

	/**
	 * Posts a form-encoded body with the given headers and returns the reply parsed as a JSON
	 * object. The status code is not checked, so error replies are parsed too. If there is no body
	 * or it is not valid JSON, the result is null. A top-level array fails the cast.
	 */
	public static JSONObject makePostRequest(String endPoint, List<NameValuePair> nameValuePairs, List<Header> headers)
			throws IOException {

		HttpPost httpPost = new HttpPost(endPoint);
		JSONObject jsonResponse = null;

		/* Set the form body and add all the required headers */
		httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
		Header[] headersArray = new Header[headers.size()];
		httpPost.setHeaders(headers.toArray(headersArray));
		LOGGER.debug("Http Headers:: {}", (Object) httpPost.getAllHeaders());
		LOGGER.info("Executing Request: {}", httpPost.getRequestLine());

		try (CloseableHttpResponse response = closeableHttpClient.execute(httpPost)) {
			LOGGER.debug("Response status line: {}", response.getStatusLine());

			/* Get the response body; a reply without one, such as a 204, gives null */
			HttpEntity entity = response.getEntity();
			if (entity == null)
				return null;
			Header encodingHeader = entity.getContentEncoding();
			System.out.println("Header:" + encodingHeader);
			// The body is decoded with the charset its Content-Type names, UTF-8 when it names none.
			String json = EntityUtils.toString(entity, StandardCharsets.UTF_8);
			JSONParser jsonParser = new JSONParser();

			try {
				jsonResponse = (JSONObject) jsonParser.parse(json);
			} catch (ParseException e) {

				LOGGER.error("Unable to parse the response to JSON format");
			}
		}
		return jsonResponse;
	}

}
