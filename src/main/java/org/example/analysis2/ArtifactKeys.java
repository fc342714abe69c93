package org.example.analysis2;

import org.apache.maven.artifact.Artifact;

/**
 * Builds artifact keys in the form that DependencyAnalyzer.simpleKey gives dependency nodes.
 */
public class ArtifactKeys {

    /**
     * Format group:artifact:version:scope, without type or classifier, as excludedKeys holds them.
     */
    public static String keyOf(Artifact artifact) {
        return artifact.getGroupId() + ":" + artifact.getArtifactId() + ":" + artifact.getVersion() + ":" + artifact.getScope();
    }
}
