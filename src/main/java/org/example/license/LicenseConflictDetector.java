package org.example.license;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Detects conflicts between target licenses and third-party dependency licenses.
 */
public class LicenseConflictDetector {

    private static final Logger log = LoggerFactory.getLogger(LicenseConflictDetector.class);
    private List<String> projectConflictLicenses = new ArrayList<>();
    /**
     * Static, so conflicts from every detector instance build up in one set, which nothing in this
     * class clears.
     */
    public static Set<LicenseConflict> conflicts = new HashSet<>();
    private Map<String, List<String>> dependencyLicenses = new HashMap<>();


    public LicenseConflictDetector(List<String> targetConflicts, Map<String, List<String>> depLicenses) {
        this.projectConflictLicenses = targetConflicts;
        this.dependencyLicenses = depLicenses;
    }

    /**
     *      Checks each dependency's licenses against the licenses that conflict with the project,
     *      recording the first conflicting license of each dependency.
     * @return List of conflicting dependency names
     */
    public List<String> findConflicts() {
        List<String> dependencyHasConflict = new ArrayList<>();
        // Result order follows the iteration order of the supplied map.
        for (Map.Entry<String, List<String>> entry : dependencyLicenses.entrySet()) {
            List<String> licenses = entry.getValue();
            for (String license : licenses) {
                // Exact, case-sensitive comparison against the names loaded from the YAML lists,
                // unlike classifyLicense.
                if (projectConflictLicenses.contains(license)) {
                    conflicts.add(new LicenseConflict(entry.getKey(), license));
                    log.warn("conflicting License: {}\tdependency: {}", license, entry.getKey());
                    // The break below means each dependency is listed at most once.
                    dependencyHasConflict.add(entry.getKey());
                    break; // No need to check other licenses for this dependency
                }
            }
        }
        return dependencyHasConflict;
    }
}
