/*
 * Unpacks the .class entries of every .jar and .zip file in a directory into that same directory
 * and records where each class was written. extractDependencyJars points this at the dependency
 * subfolder of the build directory. Each class file written is entered in the static
 * classPathsByName map, keyed by dotted class name; that map is shared by all callers and nothing
 * here clears it. The class also holds two separate helpers: an MD5 hex digest of a string and a
 * comma join of artifact ids.
 */
package org.example.analysis2;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;

import org.apache.maven.project.MavenProject;
import org.apache.maven.shared.dependency.tree.DependencyNode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class JarExtractor {

    private static final Logger log = LoggerFactory.getLogger(JarExtractor.class);

    /**
     * 16 KiB copy buffer.
     */
    private static final int BUFFER_SIZE = 1 << 14;

    /**
     * Maps a dotted class name to its extracted file path; when two archives hold the same class,
     * the path from the archive processed last is kept.
     */
    public static final Map<String, String> classPathsByName = new HashMap<>();

    public static void extractAllJars(String dependencyDir) {
        File dependencyDirFile = new File(dependencyDir);
        // listFiles returns null for a missing or unreadable directory, and requireNonNull turns
        // that into a NullPointerException instead of an empty loop.
        for (File jarFile : Objects.requireNonNull(dependencyDirFile.listFiles())) {
            if (jarFile.getName().endsWith(".jar") || jarFile.getName().endsWith(".zip")) {
                try {
                    extractJar(dependencyDir, jarFile.getCanonicalPath());
                } catch (IOException e) {
                    // A failure on one archive is logged, and the loop goes on to the next file.
                    log.error("Problem decompressing jar file.");
                }
            }
        }
    }

    private static void extractJar(String destDir, String jarPath) throws IOException {
        File directory = new File(destDir);
        if (!directory.exists()) {
            directory.mkdir();
        }

        try (JarInputStream jis = new JarInputStream(Files.newInputStream(Paths.get(jarPath)))) {
            JarEntry entry;

            while ((entry = jis.getNextJarEntry()) != null) {
                String jarName = entry.getName();
                String outPath = destDir + File.separator + jarName;
                // Only non-directory .class entries are written. isInsideDirectory skips any entry
                // whose canonical path leaves destDir, for example a name with ../ segments.
                if (!entry.isDirectory() && outPath.endsWith(".class")
                        && isInsideDirectory(directory, new File(outPath))) {
                    // Recreates the package folders, such as com/x for com/x/Foo.class.
                    new File(outPath).getParentFile().mkdirs();
                    // Copies only the current entry, because JarInputStream.read returns -1 at the
                    // end of each entry.
                    copyStreamToFile(jis, outPath);
                    String classFilePath = outPath.replace("/", File.separator);
                    // Strips the extension and turns slashes into dots, so com/x/Foo.class becomes
                    // com.x.Foo and nested classes keep their $, as in com.x.Foo$Bar.
                    String clazzName = jarName.substring(0, jarName.lastIndexOf('.')).replace('/', '.');
                    classPathsByName.put(clazzName, classFilePath);
                }
                jis.closeEntry();
            }
        }
    }

    private static boolean isInsideDirectory(File directory, File file) throws IOException {
        // Path.startsWith compares whole name elements, so /out2/A.class does not count as inside
        // /out.
        return file.getCanonicalFile().toPath().startsWith(directory.getCanonicalFile().toPath());
    }

    private static void copyStreamToFile(JarInputStream jis, String filePath) throws IOException {
        try (BufferedOutputStream bos = new BufferedOutputStream(Files.newOutputStream(Paths.get(filePath)))) {
            byte[] buff = new byte[BUFFER_SIZE];
            int length;
            while ((length = jis.read(buff)) != -1) {
                bos.write(buff, 0, length);
            }
        }
    }

    public void extractDependencyJars(MavenProject currentProject) {

        String projectBuildOutputDirectory = currentProject.getBuild().getDirectory() + File.separator + "dependency";
        if (new File(projectBuildOutputDirectory).exists()) {
            extractAllJars(projectBuildOutputDirectory);
        }
    }

    /**
     * If MD5 is unavailable, it falls back to the decimal String.hashCode, which gives a different
     * format from the 32-character hex digest.
     */
    public String md5Hex(String str) {
        String result;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(str.getBytes(StandardCharsets.UTF_8));
            byte[] b = md.digest();
            result = toHex(b);
        } catch (NoSuchAlgorithmException e) {
            result = String.valueOf(str.hashCode());
        }
        return result;
    }

    private String toHex(byte[] bytes) {
        StringBuilder hexString = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            // Masking with 0xFF turns the signed byte into 0..255. For example, 0x0A gives "a",
            // which is padded to "0a" so every byte becomes exactly two characters.
            String hex = Integer.toHexString(0xFF & bytes[i]);
            if (hex.length() == 1) {
                hexString.append('0');
            }
            hexString.append(hex);
        }
        return hexString.toString();
    }

    /**
     * Order follows the set's iterator, no trailing comma is added, and an empty set gives "".
     */
    public String joinArtifactIds(Set<DependencyNode> exclusions) {
        StringBuffer multiArtifactId = new StringBuffer();
        Iterator<DependencyNode> it = exclusions.iterator();
        while (it.hasNext()) {
            DependencyNode node = it.next();
            multiArtifactId.append(node.getArtifact().getArtifactId());
            if (it.hasNext()) {
                multiArtifactId.append(",");
            }
        }
        return multiArtifactId.toString();
    }
}
