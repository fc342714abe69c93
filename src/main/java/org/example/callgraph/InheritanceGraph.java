/*
 * Keeps a process-wide synchronized graph of edges between class names and answers which names are
 * reachable from a set of start names. addInheritance admits an edge only when both names are in
 * ProjectDependencyAnalyzer.excludedClasses. reachableFrom unions one depth-first walk per start,
 * and removeIsolated and clear prune or empty the shared syncGraph that getGraph and getVertices
 * expose.
 */
package org.example.callgraph;

import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import org.example.analysis.ProjectDependencyAnalyzer;
import org.jgrapht.Graph;
import org.jgrapht.graph.DefaultDirectedGraph;
import org.jgrapht.graph.DefaultEdge;
import org.jgrapht.graph.concurrent.AsSynchronizedGraph;
import org.jgrapht.traverse.DepthFirstIterator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InheritanceGraph {

    private static final Logger log = LoggerFactory.getLogger(InheritanceGraph.class);
    public static Graph<String, DefaultEdge> baseGraph = new DefaultDirectedGraph<>(DefaultEdge.class);
    public static AsSynchronizedGraph<String, DefaultEdge> syncGraph = new AsSynchronizedGraph<>(baseGraph);

   public static void addInheritance(String source, String target) {
       try {
           if (ProjectDependencyAnalyzer.excludedClasses.contains(target) && ProjectDependencyAnalyzer.excludedClasses.contains(source)) {
               syncGraph.addVertex(target);
               syncGraph.addVertex(source);
               // Self-loops are skipped. A repeated pair is not doubled, because
               // DefaultDirectedGraph refuses parallel edges.
               if(!source.equals(target))
                   syncGraph.addEdge(source, target);
           }
       } catch (IllegalArgumentException e ) {
           log.error("IllegalArgumentException");
       }
    }

    /**
     * The walk includes start itself: for edges A->B and B->C, start A gives {A, B, C}. A start
     * that is not a vertex makes DepthFirstIterator throw IllegalArgumentException, so the result
     * is empty.
     */
    private static Set<String> collectReachable(String start) {
         Set<String> visited = new HashSet<>();
         try{
             DepthFirstIterator<String, DefaultEdge> iter = new DepthFirstIterator<>(syncGraph, start);

             while (iter.hasNext()) {
                 visited.add(iter.next().toString());
             }
         }catch (IllegalArgumentException e ) {
             log.debug("IllegalArgumentException");
             return visited;
         }

         return visited;
    }

    /**
     * Unknown starts contribute nothing, so an empty set comes back when none of them is a vertex.
     */
    public static Set<String> reachableFrom(Set<String> starts) {
        return starts.stream()
                .map(InheritanceGraph::collectReachable)
                .flatMap(Set::stream)
                .collect(Collectors.toSet());
    }

    public static AsSynchronizedGraph<String, DefaultEdge> getGraph() {
        return syncGraph;
    }

    public static Set<String> getVertices() {
        return syncGraph.vertexSet();
    }

    public static void removeIsolated() {
        // Iterates a copy so removing vertices does not disturb the set being walked.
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
