/*
 * Keeps a process-wide synchronized graph of class-name edges that admits an edge only when both
 * names are in ProjectDependencyAnalyzer.excludedClasses. addSafeEdge fills it, clear empties it,
 * and callers read safeGraph directly.
 */
package org.example.callgraph;

import java.util.HashSet;

import org.example.analysis.ProjectDependencyAnalyzer;
import org.jgrapht.Graph;
import org.jgrapht.graph.DefaultDirectedGraph;
import org.jgrapht.graph.DefaultEdge;
import org.jgrapht.graph.concurrent.AsSynchronizedGraph;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SafeGraph {

    private static final Logger log = LoggerFactory.getLogger(SafeGraph.class);
    public static Graph<String, DefaultEdge> baseGraph = new DefaultDirectedGraph<>(DefaultEdge.class);
    public static AsSynchronizedGraph<String, DefaultEdge> safeGraph = new AsSynchronizedGraph<>(baseGraph);

   /**
    * Holding the class lock keeps the containsEdge check and addEdge together among concurrent
    * callers. Self-loops are never added.
    */
   public static synchronized void addSafeEdge(String caller, String callee) {
       try {
           if (ProjectDependencyAnalyzer.excludedClasses.contains(callee) && ProjectDependencyAnalyzer.excludedClasses.contains(caller)) {
               safeGraph.addVertex(callee);
               safeGraph.addVertex(caller);
               if(!caller.equals(callee) && !safeGraph.containsEdge(caller,callee))
                safeGraph.addEdge(caller, callee);
           }
       }catch (IllegalArgumentException e) {
           // A rejection by the graph is logged with its message, and the edge is dropped.
           log.error("IllegalArgumentException:"+e.getMessage());
       }

    }

    public static void clear() {
        HashSet<String> vertices = new HashSet<>(safeGraph.vertexSet());
        safeGraph.removeAllVertices(vertices);
    }
}
