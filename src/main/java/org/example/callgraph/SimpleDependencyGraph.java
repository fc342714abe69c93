/*
 * Keeps one process-wide directed graph of caller and callee names with no filtering and no
 * locking. addEdge adds both names and an edge, getGraph returns the graph and clear empties it.
 */
package org.example.callgraph;

import java.util.HashSet;

import org.jgrapht.graph.AbstractBaseGraph;
import org.jgrapht.graph.DefaultDirectedGraph;
import org.jgrapht.graph.DefaultEdge;

public class SimpleDependencyGraph {

    private static final AbstractBaseGraph<String, DefaultEdge> graph = new DefaultDirectedGraph<>(DefaultEdge.class);

    public static void addEdge(String caller, String callee) {
        graph.addVertex(caller);

        if(!graph.containsVertex(callee))
            graph.addVertex(callee);

        // DefaultDirectedGraph would accept self-loops, so equal names get a vertex but no edge.
        if(!caller.equals(callee))
            graph.addEdge(caller, callee);
    }


    public static AbstractBaseGraph<String, DefaultEdge> getGraph() {
        return graph;
    }

    public static void clear() {
        HashSet<String> vertices = new HashSet<>(graph.vertexSet());
        graph.removeAllVertices(vertices);
    }
}
