/*
 * Builds an Apache HttpClient with five-minute limits on connecting, reading and leasing a pooled
 * connection. It reuses kept-alive connections and retries failed requests selectively. The retry
 * handler gives up on timeouts, unknown hosts, TLS errors and any request that carries a body. It
 * retries other failures until the attempt cap is reached.
 */
package com.fendenor.sca.onboarding.util;

import java.io.InterruptedIOException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLException;

import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpRequest;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.DefaultConnectionKeepAliveStrategy;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpClientConfigurer {

	private static final Logger LOG = LoggerFactory
			.getLogger(HttpClientConfigurer.class);

	public final static int timeout = 300;

	/**
	 * 300000 ms is five minutes. The same value is used for the socket and connection-request
	 * timeouts below.
	 */
	public static final int DEFAULT_CONNECT_TIMEOUT_MILLIS = 300000;
	public static final int DEFAULT_SOCKET_TIMEOUT_MILLIS = 300000;
	public static final int DEFAULT_MAX_RETRY_TIMEOUT_MILLIS = 300000;
	public static final int DEFAULT_CONNECTION_REQUEST_TIMEOUT_MILLIS = 300000;

	/**
	 * The handler refuses once executionCount reaches 5, so a request runs at most five times: the
	 * first try plus four retries.
	 */
	private static final int HTTP_REQUEST_RETRY_MAX_COUNT = 5;

	public static CloseableHttpClient createHttpClient() {

		RequestConfig.Builder reqconfigconbuilder = RequestConfig.custom();
		reqconfigconbuilder.setConnectTimeout(DEFAULT_CONNECT_TIMEOUT_MILLIS)
				.setSocketTimeout(DEFAULT_SOCKET_TIMEOUT_MILLIS)
				.setConnectionRequestTimeout(DEFAULT_CONNECTION_REQUEST_TIMEOUT_MILLIS);

		RequestConfig globalRequestConfig = reqconfigconbuilder.build();

		HttpClientBuilder clientbuilder = HttpClients.custom()
				.setRetryHandler(retryHandler());

		// DefaultConnectionKeepAliveStrategy keeps a connection for as long as the server's
		// Keep-Alive timeout header says.
		clientbuilder.setKeepAliveStrategy(new DefaultConnectionKeepAliveStrategy())
				.setDefaultRequestConfig(globalRequestConfig).build();

		CloseableHttpClient httpclient = clientbuilder.build();

		return httpclient;
	}

	private static HttpRequestRetryHandler retryHandler() {
		// HttpClient calls this after each IOException with the count of executions so far.
		// Returning true re-sends the same request.
		return (exception, executionCount, context) -> {
			LOG.debug("Retry request #: {}", executionCount);

			if (executionCount >= HTTP_REQUEST_RETRY_MAX_COUNT) {

				// Do not retry if over max retry count
				return false;
			}

			// InterruptedIOException also covers socket and connect timeouts, since those
			// exceptions extend it.
			if (exception instanceof InterruptedIOException) {
				// Timeout
				return false;
			}
			if (exception instanceof UnknownHostException) {
				// Unknown host
				return false;
			}
			if (exception instanceof SSLException) {
				// SSL failure
				return false;
			}

			HttpClientContext clientContext = HttpClientContext.adapt(context);
			HttpRequest request = clientContext.getRequest();
			// Requests that carry an entity, such as POST or PUT, count as non-idempotent. A GET
			// that fails with a dropped connection is retried, but a POST is not.
			boolean idempotent = !(request instanceof HttpEntityEnclosingRequest);

			if (idempotent) {
				// Retry if the request is considered idempotent
				return true;
			}

			return false;
		};
	}

}
