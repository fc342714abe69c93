/*
 * Copies the included part of a Maven dependency tree into SimpleDependencyGraph as
 * parent-to-child edges. Both ends are string keys of the form
 * groupId:artifactId[:classifier]:version.
 */
package org.example.pom;

import java.util.HashSet;

import org.apache.maven.artifact.Artifact;
import org.apache.maven.shared.dependency.tree.DependencyNode;
import org.example.callgraph.SimpleDependencyGraph;

public class DependencyTreeWalker {

    public void walkTree(DependencyNode node) {
        if (node.hasChildren()) {
            // Children are copied into a HashSet, so they are not visited in tree order; only
            // INCLUDED children are recorded and descended into, so an omitted child's whole
            // subtree is skipped.
            for (DependencyNode child :  new HashSet<>(node.getChildren())) {
                if (child.getState() == DependencyNode.INCLUDED) {
                    SimpleDependencyGraph.addEdge(nodeKey(node), nodeKey(child));
                    walkTree(child);
                }
            }
        }
    }

    public String nodeKey(DependencyNode child) {
        return artifactKey(child.getArtifact());
    }

    /**
     * nodeKey uses this too, so keys from artifacts and tree nodes match.
     */
    public String artifactKey(Artifact artifact) {
        // Snapshots use the base version, the -SNAPSHOT form, so every build of one snapshot gets
        // the same key; e.g. org.a:b with classifier tests and version 1.0 gives
        // org.a:b:tests:1.0, and without a classifier org.a:b:1.0.
        String classifier = "";
        if (artifact.hasClassifier()) {
            classifier = artifact.getClassifier() + ":";
        }
        String version = "";
        if (artifact.isSnapshot()) {
            version = artifact.getBaseVersion();
        } else {
            version = artifact.getVersion();
        }
        StringBuffer key = new StringBuffer();
        key.append(artifact.getGroupId());
        key.append(":");
        key.append(artifact.getArtifactId());
        key.append(":");
        key.append(classifier);
        key.append(version);

        return key.toString();
    }

}
