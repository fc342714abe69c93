/*
 * Rewrites a module's POM model to drop or exclude redundant dependencies and writes it under a
 * folder named from its punctuation-free coordinates. It then propagates the change to the modules
 * that the main module points to in the shared TransitiveGraph.syncGraph, editing each one's
 * existing pom-result.xml. writeBloatedPoms goes through applyExclusions, which fills the
 * bloatedDependencies field with the direct dependencies that brought each excluded artifact in;
 * that set is then removed from the dependent modules. writeMergedPoms instead converts the
 * strings and removes them outright. Both loops keep only the last map entry's model and module,
 * so each call writes one module's POM.
 */
package org.example.bloat.pom;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.maven.artifact.Artifact;
import org.apache.maven.model.Dependency;
import org.apache.maven.model.Exclusion;
import org.apache.maven.model.Model;
import org.apache.maven.project.MavenProject;
import org.example.analysis2.DependencyConverter;
import org.example.analysis2.DependencyModelUtils;
import org.example.analysis2.PomFileHandler;
import org.example.callgraph.TransitiveGraph;
import org.jgrapht.graph.DefaultEdge;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BloatedPomWriter {
    private static final Logger log = LoggerFactory.getLogger(BloatedPomWriter.class);

    /**
     * Accumulates across every applyExclusions call on this instance and is never cleared here;
     * writeBloatedPoms hands the whole accumulated set to updateDependentPoms.
     */
    public Set<Dependency> bloatedDependencies = new HashSet<>();

    public void writeMergedPoms(Map<String, Set<String>> redundantDependencies, Map<String, MavenProject> projectsByArtifact, String outputDir) {
        DependencyModelUtils depUtils = new DependencyModelUtils();
        Model finalModel = null;
        Set<Dependency> finalDeps = null;
        String mainModule = null;
        for (Map.Entry<String, Set<String>> entry : redundantDependencies.entrySet()) {
            mainModule = entry.getKey();
            MavenProject mainProject = projectsByArtifact.get(mainModule);
            Set<String> result = entry.getValue();
            finalDeps = toDependencies(result);
            finalModel = mainProject.getModel();
            // removeDependency returns the model to keep using, so each removal is applied to the
            // result of the previous one.
            for (Dependency dep : finalDeps) {
                finalModel = depUtils.removeDependency(finalModel, dep);
            }
        }
        writeModelPom(finalModel, outputDir);
        updateDependentPoms(mainModule, projectsByArtifact, finalDeps, outputDir);
    }

    /**
     * Only when the model keeps at least one dependency are the POM and its dependents written;
     * otherwise the call produces no files.
     */
    public void writeBloatedPoms(Map<String, Set<String>> redundantDependencies, Map<String, MavenProject> projectsByArtifact, String outputDir) {
        Model finalModel = null;
        String mainModule = null;
        for (Map.Entry<String, Set<String>> entry : redundantDependencies.entrySet()) {
            mainModule = entry.getKey();
            MavenProject mainProject = projectsByArtifact.get(mainModule);
            Set<String> result = entry.getValue();
            finalModel = applyExclusions(result, mainProject);
        }
        assert finalModel != null;
        if (finalModel.getDependencies().size() > 0){
            writeModelPom(finalModel, outputDir);
            updateDependentPoms(mainModule, projectsByArtifact, bloatedDependencies, outputDir);
        }

    }
    public Set<Dependency> toDependencies(Set<String> deps) {
        DependencyConverter depConverter = new DependencyConverter();
        Set<Dependency> dependencySet = new HashSet<>();
        for (String dep : deps) {
            dependencySet.add(depConverter.toDependency(dep));
        }
        return dependencySet;
    }

    /**
     * For each coordinate string, the first two colon-separated parts form the exclusion, so
     * "com.a:lib:1.0" excludes group com.a, artifact lib; a string without a colon throws at index
     * 1. Only artifacts present in the project's resolved set are excluded, and for each one the
     * direct dependency that pulled it in is recorded.
     */
    public Model applyExclusions(Set<String> bloatedDeps, MavenProject mainProject) {
        Model pomModelResult = mainProject.getModel();
        DependencyConverter depConverter = new DependencyConverter();
        DependencyModelUtils depUtils = new DependencyModelUtils();
        Set<Dependency> foundDeps = new HashSet<>();
        for (String bloatedDep : bloatedDeps) {
            String[] artifactNames = bloatedDep.split(":");
            Exclusion bloatEx = new Exclusion();
            bloatEx.setGroupId(artifactNames[0]);
            bloatEx.setArtifactId(artifactNames[1]);
            Dependency bloatDep = depConverter.toDependency(bloatedDep);
            // Matching compares group and artifact only, so any resolved version of the artifact
            // counts.
            Optional<Dependency> foundDep = findArtifact(mainProject.getArtifacts(), bloatDep);
            if (foundDep.isPresent()){
                pomModelResult = depUtils.updateExclusion(pomModelResult, bloatDep, bloatEx, true);
                bloatedDependencies.add(foundDep.get());
            }
        }
        return pomModelResult;
    }

    /**
     * The original POM is re-read from disk so that only the dependency list is replaced. For
     * example, coordinates "org.x:core:1.0" give the folder outputdir + "orgxcore10/orgxcore10/",
     * because \p{Punct} strips the dots and colons. outputdir is concatenated without a separator,
     * so it must already end with one.
     */
    public void writeModelPom(Model pomModelResult, String outputdir) {
        PomFileHandler pomFileHandler = new PomFileHandler();
        Model oldModel = pomFileHandler.readPom(pomModelResult.getPomFile());
        oldModel.setDependencies(pomModelResult.getDependencies());
        String gav = pomModelResult.getGroupId() + ":" + pomModelResult.getArtifactId() + ":" + pomModelResult.getVersion();
        outputdir = outputdir + gav.replaceAll("\\p{Punct}","") + File.separator + gav.replaceAll("\\p{Punct}","") + File.separator;
        if(!new File(outputdir).exists()) {
            new File(outputdir).mkdirs();
        }
        pomFileHandler.writePom(new File(outputdir + "multi-pom-result.xml"), oldModel);
    }
    /**
     * Direct successors of sourceDep in the static graph, or an empty set when it has no outgoing
     * edges; JGraphT's outDegreeOf throws IllegalArgumentException if the vertex is absent.
     */
    public Set<String> getDependencyTargets(String sourceDep){
        Set<String> targetDepList = new HashSet<>();
        if (TransitiveGraph.syncGraph.outDegreeOf(sourceDep)>0) {
            Set<DefaultEdge> edges = TransitiveGraph.syncGraph.outgoingEdgesOf(sourceDep);
            for (DefaultEdge edge : edges) {
                String target = TransitiveGraph.syncGraph.getEdgeTarget(edge);
                targetDepList.add(target);
            }
        }
        return targetDepList;
    }

    /**
     * For each module reachable by one edge from mainModule, this reads that module's
     * pom-result.xml, removes every dependency in bloatedDeps and writes multi-pom-result.xml
     * beside it; targets without pom-result.xml are skipped.
     */
    public void updateDependentPoms(String mainModule, Map<String, MavenProject> projectsByArtifact, Set<Dependency> bloatedDeps, String outputDir) {
        DependencyModelUtils depUtils = new DependencyModelUtils();
        Set<String> targetDepList = getDependencyTargets(mainModule);
        String rootOutputDir = outputDir;
        for (String targetDepName : targetDepList) {
            MavenProject targetProject = projectsByArtifact.get(targetDepName);
            MavenProject mainProject = projectsByArtifact.get(mainModule);
            // output inside the main module's folder is redirected to the target module's own folder
            if ((mainProject.getBasedir().getAbsolutePath() + File.separator +"bloatedOutput"+ File.separator).equals(outputDir)){
                outputDir = targetProject.getBasedir().getAbsolutePath() + File.separator +"bloatedOutput"+ File.separator;
            }
            String gav = targetProject.getGroupId() + ":" + targetProject.getArtifactId() + ":" + targetProject.getVersion();
            outputDir = outputDir + gav.replaceAll("\\p{Punct}","") + File.separator + gav.replaceAll("\\p{Punct}","") + File.separator;
            // outputDir already ends with a separator, and java.io.File collapses the doubled one.
            File targetPom = new File(outputDir + File.separator + "pom-result.xml");
            if (targetPom.exists()) {
                PomFileHandler pomFileHandler = new PomFileHandler();
                Model targetModel = pomFileHandler.readPom(targetPom);
                for (Dependency dep : bloatedDeps) {
                    targetModel = depUtils.removeDependency(targetModel, dep);
                }
                // A second, fresh read supplies the rest of the POM, with only the trimmed
                // dependency list carried over from targetModel.
                Model oldModel = pomFileHandler.readPom(targetPom);
                oldModel.setDependencies(targetModel.getDependencies());

                pomFileHandler.writePom(new File(outputDir + "multi-pom-result.xml"), oldModel);
            }
            // Resetting here makes the next target start from the caller's directory rather than
            // from the previous target's nested path.
            outputDir = rootOutputDir;
        }
    }

    /**
     * Returns on the first group/artifact match, converting the trail entry rather than the
     * artifact itself. For example, if com.a:lib arrived through org.b:wrapper, the result is the
     * org.b:wrapper dependency; a trail shorter than two entries throws.
     */
    public Optional<Dependency> findArtifact(Set<Artifact> runtimeArtifacts, Dependency targetDep) {
        for (Artifact artifact : runtimeArtifacts) {
            if (artifact.getGroupId().equals(targetDep.getGroupId())
                    && artifact.getArtifactId().equals(targetDep.getArtifactId())) {
                // entry 1 of the trail is the direct dependency that brought the artifact in
                List<String> trail =  artifact.getDependencyTrail();
                String trailEntry = trail.get(1);
                DependencyConverter converter = new DependencyConverter();
                return Optional.of(converter.toDependency(trailEntry));
            }
        }
        return Optional.empty();
    }
}
