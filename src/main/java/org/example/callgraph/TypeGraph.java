/*
 * Keeps a process-wide synchronized graph of edges between class names, admitting an edge only
 * when both names are in ProjectDependencyAnalyzer.excludedClasses. addTypeEdge fills typeGraph,
 * and reachableFrom unions one depth-first walk per start. getPredecessors lists direct sources,
 * and removeIsolated and clear prune or empty the graph.
 */
package org.example.callgraph;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.example.analysis.ProjectDependencyAnalyzer;
import org.jgrapht.Graph;
import org.jgrapht.graph.DefaultDirectedGraph;
import org.jgrapht.graph.DefaultEdge;
import org.jgrapht.graph.concurrent.AsSynchronizedGraph;
import org.jgrapht.traverse.DepthFirstIterator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TypeGraph {

    private static final Logger log = LoggerFactory.getLogger(TypeGraph.class);
    private static Graph<String, DefaultEdge> baseGraph = new DefaultDirectedGraph<>(DefaultEdge.class);
    public static final AsSynchronizedGraph<String, DefaultEdge> typeGraph = new AsSynchronizedGraph<>(baseGraph);

    /**
     * The class lock covers the containsEdge check and addEdge together. A pair with either name
     * outside the set is dropped silently, and equal names add vertices but no edge.
     */
    public static synchronized void addTypeEdge(String source, String target) {
        try {
            if (ProjectDependencyAnalyzer.excludedClasses.contains(target) && ProjectDependencyAnalyzer.excludedClasses.contains(source)) {
                typeGraph.addVertex(target);
                typeGraph.addVertex(source);
                if(!source.equals(target) && !typeGraph.containsEdge(source,target))
                typeGraph.addEdge(source, target);
            }
        } catch (IllegalArgumentException e ) {
            log.error("IllegalArgumentException");
        }
    }

    /**
     * The result includes start: for A->B and B->C, start A gives {A, B, C}. A start that is not a
     * vertex makes DepthFirstIterator throw IllegalArgumentException, leaving the set empty.
     */
    private static Set<String> collectReachable(String start) {
        Set<String> visited = new HashSet<>();
        try{
            Iterator<String> iter = new DepthFirstIterator<>(typeGraph, start);
            while (iter.hasNext()) {
                visited.add(iter.next());
            }
        }catch (IllegalArgumentException e ) {
            log.debug("IllegalArgumentException");
        }
        return visited;
    }

    /**
     * Starts may overlap. The union set keeps each reachable name once, and unknown starts add
     * nothing.
     */
    public static Set<String> reachableFrom(Set<String> starts) {
        Set<String> allReachable = new HashSet<>();
        for (String start : starts) {
            allReachable.addAll(collectReachable(start));
        }
        return allReachable;
    }

    /**
     * Lists the source of each incoming edge, so only direct predecessors come back. Unknown
     * vertices, or vertices with no incoming edges, give an empty set, and the class lock keeps
     * addTypeEdge from running meanwhile.
     */
    public static synchronized Set<String> getPredecessors(String vertex) {
        Set<String> callers = new HashSet<>();

        if (!typeGraph.containsVertex(vertex)) {
            return callers;
        }

        if (typeGraph.inDegreeOf(vertex) == 0) {
            return callers;
        }

        Set<DefaultEdge> incoming = typeGraph.incomingEdgesOf(vertex);
        for (DefaultEdge e : incoming) {
            String source = typeGraph.getEdgeSource(e);
            callers.add(source);
        }
        return callers;
    }

    public static AsSynchronizedGraph<String, DefaultEdge> getGraph() {
        return typeGraph;
    }

    public static Set<String> getVertices() {
        return typeGraph.vertexSet();
    }

    public static void removeIsolated() {
        Set<String> vertices = new HashSet<>(typeGraph.vertexSet());
        for (String vertex : vertices) {
            if (typeGraph.degreeOf(vertex) == 0) {
                typeGraph.removeVertex(vertex);
            }
        }
    }

    public static void clear() {
        HashSet<String> vertices = new HashSet<>(typeGraph.vertexSet());
        typeGraph.removeAllVertices(vertices);
    }
}
