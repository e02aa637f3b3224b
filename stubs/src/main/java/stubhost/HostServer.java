// Stand-in host: the HTTP server on localhost (POST /services/{service}/{operation}, POST /events/{topic},
// and the @IntegrationCustomServlet/@IntegrationCustomFilter classes at /services/{urlPattern}).
package stubhost;

import com.google.gson.Gson;
import com.konylabs.middleware.dataobject.ResultToJSON;
import com.konylabs.middleware.servlet.IntegrationCustomServlet;
import com.konylabs.middleware.servlet.filters.IntegrationCustomFilter;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.Servlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HostServer {
	private static final Logger LOG = LoggerFactory.getLogger(HostServer.class);

	/** Starts the host on localhost at the port (0 = any free port); returns the running server. */
	public static Server start(int port) throws Exception {
		Server server = new Server(new java.net.InetSocketAddress("localhost", port));
		ServletContextHandler context = new ServletContextHandler();
		context.addServlet(new ServletHolder(new ServicesServlet()), "/services/*");
		context.addServlet(new ServletHolder(new EventsServlet()), "/events/*");

		List<Class<?>> filters = new ArrayList<>();
		for (Class<?> type : ClassPath.classes("com.fendenor")) {
			IntegrationCustomServlet servlet = type.getAnnotation(IntegrationCustomServlet.class);
			if (servlet != null && Servlet.class.isAssignableFrom(type)) {
				for (String pattern : servlet.urlPatterns()) {
					context.addServlet(new ServletHolder((Servlet) type.getDeclaredConstructor().newInstance()),
							path(pattern));
					LOG.info("Servlet {} at {}", type.getName(), path(pattern));
				}
			}
			if (type.getAnnotation(IntegrationCustomFilter.class) != null && Filter.class.isAssignableFrom(type)) {
				filters.add(type);
			}
		}
		filters.sort(Comparator.comparingInt(t -> t.getAnnotation(IntegrationCustomFilter.class).filterOrder()));
		for (Class<?> type : filters) {
			for (String pattern : type.getAnnotation(IntegrationCustomFilter.class).urlPatterns()) {
				context.addFilter(new FilterHolder((Filter) type.getDeclaredConstructor().newInstance()), path(pattern),
						EnumSet.of(DispatcherType.REQUEST));
				LOG.info("Filter {} at {}", type.getName(), path(pattern));
			}
		}
		server.setHandler(context);
		server.start();
		return server;
	}

	private static String path(String urlPattern) {
		return "/services/" + urlPattern.replaceFirst("^/", "");
	}

	/** POST /services/{service}/{operation}: inputs from the query, a form or a JSON body; headers passed on. */
	static class ServicesServlet extends HttpServlet {
		@Override
		protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
			String[] names = String.valueOf(req.getPathInfo()).replaceFirst("^/", "").split("/");
			if (names.length != 2) {
				resp.sendError(404, "Use /services/{serviceId}/{operationId}");
				return;
			}
			Map<String, Object> inputs = new HashMap<>();
			req.getParameterMap().forEach((k, v) -> inputs.put(k, v[0]));
			String contentType = String.valueOf(req.getContentType());
			if (contentType.startsWith("application/json")) {
				String body = new String(req.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
				if (!body.isBlank()) {
					JSONObject json = new JSONObject(new JSONTokener(body));
					json.keySet().forEach(k -> inputs.put(k, json.isNull(k) ? null : json.get(k).toString()));
				}
			}
			Map<String, Object> headers = new HashMap<>();
			for (String name : Collections.list(req.getHeaderNames())) {
				headers.put(name, req.getHeader(name));
			}
			String answer;
			int status;
			try {
				Dispatcher.Outcome outcome = Dispatcher.call(names[0], names[1], inputs, headers);
				answer = ResultToJSON.convert(outcome.result);
				status = outcome.status;
			} catch (Exception e) {
				LOG.error("{} failed", req.getPathInfo(), e);
				boolean unknown = String.valueOf(e.getMessage()).startsWith("No such operation");
				status = unknown ? 404 : 500;
				answer = new JSONObject().put("opstatus", status).put("httpStatusCode", status)
						.put("errmsg", String.valueOf(e.getMessage())).toString();
			}
			resp.setStatus(status);
			resp.setContentType("application/json");
			resp.getOutputStream().write(answer.getBytes(StandardCharsets.UTF_8));
		}
	}

	/** POST /events/{topic}: publishes the body on topic /events/{topic}; a JSON content type gives
	 * subscribers the parsed map (gson), any other gives them the text. */
	static class EventsServlet extends HttpServlet {
		@Override
		protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
			String body = new String(req.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
			String topic = req.getRequestURI();
			Object data = String.valueOf(req.getContentType()).startsWith("application/json")
					? new Gson().fromJson(body, Object.class)
					: body;
			int subscribers = Events.publish(topic, data);
			resp.setContentType("application/json");
			resp.getOutputStream().write(new JSONObject().put("topic", topic).put("subscribers", subscribers)
					.toString().getBytes(StandardCharsets.UTF_8));
		}
	}
}
