/*
 * Configures the Velocity runtime once for classpath templates and wraps template loading, parsing
 * and merging in static helpers. Templates are read from the classpath as text, parsed by the
 * shared runtime into a Template, and merged with a context built from a map of strings to produce
 * the output text.
 */
package com.fendenor.ciba.util;

import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;

import org.apache.commons.io.IOUtils;
import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.Velocity;
import org.apache.velocity.app.event.implement.IncludeRelativePath;
import org.apache.velocity.runtime.RuntimeServices;
import org.apache.velocity.runtime.RuntimeSingleton;
import org.apache.velocity.runtime.parser.ParseException;
import org.apache.velocity.runtime.parser.node.SimpleNode;

public final class VelocityUtils {
    static {
        // A failure here escapes class initialization as an Error, leaving the class unusable so
        // later accesses also fail.
        try {
            Properties p = new Properties();
            p.setProperty("resource.loader", "class");
            p.setProperty("class.resource.loader.class",
                    "org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader");
            // Resolves #include and #parse paths inside a template relative to that template.
            p.setProperty("eventhandler.include.class", IncludeRelativePath.class.getName());
            Velocity.init(p);
        } catch (Exception e) {
            throw new Error(e);
        }
    }

    public static VelocityContext getVelocityContext(Map<String, Object> properties) {
        return new VelocityContext(properties);
    }

    public static Template getVelocityTemplate(String templatePath) throws Exception {
        // A missing resource throws NullPointerException here instead of returning null.
        InputStream templateStream = Objects.requireNonNull(VelocityUtils.class.getClassLoader()
                .getResourceAsStream(templatePath));
        // This IOUtils overload decodes with the platform default charset, so non-ASCII templates
        // depend on the JVM's setting.
        String template = IOUtils.toString(templateStream);
        templateStream.close();
        return getVelocityTemplateFromString(template);
    }

    public static Template getVelocityTemplateFromString(String template) throws ParseException {
        RuntimeServices rs = RuntimeSingleton.getRuntimeServices();
        StringReader sr = new StringReader(template);
        new Template();
        // Parsed by the shared runtime under an empty template name.
        SimpleNode sn = rs.parse(sr, "");
        Template t = new Template();
        t.setRuntimeServices(rs);
        t.setData(sn);
        t.initDocument();
        return t;
    }

    public static String interpolate(Template template, Map<String, ?> properties) throws Exception {
        // Create a velocity context and add data object into it
        VelocityContext context = new VelocityContext();
        for (String key : properties.keySet()) {
            String keyprop = key;
            // Each value is cast to String, so a map holding a non-String value throws
            // ClassCastException.
            String keyval = (String) properties.get(key);
            context.put(keyprop, keyval);
        }
        return interpolate(template, context);
    }

    public static String interpolate(Template template, VelocityContext context) throws Exception {
        StringWriter writer = new StringWriter();
        template.merge(context, writer);
        return writer.toString();
    }

    private VelocityUtils() {
    }
}
