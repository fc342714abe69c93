/*
 * Draws TransitiveGraph.syncGraph as a top-to-bottom DOT diagram of boxed vertices, each labelled
 * with its own string. Each edge is styled with a hollow triangle at its source end and no
 * arrowhead at its target, the reverse of the usual arrow direction for a directed edge. A regular
 * file from an earlier run is replaced.
 */
package org.example.callgraph;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.apache.maven.project.MavenProject;
import org.jgrapht.graph.DefaultEdge;
import org.jgrapht.io.Attribute;
import org.jgrapht.io.ComponentAttributeProvider;
import org.jgrapht.io.DOTExporter;
import org.jgrapht.io.DefaultAttribute;
import org.jgrapht.io.ExportException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MultiModuleDotExporter {
    private static final Logger log = LoggerFactory.getLogger(MultiModuleDotExporter.class);


    /**
     * Writes TransitiveGraph.syncGraph to MultiModule.dot in the project base directory. Returns
     * true even when the export fails and is only logged.
     */
    public boolean export(MavenProject mavenProject) {

        ComponentAttributeProvider<String> attributeProvider = v -> {
            Map<String, Attribute> attributes = new HashMap<>();
            attributes.put("shape", DefaultAttribute.createAttribute("box"));
            return attributes;
        };

        ComponentAttributeProvider<DefaultEdge> edgeAttributeProvider = e -> {
            Map<String, Attribute> attributes = new HashMap<>();
            // dir both makes Graphviz draw both ends, which arrowtail and arrowhead then set: an
            // empty triangle at the tail, which is the source, and nothing at the head, which is
            // the target.
            attributes.put("dir", DefaultAttribute.createAttribute("both"));
            attributes.put("arrowtail", DefaultAttribute.createAttribute("empty"));
            attributes.put("arrowhead", DefaultAttribute.createAttribute("none"));
            return attributes;
        };
        // Vertex IDs are quoted so names with dots or colons are valid in DOT, while labels are
        // the plain strings.
        DOTExporter<String,DefaultEdge> exporter = new DOTExporter<>(v -> "\"" + v + "\"", v->v,null,attributeProvider,edgeAttributeProvider);
        exporter.putGraphAttribute("rankdir", "TB");

        // Create output file
        File f = new File(mavenProject.getBasedir()+File.separator+"MultiModule.dot");
        if(f.exists() && f.isFile()){
            f.delete();
        }
        try {
            exporter.exportGraph(TransitiveGraph.syncGraph, f);
        }catch (ExportException ignored){
            log.error("ExportException");
        }

        return true;
    }
}
