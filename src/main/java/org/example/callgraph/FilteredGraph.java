/*
 * Keeps a process-wide synchronized graph of class names that admits an edge only when both ends
 * are in ProjectDependencyAnalyzer.excludedClasses. addFilteredEdge fills it and clear empties it,
 * while callers read filteredGraph directly. baseGraph is the unsynchronized graph that the
 * wrapper sits on.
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

public class FilteredGraph {

    private static final Logger log = LoggerFactory.getLogger(FilteredGraph.class);
    public static Graph<String, DefaultEdge> baseGraph = new DefaultDirectedGraph<>(DefaultEdge.class);
    public static AsSynchronizedGraph<String, DefaultEdge> filteredGraph = new AsSynchronizedGraph<>(baseGraph);

   /**
    * The class lock makes the containsEdge check and addEdge one step among callers of this
    * method. A pair with either name outside the set is dropped silently, and equal names get
    * vertices but no edge.
    */
   public static synchronized void addFilteredEdge(String caller, String callee) {
       try {
            if (ProjectDependencyAnalyzer.excludedClasses.contains(callee) && ProjectDependencyAnalyzer.excludedClasses.contains(caller)) {
                filteredGraph.addVertex(callee);
                filteredGraph.addVertex(caller);
                if(!caller.equals(callee) && !filteredGraph.containsEdge(caller,callee))
                filteredGraph.addEdge(caller, callee);
           }
       } catch (IllegalArgumentException e ) {
           log.error("IllegalArgumentException");
       }
    }

    public static void clear() {
        HashSet<String> vertices = new HashSet<>(filteredGraph.vertexSet());
        filteredGraph.removeAllVertices(vertices);
    }
}
