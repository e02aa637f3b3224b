/*
 * Hands pre-processing of a login service to IntegrationSerivceProcessorTaskManager, giving it
 * three task classes: CIBA token-exchange login, token exchange for CSR login, and HID mobile
 * login. The boolean the manager returns is passed straight back, so it alone decides whether the
 * service goes on.
 */
package com.fendenor.ciba.preprocessor;

import com.konylabs.middleware.common.DataPreProcessor2;
import com.konylabs.middleware.controller.DataControllerRequest;
import com.konylabs.middleware.controller.DataControllerResponse;
import com.konylabs.middleware.dataobject.Result;
import com.fendenor.ciba.preprocessor.task.CIBATokenExchangeLoginServiceTask;
import com.fendenor.ciba.preprocessor.task.HIDMobileLoginTask;
import com.fendenor.ciba.preprocessor.task.TokenExchangeForCSRLoginTask;
import com.fendenor.sca.task.IntegrationSerivceProcessorTask;
import com.fendenor.sca.task.IntegrationSerivceProcessorTaskManager;

import java.util.HashMap;

/**
 * 
 * Invoke Orchestration Services from Pre-processor
 * 
 *
 */
public class CIBACustomOrchestrationLoginServicePreProcessor implements DataPreProcessor2 {

	@Override
	public boolean execute(HashMap inputMap, DataControllerRequest request, DataControllerResponse response,
			Result result) throws Exception {

        // To add or remove a login step, change this array; the manager is given the classes in
        // the order listed.
        Class<? extends IntegrationSerivceProcessorTask>[] tasks = new Class[] {

        		CIBATokenExchangeLoginServiceTask.class,
        		TokenExchangeForCSRLoginTask.class,
        		HIDMobileLoginTask.class
        };

        return IntegrationSerivceProcessorTaskManager.invokeAll(request, response, result, tasks);
	
	}

}
