/*
 * Exports InheritanceGraph's graph to ClassCallGraph.dot under dotDir, drawing as red filled boxes
 * the classes of the artifacts named by the bloated keys. export resolves each key through
 * artifactPaths to an artifact path, then through ProjectLoader.classNamesBySource to its class
 * names. The vertex providers then tag each class with its artifact from classArtifacts, or
 * HostProject when it has none. highlightedClasses is an instance field, so repeated calls on one
 * object keep earlier highlights.
 */
package org.example.callgraph;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.example.loader.ProjectLoader;
import org.example.analysis2.DependencyModelUtils;
import org.jgrapht.graph.DefaultEdge;
import org.jgrapht.io.Attribute;
import org.jgrapht.io.ComponentAttributeProvider;
import org.jgrapht.io.ComponentNameProvider;
import org.jgrapht.io.DOTExporter;
import org.jgrapht.io.DefaultAttribute;
import org.jgrapht.io.ExportException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClassCallGraphDotExporter {
    private static final Logger log = LoggerFactory.getLogger(ClassCallGraphDotExporter.class);
    Set<String>  highlightedClasses = new HashSet<>();
    DependencyModelUtils modelUtils = new DependencyModelUtils();

    public boolean export(String dotDir, Set<String> bloatedKeys, Map<String, String> artifactPaths, Map<String, String> classArtifacts) {

        for(String bloatedKey: bloatedKeys){
            //get && map artifact
            Set<String> classes = new HashSet<>(ProjectLoader.classNamesBySource.get(artifactPaths.get(modelUtils.stripLastSegment(bloatedKey))));
            highlightedClasses.addAll(classes);
        }



        ComponentAttributeProvider<String> vertexAttributeProvider = v -> {
            Map<String, Attribute> attributes = new HashMap<>();
            attributes.put("shape", DefaultAttribute.createAttribute("box"));
            if (!highlightedClasses.isEmpty() && highlightedClasses.contains(v)) {
                attributes.put("style", DefaultAttribute.createAttribute("filled"));
                attributes.put("color", DefaultAttribute.createAttribute("red"));
            }
            return attributes;
        };

        // The package label is part of the ID. For example, a.B with no entry in
        // classArtifacts becomes "a.B(PACK:HostProject)".
        ComponentNameProvider<String> vertexIDProvider =  v -> {
                    String packName = "HostProject";
                    if(classArtifacts.get(v) != null){
                        packName = classArtifacts.get(v);
                    }
                    return  "\"" + v + "(PACK:" + packName + ")" + "\"";
                };
        ComponentNameProvider<String> nameProvider = v -> {
            String packName = "HostProject";
            if(classArtifacts.get(v) != null){
                packName = classArtifacts.get(v);

            }
            // The label sets the class name and its package tag on two lines, because DOT reads
            // the two characters \n inside a label as a line break. For example, an unmapped a.B
            // shows as a.B above (PACK:HostProject).
            return v +"\\n" + "(PACK:" + packName + ")";};
        DOTExporter<String,DefaultEdge> exporter = new DOTExporter<>(vertexIDProvider, nameProvider,null,vertexAttributeProvider,null);
        exporter.putGraphAttribute("rankdir", "LR");

        // Create output file
        File f = new File(dotDir+"ClassCallGraph.dot");
        if(f.exists() && f.isFile()){
            f.delete();
        }
        try {
            exporter.exportGraph(InheritanceGraph.getGraph(), f);
        }catch (ExportException ignored){
            log.error("ExportException");
        }

        return true;
    }
}
