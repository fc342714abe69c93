/*
 * A process-wide singleton that gives other classes access to the running SingleModuleMojo's
 * project, session, build directory, local repository and reactor projects. setMojo must be called
 * before any accessor that reads a mojo field, because those read straight off the stored mojo. It
 * also finds the compiled main and test class directories under the build directory and builds
 * local-repository jar paths from artifact coordinates.
 */
package org.example.analysis2;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Optional;

import org.apache.maven.artifact.Artifact;
import org.apache.maven.execution.ProjectDependencyGraph;
import org.apache.maven.project.MavenProject;
import org.apache.maven.shared.dependency.tree.DependencyNode;
import org.codehaus.plexus.util.DirectoryScanner;
import org.example.SingleModuleMojo;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProjectContext {
    private static final Logger log = LoggerFactory.getLogger(ProjectContext.class);
    private SingleModuleMojo mojo;
    private static ProjectContext instance;

    static {
        // Created once, when the class is initialized, so every getInstance call returns the same
        // object.
        instance = new ProjectContext();
    }

    public static ProjectContext getInstance() {
        return instance;
    }


    public void setMojo(SingleModuleMojo mojo) {
        this.mojo = mojo;
    }

    public SingleModuleMojo getMojo() {
        return mojo;
    }

    public MavenProject getProject() {
        return mojo.project;
    }

    public String getBuildDirPath() {
        return mojo.buildDir.getAbsolutePath();
    }

    public String getProjectFilePath() {
        return mojo.project.getFile().getAbsolutePath();
    }

    public String getGroupId() {
        return mojo.project.getGroupId();
    }

    public String getArtifactId() {
        return mojo.project.getArtifactId();
    }

    public String getVersion() {
        return mojo.project.getVersion();
    }

    public ProjectDependencyGraph getProjectDependencyGraph() {
        return mojo.session.getProjectDependencyGraph();
    }

    public String getLocalRepositoryPath() {
        // The trailing separator lets callers append a relative repository path directly.
        return mojo.localRepository.getBasedir() + File.separator;
    }

    /**
     * Returns empty when the build directory is missing, when the directory found does not exist,
     * or when getting its canonical path fails.
     */
    public Optional<String> findClassesDirPath() {

        File classesDir;
        if (mojo.buildDir.exists()) {
            classesDir = findClassesDir(mojo.buildDir);
            if (classesDir.exists()) {
                try {
                    return Optional.of(classesDir.getCanonicalPath());
                } catch (IOException e) {
                    log.error("IOException");
                }
            }
        }
        return Optional.empty();
    }

    public Optional<String> findTestClassesDirPath() {
        // Unlike findClassesDirPath, this checks for a null build directory and looks only at the
        // fixed test-classes subfolder.
        if(mojo.buildDir != null) {
            File buildDir = mojo.buildDir;
            File testClassesDir = new File(buildDir + File.separator + "test-classes");
            if (testClassesDir.exists()) {
                try {
                    return Optional.of(testClassesDir.getCanonicalPath());
                } catch (IOException e) {
                    log.error("IOException");
                }
            }
        }

        return Optional.empty();
    }


    /**
     * Scans all .class files under buildDir and, for the first one in scan order whose path leads
     * to an existing directory, cuts its canonical path just after the last occurrence of
     * "classes". For example, /p/target/classes/a/B.class gives /p/target/classes.
     */
    public File findClassesDir(File buildDir) {
        DirectoryScanner ds = new DirectoryScanner();
        ds.setBasedir(buildDir);
        ds.setIncludes(new String[] { "**" + File.separator + "*.class" });
        ds.scan();
        String[] includedFiles = ds.getIncludedFiles();

        for (String filePath : includedFiles) {
            String classFilePath = filePath.replace(File.separatorChar, '/');
            File classesDirFile = new File(buildDir, classFilePath);

            try {
                String path = classesDirFile.getCanonicalPath();
                String target = "classes";
                File classesDir = new File(path.substring(0, path.lastIndexOf(target) + target.length()));
                if(classesDir.exists()) {
                    return classesDir;
                }
            } catch (IOException e) {
                log.error("IOException");
            }
        }

        // Fallback when no scanned file qualifies. It uses mojo.buildDir rather than the buildDir
        // argument, and the result may not exist, which findClassesDirPath checks.
        return new File(mojo.buildDir + File.separator + "classes");
    }

    /**
     * Follows the local repository layout
     * repo/group-as-folders/artifact/version/artifact-version[-classifier].jar. The folder uses
     * baseVersion, such as 1.0-SNAPSHOT, while the file name uses getVersion, which can be a
     * resolved timestamped snapshot version.
     */
    public String getArtifactJarPath(DependencyNode treeNode) {
        String classifier = "";
        if (treeNode.getArtifact().getClassifier() != null && !"".equals(treeNode.getArtifact().getClassifier())) {
            classifier = "-" + treeNode.getArtifact().getClassifier();
        }

        String baseVersion = treeNode.getArtifact().getBaseVersion();

        return getLocalRepositoryPath()
                + treeNode.getArtifact().getGroupId().replace(".", File.separator) + File.separator
                + treeNode.getArtifact().getArtifactId() + File.separator
                + baseVersion + File.separator
                + treeNode.getArtifact().getArtifactId() + "-" + treeNode.getArtifact().getVersion()
                + classifier + ".jar";
    }

    /**
     * Same layout, but getVersion is used for both the folder and the file name, and the extension
     * is always .jar. For example, org.foo:bar:1.2 maps to repo/org/foo/bar/1.2/bar-1.2.jar.
     */
    public File getJarFile(Artifact a) {
        String classifier = "";
        if (a.getClassifier() != null && !"".equals(a.getClassifier())) {
            classifier = "-" + a.getClassifier();
        }

        String jarPath = getLocalRepositoryPath()
                + a.getGroupId().replace(".", File.separator) + File.separator
                + a.getArtifactId() + File.separator
                + a.getVersion() + File.separator
                + a.getArtifactId() + "-" + a.getVersion() + classifier + ".jar";

        return new File(jarPath);
    }

    public List<MavenProject> getReactorProjects() {
        return mojo.reactorProjects;
    }
}
