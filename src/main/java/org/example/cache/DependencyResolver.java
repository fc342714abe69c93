/*
 * Reads cached per-artifact data from a database through MyBatis and feeds it into shared analysis
 * state. Each dependency-tree node is looked up by JarExtractor.md5Hex of its
 * groupId:artifactId:version. loadDependencies adds each stored list to
 * ProjectDependencyAnalyzer.classesToKeep, while queryDependencies gathers the stored related
 * strings into one returned set. registerPairs and registerPair parse bracketed "a,b" strings and
 * add each pair to InheritanceGraph.
 */
package org.example.cache;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.ibatis.session.SqlSession;
import org.apache.maven.artifact.Artifact;
import org.apache.maven.shared.dependency.tree.DependencyNode;
import org.example.analysis.ProjectDependencyAnalyzer;
import org.example.analysis2.JarExtractor;
import org.example.analysis2.SessionManager;
import org.example.cache.mapper.DependencyMapper;
import org.example.callgraph.InheritanceGraph;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DependencyResolver {
    private final static Logger log = LoggerFactory.getLogger(DependencyResolver.class);

    /**
     * Opens and closes one session per node. Each stored list is added to the shared static
     * classesToKeep set; a node without a row (null) is skipped.
     */
    public void loadDependencies(Set<DependencyNode> nodes) {
        ObjectMapper objectMapper = new ObjectMapper();
        for (DependencyNode node : nodes) {
            String key = buildKey(node);
            SqlSession session = SessionManager.openSession();
            DependencyMapper dependencyMapper = session.getMapper(DependencyMapper.class);
            String dependencies = dependencyMapper.selectDependencies(key);
            try {
                if (dependencies != null) {
                    // The stored value is a JSON array read as a List, e.g. ["a.B","c.D"] adds two
                    // entries.
                    List<String> deps = objectMapper.readValue(dependencies, List.class);
                    ProjectDependencyAnalyzer.classesToKeep.addAll(deps);
                }
                // Commit also runs when no row matched; after a parse error the commit is skipped,
                // but finally still closes the session.
                session.commit();
            } catch (JsonProcessingException e) {
                // Only the exception type is logged; that node's entries are dropped and the loop
                // moves on.
                log.error("JsonProcessingException");
            } finally {
                SessionManager.closeSession(session);
            }
        }
    }

    /**
     * Classifier and type are not part of the key, so e.g. org.x:lib:1.0 with or without a
     * classifier hashes to the same row.
     */
    public String buildKey(DependencyNode node) {
        Artifact artifact = node.getArtifact();
        String gId = artifact.getGroupId();
        String aId = artifact.getArtifactId();
        String ver = artifact.getVersion();
        String key = gId + ":" + aId + ":" + ver;
        JarExtractor jarExtractor = new JarExtractor();
        return jarExtractor.md5Hex(key);
    }


    public Set<String> queryDependencies(Set<DependencyNode> nodes) {
        // Wrapped as a synchronized set, so callers may share the returned set across threads.
        Set<String> relatedInfos = Collections.synchronizedSet(new HashSet<>());

        ObjectMapper objectMapper = new ObjectMapper();

        // One session serves every node here, unlike loadDependencies, which opens one per node;
        // it is closed once after the loop.
        SqlSession session = SessionManager.openSession();
        DependencyMapper dependencyMapper = session.getMapper(DependencyMapper.class);

        for (DependencyNode node : nodes) {
            String key = buildKey(node);

            String dependencies = dependencyMapper.selectRelated(key);
            session.commit();
            if (dependencies != null) {
                try {
                    // Read as a Set, so entries repeated across nodes collapse into one.
                    Set<String> deps = objectMapper.readValue(dependencies, Set.class);
                    relatedInfos.addAll(deps);
                } catch (JsonProcessingException e) {
                    log.error("JsonProcessingException");
                }
            }
        }
        SessionManager.closeSession(session);
        return relatedInfos;
    }

    public void registerPairs(Set<String> pairs) {
        for (String pair : pairs) {
            // The first and last characters are dropped and the rest split on commas; the first
            // part is passed as addInheritance's first argument, e.g. "[a.Sub,a.Base]" gives
            // ("a.Sub", "a.Base").
            pair = pair.substring(1, pair.length() - 1);
            String[] pairArr = pair.split(",");
            InheritanceGraph.addInheritance(pairArr[0], pairArr[1]);
        }
    }

    /**
     * Same parsing as registerPairs, for one string.
     */
    public void registerPair(String pair) {
        pair = pair.substring(1, pair.length() - 1);
        String[] pairArr = pair.split(",");
        InheritanceGraph.addInheritance(pairArr[0], pairArr[1]);

    }
}
