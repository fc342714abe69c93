/*
 * Runs the licence checks end to end on a small report. ThirdPartyReportParser maps each
 * group:artifact:version to the licence names on its line. LicenseMatcher gives the licences that
 * conflict with a project licence. LicenseConflictDetector returns the dependencies whose licences
 * are in that list.
 */
package org.example.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.maven.model.License;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LicenseConflictTest {

    private static List<License> licenses(String name) {
        License license = new License();
        license.setName(name);
        return List.of(license);
    }

    @Test
    void flagsADependencyWhoseLicenceConflictsWithTheProjects(@TempDir Path dir) throws Exception {
        Path report = dir.resolve("THIRD-PARTY.txt");
        // Each dependency line starts with its licences in parentheses, then a name, then the
        // coordinates and a URL in parentheses; the dual line carries two licences.
        Files.writeString(report, String.join("\n",
                "",
                "Lists of 3 third-party dependencies.",
                "     (Eclipse Public License 1.0) JUnit (junit:junit:4.12 - http://junit.org)",
                "     (New BSD License) Hamcrest Core (org.hamcrest:hamcrest-core:1.3 - https://github.com/hamcrest/JavaHamcrest/hamcrest-core)",
                "     (Apache-2.0) (MIT License) Dual (g:dual:1.0 - https://example.org)",
                ""));
        Map<String, List<String>> byGav = new ThirdPartyReportParser().parseReport(report.toString(),
                Set.of("junit:junit:4.12", "org.hamcrest:hamcrest-core:1.3", "g:dual:1.0"));
        // Both bracketed licence names are kept, in the order they appear on the line.
        assertEquals(List.of("Apache-2.0", "MIT License"), byGav.get("g:dual:1.0"));

        LicenseMatcher matcher = new LicenseMatcher();
        matcher.loadLicenseLists();
        List<String> apacheConflicts = matcher.conflictingLicenses(licenses("The Apache Software License, Version 2.0"));
        assertEquals(List.of("junit:junit:4.12"), new LicenseConflictDetector(apacheConflicts, byGav).findConflicts());
        // The detector also records each coordinate with its conflicting licence in the static
        // conflicts set.
        assertTrue(LicenseConflictDetector.conflicts.contains(new LicenseConflict("junit:junit:4.12", "Eclipse Public License 1.0")));

        List<String> eplConflicts = matcher.conflictingLicenses(licenses("Eclipse Public License 1.0"));
        // Set.copyOf drops the list's order, which is not checked; g:dual counts as conflicting
        // even though it carries two licences.
        assertEquals(Set.of("org.hamcrest:hamcrest-core:1.3", "g:dual:1.0"),
                Set.copyOf(new LicenseConflictDetector(eplConflicts, byGav).findConflicts()));

        // A project licence the matcher does not recognise gives no conflicting licences at all.
        assertTrue(matcher.conflictingLicenses(licenses("Some Licence Nobody Knows")).isEmpty());
    }
}
