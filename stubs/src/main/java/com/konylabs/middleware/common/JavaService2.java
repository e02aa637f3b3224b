// Stand-in for the host API: an operation written in Java.
package com.konylabs.middleware.common;

import com.konylabs.middleware.controller.DataControllerRequest;
import com.konylabs.middleware.controller.DataControllerResponse;

public interface JavaService2 {
	Object invoke(String methodId, Object[] inputArray, DataControllerRequest request, DataControllerResponse response)
			throws Exception;
}
