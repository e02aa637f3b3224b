// Stand-in host: the server properties, read from host.properties on the class path (a system property of the same name wins).
package stubhost;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

public class Settings {
	private static final Properties PROPERTIES = load();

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
		return System.getProperty(key, PROPERTIES.getProperty(key));
	}

	public static String get(String key, String fallback) {
		String value = get(key);
		return value == null ? fallback : value;
	}
}
