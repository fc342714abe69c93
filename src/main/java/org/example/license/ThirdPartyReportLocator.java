/*
 * Finds the THIRD-PARTY.txt report under the build directory, generating it if absent, and parses
 * licenses for the given GAVs.
 */
package org.example.license;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.maven.project.MavenProject;
import org.example.analysis2.ArtifactUtils;

public class ThirdPartyReportLocator {


    public Map<String, List<String>> loadDependencyLicenses(MavenProject project,Set<String> gavs) {
        String reportPath = project.getBuild().getDirectory()
                + File.separator + "generated-sources"
                + File.separator + "license"+ File.separator + "THIRD-PARTY.txt";
        // Generation runs only when the file is missing; if it fails, an empty map is returned and
        // no conflicts follow.
        if (!new File(reportPath).exists() && !new ArtifactUtils().generateThirdPartyReport(project)) {
            return new HashMap<>();
        }
        ThirdPartyReportParser parser = new ThirdPartyReportParser();
        return parser.parseReport(reportPath, gavs);
    }


}
