/*
 * Writes the project's coordinates, and its parent's when it has one, into the Properties object
 * from the project and returns that same object.
 */
package org.example.analysis2;

import java.util.Properties;

import org.apache.maven.project.MavenProject;

public class PropertyPopulator {

    public Properties populateProperties(MavenProject project) {
        Properties properties = project.getProperties();
        properties.setProperty("project.version", project.getVersion());
        properties.setProperty("project.groupId", project.getGroupId());
        properties.setProperty("project.artifactId", project.getArtifactId());
        // The parent entries are written only when a parent exists; otherwise any values already
        // there are left unchanged.
        if (project.hasParent()) {
            properties.setProperty("project.parent.version", project.getParent().getVersion());
            properties.setProperty("project.parent.groupId", project.getParent().getGroupId());
            properties.setProperty("project.parent.artifactId", project.getParent().getArtifactId());
        }
        return properties;
    }


}
