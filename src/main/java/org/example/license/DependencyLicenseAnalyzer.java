/*
 * Finds declared dependencies whose licenses conflict with the project's POM licenses. The
 * project's licenses become a list of conflicting license names, and declared dependencies become
 * GAV strings whose licenses are read from the third-party report. Dependencies whose licenses hit
 * that list are returned.
 */
package org.example.license;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.maven.model.License;
import org.apache.maven.model.Model;
import org.apache.maven.project.MavenProject;
import org.example.analysis2.DependencyModelUtils;

public class DependencyLicenseAnalyzer {
    private Set<String> filteredDependencies;

    public List<String> findConflictingDependencies(Model pomModel, DependencyModelUtils modelUtils, Set<String> declaredDependencies,
                                                     MavenProject project) {

        // Step 1: Classify the project's licenses
        List<License> projectLicenses = pomModel.getLicenses();
        LicenseMatcher licenseMatcher = new LicenseMatcher();
        // Must run before conflictingLicenses, otherwise every list is empty and nothing
        // conflicts.
        licenseMatcher.loadLicenseLists();

        List<String> mainProjectConflictLicenses = licenseMatcher.conflictingLicenses(projectLicenses);

        // Step 2: Load dependencies and their licenses
        ThirdPartyReportLocator locator = new ThirdPartyReportLocator();
        Set<String> gavs = modelUtils.toGavSet(declaredDependencies);
        filteredDependencies = gavs;
        Map<String, List<String>> dependencyLicenseMap =
                locator.loadDependencyLicenses(project,gavs);
        // Step 3: Find conflicts
        LicenseConflictDetector conflictDetector =
                new LicenseConflictDetector(mainProjectConflictLicenses, dependencyLicenseMap);
        return conflictDetector.findConflicts();
    }


    /**
     * Null until findConflictingDependencies has run, and after that it holds the GAV set from the
     * latest call.
     */
    public Set<String> getFilteredDependencies() {
        return filteredDependencies;
    }
}
