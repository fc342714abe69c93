package org.example.analysis2;

import java.io.File;
import java.io.IOException;

import org.apache.commons.exec.CommandLine;
import org.apache.commons.exec.DefaultExecutor;
import org.apache.maven.project.MavenProject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * File checks on poms, and the Maven runs that test a rewritten pom or produce the third-party
 * license report.
 */
public class ArtifactUtils {
    private static final Logger log = LoggerFactory.getLogger(ArtifactUtils.class);

    /**
     * The file check: true when the file exists.
     */
    public static boolean isPresent(File file) {
        return file.exists();
    }

    /**
     * True when the file reads as a Maven model.
     */
    public static boolean isValidPom(File pom) {
        return new PomFileHandler().readPom(pom) != null;
    }

    /**
     * Runs the project's tests with the given pom, in the pom's folder, and answers whether they
     * passed, so that a removal written into that pom can be kept.
     */
    public static boolean passesTests(File pom) {
        return runMaven(pom.getAbsoluteFile().getParentFile(), "-f", pom.getAbsolutePath(), "test");
    }

    /**
     * Runs license-maven-plugin in the project's folder so that
     * target/generated-sources/license/THIRD-PARTY.txt exists, and answers whether that worked.
     */
    public boolean generateThirdPartyReport(MavenProject project) {
        return runMaven(project.getBasedir(), "org.codehaus.mojo:license-maven-plugin:2.7.1:add-third-party");
    }

    /**
     * A non-zero exit of Maven is thrown as an IOException and answers false.
     */
    private static boolean runMaven(File dir, String... arguments) {
        CommandLine commandLine = new CommandLine(OsUtils.isWindows() ? "mvn.cmd" : "mvn");
        commandLine.addArguments(arguments, false);
        DefaultExecutor defaultExecutor = new DefaultExecutor();
        defaultExecutor.setWorkingDirectory(dir);
        try {
            defaultExecutor.execute(commandLine);
            return true;
        } catch (IOException e) {
            log.error("IOException");
            return false;
        }
    }
}
