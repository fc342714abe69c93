/*
 * Tests DependencyResolver against the database that SessionManager opens, with one dependency
 * that has a stored row and one that has none. Loading must add the stored classes to
 * ProjectDependencyAnalyzer.classesToKeep. Querying must return the stored related entries, and
 * the node without a row is passed over.
 */
package org.example.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.ibatis.session.SqlSession;
import org.apache.maven.artifact.DefaultArtifact;
import org.apache.maven.artifact.handler.DefaultArtifactHandler;
import org.apache.maven.shared.dependency.tree.DependencyNode;
import org.example.analysis.ProjectDependencyAnalyzer;
import org.example.analysis2.SessionManager;
import org.example.cache.mapper.DependencyMapper;
import org.junit.jupiter.api.Test;

class DependencyResolverTest {

    private static DependencyNode node(String group, String artifact, String version) {
        return new DependencyNode(new DefaultArtifact(group, artifact, version, "compile", "jar", null,
                new DefaultArtifactHandler("jar")));
    }

    @Test
    void readsStoredClassesAndRelatedEntriesAndSkipsMissingRows() {
        DependencyResolver resolver = new DependencyResolver();
        DependencyNode stored = node("cached", "lib", "1.0");
        DependencyNode missing = node("absent", "lib", "1.0");
        try (SqlSession session = SessionManager.openSession()) {
            DependencyMapper mapper = session.getMapper(DependencyMapper.class);
            String key = resolver.buildKey(stored);
            // A row is inserted only when none exists for the key, so the test can run again on a
            // database that already holds it.
            if (mapper.selectDependencies(key) == null) {
                // After the key come JSON array strings: the classes, the parents (empty, as 347
                // confirms), and the entries that queryDependencies returns, each of which is
                // itself a bracketed list.
                mapper.insertRecord(key, "[\"cached.Alpha\",\"cached.Beta\"]", "[]", "[\"[cached.Alpha,cached.Beta]\"]");
                session.commit();
            }
            assertEquals("[]", mapper.selectParents(key));
        }

        // The LinkedHashSet puts the missing node first, so a lookup that finds no row must not
        // stop the stored node from being read.
        Set<DependencyNode> nodes = new LinkedHashSet<>(List.of(missing, stored));
        resolver.loadDependencies(nodes);
        assertTrue(ProjectDependencyAnalyzer.classesToKeep.containsAll(List.of("cached.Alpha", "cached.Beta")));

        assertEquals(Set.of("[cached.Alpha,cached.Beta]"), resolver.queryDependencies(nodes));
    }
}
