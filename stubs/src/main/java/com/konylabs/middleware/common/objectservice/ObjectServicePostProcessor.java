// Stand-in for the host API: an object-service postprocessor, given the request and response managers.
package com.konylabs.middleware.common.objectservice;

import com.konylabs.middleware.api.processor.manager.FabricRequestManager;
import com.konylabs.middleware.api.processor.manager.FabricResponseManager;

public interface ObjectServicePostProcessor {
	void execute(FabricRequestManager requestManager, FabricResponseManager responseManager) throws Exception;
}
