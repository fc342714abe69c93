/*
 * Builds a SootUp Java project from the running JDK's library classes plus one application class
 * path per prefix, then indexes every loaded class. Classes and methods go into static maps shared
 * by all instances. The paths of classes found as files on disk, and those classes themselves, go
 * into per-instance sets. loadClasses must run first, because collectAllMethods and
 * processSourcePaths read only those instance sets. Repeated loads add to the static maps without
 * clearing them.
 */
package org.example.loader;

import com.vdurmont.semver4j.Semver;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import org.example.scan.ClassScanner;
import sootup.core.Project;
import sootup.core.cache.provider.LRUCacheProvider;
import sootup.core.model.SootClass;
import sootup.core.model.SootMethod;
import sootup.core.model.SourceType;
import sootup.java.bytecode.inputlocation.JavaClassPathAnalysisInputLocation;
import sootup.java.bytecode.inputlocation.JrtFileSystemAnalysisInputLocation;
import sootup.java.core.JavaProject;
import sootup.java.core.JavaSootClass;
import sootup.java.core.language.JavaLanguage;
import sootup.java.core.views.JavaView;

/*
Initializes the project, loads classes and methods, scans source files
 */
public class ProjectLoader {
    private static final Logger log = LoggerFactory.getLogger(ProjectLoader.class);


    /**
     * Keyed by signature string; a later method with the same signature replaces the earlier one.
     */
    public static ConcurrentHashMap<String, SootMethod> methodsBySignature = new ConcurrentHashMap<>();
    public static ConcurrentHashMap<String, SootClass> classesByName = new ConcurrentHashMap<>();
    /**
     * Maps a grouping key, either a matched prefix or a file-system string, to the names of its
     * classes; filled only through addClassToSource.
     */
    public static Map<String, Set<String>> classNamesBySource = new HashMap<>();



    //Source code paths
    Set<String> sourcePaths = new HashSet<>();
    //Classes whose source path exists on disk
    Set<SootClass> appClasses = new HashSet<>();


    /*
    process loaded classes, extract structural information, build representations for further analysis
     */
    public void loadClasses(List<String> sourcePrefix, boolean isRemoteDebug, boolean jimple) {
        String version = System.getProperty("java.version");
        final int JAVA_LANGUAGE_VERSION = 8;


        JavaProject.JavaProjectBuilder builder;
        // A version string containing 1.8 gets language level 8 and the rt.jar under
        // java.home/lib. Any other version is parsed for its major number and read from the JRT
        // file system; for example, 17.0.2 gives 17.
        if (version.contains("1.8")) {
            builder = JavaProject.builder(new JavaLanguage(JAVA_LANGUAGE_VERSION));
            String rtJarPath = System.getProperty("java.home") + File.separator + "lib" + File.separator + "rt.jar";
            JavaClassPathAnalysisInputLocation rtLocation = new JavaClassPathAnalysisInputLocation(rtJarPath, SourceType.Library);
            builder = builder.addInputLocation(rtLocation);
        } else {
            int javaVersion = new Semver(version, Semver.SemverType.COCOAPODS).getMajor();
            builder = JavaProject.builder(new JavaLanguage(javaVersion))
                    .addInputLocation(new JrtFileSystemAnalysisInputLocation());
        }

        JavaClassPathAnalysisInputLocation classPathLocation;

        for (String sourcePath : sourcePrefix) {
            Path sourceDir = Paths.get(sourcePath);

            // Reset on each pass so a failed construction never reuses the previous prefix's
            // location. A prefix whose location cannot be built is skipped.
            classPathLocation = null;
            try {
                classPathLocation = new JavaClassPathAnalysisInputLocation(sourcePath, SourceType.Application);
            } catch (Throwable throwable) {
                log.warn("Third-party library {} not found /META-INF/versions/", sourceDir);
                continue;
            }

            builder = builder.addInputLocation(classPathLocation);
        }

        // Input locations are fixed at build time, so every prefix must be added before this call.
        Project<?, ?> project = builder.build();
        JavaView analysisView = (JavaView) project.createView(new LRUCacheProvider());
        Collection<JavaSootClass> classes = analysisView.getClasses();


        // Prefixes that already matched a class are tried before the full list; in both searches
        // the first substring match wins.
        Set<String> matchedPrefixes = new HashSet<>();
        /*
        Organize analyzed class information, categorize them into different source trees,
        and build global indexes for further inter-module or inter-class analysis
         */
        for (JavaSootClass sootClass : classes) {
            Path classSourcePath = sootClass.getClassSource().getSourcePath();
            String sourceFile = classSourcePath.toString();
            // Fallback grouping key when no prefix matches: the string form of the file system
            // holding the class.
            String sourceKey = classSourcePath.getFileSystem().toString();

            // Only classes whose path exists as a file become application classes; the others
            // still reach the global maps below.
            if (new File(sourceFile).exists()) {
                String defaultKey = sourceKey;
                sourcePaths.add(sourceFile);

                for(String key : matchedPrefixes){
                    if(sourceFile.contains(key)) {
                          sourceKey = key;
                          break;
                    }
                }
                // Still equal means no remembered prefix fit. Example: with prefixes /a/classes
                // and /b/classes, the file /b/classes/X.class misses the empty remembered set,
                // then matches /b/classes, which is remembered for later classes.
                if (defaultKey.equals(sourceKey)) {
                    for (String key : sourcePrefix) {
                        if (sourceFile.contains(key)) {
                            sourceKey = key;
                            matchedPrefixes.add(key);
                            break;
                        }
                    }
                }
                //application class
                appClasses.add(sootClass);
            }

            if(sourceKey != null){
                addClassToSource(sourceKey,sootClass);
            }
            String className = sootClass.getType().getFullyQualifiedName();
            // A same-named class from another location overwrites the earlier entry.
            classesByName.put(className, sootClass);

            // An IllegalArgumentException logs the class and skips its remaining methods; methods
            // stored before it stay.
            try {
                for (SootMethod method : sootClass.getMethods()) {
                    // Put the method into the map using its signature
                    methodsBySignature.put(method.getSignature().toString(), method);
                }
            } catch (IllegalArgumentException e) {
                log.info("problem class:{}",sootClass.getName());
            }
        }
    }

    /*
    Add the class name to the corresponding set
     */
    public void addClassToSource(String sourcePath, SootClass sootClass){
        Set<String> classNames = classNamesBySource.get(sourcePath);
        if(classNames != null){
            classNames.add(sootClass.getName());
        }else{
            Set<String> newNames = new HashSet<>();
            newNames.add(sootClass.getName());
            classNamesBySource.put(sourcePath,newNames);
        }
    }

    /*
    Collect all application methods into a single set
     */
    public Set<SootMethod> collectAllMethods() {
        // Only application classes contribute, so before loadClasses this returns an empty set.
        Set<SootMethod> allMethods = new HashSet<>();
        for (SootClass sootClass : this.appClasses) {
            allMethods.addAll(sootClass.getMethods());
        }
        return allMethods;
    }

    /*
    Scan every recorded source path with a ClassScanner
     */
    public void processSourcePaths() {
        ClassScanner scanner = new ClassScanner();
        // Paths come from a HashSet, so scan order is unspecified.
        for (String path : sourcePaths) {
            scanner.scanFile(path);
        }
    }
}
