/*
 * Calls clear() on the shared graph classes: InheritanceGraph and MethodCallGraph only when their
 * flag is true, SimpleDependencyGraph and DependencyGraph on every run.
 */
package org.example.analysis2;

import org.example.callgraph.InheritanceGraph;
import org.example.callgraph.MethodCallGraph;
import org.example.callgraph.SimpleDependencyGraph;

public class ChecksRunner {
    public void run(boolean classCallGraph, boolean methodCallGraph) {
        if (classCallGraph) {
            InheritanceGraph.clear();
        }
        if (methodCallGraph) {
            MethodCallGraph.clear();
        }
        SimpleDependencyGraph.clear();
        org.example.callgraph.DependencyGraph.clear();
    }

}
