/*
 * Derives type-hierarchy edges from the loaded application classes and prunes vertices left
 * without edges. buildInheritanceEdges hands one task per application class in
 * ProjectLoader.classesByName to a thread pool and waits for all of them. It sends interface edges
 * to CallGraphStore and superclass edges to FilteredCallGraphStore. pruneIsolated then removes
 * degree-zero vertices from both stores' syncGraph, so it only has work once edges exist.
 */
package org.example.callgraph;

import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;

import org.example.loader.ProjectLoader;
import sootup.core.model.SootClass;
import sootup.core.types.ClassType;

public class GraphBuilder {

    public void buildInheritanceEdges() {
        // The pool runs one thread per processor plus one. When the 5,000,000-task queue is full,
        // CallerRunsPolicy runs the task on the submitting thread instead of rejecting it.
        int coreCount = Runtime.getRuntime().availableProcessors() + 1;
        ExecutorService executorService = new ThreadPoolExecutor(
                coreCount,
                coreCount,
                0L,
                java.util.concurrent.TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<>(5_000_000),
                new ThreadPoolExecutor.CallerRunsPolicy()
        );

        for (SootClass sc : ProjectLoader.classesByName.values()) {
            if (!sc.isApplicationClass()) continue;
            executorService.execute(() -> {
                // Walk up the superclass chain, linking interfaces and superclasses to each class on it
                SootClass current = sc;
                // For C extends B extends A extends Object, with C implementing I, the walk
                // requests I->C, B->C, A->B and edges from A's interfaces. Super-interfaces are
                // never followed, and B's own task requests A->B again.
                while (current.hasSuperclass()) {
                    if (!current.getInterfaces().isEmpty()) {
                        final SootClass implementor = current;
                        current.getInterfaces().forEach(i -> CallGraphStore.addEdgeIfFiltered(((ClassType) i).getFullyQualifiedName(), implementor.getType().getFullyQualifiedName()));
                    }
                    if ("java.lang.Object".equals(current.getSuperclass().get().toString())) {
                        break;
                    }
                    String subclassName = current.getType().getFullyQualifiedName();
                    current = ProjectLoader.classesByName.get(current.getSuperclass().get().toString());
                    // A superclass missing from the loaded classes ends the walk, so no edge
                    // reaches a type outside that map.
                    if (current == null) {
                        break;
                    }
                    FilteredCallGraphStore.addEdgeIfEndpointsAllowed(current.getType().getFullyQualifiedName(),subclassName);
                }
            });
        }
        executorService.shutdown();
        try {
            // This waits with no practical limit. An interrupt only prints the trace, and the
            // fixed edge below is still requested.
            executorService.awaitTermination(Long.MAX_VALUE, java.util.concurrent.TimeUnit.NANOSECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        CallGraphStore.addEdgeIfFiltered("javax.validation.spi.ValidationProvider","org.hibernate.validator.HibernateValidator");
    }
    public void pruneIsolated() {
        Set<String> vertices = FilteredCallGraphStore.syncGraph.vertexSet();
        if (vertices != null) {
            for (String vertex : vertices) {
                if (FilteredCallGraphStore.syncGraph.degreeOf(vertex) == 0) {
                    FilteredCallGraphStore.syncGraph.removeVertex(vertex);
                }
            }
        }
        vertices = CallGraphStore.syncGraph.vertexSet();
        if (vertices != null) {
            for (String vertex : vertices) {
                if (CallGraphStore.syncGraph.degreeOf(vertex) == 0) {
                    CallGraphStore.syncGraph.removeVertex(vertex);
                }
            }
        }
    }
}
