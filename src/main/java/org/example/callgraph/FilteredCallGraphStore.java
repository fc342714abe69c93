/*
 * Builds and queries a static directed graph of class-name strings, shared JVM-wide and limited to
 * ProjectDependencyAnalyzer.classesToKeep. addEdgeIfEndpointsAllowed fills it, reachableFrom walks
 * it and clearGraph empties it. All three go through the synchronized wrapper, so threads may add
 * calls concurrently.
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

public class FilteredCallGraphStore {
    private static final Logger log = LoggerFactory.getLogger(FilteredCallGraphStore.class);
    public static Graph<String, DefaultEdge> graph = new DefaultDirectedGraph<>(DefaultEdge.class);
    public static AsSynchronizedGraph<String, DefaultEdge> syncGraph = new AsSynchronizedGraph<>(graph);

    /**
     * Each endpoint is added only if it is kept itself, and the edge only if both are. For a→b
     * with only a kept, vertex a appears with no edge. A self-call never produces a loop edge.
     */
    public static void addEdgeIfEndpointsAllowed(String caller, String callee) {
        try {
            if (ProjectDependencyAnalyzer.classesToKeep.contains(caller)) {
                syncGraph.addVertex(caller);
            }
            if (ProjectDependencyAnalyzer.classesToKeep.contains(callee)) {
                syncGraph.addVertex(callee);
            }
            if (ProjectDependencyAnalyzer.classesToKeep.contains(callee) && ProjectDependencyAnalyzer.classesToKeep.contains(caller)) {
                if (!caller.equals(callee))
                    syncGraph.addEdge(caller, callee);
            }
        } catch (IllegalArgumentException ignored) {
            log.error("IllegalArgumentException");
        }
    }

    /**
     * Returns start and everything reachable along outgoing edges, minus
     * ProjectDependencyAnalyzer.rtClasses. An unknown start makes the iterator raise
     * IllegalArgumentException, which is logged, and an empty set is returned.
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
