/*
 * Builds one process-wide directed graph of Maven dependency nodes, with edges from parent to
 * child. addDependencyEdge feeds it, getGraph returns the graph itself and clear empties it, with
 * no locking anywhere.
 */
package org.example.callgraph;

import java.util.HashSet;

import org.apache.maven.shared.dependency.tree.DependencyNode;
import org.jgrapht.graph.AbstractBaseGraph;
import org.jgrapht.graph.DefaultDirectedGraph;
import org.jgrapht.graph.DefaultEdge;

public class DependencyGraph {

    private static final AbstractBaseGraph<String, DefaultEdge> dependencyGraph = new DefaultDirectedGraph<>(DefaultEdge.class);

    public static void addDependencyEdge(DependencyNode source, DependencyNode target) {
        String separator = System.lineSeparator();
        // Only the text before the first line separator names the vertex, so nodes whose first
        // lines match share one vertex.
        String parent = source.toString().split(separator)[0];
        dependencyGraph.addVertex(parent);

        String child = target.toString().split(separator)[0];
        if(!dependencyGraph.containsVertex(child))
            dependencyGraph.addVertex(child);

        // DefaultDirectedGraph accepts self-loops, so this check is what keeps a node from
        // pointing at itself.
        if(!parent.equals(child))
            dependencyGraph.addEdge(parent, child);
    }

    public static AbstractBaseGraph<String, DefaultEdge> getGraph() {
        return dependencyGraph;
    }

    public static void clear() {
        HashSet<String> vertices = new HashSet<>(dependencyGraph.vertexSet());
        dependencyGraph.removeAllVertices(vertices);
    }
}
