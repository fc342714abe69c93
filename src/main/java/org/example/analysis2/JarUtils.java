/*
 * Static helpers turn class descriptors and jar entry names into dotted class names and class file
 * paths and read a stream fully into bytes. collectJarClasses opens a jar, uses readClassNames
 * over its entries and returns the dotted names of the classes it holds.
 */
package org.example.analysis2;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JarUtils {

    private static final Logger log = LoggerFactory.getLogger(JarUtils.class);

    /**
     * Drops the first character and a trailing ';', so "Ljava/lang/String;" becomes
     * "java.lang.String"; input is expected to be an object type descriptor.
     */
    public static String descriptorToClassName(String desc) {
        String s = desc.substring(1);
        if (s.endsWith(";")) {
            s = s.substring(0, s.length() - 1);
        }
        s = s.replace("/", ".");
        return s;
    }

    public static String slashesToDots(String s) {
        s = s.replace("/", ".");
        return s;
    }

    /**
     * "com.x.Foo" under path p gives p/com/x/Foo.class, using the platform separator.
     */
    public static String classFilePath(String path, String name) {
        String relativePath = name.replace(".", File.separator);
        relativePath = relativePath + ".class";
        return path + File.separator + relativePath;
    }

    /**
     * Maps the dotted class name to the original entry name, so "com/x/Foo.class" is stored as
     * "com.x.Foo" -> "com/x/Foo.class". Entries not ending in .class are ignored.
     */
    public static Map<String, String> readClassNames(Enumeration<JarEntry> entries) {
        Map<String, String> classes = new HashMap<>();

        while (entries.hasMoreElements()) {
            String name = entries.nextElement().getName();
            if (name.endsWith(".class")) {
                classes.put(name.replace(".class", "").replace("/", "."), name);
            }
        }
        return classes;
    }

    /**
     * Reads in 1 MiB chunks until read returns zero or less. The stream is left open for the
     * caller to close.
     */
    public static byte[] readBytes(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = new byte[1024 * 1024];
        int n = 0;
        while ((n = in.read(b, 0, b.length)) > 0) {
            out.write(b, 0, n);
        }
        return out.toByteArray();
    }

    public Set<String> collectJarClasses(String path) {
        Set<String> keys = new HashSet<>();

        // try-with-resources closes the jar; if it can't be read the error is only logged and an
        // empty set is returned.
        try (JarFile jarFile = new JarFile(path)) {
            Map<String, String> jarClasses = JarUtils.readClassNames(jarFile.entries());
            for (Map.Entry<String, String> entry : jarClasses.entrySet()) {
                keys.add(entry.getKey());
            }
        } catch (IOException e) {
            log.error("IOException");
        }
        return keys;
    }

}
