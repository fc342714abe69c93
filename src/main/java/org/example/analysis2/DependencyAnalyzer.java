/*
 * Collects the nodes of a Maven dependency tree, builds colon-separated keys for them in several
 * formats, maps those keys back to tree nodes and POM dependencies, and prunes nodes named in an
 * exclude list. collectNodes fills nodes and omittedKeys, and collectNodeKeys fills nodeMap, which
 * collectChildren needs before it can walk descendants into dependencyMap; matchArtifacts also
 * writes dependencyMap. removeExcludedNodes must run before filterExcluded, because only findChild
 * and recordKeys fill excludedKeys. The key formats differ (nodeKeyTyped keeps the type, nodeKey
 * and collectNodeKeys end with scope, simpleKey drops the classifier), so a key from one method is
 * only looked up in a collection built with the same format.
 */
package org.example.analysis2;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.maven.artifact.Artifact;
import org.apache.maven.model.Dependency;
import org.apache.maven.shared.dependency.tree.DependencyNode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 依赖分析器：负责收集依赖树节点、匹配依赖与产物映射、构建键集合，并移除排除列表中的依赖节点。
 */
public class DependencyAnalyzer {

    private static final Logger log = LoggerFactory.getLogger(DependencyAnalyzer.class);

    /** 依赖树中被包含的节点集合 */
    Set<DependencyNode> nodes = new HashSet<>();
    /** 依赖树中未被包含（被省略）的节点键集合 */
    Set<String> omittedKeys = new HashSet<>();
    /** 父子依赖记录（父节点键%子节点键） */
    Set<String> conflicts = new HashSet<>();
    /** 排除列表中匹配到的依赖及其子孙节点的键 */
    Set<String> excludedKeys = new HashSet<>();
    /** POM 依赖字典（key -> Dependency） */
    Map<String, Dependency> dependencyMap = new HashMap<>();
    /** 依赖树字典（key -> DependencyNode） */
    Map<String, DependencyNode> nodeMap = new HashMap<>();

    /**
     * 收集依赖树中所有需要分析的节点：被包含的节点加入集合，被省略的节点记录其键。
     *
     * @param root Maven 依赖树根节点
     */
    public Set<DependencyNode> collectNodes(DependencyNode root) {
        // 遍历根节点及其所有子孙节点
        Iterator<DependencyNode> iter = root.iterator();
        while (iter.hasNext()) {
            // The iterator visits the root and every descendant, so one pass covers the whole
            // tree.
            DependencyNode node = iter.next();
            Artifact artifact = node.getArtifact();
            // 跳过没有作用域信息的条目（通常是项目本身）
            if (artifact.getScope() == null) {
                continue;
            }
            if (!artifact.getVersion().equals(artifact.getBaseVersion())) {
                node.getArtifact().setVersion(artifact.getVersion());
            }
            // 被包含的节点收集到集合中，其余节点记录其键
            if (node.getState() == DependencyNode.INCLUDED) {
                nodes.add(node);
            } else {
                omittedKeys.add(nodeKeyTyped(node));
            }
        }
        // The field itself is returned, so repeated calls add to the same set rather than starting
        // fresh.
        return nodes;
    }

    /**
     * 找出键在给定集合中的节点，并记录其与依赖路径中第一层依赖的父子关系。
     *
     * @param nodes 依赖树收集到的节点集合
     * @param keySet 依赖键集合
     * @return 父子依赖记录集合
     */
    public Set<String> findConflicts(Set<DependencyNode> nodes, Set<String> keySet) {
        // Only nodes whose nodeKey (group:artifact:[classifier:]version:scope) is in keySet get a
        // record; all other nodes are skipped.
        for (DependencyNode node : nodes) {
            String childKey = nodeKey(node);
            if (keySet.contains(childKey)) {
                // 取依赖路径中的第一层依赖作为父节点，先按完整键匹配，再按 groupId:artifactId 匹配
                String parentKey = node.getArtifact().getDependencyTrail().get(1);
                DependencyNode parentNode = null;
                for (DependencyNode n : nodes) {
                    if (parentKey.equals(nodeKeyTyped(n))) {
                        parentNode = n;
                        break;
                    }
                }
                // When no node has exactly that typed key, for example trail "a:b:jar:2.0" against
                // a resolved "a:b:jar:2.1", matching falls back to group:artifact. The first hit
                // in set iteration order wins when several nodes share it.
                if (parentNode == null) {
                    String[] parentParts = parentKey.split(":");
                    String parentGroupArtifact = parentParts[0] + ":" + parentParts[1];
                    for (DependencyNode n : nodes) {
                        String[] nodeParts = nodeKeyTyped(n).split(":");
                        String nodeGroupArtifact = nodeParts[0] + ":" + nodeParts[1];
                        if (parentGroupArtifact.equals(nodeGroupArtifact)) {
                            parentNode = n;
                            break;
                        }
                    }
                }
                if (parentNode != null) {
                    String conflictParent = nodeKey(parentNode);
                    // A record looks like "a:b:2.0:compile%c:d:3.0:compile", with both sides in
                    // nodeKey format.
                    conflicts.add(conflictParent + "%" + childKey);
                }
            }
        }
        return conflicts;
    }

    /**
     * Builds group:artifact:type:[classifier:]version, the same shape Maven uses in dependency
     * trails, so findConflicts can compare trail entries with it. Snapshots use the base version
     * (for example 1.0-SNAPSHOT) rather than the resolved one.
     */
    private String nodeKeyTyped(DependencyNode node) {
        Artifact artifact = node.getArtifact();
        String classifier = "";
        if (artifact.hasClassifier()) {
            classifier = artifact.getClassifier() + ":";
        }
        String version;
        if (artifact.isSnapshot()) {
            version = artifact.getBaseVersion();
        } else {
            version = artifact.getVersion();
        }
        return node.getArtifact().getGroupId() + ":" +
                node.getArtifact().getArtifactId() + ":" +
                node.getArtifact().getType() + ":" +
                classifier +
                version;
    }

    /**
     * Looks up each POM dependency's resolved artifact by group:artifact:type and returns keys of
     * the form group:artifact:[classifier:]version:scope. Dependencies with no resolved match are
     * left out of the result and of dependencyMap.
     */
    public Set<String> matchArtifacts(Map<String, Artifact> indexedArtifacts, Set<Dependency> dependencies) {

        Set<String> resolvedValidDeps = new HashSet<>();

        for (Dependency dep : dependencies) {
            String depKey = dep.getGroupId() + ":" + dep.getArtifactId() + ":" + dep.getType();
            // The dependency's own classifier is not part of the lookup key, so a classified
            // dependency matches whichever artifact indexArtifacts kept for that
            // group:artifact:type.
            if (indexedArtifacts.containsKey(depKey)) {
                Artifact artifact = indexedArtifacts.get(depKey);
                if (artifact != null) {
                    String classifier = "";
                    if (artifact.hasClassifier()) {
                        classifier = artifact.getClassifier() + ":";
                    }
                    String version;
                    if (artifact.isSnapshot()) {
                        version = artifact.getBaseVersion();
                    } else {
                        version = artifact.getVersion();
                    }

                    StringBuilder builder = new StringBuilder();
                    builder.append(artifact.getGroupId())
                            .append(":")
                            .append(artifact.getArtifactId())
                            .append(":")
                            .append(classifier)
                            // 使用版本号
                            .append(version)
                            .append(":")
                            .append(artifact.getScope());
                    resolvedValidDeps.add(String.valueOf(builder));

                    // The caller's Dependency objects are changed in place, taking the resolved
                    // version and scope before they are stored.
                    dep.setVersion(version);            // 写入版本号
                    dep.setScope(artifact.getScope());  // 写入scope
                    dependencyMap.put(String.valueOf(builder), dep);
                }
            }
        }

        return resolvedValidDeps;
    }

    public Map<String, Artifact> indexArtifacts(Set<Artifact> resolvedArtifacts) {
        Map<String, Artifact> indexedArtifacts = new HashMap<>();
        for (Artifact artifact : resolvedArtifacts) {
            // The key carries no classifier or version, so two artifacts that differ only in these
            // collide. The one put later in set iteration order replaces the earlier one.
            String key = artifact.getGroupId() + ":" + artifact.getArtifactId() + ":" +
                    artifact.getType();

            indexedArtifacts.put(key, artifact);
        }
        return indexedArtifacts;
    }

    /**
     * Fills nodeMap as a side effect, and collectChildren depends on it, so this must run before
     * any collectChildren call.
     */
    public Set<String> collectNodeKeys(Set<DependencyNode> nodes) {
        Set<String> depKeys = new HashSet<>();
        for (DependencyNode node : nodes) {
            String artifactId;
            Artifact artifact = node.getArtifact();
            artifactId = artifact.getArtifactId();
            // 把 junit:junit-dep 与 junit:junit 合并为同一个键
            if ("junit:junit-dep".equals(artifact.getGroupId() + ":" + artifactId)) {
                artifactId = "junit";
            }
            String classifier = node.getArtifact().getClassifier();
            String classifierPart = "";
            if (classifier != null && !"".equals(classifier)) {
                classifierPart = classifier + ":";
            }
            String resolvedVersion = artifact.getVersion();
            String baseVersion = artifact.getBaseVersion();
            String version;
            // Unlike nodeKey, which uses the base version only for snapshots, this prefers any
            // non-empty base version and falls back to the resolved version when it is null or
            // empty.
            if (baseVersion != null && !"".equals(baseVersion)) {
                version = baseVersion;
            } else {
                version = resolvedVersion;
            }
            StringBuilder builder = new StringBuilder();
            builder.append(artifact.getGroupId())
                    .append(":")
                    .append(artifactId)
                    .append(":")
                    .append(classifierPart)
                    .append(version)
                    .append(":")
                    .append(artifact.getScope());
            depKeys.add(String.valueOf(builder));

            nodeMap.put(String.valueOf(builder), node);
        }
        return depKeys;
    }

    /**
     * Example: group org.a, artifact lib, classifier tests, version 1.0, scope test gives
     * "org.a:lib:tests:1.0:test"; without a classifier it is "org.a:lib:1.0:test". collectChildren
     * uses this key to look nodes up in nodeMap.
     */
    public String nodeKey(DependencyNode node) {
        Artifact artifact = node.getArtifact();
        String classifier = "";
        if (artifact.hasClassifier()) {
            classifier = artifact.getClassifier() + ":";
        }
        String version;
        if (artifact.isSnapshot()) {
            version = artifact.getBaseVersion();
        } else {
            version = artifact.getVersion();
        }
        return artifact.getGroupId() +
                ":" + artifact.getArtifactId() +
                ":" + classifier +
                version +
                ":" + artifact.getScope();
    }

    /**
     * Returns the live map, so callers see and can change the analyzer's own entries.
     */
    public Map<String, Dependency> getDependencyMap() {
        return dependencyMap;
    }

    /**
     * Gives group:artifact:[classifier:]version with the resolved version even for snapshots, and
     * no type or scope.
     */
    public static String artifactKey(Artifact artifact) {

        String classifier = artifact.getClassifier();
        String classifierPart = "";
        if (classifier != null && !"".equals(classifier)) {
            classifierPart = classifier + ":";
        }
        return artifact.getGroupId() + ":" + artifact.getArtifactId() + ":" + classifierPart + artifact.getVersion();
    }

    /**
     * Walks included children recursively and adds each to dependencyMap under its nodeKey. A
     * child is descended into only if its nodeKey is also in nodeMap. The result holds the
     * children and all their collected descendants.
     */
    public Set<DependencyNode> collectChildren(String nodeKey) {
        Set<DependencyNode> childNodes = new HashSet<>();
        // An unknown key yields an empty set; this is also how the recursion stops at nodes that
        // collectNodeKeys never recorded.
        if (!nodeMap.containsKey(nodeKey)) {
            return childNodes;
        }
        DependencyNode node = nodeMap.get(nodeKey);
        List<DependencyNode> children = node.getChildren();
        if (!children.isEmpty()) {
            for (DependencyNode n : children) {
                if (n.getState() == DependencyNode.INCLUDED) {
                    childNodes.add(n);

                    /**
                     * 创建dep，put到dependencyMap中
                     */
                    Dependency dep = new Dependency();
                    dep.setArtifactId(n.getArtifact().getArtifactId());
                    dep.setGroupId(n.getArtifact().getGroupId());
                    dep.setVersion(n.getArtifact().getVersion());
                    dep.setScope(n.getArtifact().getScope());
                    dep.setClassifier(n.getArtifact().getClassifier());
                    dependencyMap.put(nodeKey(n), dep);

                    // Recursing adds grandchildren and deeper descendants, so the result is flat
                    // and has no parent links.
                    childNodes.addAll(collectChildren(nodeKey(n)));
                }
            }
        }
        return childNodes;
    }


    /**
     * Expects at least four colon fields in the order group:artifact:version:scope, for example
     * "g:a:1.0:compile". Fewer fields throw ArrayIndexOutOfBoundsException, and a classifier field
     * would be read as the version.
     */
    public Dependency toDependency(String k) {
        String g = k.split(":")[0];
        String a = k.split(":")[1];
        String v = k.split(":")[2];
        String s = k.split(":")[3];
        Dependency dep = new Dependency();
        dep.setGroupId(g);
        dep.setArtifactId(a);
        dep.setVersion(v);
        dep.setScope(s);
        return dep;
    }

    /**
     * Whole 1024-byte steps with the fraction truncated: 512 gives " (512 B)", 1536 gives
     * 1536/1024 = 1 and " (1 KB)", and 3145728 gives 3145728/1048576 = 3 and " (3 M)". A negative
     * size takes the byte branch.
     */
    public String formatSize(long size) {
        String unit = null;
        double value = 0;

        if (size < 1024L) {
            unit = " B";
            value = size;
        } else if (size >= 1024L && size < Math.pow(1024, 2)) {
            unit = " KB";
            value = size / (1024L);
        } else if (size >= Math.pow(1024, 2)) {
            unit = " M";
            value = size / Math.pow(1024, 2);
        }
        return " " + "(" + ((int) value) + unit + ")";
    }

    public Map<String, DependencyNode> getNodeMap() {
        return nodeMap;
    }

    /**
     * 遍历排除列表中的依赖，从其父节点删除匹配到的节点
     */
    public DependencyNode removeExcludedNodes(DependencyNode root) {
        ExcludeListLoader excludeListLoader = new ExcludeListLoader();
        // The loaded entries are compared with simpleKey strings, so only entries of the form
        // group:artifact:version:scope can match.
        Set<String> excludedDependencies = excludeListLoader.loadExcludedDependencies();
        // For each excluded key, findChild also records the matched node and its descendants in
        // excludedKeys before removeChild is called on the node's parent.
        for (String key : excludedDependencies) {
            Optional<DependencyNode> dependencyNode = findChild(root, key);
            // Only the first match per entry is detached. The match is always found among some
            // node's children, so getParent refers to the node it is removed from.
            dependencyNode.ifPresent(node -> node.getParent().removeChild(node));
        }
        // The same root object is returned after its subtree has been changed in place.
        return root;
    }

    /**
     * Format group:artifact:version:scope, without type or classifier. The exclude list and
     * excludedKeys use this format.
     */
    public String simpleKey(DependencyNode node) {
        Artifact artifact = node.getArtifact();
        return artifact.getGroupId() + ":" + artifact.getArtifactId() + ":" + artifact.getVersion() + ":" + artifact.getScope();
    }

    /**
     * Only the children of each visited node are compared, so the starting node itself is never
     * matched. The search stops at the first match in iterator order.
     */
    public Optional<DependencyNode> findChild(DependencyNode node, String excludeDependency) {
        Iterator<DependencyNode> iterator = node.iterator();
        while (iterator.hasNext()) {
            DependencyNode next = iterator.next();
            List<DependencyNode> children = next.getChildren();
            for (DependencyNode d : children) {

                String key = simpleKey(d);

                if (excludeDependency.equals(key)) {
                    // Recording the keys before returning means excludedKeys covers the whole
                    // matched subtree even though only the top node is detached later.
                    recordKeys(d);
                    return Optional.of(d);
                }
            }
        }
        return Optional.empty();
    }

    /**
     * 记录排除列表中匹配到的依赖及其所有子孙节点的键，后续用于过滤。
     */
    public void recordKeys(DependencyNode node) {
        excludedKeys.add(simpleKey(node));
        // Walking the node and all its descendants and adding each one's children covers every
        // node below the match, together with the match added just above.
        Iterator<DependencyNode> iterator = node.iterator();
        while (iterator.hasNext()) {
            DependencyNode next = iterator.next();
            List<DependencyNode> children = next.getChildren();
            for (DependencyNode d : children) {
                excludedKeys.add(simpleKey(d));
            }
        }
    }

    /**
     * excludedKeys is filled only through removeExcludedNodes and findChild. Without that step
     * first, every artifact is returned.
     */
    public Set<Artifact> filterExcluded(Set<Artifact> indexedArtifacts) {
        Set<Artifact> keptArtifacts = new HashSet<>();
        for (Artifact artifact : indexedArtifacts) {
            // An artifact is kept unless its ArtifactKeys.keyOf string is one of the recorded
            // excluded keys.
            String key = ArtifactKeys.keyOf(artifact);
            if (!excludedKeys.contains(key)) {
                keptArtifacts.add(artifact);
            }
        }
        return keptArtifacts;
    }

    /**
     * Returns the live set that collectNodes fills.
     */
    public Set<String> getOmittedKeys() {
        return omittedKeys;
    }
}
