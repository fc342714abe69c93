/*
 * Removes dependencies from a Maven POM, either by adding exclusions to a direct dependency or by
 * writing a replacement dependency list. After each POM write, verbose mode runs
 * ArtifactUtils.passesTests and restores the previous model if the check fails. Successful
 * removals are added to removedArtifacts, their check time to deleteTime, and their sizes to the
 * static GlobalCounters totals. pomModel keeps the model left after the latest call, for the
 * caller to read back.
 */
package org.example.deps;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.maven.artifact.Artifact;
import org.apache.maven.model.Dependency;
import org.apache.maven.model.Exclusion;
import org.apache.maven.model.Model;
import org.apache.maven.shared.dependency.tree.DependencyNode;
import org.example.analysis2.ArtifactUtils;
import org.example.analysis2.DependencyAnalyzer;
import org.example.analysis2.DependencyModelUtils;
import org.example.analysis2.PomFileHandler;
import org.example.model.GlobalCounters;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DependencyRemover {
    private static final Logger log = LoggerFactory.getLogger(DependencyRemover.class);

    /**
     * Keys of every artifact counted as removed, across all calls on this instance.
     */
    private final Set<String> removedArtifacts = new HashSet<>();

    /**
     * Model left by the last call to either removal method. It is null until one of them runs.
     */
    private Model pomModel;

    /**
     * Sum of milliseconds spent in checks that succeeded. Without verbose no check runs, so only
     * near-zero gaps are added.
     */
    private long deleteTime = 0L;

    /**
     * selectedKeys hold "direct%child" strings. Each key must contain "%", or the split index
     * fails. For every key whose child part equals artifactKey, an exclusion of that artifact is
     * added to the parent dependency. Example: "g:a:1%x:y:2" with artifactKey "x:y:2" excludes x:y
     * from g:a:1. currentModel carries over from one matching key to the next.
     */
    public void removeDependencies(Set<String> selectedKeys,
                                       String artifactKey,
                                       Map<String, Dependency> allDeps,
                                       Map<String, Artifact> artifactMap,
                                       Model currentModel,
                                       Model originalModel,
                                       DependencyModelUtils depModelUtils,
                                       File pomFile,
                                       boolean isRemoteDebug,
                                       DependencyAnalyzer depAnalyzer,
                                       Map<String, Long> artifactSizes,
                                       boolean updateModel,
                                       boolean verbose) {
        for (String key : selectedKeys) {
            String childKey = key.split("%")[1];
            if (childKey.equals(artifactKey)) {
                String parentKey = key.split("%")[0];
                Dependency dep = allDeps.get(parentKey);
                //the artifact to exclude
                 Artifact artifact = artifactMap.get(artifactKey);

                // With updateModel, the direct dependency is first added to currentModel if it is
                // not already listed there.
                if (updateModel && !currentModel.getDependencies().contains(dep))
                    currentModel.addDependency(dep);
                //exclude the artifact
                Exclusion newExclusion = new Exclusion();
                newExclusion.setGroupId(artifact.getGroupId());
                newExclusion.setArtifactId(artifact.getArtifactId());

                // Nothing is written when the parent dependency is unknown or already has this
                // exclusion, so repeated keys do not rewrite the POM.
                if (dep != null && !depModelUtils.hasExclusion(currentModel, dep, newExclusion)) {

                    currentModel = depModelUtils.updateExclusion(currentModel, dep, newExclusion, true);
                    if (pomFile.exists()) {
                        if (!pomFile.delete()) {
                            log.info("delete file fail!");
                        }
                    }
                    //save the original pom
                    PomFileHandler pomFileHandler = new PomFileHandler();
                    // This snapshot is taken before originalModel's dependencies are replaced. A
                    // failed check resets currentModel to it and writes it back to the POM file.
                    Model originalPomModel = originalModel.clone();
                    // Only the dependency list is copied into originalModel, so every other part
                    // of the original POM is kept in the file. originalModel keeps this new list
                    // even after a rollback.
                    List<Dependency> newDeps = currentModel.getDependencies();
                    if (newDeps != null)
                        originalModel.setDependencies(newDeps);

                    pomFileHandler.writePom(pomFile, originalModel);
                    // checkStart is read after the POM is written, so deleteTime covers only the
                    // check that follows.
                    long checkStart = System.currentTimeMillis();


                    if (verbose) {
                        // In verbose mode a removal counts only when builds are allowed and
                        // passesTests reports success for the rewritten POM. With isRemoteDebug
                        // set, verbose mode always rolls back.
                        if (!isRemoteDebug && ArtifactUtils.passesTests(pomFile)) {
                            deleteTime += System.currentTimeMillis() - checkStart;
                            log.info("delete {} successfully", artifactKey);
                            removedArtifacts.add(artifactKey);
                            Set<DependencyNode> descendants = depAnalyzer.collectChildren(artifactKey);
                            // bloatedSizeWithDescendants grows only when the artifact has children.
                            // bloatedSize grows whenever artifactSizes has an entry. Both use
                            // artifactKey with its last segment stripped.
                            if ((descendants != null && !descendants.isEmpty())
                                    && artifactSizes.containsKey(depModelUtils.stripLastSegment(artifactKey)))
                                GlobalCounters.bloatedSizeWithDescendants += artifactSizes.get(depModelUtils.stripLastSegment(artifactKey));
                            if (artifactSizes.containsKey(depModelUtils.stripLastSegment(artifactKey)))
                                GlobalCounters.bloatedSize += artifactSizes.get(depModelUtils.stripLastSegment(artifactKey));

                        } else {
                            log.info("delete {} failed", artifactKey);
                            // Later matching keys build on the restored snapshot, so a failed
                            // exclusion does not carry into them.
                            currentModel = originalPomModel;
                            pomFileHandler.writePom(pomFile, originalPomModel);
                        }
                    } else {
                        // Without verbose the removal is recorded without any check.
                        deleteTime += System.currentTimeMillis() - checkStart;
                        log.debug("delete {} successfully", artifactKey);
                        removedArtifacts.add(artifactKey);
                        Set<DependencyNode> descendants = depAnalyzer.collectChildren(artifactKey);
                        if ((descendants != null && !descendants.isEmpty())
                                && artifactSizes.containsKey(depModelUtils.stripLastSegment(artifactKey)))
                            GlobalCounters.bloatedSizeWithDescendants += artifactSizes.get(depModelUtils.stripLastSegment(artifactKey));
                        if (artifactSizes.containsKey(depModelUtils.stripLastSegment(artifactKey)))
                            GlobalCounters.bloatedSize += artifactSizes.get(depModelUtils.stripLastSegment(artifactKey));
                    }
                }
            }
        }
        this.pomModel = currentModel;
    }


    /**
     * Writes newPomModel's dependencies into originalPomModel and saves it as the POM. In verbose
     * mode a failed check copies the old dependency list back into newPomModel and writes the old
     * POM back. Unlike
     * removeDependencies, only bloatedSize is updated here.
     */
    public void deleteArtifactFile(Model originalPomModel,
                                   Model newPomModel,
                                   File pomFile,
                                   boolean isRemoteDebug,
                                   String removedArtifact,
                                   Dependency removedDependency,
                                   Map<String, Long> artifactSizes,
                                   DependencyModelUtils depModelUtils,
                                   boolean verbose) {
        if (pomFile.exists()) {
            if (!pomFile.delete()) {
                log.info("delete file failed");
            }
        }
        //save the original pom
        PomFileHandler pomFileHandler = new PomFileHandler();
        Model originalModel = originalPomModel.clone();
        originalPomModel.setDependencies(newPomModel.getDependencies());
        pomFileHandler.writePom(pomFile, originalPomModel);
        // As in removeDependencies, the clock starts after the POM is written.
        long checkStart = System.currentTimeMillis();
        if (verbose) {
            if (!isRemoteDebug && ArtifactUtils.passesTests(pomFile)) {
                deleteTime += System.currentTimeMillis() - checkStart;
                removedArtifacts.add(removedArtifact);
                log.info("delete {} successfully", removedDependency.toString());
                if (artifactSizes.containsKey(depModelUtils.stripLastSegment(removedArtifact)))
                    GlobalCounters.bloatedSize += artifactSizes.get(depModelUtils.stripLastSegment(removedArtifact));
            } else {
                log.info("delete {} failed", removedDependency.toString());
                // The rollback acts on newPomModel, the model the caller passed in, and restores
                // the file from the clone taken before the write.
                newPomModel.setDependencies(originalModel.getDependencies());
                pomFileHandler.writePom(pomFile, originalModel);
            }
        } else {
            deleteTime += System.currentTimeMillis() - checkStart;

            removedArtifacts.add(removedArtifact);
            log.debug("delete {} successfully", removedDependency.toString());
            if (artifactSizes.containsKey(depModelUtils.stripLastSegment(removedArtifact)))
                GlobalCounters.bloatedSize += artifactSizes.get(depModelUtils.stripLastSegment(removedArtifact));
        }
        // After a rollback this model holds the old dependency list again.
        this.pomModel = newPomModel;

    }

    /**
     * The same live set that both removal methods add to.
     */
    public Set<String> getRemovedArtifacts() {
        return removedArtifacts;
    }

    public long getDeleteTime(){return deleteTime;}

    public Model getPomModel(){return pomModel;}



}
