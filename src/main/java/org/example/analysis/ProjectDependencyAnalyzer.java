/*
 * Collects classpath entries, class-name sets and artifact data for a Maven project, then uses
 * them to judge which dependencies are unused and to seed the class registries and the shared keep
 * sets. buildClasspath must run first: it fills nodesByPath and artifacts, which
 * findRemovableDependencies and getArtifacts read. Class names per jar or folder come from
 * ProjectLoader.classNamesBySource, and the methods that gather kept classes only ever add to the
 * static classesToKeep set. findRemovableDependencies also reads
 * ReflectCallRegistry.reflectiveTargets, so annotation scanning has to finish before it runs for
 * the reflect-only marking to see those targets.
 */
package org.example.analysis;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.type.CollectionType;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.maven.artifact.Artifact;
import org.apache.maven.project.MavenProject;
import org.apache.maven.shared.dependency.tree.DependencyNode;
import org.example.analysis2.DependencyAnalyzer;
import org.example.analysis2.DependencyHelper;
import org.example.analysis2.JarUtils;
import org.example.analysis2.ProjectContext;
import org.example.registry.ClassRegistry;
import org.example.tree.ClassInfo;
import org.example.tree.ClassTree;
import org.example.loader.ProjectLoader;
import org.example.reflect.ReflectCallRegistry;
import org.example.reflect.UnitMethodPair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sootup.core.model.SootClass;
import sootup.core.model.SootMethod;

public class ProjectDependencyAnalyzer {
    private static final Logger log = LoggerFactory.getLogger(ProjectDependencyAnalyzer.class);

    /**
     * Jar paths for provided, test and runtime scope. These go here instead of into the list that
     * buildClasspath returns.
     */
    public final List<String> classpathJars = new ArrayList<>();
    Set<SootMethod> sootMethods = new HashSet<>();

    /**
     * Keyed by jar path. Only system and compile dependencies whose path has no ".pom" in it are
     * stored here.
     */
    Map<String, DependencyNode> nodesByPath = new HashMap<>();

    /**
     * Static sets, so every instance and every caller share one copy for the life of the JVM.
     */
    public static Set<String> rtClasses = new HashSet<>();
    public static Set<String> classesToKeep = new HashSet<>();
    public static Set<String> excludedClasses = new HashSet<>();
    /**
     * Main and test class names both go into this one set, so getProjectClasses and getTestClasses
     * return the same growing set.
     */
    Set<String> projectClassNames = new HashSet<>();

    Set<String> startMethods = new HashSet<>();

    //artifact -> file path
    Map<String, String> artifactPaths = new HashMap<>();
    //class->artifact
    Map<String, String> classArtifacts = new HashMap<>();

    /**
     * Artifacts of the dependencies that buildClasspath put on the returned classpath.
     */
    Set<Artifact> artifacts = new HashSet<>();

    List<String> defaultExcludes = null;

    Set<UnitMethodPair> classFilters;

    Map<String, Integer> classCounts = new HashMap<>();

    long elapsedTime;

    DependencyHelper pathHelper = new DependencyHelper();

    /**
     * Node keys of libraries whose used classes are all in ReflectCallRegistry.reflectiveTargets.
     * findRemovableDependencies fills this set.
     */
    Set<String> reflectOnlyDependencies = new HashSet<>();

    /**
     * Builds the classpath in order: the main classes folder, then the test classes folder, then a
     * jar for each system or compile dependency. Provided, test and runtime jars go only to
     * classpathJars. Any other scope is logged and skipped.
     */
    public List<String> buildClasspath(Set<DependencyNode> dependencies) {
        List<String> result = new ArrayList<>();

        //add the project classes folder
        Optional<String> classesDir = ProjectContext.getInstance().findClassesDirPath();
        Optional<String> testClassesDir = ProjectContext.getInstance().findTestClassesDirPath();
        if (!classesDir.isPresent()) {
            log.info("The project has no target folder");
        } else {
            result.add(classesDir.get());
        }

        //add the test classes folder
        if (!testClassesDir.isPresent()) {
            log.info("The project has no target/test-classes folder");
        } else {
            result.add(testClassesDir.get());
        }

        //add the dependencies
        for (DependencyNode dependency : dependencies) {
            // jarPath is set only in the system and compile branches. In every other branch it
            // stays null, so the check at the end of the loop skips that dependency.
            String jarPath = null;
            String scope = dependency.getArtifact().getScope();
            // For system scope the artifact's own file is used as is, but only when it exists on
            // disk.
            if ("system".equals(scope)) {
                if (dependency.getArtifact().getFile().exists()) {
                    jarPath = dependency.getArtifact().getFile().getAbsolutePath();
                }
            } else if ("compile".equals(scope)) {
                jarPath = ProjectContext.getInstance().getArtifactJarPath(dependency);
                // When the jar path from ProjectContext does not exist, the artifact's file is
                // used instead. If that file is null the dependency is dropped. If
                // getCanonicalPath fails, the missing path is kept.
                if (!new File(jarPath).exists()) {
                    File file = dependency.getArtifact().getFile();
                    if (file == null)
                        jarPath = null;
                    else
                        try {
                            jarPath=file.getCanonicalPath();
                        } catch (IOException e) {
                            log.error("IOException");
                        }
                }

            } else if ("provided".equals(scope) || "test".equals(scope) || "runtime".equals(scope)) {
                String path = ProjectContext.getInstance().getArtifactJarPath(dependency);
                if (!new File(path).exists()) {
                    File file = dependency.getArtifact().getFile();
                    if (file == null)
                        path = null;
                    else
                        try {
                            path=file.getCanonicalPath();
                        } catch (IOException e) {
                            log.error("IOException");
                        }
                }
                if (path!=null){
                    // lastIndexOf(".pom") is -1 only when ".pom" appears nowhere in the path.
                    if (path.lastIndexOf(".pom")==-1)
                        classpathJars.add(path);
                    else {
                        // For example ".../foo-1.0.pom" becomes ".../foo-1.0.jar", which is added
                        // only if that file exists.
                        String siblingJarPath = path.substring(0,path.lastIndexOf(".pom")) + ".jar";
                        if (new File(siblingJarPath).exists())
                            classpathJars.add(siblingJarPath);
                    }

                }

            }else {
                log.debug("other scope:{}",scope);
            }

            // Compile and system paths that contain ".pom" are dropped here. They get no
            // sibling-jar lookup.
            if (jarPath!=null && jarPath.lastIndexOf(".pom")==-1) {
                nodesByPath.put(jarPath, dependency);
                artifacts.add(dependency.getArtifact());
                result.add(jarPath);
            }
        }
        return result;
    }

    /**
     * Returns the same two folders that begin the list from buildClasspath, without any
     * dependencies.
     */
    public List<String> getProjectOutputs() {
        List<String> projectOutputs = new ArrayList<>();
        Optional<String> classesDir = ProjectContext.getInstance().findClassesDirPath();
        Optional<String> testClassesDir = ProjectContext.getInstance().findTestClassesDirPath();
        if (!classesDir.isPresent()) {
            log.info("The project has no target folder");
        } else
            projectOutputs.add(classesDir.get());

        if (!testClassesDir.isPresent()) {
            log.info("The project has no target/test-classes folder");
        } else
            projectOutputs.add(testClassesDir.get());

        return projectOutputs;
    }

    public Set<Artifact> getArtifacts() {
        return artifacts;
    }

    /**
     * Returns node keys of compile-scope libraries that hold no class from usedDependencies. Each
     * path in dependencyPaths that has a class set must also be in nodesByPath, because both
     * nodeKey and the removal loop look it up there. Paths with no entry in classNamesBySource are
     * never treated as removable.
     */
    public Set<String> findRemovableDependencies(Set<String> usedDependencies, List<String> dependencyPaths) {
        Set<String> removableDependencies = new HashSet<>();
        DependencyAnalyzer depAnalyzer = new DependencyAnalyzer();
        for (String library : dependencyPaths) {
            boolean isUsed = false;
            Set<String> libraryClasses = ProjectLoader.classNamesBySource.get(library);
            if (libraryClasses != null) {

                Set<String> directlyUsed = new HashSet<>(usedDependencies);
                //copy of the used classes
                Set<String> usedLibraryClasses = new HashSet<>(usedDependencies);


                //find used classes
                usedLibraryClasses.retainAll(libraryClasses);
                // A library counts as reflect-only when it has a used class but every such class
                // is a reflective target. Example: used {a.A, b.B}, library {a.A, a.C}, targets
                // {a.A}: directlyUsed ends as {}, so the node key is recorded, yet the library
                // stays in use.
                if (usedLibraryClasses.size() > 0) {
                    directlyUsed.removeAll(ReflectCallRegistry.reflectiveTargets);
                    directlyUsed.retainAll(libraryClasses);
                    if (directlyUsed.isEmpty()) {
                        String key = depAnalyzer.nodeKey(nodesByPath.get(library));
                        reflectOnlyDependencies.add(key);
                    }
                }


                //predict used jar package
                for (String className : libraryClasses) {
                    // This loop gives the same answer as the usedLibraryClasses check above: the
                    // library is used when any of its classes is in usedDependencies.
                    if (usedDependencies.size() > 0 && usedDependencies.contains(className)) {
                        isUsed = true;
                        break;
                    }
                }

                if (!isUsed) {
                    removableDependencies.add(library);
                }
            }

        }

        Set<String> deletedDependencies = new HashSet<>();
        if (removableDependencies.size() > 0) {
            for (String removed : removableDependencies) {
                DependencyNode node = nodesByPath.get(removed);
                Artifact artifact = node.getArtifact();
                // These four group and artifact pairs are never reported as removable, even when
                // no class from them is used.
                if ("org.hamcrest".equals(artifact.getGroupId()) && "hamcrest-core".equals(artifact.getArtifactId()))
                    continue;
                if ("org.projectlombok".equals(artifact.getGroupId()) && "lombok".equals(artifact.getArtifactId()))
                    continue;
                if ("com.zaxxer".equals(artifact.getGroupId()) && "HikariCP".equals(artifact.getArtifactId()))
                    continue;
                if ("net.bytebuddy".equals(artifact.getGroupId()) && "byte-buddy".equals(artifact.getArtifactId()))
                    continue;
                // Only compile scope is returned. Unused system dependencies are dropped from the
                // result.
                if ("compile".equals(artifact.getScope()))
                    deletedDependencies.add(depAnalyzer.nodeKey(node));

            }
        }

        return deletedDependencies;
    }

    /**
     * Maps each artifact key to its file size in bytes. As side effects it fills artifactPaths and
     * maps every class loaded from that file to the key in classArtifacts.
     */
    public Map<String, Long> computeArtifactSizes(Set<Artifact> artifacts) {
        Map<String, Long> jarSizes = new HashMap<>();
        for (Artifact artifact : artifacts) {
            String artifactKey = DependencyAnalyzer.artifactKey(artifact);
            if (artifact.getBaseVersion() != null) {
                // When baseVersion is set, the version text in the key is replaced by baseVersion,
                // so the size, path and class entries all share the base-version key.
                artifactKey = artifactKey.replace(artifact.getVersion(), artifact.getBaseVersion());
            }
            File repoFile = artifact.getFile();
            if (repoFile == null)
                repoFile = ProjectContext.getInstance().getJarFile(artifact);
            String artifactPath=null;
            try {
                artifactPath = repoFile.getCanonicalPath();
            } catch (IOException e) {
                log.error("IOException");
            }

            assert artifactPath != null;
            // A ".pom" file stands in for its ".jar" sibling, then its ".zip" sibling. If neither
            // exists, repoFile becomes null and the artifact is left out of all three maps.
            if (artifactPath.endsWith(".pom")) {
                artifactPath = artifactPath.replace(".pom", ".jar");
                repoFile = new File(artifactPath);
                if (!repoFile.exists()) {
                    artifactPath = artifactPath.substring(0, artifactPath.length() - ".jar".length()) + ".zip";
                    repoFile = new File(artifactPath);
                    if (!repoFile.exists()){
                        repoFile = null;

                    }
                }

            }
            if (repoFile!=null) {
                long length = FileUtils.sizeOf(repoFile);
                jarSizes.put(artifactKey, length);
                artifactPaths.put(artifactKey, artifactPath);
                try {
                    // The lookup uses the canonical path, so it matches only if classNamesBySource
                    // was keyed the same way.
                    if (ProjectLoader.classNamesBySource.containsKey(repoFile.getCanonicalPath())) {
                        for (String cls : ProjectLoader.classNamesBySource.get(repoFile.getCanonicalPath())) {
                            classArtifacts.put(cls, artifactKey);
                        }
                    }
                } catch (IOException e) {
                    log.error("IOException");
                }
            }

        }

        return jarSizes;
    }

    /**
     * Builds "direct%child" keys for every node that root.iterator() yields whose state is not
     * INCLUDED. DependencyRemover.removeDependencies splits these keys on "%".
     */
    public List<String> buildDependencyKeys(Set<String> directKeys, DependencyNode root) {
        List<String> dependencyKeys = new ArrayList<>();
        for (Iterator<DependencyNode> iterator = root.iterator(); iterator.hasNext();) {
            DependencyNode child = iterator.next();
            if (child.getState() != DependencyNode.INCLUDED) {
                // Element 0 of the dependency trail is the project itself, so element 1 names the
                // direct dependency that brought in this node. The trail needs at least two
                // entries.
                List<String> path = child.getArtifact().getDependencyTrail();
                //find the direct dependency for the indirect dependency
                Optional<String> directPath = pathHelper.findMatchingKey(directKeys, path.get(1));
                if (directPath.isPresent()) {
                    String directPathKey = directPath.get();
                    String childKey = pathHelper.toKey(child);
                    dependencyKeys.add(directPathKey + "%" + childKey);
                }
            }
        }
        return dependencyKeys;
    }

    /**
     * Maps the key of each node in the tree to its artifact. The node whose
     * groupId:artifactId:version equals the current project is skipped, so the project root is
     * never included.
     */
    public Map<String, Artifact> collectArtifactMap(MavenProject currentProject, DependencyNode root) {
        Map<String, Artifact> artifactMap = new HashMap<>();
        for (Iterator<DependencyNode> iterator = root.iterator(); iterator.hasNext();) {
            DependencyNode child = iterator.next();
            String currentProjectPath = currentProject.getGroupId() + ":" + currentProject.getArtifactId() + ":" + currentProject.getVersion();
            String childPath = child.getArtifact().getGroupId() + ":" + child.getArtifact().getArtifactId() + ":" + child.getArtifact().getVersion();
            if (!currentProjectPath.equals(childPath))
                artifactMap.put(pathHelper.toKey(child), child.getArtifact());
        }
        return artifactMap;
    }

    /**
     * Adds the known class names of each listed path to the static classesToKeep. Paths that were
     * never loaded add nothing.
     */
    public void addJarClasses(List<String> jarClassPaths) {
        for (String path : jarClassPaths) {
            if (ProjectLoader.classNamesBySource.containsKey(path))
                classesToKeep.addAll(ProjectLoader.classNamesBySource.get(path));
        }
    }

    public void collectProjectClasses() {
        classesToKeep.addAll(getProjectClasses());
        classesToKeep.addAll(getTestClasses());
    }

    /**
     * Unlike addJarClasses, this reads class names straight from each library through JarUtils
     * instead of using the loaded map.
     */
    public void collectLibraryClasses(List<String> libraryPaths) {
        JarUtils jarUtils = new JarUtils();
        for (String library : libraryPaths)
            classesToKeep.addAll(jarUtils.collectJarClasses(library));
    }

    public Set<String> getProjectClasses() {
        Optional<String> classesDir = ProjectContext.getInstance().findClassesDirPath();

        if (classesDir.isPresent()) {
            if (ProjectLoader.classNamesBySource.containsKey(classesDir.get()))
                projectClassNames.addAll(ProjectLoader.classNamesBySource.get(classesDir.get()));
        }
        return projectClassNames;
    }

    public Set<String> getTestClasses() {
        Optional<String> testClassesDir = ProjectContext.getInstance().findTestClassesDirPath();
        if (testClassesDir.isPresent()) {
            if (ProjectLoader.classNamesBySource.containsKey(testClassesDir.get()))
                projectClassNames.addAll(ProjectLoader.classNamesBySource.get(testClassesDir.get()));
        }
        return projectClassNames;
    }

    public Map<String, String> getArtifactPaths() {
        return artifactPaths;
    }

    public Map<String, String> getClassArtifacts() {
        return classArtifacts;
    }


    /**
     * Created once on first call. Later calls return the same mutable list.
     */
    public List<String> getDefaultExcludes() {
        if (defaultExcludes == null) {
            defaultExcludes = new ArrayList<>();
            defaultExcludes.add("jdk.*");
            defaultExcludes.add("apple.laf.*");
            defaultExcludes.add("java.*");
        }
        return defaultExcludes;
    }

    /**
     * Expects strings that open with "<", as in "<javax.swing.JButton: void m()>", which gives
     * false. Example: "<java.lang.reflect.Method: ...>" gives true, and any prefix not listed,
     * such as "<org.x.Y: ...>", also gives true.
     */
    public boolean isAnalyzable(String className) {
        if (className.startsWith("<java.lang.reflect") || className.startsWith("<java.lang.invoke")) {
            return true;
        } else if (className.startsWith("<javax") || className.startsWith("<jdk") || className.startsWith("<sun") || className.startsWith("<com.sun")) {
            return false;
        }
        return true;
    }

    /**
     * Because "<javax..." also starts with "<java", javax classes count as Java here and this
     * returns false for them.
     */
    public boolean isNonJavaClass(String className) {
        return !className.startsWith("<java");
    }

    public void setClassFilters(Set<UnitMethodPair> classFilters) {
        this.classFilters = classFilters;
    }

    public Set<UnitMethodPair> getClassFilters() {
        return classFilters;
    }

    /**
     * Wraps each loaded class from the existing main and test folders, with its dependency key, in
     * a ClassTree in ClassRegistry.primaryClasses. A class missing from classToDependencyKeys gets
     * a null key.
     */
    public void addProjectClassBindings(Map<String, String> classToDependencyKeys) {
        List<File> folders = new ArrayList<>();
        ProjectContext.getInstance().findClassesDirPath().ifPresent(path -> folders.add(new File(path)));
        ProjectContext.getInstance().findTestClassesDirPath().ifPresent(path -> folders.add(new File(path)));
        for (File file : folders) {
            // The lookup key is file.toString(), the same path string that came from
            // ProjectContext.
            if (file.exists() && ProjectLoader.classNamesBySource.containsKey(file.toString())) {
                for (String className : ProjectLoader.classNamesBySource.get(file.toString())) {
                    if (ProjectLoader.classesByName.containsKey(className)) {
                        SootClass sootClass = ProjectLoader.classesByName.get(className);
                        ClassRegistry.primaryClasses.add(new ClassTree(className, new ClassInfo(classToDependencyKeys.get(className), sootClass)));
                    }
                }
            }
        }
    }

    /**
     * Does nothing unless the main classes folder exists. It removes that folder from the caller's
     * libraryPaths, so the list must be mutable and the caller sees the change. The remaining
     * libraries go to ClassRegistry.secondaryClasses.
     */
    public void addDependencyClassBindings(List<String> libraryPaths, Map<String, String> classToDependencyKeys) {
        Optional<String> classesDir = ProjectContext.getInstance().findClassesDirPath();
        if (classesDir.isPresent()) {
            File folder = new File(classesDir.get());
            if (folder.exists()) {
                libraryPaths.remove(classesDir.get());
                for (String library : libraryPaths) {
                    if (ProjectLoader.classNamesBySource.containsKey(library)) {
                        for (String className : ProjectLoader.classNamesBySource.get(library)) {
                            if (ProjectLoader.classesByName.containsKey(className)) {
                                SootClass sootClass = ProjectLoader.classesByName.get(className);
                                ClassRegistry.secondaryClasses.add(new ClassTree(className, new ClassInfo(classToDependencyKeys.get(className), sootClass)));
                            }
                        }
                    }
                }
            }

        }
    }

    public long getElapsedTime() {
        return elapsedTime;
    }

    /**
     * Reads rt.yml from the classpath as a YAML list of class names and adds them to both
     * rtClasses and classesToKeep. org.omg.CORBA.ORBSingleton is added to rtClasses only. A read
     * failure is logged, while a failure to close the stream propagates to the caller.
     */
    public void loadRtClasses() throws IOException {
        ObjectMapper objectMapper = new ObjectMapper(new YAMLFactory());
        CollectionType javaType = objectMapper.getTypeFactory().constructCollectionType(List.class, String.class);
        InputStream inputStream = null;
        try {
            inputStream = ProjectDependencyAnalyzer.class.getClassLoader().getResourceAsStream("rt.yml");
            List<String> rt = objectMapper.readValue(inputStream, javaType);
            rtClasses.addAll(rt);
            rtClasses.add("org.omg.CORBA.ORBSingleton");

            classesToKeep.addAll(rt);
        } catch (IOException e) {
            log.error("add rt.jar classes failed");
        } finally {
            if (inputStream != null)
                inputStream.close();
        }
    }

    public Set<String> getStartMethods() {
        return startMethods;
    }

    /**
     * Writes one start method per line to startMethod.txt in the project base directory. No file
     * is written when the set is empty. Line order follows HashSet iteration and is unspecified.
     */
    public void writeStartMethods(MavenProject project) {
        if (startMethods.isEmpty())
            return;

        File file = new File(project.getBasedir() + File.separator + "startMethod.txt");
        if (file.exists()) {
            // The file is opened in append mode below, so deleting it first means the file holds
            // only the current set.
            file.delete();
        }

        PrintWriter writer = null;
        try {
            writer = new PrintWriter(new BufferedWriter(new FileWriter(file, true)));
            for (String method : startMethods) {
                writer.println(method);
            }
        } catch (IOException e) {
            log.error("IOException");
        } finally {
            if (writer != null)
                writer.close();
        }
    }

    public Set<SootMethod> getSootMethods(){
        return sootMethods;
    }

    public Set<String> getReflectOnlyDependencies() {
        return reflectOnlyDependencies;
    }
}
