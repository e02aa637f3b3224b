/*
 * Contract for one step of a processing chain; returning false from process makes invokeAll skip
 * the remaining steps.
 */
package com.fendenor.sca.task;

import com.konylabs.middleware.controller.DataControllerRequest;
import com.konylabs.middleware.controller.DataControllerResponse;
import com.konylabs.middleware.dataobject.Result;

public interface IntegrationSerivceProcessorTask {

	boolean process(DataControllerRequest request, DataControllerResponse response, Result result) throws Exception;

}
