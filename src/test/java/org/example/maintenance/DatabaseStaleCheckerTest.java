/*
 * Tests DatabaseStaleChecker using release dates written directly into the maintenance table: one
 * old release, one from thirty days ago, and a coordinate that has no row.
 */
package org.example.maintenance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.PreparedStatement;
import java.time.LocalDate;
import java.util.Map;
import java.util.Set;

import org.apache.ibatis.session.SqlSession;
import org.example.analysis2.SessionManager;
import org.junit.jupiter.api.Test;

class DatabaseStaleCheckerTest {

    @Test
    void reportsOldReleasesAndKeepsUnknownOnesApart() throws Exception {
        String recent = LocalDate.now().minusDays(30).toString();
        try (SqlSession session = SessionManager.openSession();
             PreparedStatement insert = session.getConnection().prepareStatement("MERGE INTO maintenance VALUES (?, ?)")) {
            for (String[] row : new String[][]{{"old:lib:1.0", "2014-12-04"}, {"new:lib:2.0", recent}}) {
                insert.setString(1, row[0]);
                insert.setString(2, row[1]);
                insert.executeUpdate();
            }
            session.commit();
        }

        // 1095 days is the age threshold: the 2014 release is past it, while the one dated 30 days
        // back is not.
        DatabaseStaleChecker checker = new DatabaseStaleChecker(1095);
        Map<String, String> stale = checker.findStaleDependencies(Set.of("old:lib:1.0", "new:lib:2.0", "unknown:lib:3.0"));

        assertEquals(Set.of("old:lib:1.0"), stale.keySet());
        // The stored value begins with the release date followed by "@".
        assertTrue(stale.get("old:lib:1.0").startsWith("2014-12-04@"));
        // A coordinate with no row is neither reported as stale nor dropped; it goes into the
        // unknown set.
        assertEquals(Set.of("unknown:lib:3.0"), checker.getUnknownDependencies());

        checker.reportStale(stale);
        // reportStale adds to MavenStaleChecker's static staleDependencies, each entry starting
        // with the key and a space.
        assertTrue(MavenStaleChecker.staleDependencies.stream().anyMatch(s -> s.startsWith("old:lib:1.0 ")));
    }
}
