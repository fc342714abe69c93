/*
 * Converts between dependency tree nodes, colon-separated keys and Maven Dependency objects, and
 * checks whether a key's group and artifact appear in a model's dependencyManagement. The parse
 * methods differ only in which positions they read, so the caller must pick the one that fits the
 * key's shape.
 */
package org.example.analysis2;

import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.apache.maven.artifact.Artifact;
import org.apache.maven.model.Dependency;
import org.apache.maven.model.DependencyManagement;
import org.apache.maven.model.Model;
import org.apache.maven.shared.dependency.tree.DependencyNode;

public class DependencyHelper {

    /**
     * Gives group:artifact:[classifier:]version:scope using the resolved version, so for snapshots
     * it can differ from nodeKey in DependencyAnalyzer.
     */
    public String toKey(DependencyNode node) {
        Artifact artifact = node.getArtifact();
        String classifier = artifact.getClassifier();

        String classifierPart = "";
        if (classifier != null && !"".equals(classifier)) {
            classifierPart = classifier + ":";
        }

        return artifact.getGroupId() + ":" + artifact.getArtifactId() + ":" + classifierPart + artifact.getVersion() + ":" + artifact.getScope();
    }

    /**
     * Compares only group:artifact; when several keys share it, the first in set iteration order
     * is returned.
     */
    public Optional<String> findMatchingKey(Set<String> keys, String targetKey) {
        String[] targetSplits = targetKey.split(":");
        String targetGroupArtifact = targetSplits[0] + ":" + targetSplits[1];

        for (String key : keys) {
            String[] split = key.split(":");
            String groupArtifact = split[0] + ":" + split[1];
            if (groupArtifact.equals(targetGroupArtifact)) {
                return Optional.of(key);
            }
        }
        return Optional.empty();
    }

    /**
     * For keys without a classifier, such as "g:a:1.0:compile"; the scope is taken from the last
     * field.
     */
    public Dependency parseWithVersion(String key) {
        Dependency dep = new Dependency();
        String[] parts = key.split(":");
        dep.setGroupId(parts[0]);
        dep.setArtifactId(parts[1]);
        dep.setVersion(parts[2]);
        dep.setScope(parts[parts.length - 1]);

        return dep;
    }

    /**
     * For keys with a classifier, such as "g:a:tests:1.0:test", which gives classifier tests,
     * version 1.0 and scope test.
     */
    public Dependency parseWithClassifier(String key) {
        Dependency dep = new Dependency();
        String[] parts = key.split(":");
        dep.setGroupId(parts[0]);
        dep.setArtifactId(parts[1]);
        dep.setClassifier(parts[2]);
        dep.setVersion(parts[3]);
        dep.setScope(parts[parts.length - 1]);

        return dep;
    }

    public Dependency parseGroupArtifact(String depKey) {
        Dependency dep = new Dependency();
        String[] parts = depKey.split(":");
        dep.setGroupId(parts[0]);
        dep.setArtifactId(parts[1]);
        return dep;
    }

    /**
     * Looks only at the dependencyManagement section this Model holds and ignores version; a model
     * without that section gives false.
     */
    public boolean isManaged(Model model, String key) {

        DependencyManagement depMgt = model.getDependencyManagement();
        if (depMgt != null) {

            List<Dependency> deps = depMgt.getDependencies();
            String[] split = key.split(":");
            String groupId = split[0];
            String artifactId = split[1];
            for (Dependency dep : deps) {
                if (dep.getGroupId().equals(groupId) && dep.getArtifactId().equals(artifactId)) {
                    return true;
                }
            }
        }

        return false;
    }

}
