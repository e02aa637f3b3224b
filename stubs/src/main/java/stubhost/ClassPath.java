// Stand-in host: lists resources and classes under a folder of the class path (directories and jars).
package stubhost;

import java.io.File;
import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

public class ClassPath {

	/** Resource names (e.g. "services/fendenor.jsonl") below folder whose names end with suffix. */
	public static List<String> list(String folder, String suffix) throws IOException {
		List<String> names = new ArrayList<>();
		Enumeration<URL> roots = ClassPath.class.getClassLoader().getResources(folder);
		while (roots.hasMoreElements()) {
			URL root = roots.nextElement();
			if ("jar".equals(root.getProtocol())) {
				try (JarFile jar = ((JarURLConnection) root.openConnection()).getJarFile()) {
					for (Enumeration<JarEntry> e = jar.entries(); e.hasMoreElements();) {
						String name = e.nextElement().getName();
						if (name.startsWith(folder + "/") && name.endsWith(suffix)) {
							names.add(name);
						}
					}
				}
			} else if ("file".equals(root.getProtocol())) {
				Path dir;
				try {
					dir = Paths.get(root.toURI());
				} catch (URISyntaxException e) {
					throw new IOException(e);
				}
				try (Stream<Path> files = Files.walk(dir)) {
					files.filter(p -> p.toString().endsWith(suffix)).forEach(p -> names.add(
							folder + "/" + dir.relativize(p).toString().replace(File.separatorChar, '/')));
				}
			}
		}
		return names;
	}

	/** The classes of a package and its sub-packages; classes that cannot be loaded are skipped. */
	public static List<Class<?>> classes(String packageName) throws IOException {
		List<Class<?>> classes = new ArrayList<>();
		for (String name : list(packageName.replace('.', '/'), ".class")) {
			String className = name.substring(0, name.length() - ".class".length()).replace('/', '.');
			try {
				classes.add(Class.forName(className, false, ClassPath.class.getClassLoader()));
			} catch (Throwable e) {
				// a class whose dependencies are missing is not a candidate
			}
		}
		return classes;
	}
}
