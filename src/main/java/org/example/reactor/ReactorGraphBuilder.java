package org.example.reactor;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.maven.execution.ProjectDependencyGraph;
import org.apache.maven.project.MavenProject;
import org.example.analysis2.ProjectContext;
import org.example.callgraph.TransitiveGraph;

/**
 * Builder for creating the reactor graph based on MavenProject dependencies.
 */
public class ReactorGraphBuilder {
    private final ProjectDependencyGraph dependencyGraph;
    private final List<MavenProject> projects;

    /**
     * Reads reactor state from ProjectContext once, so the context must be populated before
     * construction.
     */
    public ReactorGraphBuilder() {
        this.dependencyGraph = ProjectContext.getInstance().getProjectDependencyGraph();
        this.projects = ProjectContext.getInstance().getReactorProjects();
    }

    /**
     * Builds the reactor graph by adding nodes and edges based on project dependencies.
     */
    public void linkProjects() {
        // Add parent-child edges
        for (MavenProject project : projects) {
            MavenProject parent = project.getParent();
            if (parent != null) {
                // Vertices are keyed by Artifact.toString(), the same key projectsByArtifact uses,
                // so graph vertices and map keys line up.
                TransitiveGraph.addEdge(parent.getArtifact().toString(), project.getArtifact().toString());
            }
        }

        // Add downstream dependency edges
        for (MavenProject project : projects) {
            // false limits this to direct downstream projects; edges run from a project to the
            // projects that depend on it.
            List<MavenProject> downstreamProjects = dependencyGraph.getDownstreamProjects(project, false);
            if (!downstreamProjects.isEmpty()) {
                for (MavenProject dependency : downstreamProjects) {
                    TransitiveGraph.addEdge(project.getArtifact().toString(), dependency.getArtifact().toString());
                }
            }
        }
    }

    /**
     * Maps artifacts to their corresponding MavenProject for easy lookup.
     *
     * @return Map of artifact string to MavenProject
     */
    public Map<String, MavenProject> projectsByArtifact() {
        Map<String, MavenProject> artifactToProject = new HashMap<>();
        for (MavenProject project : projects) {
            // If two projects share an artifact string, the later one replaces the earlier.
            artifactToProject.put(project.getArtifact().toString(), project);
        }
        return artifactToProject;
    }
}
