/*
 * Prunes a POM's dependency tree in two steps that share state. collectExclusions walks a resolved
 * tree and records "parent%child" edges, both sides groupId:artifactId, that occur on non-included
 * nodes but not on included ones. applyExclusions turns each recorded edge into a
 * dependencyManagement entry when the child is in includedKeys but not excludedKeys; any other
 * edge becomes an exclusion on the parent dependency. versionOverrides is filled as a side effect
 * of subtractKeys and maps groupId:artifactId to the full coordinate used for
 * dependencyManagement. pendingKeys accumulates across calls, so collectExclusions runs before
 * applyExclusions on the same instance.
 */
package org.example.pom;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.maven.model.Dependency;
import org.apache.maven.model.DependencyManagement;
import org.apache.maven.model.Exclusion;
import org.apache.maven.model.Model;
import org.apache.maven.shared.dependency.tree.DependencyNode;
import org.example.analysis2.DependencyConverter;
import org.example.analysis2.DependencyModelUtils;

/**
 * 删除依赖树中部分节点的统一类
 */
public class PomRefactorer {
    private Set<String> pendingKeys = new HashSet<>();
    private Set<String> includedKeys;
    private Set<String> excludedKeys;

    private Map<String, String> versionOverrides = new HashMap<>();

    public PomRefactorer(Set<String> includedKeys, Set<String> excludedKeys) {
        this.includedKeys = includedKeys;
        this.excludedKeys = excludedKeys;
    }

    public void collectExclusions(DependencyNode node) {
        // The iterator covers the whole subtree; each node's dependency trail lists the
        // coordinates on the path from the root down to it.
        Iterator<DependencyNode> iter = node.iterator();
        Set<String> includedEdges = new HashSet<>();
        while (iter.hasNext()) {
            DependencyNode dependencyNode = iter.next();
            List<String> trails = dependencyNode.getArtifact().getDependencyTrail();
            if (trails != null) {
                // Starting at 1 skips the trail's first entry; every later entry, not only the
                // nearest parent, is paired with this node, so one edge is recorded per ancestor.
                for (int i = 1; i < trails.size(); i++) {
                    String parent = trails.get(i);
                    // Only groupId and artifactId are kept, e.g. org.a:lib:jar:1.0 gives
                    // org.a:lib.
                    String[] parentPhrases = parent.split(":");
                    String parentKey = parentPhrases[0] + ":" + parentPhrases[1];
                    String child = dependencyNode.getArtifact().getGroupId() + ":" + dependencyNode.getArtifact().getArtifactId();
                    if (dependencyNode.getState() == DependencyNode.INCLUDED) {
                        includedEdges.add(parentKey + "%" + child);
                    } else {
                        pendingKeys.add(parentKey + "%" + child);
                    }
                }
            }
        }
        // Edges also seen on an included node in this walk are dropped, so they never become
        // exclusions.
        pendingKeys.removeAll(includedEdges);

    }

    public Model applyExclusions(Model model, Map<String, Dependency> converted) {
        DependencyConverter converter = new DependencyConverter();

        DependencyModelUtils dependencyModelUtils = new DependencyModelUtils();
        // Computing manageable also fills versionOverrides, which the loop below reads.
        Set<String> manageable = subtractKeys(includedKeys, excludedKeys);

        Set<String> managedCoordinates = new HashSet<>();
        for (String each : pendingKeys) {
            String[] phrases = each.split("%");
            String parent = phrases[0];
            String child = phrases[1];
            // A child in manageable is kept and pinned through dependencyManagement; any other
            // child is excluded under its parent.
            if (isManaged(child, manageable)) {
                if (versionOverrides.containsKey(child)) {
                    //指定了特定版本加入dependencyManagement
                    String versionedChild = versionOverrides.get(child);
                    // Several parents can lead to the same child, and this set keeps one
                    // dependencyManagement entry per full coordinate.
                    if (managedCoordinates.add(versionedChild)) {
                        //去重
                        DependencyManagement dependencyManagement = model.getDependencyManagement();
                        // A new section is attached to the model only when converted holds the
                        // coordinate; otherwise it is dropped.
                        if (dependencyManagement == null) {
                            dependencyManagement = new DependencyManagement();
                        }
                        if (converted.containsKey(versionedChild)) {
                            dependencyManagement.addDependency(converted.get(versionedChild));
                            model.setDependencyManagement(dependencyManagement);
                        }
                    }
                }
            } else {
                //去除冗余依赖
                String[] childPhrases = child.split(":");
                // The parent dependency is rebuilt from its groupId:artifactId key and passed with
                // the exclusion to updateExclusion, whose returned model replaces the current one.
                Dependency dependency = converter.toDependency(parent);
                Exclusion exclusion = new Exclusion();
                exclusion.setGroupId(childPhrases[0]);
                exclusion.setArtifactId(childPhrases[1]);
                model = dependencyModelUtils.updateExclusion(model, dependency, exclusion, true);
            }

        }

        return model;
    }

    /**
     * Subtract one collection from another
     *
     * @param left 被减数
     * @param right 减数
     * @return 差集
     */
    public Set<String> subtractKeys(Set<String> left, Set<String> right) {
        // Only the left side records versionOverrides; e.g. left {org.a:lib:2.0} and right
        // {org.a:lib:1.0} both reduce to org.a:lib, so the result is empty, yet org.a:lib still
        // maps to org.a:lib:2.0.
        Set<String> minuends = toKeys(left, true);
        Set<String> subtrahends = toKeys(right, false);
        minuends.removeAll(subtrahends);
        return minuends;
    }

    /**
     * Each item needs at least one colon, or parts[1] throws ArrayIndexOutOfBoundsException; with
     * trackOverride, a later item with the same groupId:artifactId replaces the earlier override.
     */
    public Set<String> toKeys(Set<String> set, boolean trackOverride) {
        Set<String> keys = new HashSet<>();
        for (String item : set) {
            String[] parts = item.split(":");
            String key = parts[0] + ":" + parts[1];
            keys.add(key);
            if (trackOverride) {
                versionOverrides.put(key, item);
            }
        }
        return keys;
    }

    /**
     * 检查指定的key是在依赖管理中
     */
    public boolean isManaged(String key, Set<String> manageable) {
        return manageable.contains(key);
    }

    /**
     * Expects groupId:artifactId:version; extra parts are ignored, and fewer than three throw
     * ArrayIndexOutOfBoundsException.
     */
    public Dependency toDependency(String key) {
        Dependency dependency = new Dependency();
        String[] phrases = key.split(":");
        dependency.setGroupId(phrases[0]);
        dependency.setArtifactId(phrases[1]);
        dependency.setVersion(phrases[2]);
        return dependency;
    }

    /**
     * A *:* exclusion cuts off every transitive dependency of this one; the same object is changed
     * and returned.
     */
    public Dependency excludeAll(Dependency dependency) {
        Exclusion exclusion = new Exclusion();
        exclusion.setGroupId("*");
        exclusion.setArtifactId("*");
        dependency.addExclusion(exclusion);
        return dependency;
    }

}
