/*
 * Exports the inheritance graph as SpringClass.dot, each vertex a box with the quoted string as
 * its ID and the raw string as its label, laid out left to right. Unlike the exporters that only
 * log a failure, this one logs the ExportException with its stack trace and reports the failure to
 * the caller.
 */
package org.example.callgraph;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.apache.maven.project.MavenProject;
import org.jgrapht.graph.DefaultEdge;
import org.jgrapht.io.Attribute;
import org.jgrapht.io.ComponentAttributeProvider;
import org.jgrapht.io.ComponentNameProvider;
import org.jgrapht.io.DOTExporter;
import org.jgrapht.io.DefaultAttribute;
import org.jgrapht.io.ExportException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SpringClassDotExporter {
    private static final Logger log = LoggerFactory.getLogger(SpringClassDotExporter.class);


    /**
     * Writes InheritanceGraph's graph to SpringClass.dot in the project base directory. Returns
     * false when the export fails.
     */
    public boolean export(MavenProject mavenProject) {

        // Quoting keeps class names with dots valid as DOT IDs.
        ComponentNameProvider<String> vertexIDProvider =  v -> "\"" + v + "\"";
        ComponentNameProvider<String> nameProvider = v -> v;
        ComponentAttributeProvider<String> attributeProvider = v -> {
            Map<String, Attribute> attributes = new HashMap<>();
            attributes.put("shape", DefaultAttribute.createAttribute("box"));
            return attributes;
        };

        DOTExporter<String,DefaultEdge> exporter = new DOTExporter<>(vertexIDProvider, nameProvider,null,attributeProvider,null);
        exporter.putGraphAttribute("rankdir", "LR");

        // Create output file
        File f = new File(mavenProject.getBasedir()+File.separator+"SpringClass.dot");
        // Only a regular file left from an earlier run is removed; a directory of that name is
        // left alone.
        if(f.exists() && f.isFile()){
            f.delete();
        }
        try {
            exporter.exportGraph(InheritanceGraph.getGraph(), f);
        }catch (ExportException e){
            log.error("ExportException", e);
            return false;
        }

        return true;
    }
}
