/*
 * Runs the given task classes in order, creating each with its no-arg constructor. All tasks share
 * one request, response and Result. The loop stops once a task returns false, and the last value
 * returned is passed back. Creation or processing errors are logged and rethrown, so the remaining
 * tasks never run.
 */
package com.fendenor.sca.task;

import com.konylabs.middleware.controller.DataControllerRequest;
import com.konylabs.middleware.controller.DataControllerResponse;
import com.konylabs.middleware.dataobject.Result;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * Task manager implementation to execute tasks in a sequence
 * 
 */
public final class IntegrationSerivceProcessorTaskManager {

	private static final Logger LOG = LoggerFactory.getLogger(IntegrationSerivceProcessorTaskManager.class);

	private IntegrationSerivceProcessorTaskManager() {
		// Not to be instantiated
	}

	public static boolean invokeAll(DataControllerRequest request,
			DataControllerResponse response, Result result,
			Class<? extends IntegrationSerivceProcessorTask>... taskClasses)
					throws Exception {

		// Stays true when no classes are given, so an empty call reports success.
		boolean processNext = true;

		IntegrationSerivceProcessorTask integrationSerivceProcessorTask = null;
		for (Class<? extends IntegrationSerivceProcessorTask> integrationProcessorTaskClass : taskClasses) {

			if (!processNext) {
				break;
			}

			try {
				// Each task gets a fresh instance per call, so task fields never carry state
				// between requests.
				integrationSerivceProcessorTask = integrationProcessorTaskClass.newInstance();
			} catch (Exception e) {
				LOG.error("Failed in creating instance for the class: " + integrationProcessorTaskClass.getName(), e);
				throw e;
			}

			try {
				processNext = integrationSerivceProcessorTask.process(request, response, result);

			} catch (Exception e) {
				LOG.error("Exception occured in the execution of task: {}", integrationProcessorTaskClass.getName());
				throw e;
			}

		}

		return processNext;
	}

}
