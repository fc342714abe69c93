/*
 * Tests DependencyAnalyzer on a hand-built tree of three levels: the root project, one direct
 * dependency and that dependency's child. Keys have the form group:artifact:version:scope, as
 * ArtifactKeys.keyOf builds them, and the root never appears among the collected keys. The tests
 * cover pairing a transitive key with the direct dependency above it, finding children through the
 * node map, and dropping excluded artifacts.
 */
package org.example.analysis2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;

import org.apache.maven.artifact.Artifact;
import org.apache.maven.artifact.DefaultArtifact;
import org.apache.maven.artifact.handler.DefaultArtifactHandler;
import org.apache.maven.shared.dependency.tree.DependencyNode;
import org.junit.jupiter.api.Test;

class DependencyAnalyzerTest {

    private static Artifact artifact(String group, String id, String version) {
        // Every artifact built here has compile scope, so each expected key ends in ":compile".
        return new DefaultArtifact(group, id, version, "compile", "jar", null, new DefaultArtifactHandler("jar"));
    }

    /** root -> direct -> child, with the trail Maven gives a resolved artifact. */
    private static DependencyNode tree() {
        // The root's scope is null, and the set expected at 252 shows that its node adds no key.
        DependencyNode root = new DependencyNode(new DefaultArtifact("fx", "app", "1.0", null, "jar", null,
                new DefaultArtifactHandler("jar")));
        Artifact direct = artifact("g", "direct", "1.0");
        // Each trail runs from the root down to the artifact as group:artifact:type:version: two
        // entries for the direct dependency, three for the child.
        direct.setDependencyTrail(List.of("fx:app:jar:1.0", "g:direct:jar:1.0"));
        Artifact child = artifact("g", "child", "2.0");
        child.setDependencyTrail(List.of("fx:app:jar:1.0", "g:direct:jar:1.0", "g:child:jar:2.0"));
        DependencyNode directNode = new DependencyNode(direct);
        directNode.addChild(new DependencyNode(child));
        root.addChild(directNode);
        return root;
    }

    @Test
    void pairsATransitiveKeyWithTheDirectDependencyThatBringsItIn() {
        DependencyAnalyzer analyzer = new DependencyAnalyzer();
        Set<DependencyNode> nodes = analyzer.collectNodes(tree());
        Set<String> keys = analyzer.collectNodeKeys(nodes);
        assertEquals(Set.of("g:direct:1.0:compile", "g:child:2.0:compile"), keys);

        Set<String> conflicts = analyzer.findConflicts(nodes, Set.of("g:child:2.0:compile"));
        // A conflict is written as the direct key, then "%", then the transitive key it brings in.
        assertEquals(Set.of("g:direct:1.0:compile%g:child:2.0:compile"), conflicts);
    }

    @Test
    void collectsTheChildrenOfADirectDependency() {
        DependencyAnalyzer analyzer = new DependencyAnalyzer();
        // The returned keys are thrown away; the call is made so that the state read by getNodeMap
        // and collectChildren below is filled first.
        analyzer.collectNodeKeys(analyzer.collectNodes(tree()));
        DependencyNode child = analyzer.getNodeMap().get("g:child:2.0:compile");
        assertEquals(Set.of(child), analyzer.collectChildren("g:direct:1.0:compile"));
    }

    @Test
    void leavesOutTheExcludedDependencyAndItsDescendants() {
        DependencyAnalyzer analyzer = new DependencyAnalyzer();
        DependencyNode root = tree();
        assertTrue(analyzer.findChild(root, "g:direct:1.0:compile").isPresent());

        Artifact other = artifact("g", "other", "1.0");
        // The artifacts are new objects, so they are matched by key; only g:other, which is not in
        // the tree, survives, while direct and its child are both left out.
        Set<Artifact> kept = analyzer.filterExcluded(Set.of(artifact("g", "direct", "1.0"), artifact("g", "child", "2.0"), other));
        assertEquals(Set.of(other), kept);
    }
}
