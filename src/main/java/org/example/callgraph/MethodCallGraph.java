/*
 * Records calls between methods as a process-wide synchronized graph of signatures and answers
 * reachability and direct-caller queries over it. addMethodEdge checks both signatures against
 * ProjectLoader.methodsBySignature before adding vertices. collectReachable and getCallers read
 * the shared methodGraph, and removeIsolated and clear prune or empty it.
 */
package org.example.callgraph;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.example.loader.ProjectLoader;
import org.jgrapht.Graph;
import org.jgrapht.graph.DefaultDirectedGraph;
import org.jgrapht.graph.DefaultEdge;
import org.jgrapht.graph.concurrent.AsSynchronizedGraph;
import org.jgrapht.traverse.DepthFirstIterator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sootup.core.model.SootMethod;

/**
 * A process-wide graph keyed by method signature, with edges running from caller to callee.
 * getCallers treats edge sources as callers.
 */
public class MethodCallGraph {

    private static final Logger log = LoggerFactory.getLogger(MethodCallGraph.class);
    public static Graph<String, DefaultEdge> baseGraph = new DefaultDirectedGraph<>(DefaultEdge.class);
    public static AsSynchronizedGraph<String, DefaultEdge> methodGraph = new AsSynchronizedGraph<>(baseGraph);

   public static void addMethodEdge(String caller, String callee) {
       try {
           SootMethod callerMethod = ProjectLoader.methodsBySignature.get(caller);
           SootMethod calleeMethod = ProjectLoader.methodsBySignature.get(callee);
           // Vertices are added only when both signatures resolve to loaded methods that are not
           // built-in.
           if(callerMethod != null && !callerMethod.isBuiltInMethod() && calleeMethod != null && !calleeMethod.isBuiltInMethod()) {
               methodGraph.addVertex(callee);
               methodGraph.addVertex(caller);
           }
           // The edge is tried for every distinct pair. If either signature is not yet a vertex,
           // addEdge throws IllegalArgumentException, which is caught and logged, so that call
           // leaves the graph unchanged.
           if(!caller.equals(callee))
               methodGraph.addEdge(caller, callee);
       } catch (IllegalArgumentException e ) {
           log.error("IllegalArgumentException");
       }
    }

    /**
     * Returns start plus every signature reachable along caller-to-callee edges: for A->B and
     * B->C, start A yields {A, B, C}. An unknown start yields an empty set.
     */
    public static Set<String> collectReachable(String start) {

         Set<String> visited = ConcurrentHashMap.newKeySet();
         try{
             DepthFirstIterator<String, DefaultEdge> iter = new DepthFirstIterator<>(methodGraph, start);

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
     * Returns only direct callers, one per incoming edge. An unknown signature, or one with no
     * incoming edges, gives an empty set.
     */
    public static Set<String> getCallers(String methodSignature) {
        Set<String> callers =
                ConcurrentHashMap.newKeySet();

        if (!methodGraph.containsVertex(methodSignature)) {
            return callers;
        }

        if (methodGraph.inDegreeOf(methodSignature) == 0) {
            return callers;
        }

        Set<DefaultEdge> incoming = methodGraph.incomingEdgesOf(methodSignature);
        for (DefaultEdge edge : incoming) {
            String source = methodGraph.getEdgeSource(edge);
            callers.add(source);
        }

        return callers;
    }

    public static Graph<String, DefaultEdge> getGraph() {
        return methodGraph;
    }
    public  Set<String> getVertices() {
        return methodGraph.vertexSet();
    }
    /**
     * Walks a copy of the vertex set and drops vertices with neither incoming nor outgoing edges.
     */
    public static void removeIsolated() {
        Set<String> vertices = new HashSet<>(methodGraph.vertexSet());
        for (String vertex : vertices) {
            if (methodGraph.degreeOf(vertex) == 0) {
                methodGraph.removeVertex(vertex);
            }
        }
    }

    public static void clear() {
        HashSet<String> vertices = new HashSet<>(methodGraph.vertexSet());
        methodGraph.removeAllVertices(vertices);
    }

}
