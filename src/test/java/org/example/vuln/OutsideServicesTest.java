/*
 * Tests DependencyScanner and MavenStaleChecker against the HTTPS services whose base URLs come
 * from slimming.osv.url and slimming.search.url. The expected ids and dates are the answers those
 * services give for these coordinates.
 */
package org.example.vuln;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import java.util.Set;

import org.example.maintenance.MavenStaleChecker;
import org.junit.jupiter.api.Test;

/**
 * Asks the services that stubs/with-services.sh points the slimming.*.url properties at.
 */
class OutsideServicesTest {

    @Test
    void findsKnownVulnerabilitiesByGroupArtifactVersion() {
        DependencyScanner scanner = new DependencyScanner();
        // commons-lang3 3.18.0 and nobody:knows are missing from the expected map because
        // findVulnerable keeps only coordinates that have at least one advisory id.
        Map<String, String> vulnerable = scanner.findVulnerable(Set.of("junit:junit:4.12", "commons-io:commons-io:2.6",
                "org.apache.commons:commons-lang3:3.18.0", "nobody:knows:1.0"));
        assertEquals(Map.of("junit:junit:4.12", "CVE-2020-15250",
                "commons-io:commons-io:2.6", "CVE-2021-29425, CVE-2024-47554"), vulnerable);

        scanner.buildBloatedReport(vulnerable);
        // buildBloatedReport stores "key (**_ids_**)", so an entry begins with the key and a
        // space.
        assertTrue(DependencyScanner.bloatedDependencies.stream().anyMatch(s -> s.startsWith("junit:junit:4.12 ") && s.contains("CVE-2020-15250")));
    }

    @Test
    void reportsReleasesPastTheThresholdAndKeepsUnknownOnesApart() {
        MavenStaleChecker checker = new MavenStaleChecker(1095);
        Map<String, String> stale = checker.findStaleDependencies(Set.of("commons-io:commons-io:2.6",
                "org.apache.commons:commons-lang3:3.18.0", "nobody:knows:1.0"));
        assertEquals(Set.of("commons-io:commons-io:2.6"), stale.keySet());
        // The value begins with the release date, as year-month-day, followed by "@".
        assertTrue(stale.get("commons-io:commons-io:2.6").startsWith("2017-10-15@"));
        assertEquals(Set.of("nobody:knows:1.0"), checker.getUnknownDependencies());

        // A service that answers with an error status leaves the dependency unknown.
        String url = System.getProperty("slimming.search.url");
        // Appending /missing sends every search to a path the service does not handle.
        System.setProperty("slimming.search.url", url + "/missing");
        try {
            // A new checker is built so that its unknown set holds only the coordinate from this
            // call.
            MavenStaleChecker failing = new MavenStaleChecker(1095);
            assertEquals(Map.of(), failing.findStaleDependencies(Set.of("commons-io:commons-io:2.6")));
            assertEquals(Set.of("commons-io:commons-io:2.6"), failing.getUnknownDependencies());
        } finally {
            // The finally block restores the property so that later tests reach the working path
            // again.
            System.setProperty("slimming.search.url", url);
        }
    }
}
