// Stand-in host: the server properties, read from host.properties on the class path (a system property of
// the same name wins); ${KEY} inside a value is replaced by the setting KEY.
package stubhost;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Settings {
	private static final Properties PROPERTIES = load();
	private static final Pattern VARIABLE = Pattern.compile("\\$\\{([^}]+)}");

	private static Properties load() {
		Properties properties = new Properties();
		try (InputStream in = Settings.class.getClassLoader().getResourceAsStream("host.properties")) {
			if (in != null) {
				properties.load(in);
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return properties;
	}

	public static String get(String key) {
		String value = System.getProperty(key, PROPERTIES.getProperty(key));
		if (value == null || !value.contains("${")) {
			return value;
		}
		Matcher m = VARIABLE.matcher(value);
		StringBuilder out = new StringBuilder();
		while (m.find()) {
			m.appendReplacement(out, Matcher.quoteReplacement(get(m.group(1), "")));
		}
		m.appendTail(out);
		return out.toString();
	}

	public static java.util.Set<String> keys() {
		java.util.Set<String> keys = new java.util.TreeSet<>(PROPERTIES.stringPropertyNames());
		keys.addAll(System.getProperties().stringPropertyNames());
		return keys;
	}

	public static String get(String key, String fallback) {
		String value = get(key);
		return value == null ? fallback : value;
	}
}
