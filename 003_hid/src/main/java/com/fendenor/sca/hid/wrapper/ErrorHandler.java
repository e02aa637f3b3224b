/*
 * Turns each non-2xx Feign reply into an exception chosen by HTTP status, and Feign throws
 * whatever decode returns.
 */
package com.fendenor.sca.hid.wrapper;

import com.fendenor.event.provider.ProviderException;

import feign.FeignException;
import feign.Response;
import feign.codec.ErrorDecoder;

public class ErrorHandler implements ErrorDecoder{
		private final ErrorDecoder defaultErrorDecoder = new Default();

		@Override
		public Exception decode(String methodKey, Response response) {
			switch (response.status()){
			 case 401:
				 return new ProviderException(ProviderException.AuthErrorCode.UNAUTHORIZED_ACCESS, false);
			 case 403:
				 return new ProviderException(ProviderException.ResourceErrorCode.RESOURCE_ACCESS_FORBIDDEN,false);
			 case 404:
				 // methodKey has Feign's Class#method(ParamTypes) form, so renaming this method or
				 // changing its parameters stops the match. For this call, a 404 gets Feign's
				 // default handling.
				 if (methodKey.equals("ScimAPI#resetActivationCodeAuthenticator(String,String)"))
				 {
					 return defaultErrorDecoder.decode(methodKey, response);
				 }
				 else
				 {
					 return new ProviderException(ProviderException.ResourceErrorCode.RESOURCE_NOT_FOUND, false);
				 }
			 case 500:
				 return new ProviderException(ProviderException.ConnectionErrorCode.CONNECTION_FAILED,true);
			 default:
				// The body text follows the prefix directly, with no separator.
				Throwable cause = new Throwable("Error in the HTTP Request" + FeignException.errorStatus(methodKey, response).contentUTF8());
				return new ProviderException(cause,false);
			}
			
		}

}
