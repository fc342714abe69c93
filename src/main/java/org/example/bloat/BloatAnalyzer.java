/*
 * Post-processing steps for a dependency-bloat run. repairPom copies the pom to a result file and
 * times the copy. pruneExclusions reads the pom through PomFileHandler, checks the declared
 * dependencies against the shared SimpleDependencyGraph and writes the edited model back over the
 * same file. The three write methods pass call, inheritance and dependency-tree data to DOT
 * exporters and only log the outcome. cleanUp deletes the sootOutput and dependency directories
 * and the result pom afterwards.
 */
package org.example.bloat;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.maven.artifact.Artifact;
import org.apache.maven.model.Dependency;
import org.apache.maven.model.Model;
import org.apache.maven.project.MavenProject;
import org.apache.maven.shared.dependency.tree.DependencyNode;
import org.example.analysis2.ArtifactUtils;
import org.example.analysis2.DependencyModelUtils;
import org.example.analysis2.PomFileHandler;
import org.example.analysis2.ProjectContext;
import org.example.callgraph.ClassCallGraphDotExporter;
import org.example.callgraph.DependencyTreeDotExporter;
import org.example.callgraph.InheritanceGraph;
import org.example.callgraph.MethodCallGraph;
import org.example.callgraph.MethodCallGraphDotExporter;
import org.example.callgraph.SimpleDependencyGraph;
import org.example.pom.DependencyTreeWalker;
import org.jgrapht.graph.AbstractBaseGraph;
import org.jgrapht.graph.DefaultEdge;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BloatAnalyzer {
    private static final Logger log = LoggerFactory.getLogger(BloatAnalyzer.class);
    /**
     * Only the successful copy path of repairPom sets this. It stays 0 until then and keeps its
     * old value after an empty, refused or failed run.
     */
    private long elapsedMillis;

    /**
     * Logs and returns when bloatedKeys is empty, and refuses when isRemoteDebug is set or the pom
     * fails validation. Otherwise it copies the pom unchanged to a result file; a failed copy is
     * logged and not reported as a repair.
     */
    public void repairPom(Set<String> bloatedKeys,boolean isRemoteDebug, File pom, String outDir) {
        long startTime = System.currentTimeMillis();
        if(bloatedKeys.size() == 0) {
            log.info("No Bloated");
        } else if (isRemoteDebug || !ArtifactUtils.isValidPom(pom)) {
            log.error("Failed to repair");
        } else {
            // outDir is used as a prefix with no separator added, so "out/" gives
            // "out/pom-result.xml" while "out" gives "outpom-result.xml".
            File resultFile = new File(outDir + "pom-result.xml");
            try {
                FileUtils.copyFile(pom, resultFile);
            } catch (IOException e) {
                log.error("File copy failed", e);
                return;
            }
            elapsedMillis = System.currentTimeMillis() - startTime;
            log.info("Repair Successfully");
            log.info("After Repair Pom Path:{}",resultFile.getAbsolutePath());
        }
    }

    /**
     * MethodCallGraph.removeIsolated runs on the shared static graph before export, so whatever it
     * changes stays for any later user. The exporter's boolean only picks the log line and is not
     * returned.
     */
    public void writeMethodCallGraph(MavenProject project) {
        MethodCallGraphDotExporter exporter = new MethodCallGraphDotExporter();
        MethodCallGraph.removeIsolated();
        boolean flag = exporter.export(project);
        if(flag) {
            log.info("Print methodCallGraph.dot");
        } else {
            log.error("methodCallGraph.dot failed!");
        }
    }

    /**
     * Same pattern at class level: InheritanceGraph.removeIsolated runs on the shared graph first,
     * then the four arguments go straight to the exporter.
     */
    public void writeClassCallGraph(String outDir, Set<String> bloatedKeys, Map<String, String> artifactPaths, Map<String, String> classArtifacts) {
        ClassCallGraphDotExporter exporter = new ClassCallGraphDotExporter();
        InheritanceGraph.removeIsolated();
        boolean flag = exporter.export(outDir, bloatedKeys, artifactPaths, classArtifacts);
        if(flag) {
            log.info("Print ClassCallGraph.dot, red is bloated");
        } else {
            log.error("ClassCallGraph.dot failed!");
        }
    }

    /**
     * No shared graph is touched here; the tree to draw comes entirely from rootNode.
     */
    public void writeTreeCallGraph(String outDir, DependencyNode rootNode, Set<String> bloatedKeys) {
        DependencyTreeDotExporter exporter = new DependencyTreeDotExporter();
        boolean flag = exporter.export(outDir, rootNode, bloatedKeys);
        if(flag) {
            log.info("Print TreeCallGraph.dot, red is bloated, gray is unload");
        } else {
            log.error("TreeCallGraph.dot failed!");
        }
    }

    /**
     * Deletes in order the sootOutput directory under projectDir, the file at resultPomPath, and
     * the dependency directory under ProjectContext's build path. The pom is deleted after a GC
     * request and a one-second sleep. An interrupt during the sleep is logged and the delete still
     * goes ahead, and a failed delete is silent.
     */
    public void cleanUp(File projectDir, String resultPomPath){
        File outPath = new File(projectDir + File.separator + "sootOutput");
        if (outPath.exists()) {
            deleteRecursively(outPath);
        }
        File file = new File(resultPomPath);
        if(file.exists()){
            System.gc();
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                log.error("Thread interrupt");
            }
            if (file.delete()) {
                log.debug("Deletion succeeded");
            }
        }
        // There is no exists check here: for a missing directory listFiles returns null, and
        // deleteRecursively just returns false from File.delete.
        File fileDependency = new File(ProjectContext.getInstance().getBuildDirPath() + File.separator + "dependency");
        deleteRecursively(fileDependency);
    }

    /**
     * Depth-first delete whose result is only that of the final delete of file itself. Child
     * results are ignored, but any child left behind keeps the directory non-empty, so that final
     * delete fails. Example: dir holding a.txt and sub/b.txt deletes a.txt, then b.txt and sub by
     * recursion, then dir, and returns true.
     */
    public boolean deleteRecursively(File file) {
        if (file.isFile()) {
            return file.delete();
        }
        File[] files = file.listFiles();
        if ((files == null) || (files.length == 0)) {
            return file.delete();
        }
        for (File subFile : files) {
            if (subFile.isFile()) {
                subFile.delete();
            } else if (subFile.isDirectory()) {
                deleteRecursively(subFile);
            }
        }
        return file.delete();
    }

    public long getElapsedMillis() {
        return elapsedMillis;
    }

    /**
     * For each declared dependency whose graph vertex has at least one outgoing edge, and whose
     * edge targets are all declared dependencies, this clears its exclusions and removes those
     * targets from the pom. Example: with A, B and C declared and edges A→B and A→C, A loses its
     * exclusions and B and C are dropped. An extra edge A→D to an undeclared D leaves all three
     * untouched. Dependencies missing from artifactMap are ignored.
     */
    public void pruneExclusions(File pom, Map<String, Artifact> artifactMap) {
        AbstractBaseGraph<String, DefaultEdge> graph = SimpleDependencyGraph.getGraph();
        PomFileHandler pomFileHandler = new PomFileHandler();
        Model model = pomFileHandler.readPom(pom);
        List<Dependency> dependencies = model.getDependencies();
        DependencyTreeWalker treeWalker = new DependencyTreeWalker();
        Set<String> declaredKeys = new HashSet<>();
        DependencyModelUtils dependencyModelUtils = new DependencyModelUtils();
        Map<String, Dependency> dependencyKeys = new HashMap<>();
        // One buffer builds each groupId:artifactId:type lookup key and is reset right after the
        // lookup, so no key carries text from the previous dependency.
        StringBuffer key = new StringBuffer();
        Set<String> removable = new HashSet<>();

        for (Dependency dependency:dependencies) {
            key.append(dependency.getGroupId());
            key.append(":");
            key.append(dependency.getArtifactId());
            key.append(":");
            key.append(dependency.getType());
            Artifact depArtifact = artifactMap.get(key.toString());
            key.setLength(0);
            if(depArtifact != null) {
                String k = treeWalker.artifactKey(depArtifact);
                declaredKeys.add(k);
                // A later declared dependency with the same artifactKey replaces the earlier one
                // here, so only the later one can be removed below.
                dependencyKeys.put(k,dependency);
            }
        }

        Set<String> check = new HashSet<>();

        for (Dependency dependency:dependencies) {
            key.append(dependency.getGroupId());
            key.append(":");
            key.append(dependency.getArtifactId());
            key.append(":");
            key.append(dependency.getType());
            Artifact depArtifact = artifactMap.get(key.toString());
            key.setLength(0);
            if(depArtifact != null) {
                String k = treeWalker.artifactKey(depArtifact);
                if (graph.containsVertex(k)) {
                    Set<DefaultEdge> edges = graph.outgoingEdgesOf(k);
                    for (DefaultEdge edge: edges) {
                        String edgeTarget = graph.getEdgeTarget(edge);
                        check.add(edgeTarget);
                        if(!declaredKeys.contains(edgeTarget)) {
                            // The first undeclared target discards every target gathered so far
                            // for this dependency, so a partly declared child set removes nothing.
                            check.clear();
                            break;
                        }
                    }
                    if (!check.isEmpty()) {
                        dependency.setExclusions(null);
                        removable.addAll(check);
                        check.clear();
                    }
                }
            }
        }

        // Every key in removable passed the declaredKeys check, so it always has an entry in
        // dependencyKeys.
        for (String k: removable) {
            Dependency dependency = dependencyKeys.get(k);
            model = dependencyModelUtils.removeDependency(model, dependency);
        }
        pomFileHandler.writePom(pom, model);
    }
}
