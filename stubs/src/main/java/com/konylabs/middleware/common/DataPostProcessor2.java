// Stand-in for the host API: a postprocessor run after an operation; what it returns is the answer.
package com.konylabs.middleware.common;

import com.konylabs.middleware.controller.DataControllerRequest;
import com.konylabs.middleware.controller.DataControllerResponse;
import com.konylabs.middleware.dataobject.Result;

public interface DataPostProcessor2 {
	Object execute(Result result, DataControllerRequest request, DataControllerResponse response) throws Exception;
}
