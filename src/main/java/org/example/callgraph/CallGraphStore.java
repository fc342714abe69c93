/*
 * Holds a static directed graph of class-name strings that every user in the JVM shares.
 * addEdgeIfFiltered fills it, reachableFrom walks it and clearGraph empties it. These methods all
 * go through the synchronized wrapper, so concurrent threads can add calls while others query.
 */
package org.example.callgraph;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.example.analysis.ProjectDependencyAnalyzer;
import org.jgrapht.Graph;
import org.jgrapht.graph.DefaultDirectedGraph;
import org.jgrapht.graph.DefaultEdge;
import org.jgrapht.graph.concurrent.AsSynchronizedGraph;
import org.jgrapht.traverse.DepthFirstIterator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CallGraphStore {
    private static final Logger log = LoggerFactory.getLogger(CallGraphStore.class);
    public static Graph<String, DefaultEdge> graph = new DefaultDirectedGraph<>(DefaultEdge.class);
    public static AsSynchronizedGraph<String, DefaultEdge> syncGraph = new AsSynchronizedGraph<>(graph);

    /**
     * Only the callee is checked against classesToKeep. When it passes, the caller is added too
     * even if it is not kept, so for a→b with only b kept the graph gains a, b and the edge a→b. A
     * self-call adds the vertex but no loop edge.
     */
    public static void addEdgeIfFiltered(String caller, String callee) {
        try {
            if (ProjectDependencyAnalyzer.classesToKeep.contains(callee)) {
                syncGraph.addVertex(callee);
                syncGraph.addVertex(caller);
                if (!caller.equals(callee)) {
                    syncGraph.addEdge(caller, callee);
                }
            }
        } catch (IllegalArgumentException ignored) {
            log.debug("IllegalArgumentException");
        }
    }

    /**
     * Returns start plus every vertex reachable along outgoing edges, minus rtClasses. A start
     * absent from the graph makes the iterator throw IllegalArgumentException, which is logged,
     * and an empty set is returned.
     */
    public static Set<String> reachableFrom(String start) {
        Set<String> result = ConcurrentHashMap.newKeySet();

        try {
            Iterator<String> iter = new DepthFirstIterator<>(syncGraph, start);
            while (iter.hasNext()) {
                String v = iter.next();
                if (!ProjectDependencyAnalyzer.rtClasses.contains(v)) {
                    result.add(v);
                }
            }
        } catch (IllegalArgumentException ignored) {
            log.debug("IllegalArgumentException");
        }

        return result;
    }

    /**
     * Clears all nodes (and their edges).
     */
    public static void clearGraph() {
        // Copy to avoid ConcurrentModificationException during removal
        HashSet<String> allVertices = new HashSet<>(syncGraph.vertexSet());
        syncGraph.removeAllVertices(allVertices);
    }
}
