package org.example.reactor.graph;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.example.callgraph.TransitiveGraph;
import org.example.bloat.model.SingleModule;
import org.jgrapht.graph.DefaultEdge;

/**
 *
 *  Finds groups of modules that can participate in parent-module refactoring.
 */
public class ModuleGroupFinder {


    /**
     * Static and shared by all instances; lists with the same elements in the same order are
     * stored once.
     */
    public static final Set<List<String>> moduleGroups = new HashSet<>();


    /**
     * Returns the first zero in-degree vertex in vertex-set iteration order; empty if the graph is
     * empty or every vertex has an incoming edge, as in a cycle.
     */
    public Optional<String> findRootModule() {
        for (String v : TransitiveGraph.syncGraph.vertexSet()) {
            if (TransitiveGraph.syncGraph.inDegreeOf(v) == 0) {
                return Optional.of(v); // first vertex without incoming edges
            }
        }

        return Optional.empty();
    }


    // Find groups of modules that can participate in parent-module refactoring and add them to moduleGroups.
    public void addModuleGroups(Map<String, SingleModule> modules, String rootArtifact) {
        // Collect all reachable modules from the root
        Set<String> reachableModules = TransitiveGraph.collectReachable(rootArtifact);
        if (reachableModules.isEmpty()) {
            return;
        }

        // Iterate through all reachable modules and check if any of them have outgoing edges
        for (String potentialParent : reachableModules) {
            if (TransitiveGraph.syncGraph.outDegreeOf(potentialParent) > 0) {
                Set<String> children = new HashSet<>();

                // Get all the children of the potential parent
                for (DefaultEdge edge : TransitiveGraph.syncGraph.outgoingEdgesOf(potentialParent)) {
                    children.add(TransitiveGraph.syncGraph.getEdgeTarget(edge));
                }


                // Check if all children are present in the module map
                if (allModulesAvailable(children, modules)) {
                    List<String> group = new ArrayList<>();
                    group.add(potentialParent);
                    group.addAll(children);
                    moduleGroups.add(group); // Add the parent-children group to moduleGroups
                }
            }
        }
    }



    // Check if all given modules are present in the module map
    public boolean allModulesAvailable(Set<String> children, Map<String, SingleModule> modules) {
        // An empty child set counts as all available.
        for (String child : children) {
            if ( !modules.containsKey(child)) {
                return false; // If any module is missing, stop processing this group
            }
        }
        return true; // All modules are present
    }


    public Set<String> directBloatedOf(SingleModule module) {
        return module.getInheritDirectBloated();
    }

    public Set<String> indirectBloatedOf(SingleModule module) {
        return module.getInheritIndirectBloated();
    }

    public Set<String> commonDirectBloated(Map<String, SingleModule> singleModules, List<String> group) {
        // Starts at index 1 to skip the parent. Returns null for a group with no children, else
        // the intersection, e.g. {a,b} and {b,c} give {b}.
        Set<String> commonDirect = null;
        for (int i = 1; i < group.size(); i++) {
            SingleModule child = singleModules.get(group.get(i));
            if (commonDirect == null) {
                // Copied so retainAll does not change the module's own set.
                commonDirect = new HashSet<>(directBloatedOf(child));
            } else {
                commonDirect.retainAll(directBloatedOf(child));
            }
        }
        return commonDirect;
    }

    public Set<String> commonIndirectBloated(Map<String, SingleModule> singleModules, List<String> group) {
        // Same layout rules and null result as commonDirectBloated.
        Set<String> commonIndirect = null;
        for (int i = 1; i < group.size(); i++) {
            SingleModule child = singleModules.get(group.get(i));
            if (commonIndirect == null) {
                commonIndirect = new HashSet<>(indirectBloatedOf(child));
            } else {
                commonIndirect.retainAll(indirectBloatedOf(child));
            }
        }
        return commonIndirect;
    }
}
