package org.example.analysis2;

import org.apache.maven.project.MavenProject;

public class RootProjectLocator {
    /**
     * Counts the projects in the chain, including the starting one: 1 with no parent, 3 for child,
     * parent and grandparent. It is never reset, so calling locateRoot again keeps adding to it.
     */
    private int depth = 1;
    private MavenProject rootProject;

    public void locateRoot(MavenProject currentProject) {
        if(currentProject.hasParent()) {
            MavenProject parent = currentProject.getParent();
            depth += 1;

            boolean hasParent = true;
            while (hasParent) {
                if(parent.hasParent()) {
                    parent = parent.getParent();
                    depth += 1;
                } else {
                    hasParent = false;
                }
            }
            // parent now has no parent of its own, so it is the topmost ancestor.
            rootProject = parent;
        } else {
            rootProject = currentProject;
        }
    }

    public int getDepth() {
        return depth;
    }

    public MavenProject getRootProject() {
        return rootProject;
    }
}
