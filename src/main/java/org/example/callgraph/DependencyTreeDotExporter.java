/*
 * Turns a Maven dependency tree into TreeCallGraph.dot under dotDir. collectEdges walks the tree
 * recursively and passes each parent-child pair to DependencyGraph. It also records, in instance
 * sets, each child with a nonzero state and that child's edge, sorted by state 1, 2 or 3. export
 * runs the walk first because the attribute providers read those sets while the file is written.
 */
package org.example.callgraph;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.apache.maven.shared.dependency.tree.DependencyNode;
import org.jgrapht.graph.DefaultEdge;
import org.jgrapht.io.Attribute;
import org.jgrapht.io.ComponentAttributeProvider;
import org.jgrapht.io.ComponentNameProvider;
import org.jgrapht.io.DOTExporter;
import org.jgrapht.io.DefaultAttribute;
import org.jgrapht.io.ExportException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DependencyTreeDotExporter {
    private static final Logger log = LoggerFactory.getLogger(DependencyTreeDotExporter.class);
    /**
     * Each entry is the first line of a child's toString(), which the vertex provider compares
     * against whole vertex strings.
     */
    Set<String> omittedNodes = new HashSet<>();
    /**
     * Edge keys take the "(source : target)" form that DefaultEdge.toString() produces, so the
     * edge provider can match them by string.
     */
    Set<String> cyclicEdges = new HashSet<>();
    Set<String> duplicateEdges = new HashSet<>();
    Set<String> omittedEdges = new HashSet<>();
    private static LinkedHashSet<DependencyNode> visitedNodes = new LinkedHashSet<>();

    public void collectEdges(DependencyNode dependencyNode)  {
        String newLine = System.lineSeparator();
        if (dependencyNode.hasChildren()) {
            // Children are copied into a HashSet, so siblings are visited in hash order, not their
            // declared order.
            Set<DependencyNode> sub = new HashSet<>(dependencyNode.getChildren());
            for (DependencyNode dn : sub) {
                if(dn.getState() > 0){
                    omittedNodes.add(dn.toString().split(newLine)[0]);
                }
                if(dn.getState() == 1){
                    cyclicEdges.add("(" + dn.getParent().toString().split(newLine)[0] + " : " + dn.toString().split(newLine)[0] + ")");
                }
                if(dn.getState() == 2){
                    duplicateEdges.add("(" + dn.getParent().toString().split(newLine)[0] + " : " + dn.toString().split(newLine)[0] + ")");
                }
                if(dn.getState() == 3){
                    omittedEdges.add("(" + dn.getParent().toString().split(newLine)[0] + " : " + dn.toString().split(newLine)[0] + ")");
                }
                // Every child's edge is recorded whatever its state, and recursion enters every
                // child, so the whole tree is covered depth first. The sets are never reset, so a
                // second call on the same instance adds to earlier results.
                DependencyGraph.addDependencyEdge(dependencyNode,dn);
                collectEdges(dn);
            }
        }
    }

    public boolean export(String dotDir, DependencyNode dependencyNode, Set<String> bloatedKeys) {
        //add an additional wrapper vertex named "node"
        DependencyGraph.getGraph().addVertex("node");
        collectEdges(dependencyNode);

        HashSet<String> remainedOmittedNodes = new HashSet<>(omittedNodes);


        ComponentNameProvider<String> vertexIDProvider = v -> {
            if("node".equals(v)){
                return "node";
            }else{
                return  "\"" + v + "\"";}};
        ComponentAttributeProvider<String> vertexAttributeProvider = v -> {
            Map<String, Attribute> attributes = new HashMap<>();
            if("node".equals(v)){
                attributes.put("shape", DefaultAttribute.createAttribute("box"));
            }else{

                //highlight the vertex if needed
                String shortformOfV = v.split(" ")[0].replaceAll(":jar","");
                if(!bloatedKeys.isEmpty() && bloatedKeys.contains(shortformOfV)){
                    attributes.put("style", DefaultAttribute.createAttribute("filled"));
                    attributes.put("color", DefaultAttribute.createAttribute("red"));
                }

                //highlight the vertex (if its "state" is >0)
                if(!remainedOmittedNodes.isEmpty() && remainedOmittedNodes.contains(v))
                {
                    attributes.put("style", DefaultAttribute.createAttribute("filled"));
                }


            }
            return attributes;
        };

        // The three checks set identical attributes, so an edge found in several sets looks the
        // same as one found in a single set.
        ComponentAttributeProvider<DefaultEdge> edgeAttributeProvider = e -> {
            Map<String, Attribute> attributes = new HashMap<>();
            if(!cyclicEdges.isEmpty() && cyclicEdges.contains(e.toString())){
                attributes.put("fontcolor", DefaultAttribute.createAttribute("red"));
                attributes.put("fontname", DefaultAttribute.createAttribute("times-bold"));
                attributes.put("style", DefaultAttribute.createAttribute("dotted"));
                attributes.put("color", DefaultAttribute.createAttribute("red"));
            }

            if(!duplicateEdges.isEmpty() && duplicateEdges.contains(e.toString())){
                attributes.put("fontcolor", DefaultAttribute.createAttribute("red"));
                attributes.put("fontname", DefaultAttribute.createAttribute("times-bold"));
                attributes.put("style", DefaultAttribute.createAttribute("dotted"));
                attributes.put("color", DefaultAttribute.createAttribute("red"));
            }

            if(!omittedEdges.isEmpty() && omittedEdges.contains(e.toString())){
                attributes.put("fontcolor", DefaultAttribute.createAttribute("red"));
                attributes.put("fontname", DefaultAttribute.createAttribute("times-bold"));
                attributes.put("style", DefaultAttribute.createAttribute("dotted"));
                attributes.put("color", DefaultAttribute.createAttribute("red"));
            }

            return attributes;
        };

        // No label provider is given, so Graphviz shows each vertex's ID as its text.
        DOTExporter<String,DefaultEdge> exporter = new DOTExporter<>(vertexIDProvider, null,null,vertexAttributeProvider,edgeAttributeProvider);
        exporter.putGraphAttribute("rankdir", "LR");

        // Create output file
        File f = new File(dotDir+"TreeCallGraph.dot");
        if(f.exists() && f.isFile()){
            f.delete();
        }
        try {
            exporter.exportGraph(DependencyGraph.getGraph(), f);
        }catch (ExportException ignored){
            log.error("ExportException");
        }

        return true;
    }

}
