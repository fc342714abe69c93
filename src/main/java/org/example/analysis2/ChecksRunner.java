package org.example.analysis2;

import org.example.callgraph.InheritanceGraph;
import org.example.callgraph.MethodCallGraph;
import org.example.callgraph.SimpleDependencyGraph;

public class ChecksRunner {
    /**
     * The inheritance and method-call graphs are cleared only when their flags are set. Both
     * dependency graphs are always cleared.
     */
    public void run(boolean isClean, boolean isClosedWorld) {
        if (isClean) {
            InheritanceGraph.clear();
        }
        if (isClosedWorld) {
            MethodCallGraph.clear();
        }
        SimpleDependencyGraph.clear();
        org.example.callgraph.DependencyGraph.clear();
    }

}
