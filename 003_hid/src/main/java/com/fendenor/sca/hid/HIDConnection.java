/*
 * Obtains and caches an OAuth bearer token for the HID provider connection. getConnection builds a
 * connection from the given attributes and calls getBearer at once, so it returns only after a
 * non-blank token was fetched; otherwise a ProviderException propagates. getBearer reads client
 * credentials and the IDP base URL from the attributes and posts them form-encoded to the token
 * endpoint. It stores the access and id tokens in instance fields, and later calls reuse the
 * access token unless refresh is set.
 */
package com.fendenor.sca.hid;

import com.fendenor.event.provider.Attribute;
import com.fendenor.event.provider.ProviderConnection;
import com.fendenor.event.provider.ProviderException;
import com.fendenor.sca.hid.constants.HIDConstants;
import com.fendenor.sca.hid.wrapper.HttpWrapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;
import org.json.simple.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HIDConnection extends ProviderConnection {
	
	/**
	 * Cached access token; null or blank means getBearer has to fetch a new one.
	 */
	protected String bearer_token=null;
	protected String endpoint_user=null;
	protected String endpoint_authn=null;
	/**
	 * Id token from the latest token reply; each fetch overwrites it, and it is null when the
	 * reply carries no id_token.
	 */
	protected String id_token=null;

	
	private static final Logger LOGGER = LoggerFactory.getLogger(HIDConnection.class.getName());
	public HIDConnection(List<Attribute> attributes) {		
		super(attributes);				
		super.setShareable(true);	
	}
	
	public static ProviderConnection getConnection(List<Attribute> attributes,boolean test, boolean refresh) throws ProviderException
	{			
		HIDConnection connection= new HIDConnection(attributes);		
		connection.getBearer(refresh);				
		return connection;		
	}	
	
	public String getBearer(boolean refresh) throws ProviderException
	{
			
		// Clearing the cache first forces the request below even when a usable token is held.
		if(refresh)
			bearer_token=null;
		
		if(bearer_token!=null && !bearer_token.trim().isEmpty())
			return bearer_token;
			
		// Only "Y" or "Yes", in any letter case, select the cloud flow: "yes" does, while "true"
		// or "N" fall back to plain client credentials. A null attribute value makes toString
		// throw before any request is made.
		String isCloudOrgStr=getAttribute(HIDConstants.CONFIG_IS_CLOUD_ORG).getValue().toString();
		boolean isCloudOrg=false;
		if(isCloudOrgStr.equalsIgnoreCase("Y") || isCloudOrgStr.equalsIgnoreCase("Yes")) 
		{
			isCloudOrg=true;
		}
		
		String clientID=null;
		String clientSecret= null;
		String orgClientID=null;
		String orgClientSecret=null;
		
		if(isCloudOrg)
		{
			// In the cloud flow the org admin id and secret are not client credentials; they are
			// sent later as username and password.
			orgClientID=getAttribute(HIDConstants.CONFIG_ORG_ADMIN_CLIENT_ID).getValue().toString();
			orgClientSecret=getAttribute(HIDConstants.CONFIG_ORG_ADMIN_CLIENT_SECRET).getValue().toString();
			clientID=getAttribute(HIDConstants.CONFIG_CLIENT_ID).getValue().toString();
			clientSecret=getAttribute(HIDConstants.CONFIG_CLIENT_SECRET).getValue().toString();
		}
		else
		{
			clientID=getAttribute(HIDConstants.CONFIG_CLIENT_ID).getValue().toString();
			clientSecret=getAttribute(HIDConstants.CONFIG_CLIENT_SECRET).getValue().toString();
		}
		String baseIdpEndpoint=getAttribute(HIDConstants.CONFIG_BASE_IDP_ENDPOINT).getValue().toString();
				
		// For a base of B the token URL is B/authn/token, so a base ending in a slash gives a
		// doubled slash.
		String bearerTokenEndPoint = baseIdpEndpoint + "/authn/token";
		
		List<NameValuePair> nameValuePairs =new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair(HIDConstants.ATTR_CLIENT_ID, clientID));
		nameValuePairs.add(new BasicNameValuePair(HIDConstants.ATTR_CLIENT_SECRET, clientSecret));
		// Both flows start with this openid request using the client_credentials grant and these
		// four form fields.
		nameValuePairs.add(new BasicNameValuePair(HIDConstants.ATTR_SCOPE, "openid"));		
		nameValuePairs.add(new BasicNameValuePair(HIDConstants.ATTR_GRANT_TYPE, "client_credentials"));
		List<Header> headers= new ArrayList<Header>();
		headers.add(new BasicHeader(HIDConstants.HEADER_CONTENT_TYPE, HIDConstants.HEADER_FORM_URL_ENCODED_VALUE));
		
		try {
			if(!isCloudOrg){
				JSONObject jsonResponse=HttpWrapper.makePostRequest(bearerTokenEndPoint, nameValuePairs, headers);
				LOGGER.debug("Json Response for bearer token has fields: "+jsonResponse.keySet());
				bearer_token=(String)jsonResponse.get("access_token");
				id_token=(String)jsonResponse.get("id_token");		
				
			}
			else
			{			
				JSONObject jsonResponse=HttpWrapper.makePostRequest(bearerTokenEndPoint, nameValuePairs, headers);
				LOGGER.debug("Json Response for bearer token has fields: "+jsonResponse.keySet());
				bearer_token=(String)jsonResponse.get("access_token");
				id_token=(String)jsonResponse.get("id_token");
				
				// The second request depends on the first token: it goes to the same endpoint with
				// a password grant and that token as Bearer header, and its tokens replace the
				// first ones.
				List<Header> headersCloud= new ArrayList<Header>();			
				headersCloud.add(new BasicHeader(HIDConstants.HEADER_CONTENT_TYPE, HIDConstants.HEADER_FORM_URL_ENCODED_VALUE));
				headersCloud.add(new BasicHeader(HIDConstants.HEADER_AUTHORIZATION, "Bearer " +bearer_token));
				
				List<NameValuePair> nameValuePairsCloud =new ArrayList<NameValuePair>();
				nameValuePairsCloud.add(new BasicNameValuePair(HIDConstants.ATTR_GRANT_TYPE, "password"));
				nameValuePairsCloud.add(new BasicNameValuePair(HIDConstants.ATTR_USERNAME,orgClientID));
				nameValuePairsCloud.add(new BasicNameValuePair(HIDConstants.ATTR_PASSWORD,orgClientSecret));	
				
				JSONObject jsonResponseCloud=HttpWrapper.makePostRequest(bearerTokenEndPoint, nameValuePairsCloud, headersCloud);
				LOGGER.debug("Cloud Json Response for bearer token has fields: "+jsonResponseCloud.keySet());
				bearer_token=(String)jsonResponseCloud.get("access_token");
				id_token=(String)jsonResponseCloud.get("id_token");	
			}	
		} catch (IOException | NullPointerException e) {
			// A failed request, or a reply that is no JSON object, drops any token set before
			// it, such as the first cloud token, so the check below throws.
			LOGGER.error("Error in making the HTTP request to get the bearer token");
			bearer_token=null;
		}  

		
		// A reply without access_token, or with a blank one, leaves the token null or blank and
		// ends in the exception below, just as a failed request does.
		if(bearer_token !=null && !bearer_token.trim().isEmpty())
		{
			
			return bearer_token;
		}
		else 
		{
			throw new ProviderException(ProviderException.ConnectionErrorCode.CONNECTION_FAILED,true);
		}
		
	}
	

}
