package org.example.license;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.type.CollectionType;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.maven.model.License;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * LicenseMatcher is responsible for classifying licenses and finding conflicts.
 */
public class LicenseMatcher {

    private static final Logger log = LoggerFactory.getLogger(LicenseMatcher.class);

    // Labels for license categories
    public final String compatibleLabel = "compatibleWithGPL";
    /**
     * These labels serve as switch case labels in conflictingLicenses, so they must stay final
     * with literal initializers to remain constant expressions.
     */
    public final String incompatibleLabel = "incompatibleWithGPL";
    public final String noFreeLabel = "noFree";
    public final String unknownLabel = "unknown";

    // Filenames for license lists
    public final String compatibleFile = "compatibleWithGPL.yml";
    public final String incompatibleFile = "incompatibleWithGPL.yml";
    public final String noFreeFile = "nofree.yml";
    public final String unknownFile = "unknown.yml"; // not loaded by loadLicenseLists

    /**
     * Lists start empty, so until loadLicenseLists runs every name classifies as unknown and
     * conflictingLicenses returns nothing.
     */
    private List<String> compatibleLicenses = new ArrayList<>();
    private List<String> incompatibleLicenses = new ArrayList<>();
    private List<String> noFreeLicenses = new ArrayList<>();

    /**
     * Loads the license lists from YAML resources.
     * This must be called before using other methods.
     */
    public void loadLicenseLists() {
        // A file that fails with IOException leaves its category as an empty list instead of
        // stopping the load.
        compatibleLicenses = readLicenseList(compatibleFile);
        incompatibleLicenses = readLicenseList(incompatibleFile);
        noFreeLicenses = readLicenseList(noFreeFile);
    }

    /**
     * Determines which licenses are in conflict with the given project licenses,
     * based on GPL compatibility rules.
     *
     * @param targetLicenses The project's declared licenses
     * @return List of license names that conflict with the project's licenses
     */
    public List<String> conflictingLicenses(List<License> targetLicenses) {
        List<String> conflicts = new ArrayList<>();

        // A project with no declared licenses has no conflicts.
        if (targetLicenses.isEmpty()) {
            return conflicts;
        }

        // Each project license appends whole lists, so the result is not deduplicated: two
        // compatible project licenses add the incompatible and non-free lists twice.
        for (License license :targetLicenses) {
            String upperName = license.getName().toUpperCase(Locale.ROOT);
            // classify and decide what conflicts to return
            switch (classifyLicense(upperName)) {
                case compatibleLabel -> {
                    conflicts.addAll(incompatibleLicenses);
                    conflicts.addAll(noFreeLicenses);
                }
                case incompatibleLabel -> {
                    conflicts.addAll(compatibleLicenses);
                    conflicts.addAll(noFreeLicenses);
                }
                case noFreeLabel -> {
                    conflicts.addAll(compatibleLicenses);
                    conflicts.addAll(incompatibleLicenses);
                }
                // unknown -> do nothing (don't add any conflicts)
            }
        }
        return conflicts;
    }


    /**
     * Classifies a given license name as compatible, incompatible, non-free or unknown.
     *
     */
    public String classifyLicense(String licenseName) {
        // Root locale keeps the upper-casing independent of the JVM default locale. List matching
        // ignores case anyway, but the " SOFTWARE " check below needs upper case.
        licenseName = licenseName.toUpperCase(Locale.ROOT);

        if (containsIgnoreCase(compatibleLicenses,licenseName)) {
            return compatibleLabel;
        }
        if (containsIgnoreCase(incompatibleLicenses ,licenseName)) {
            return incompatibleLabel;
        }
        if (containsIgnoreCase(noFreeLicenses, licenseName)) {
            return noFreeLabel;
        }
        // Fallback that drops the word, e.g. "THE APACHE SOFTWARE LICENSE" is retried as "THE
        // APACHE LICENSE". Each retry is shorter, so the recursion ends.
        if (licenseName.contains(" SOFTWARE ")) {
            return classifyLicense(licenseName.replace(" SOFTWARE ", " "));
        }
        // If no match found
        log.info("license unknown:{}", licenseName);
        return unknownLabel;
    }


    /**
     * Whole-string match ignoring case, with no trimming or partial matching.
     */
    public boolean containsIgnoreCase(List<String> list, String target) {
        for (String item : list) {
            if (item.equalsIgnoreCase(target)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads a YAML file containing a list of license names.
     *
     */
    public List<String> readLicenseList(String filename) {
        List<String> licenses = new ArrayList<>();
        ObjectMapper objectMapper = new ObjectMapper(new YAMLFactory());
        CollectionType listType = objectMapper.getTypeFactory()
                .constructCollectionType(List.class, String.class);

        try {
            // The name is resolved as a classpath resource from the root of the class loader.
            licenses = objectMapper.readValue(LicenseMatcher.class.getClassLoader().getResourceAsStream(filename), listType);
        } catch (IOException e) {
            // On failure the empty list is returned, so that category matches no license.
            log.error("Failed to add content in {}", filename,e);
        }

        return licenses;
    }
}
