/*
 * Keeps a process-wide synchronized directed graph of names with no admission filter and answers
 * reachability and direct-predecessor queries over it. addEdge fills syncGraph, and
 * collectReachable and reachableFrom walk it depth-first. getPredecessors reads incoming edges,
 * and removeIsolated and clear prune or empty it. baseGraph is private, so all access goes through
 * the wrapper.
 */
package org.example.callgraph;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.jgrapht.Graph;
import org.jgrapht.graph.DefaultDirectedGraph;
import org.jgrapht.graph.DefaultEdge;
import org.jgrapht.graph.concurrent.AsSynchronizedGraph;
import org.jgrapht.traverse.DepthFirstIterator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TransitiveGraph {

    private static final Logger log = LoggerFactory.getLogger(TransitiveGraph.class);
    private static Graph<String, DefaultEdge> baseGraph = new DefaultDirectedGraph<>(DefaultEdge.class);
    public static final AsSynchronizedGraph<String, DefaultEdge> syncGraph = new AsSynchronizedGraph<>(baseGraph);

    /**
     * Every call adds both names as vertices, even when they are equal, so a self-call still
     * leaves a vertex that removeIsolated can later drop.
     */
    public static synchronized void addEdge(String source, String target) {
        try {
            syncGraph.addVertex(target);
            syncGraph.addVertex(source);
            if(!source.equals(target) && !syncGraph.containsEdge(source,target))
                syncGraph.addEdge(source, target);
        } catch (IllegalArgumentException e ) {
            log.error("IllegalArgumentException");
        }
    }

    /**
     * The result includes start: for A->B and B->C, start A gives {A, B, C}. A start that is not a
     * vertex makes DepthFirstIterator throw IllegalArgumentException and yields an empty set.
     */
    public static Set<String> collectReachable(String start) {
        Set<String> visited = new HashSet<>();
        try{
            Iterator<String> iter = new DepthFirstIterator<>(syncGraph, start);
            while (iter.hasNext()) {
                visited.add(iter.next());
            }
        }catch (IllegalArgumentException e ) {
            log.debug("IllegalArgumentException");
        }
        return visited;
    }

    public static Set<String> reachableFrom(Set<String> starts) {
        Set<String> reachable = new HashSet<>();
        for (String start:starts) {
            reachable.addAll(collectReachable(start));
        }
        return reachable;
    }

    /**
     * Returns only direct predecessors, and an unknown vertex or one with no incoming edges gives
     * an empty set. Like addEdge, this is synchronized on the class, so addEdge cannot run while
     * the incoming edges are read.
     */
    public static synchronized Set<String> getPredecessors(String vertex) {
        Set<String> callers = new HashSet<>();

        if (!syncGraph.containsVertex(vertex)) {
            return callers;
        }

        if (syncGraph.inDegreeOf(vertex) == 0) {
            return callers;
        }

        Set<DefaultEdge> incoming = syncGraph.incomingEdgesOf(vertex);
        for (DefaultEdge e : incoming) {
            String source = syncGraph.getEdgeSource(e);
            callers.add(source);
        }
        return callers;
    }


    public static AsSynchronizedGraph<String, DefaultEdge> getGraph() {
        return syncGraph;
    }

    public static void removeIsolated() {
        Set<String> vertices = new HashSet<>(syncGraph.vertexSet());
        for (String vertex : vertices) {
            if (syncGraph.degreeOf(vertex) == 0) {
                syncGraph.removeVertex(vertex);
            }
        }

    }

    public static void clear() {
        HashSet<String> vertices = new HashSet<>(syncGraph.vertexSet());
        syncGraph.removeAllVertices(vertices);
    }
}
