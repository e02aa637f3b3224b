// Stand-in for another product's utility: the shared executor that runs background tasks.
package com.fendenor.dbx.product.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThreadExecutor {
	private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, "thread-executor");
		t.setDaemon(true);
		return t;
	});

	public static ExecutorService getExecutor() throws InterruptedException {
		return EXECUTOR;
	}
}
