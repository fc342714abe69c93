package org.example.vuln;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Vulnerability check using the advisories that the OSV service knows for Maven packages.
 */
public class DependencyScanner {
    private static final Logger log = LoggerFactory.getLogger(DependencyScanner.class);

    /**
     * Static and never cleared, like MavenStaleChecker.staleDependencies, so it keeps entries from
     * every run in this JVM.
     */
    public static Set<String> bloatedDependencies = new HashSet<>();

    /**
     * Returns group:artifact:version mapped to the ids of its known vulnerabilities, only for those
     * that have any.
     */
    public Map<String, String> findVulnerable(Set<String> bloatedDeps) {
        Map<String, String> vulnerable = new HashMap<>();
        for (String bloatedDep : bloatedDeps) {
            // Expects "groupId:artifactId:version".
            String[] parts = bloatedDep.split(":");
            JSONObject query = new JSONObject()
                    .put("package", new JSONObject()
                            .put("name", parts[0] + ":" + parts[1])
                            .put("ecosystem", "Maven"))
                    .put("version", parts[2]);
            String body = httpPost(System.getProperty("slimming.osv.url", "https://api.osv.dev") + "/v1/query",
                    query.toString());
            // An empty body means the service was not reached, which was logged already.
            if (body.isEmpty()) {
                continue;
            }
            JSONArray vulns = new JSONObject(body).optJSONArray("vulns");
            if (vulns != null && !vulns.isEmpty()) {
                List<String> ids = new ArrayList<>();
                for (int i = 0; i < vulns.length(); i++) {
                    ids.add(vulns.getJSONObject(i).getString("id"));
                }
                vulnerable.put(bloatedDep, String.join(", ", ids));
            }
        }
        return vulnerable;
    }

    /**
     * Returns an empty string when the URL does not give an HTTPS connection or an IOException
     * occurs.
     */
    public String httpPost(String rawURL, String json) {
        try {
            URLConnection con = new URL(rawURL).openConnection();
            if (con instanceof HttpsURLConnection) {
                HttpsURLConnection httpsCon = (HttpsURLConnection) con;
                httpsCon.setRequestMethod("POST");
                httpsCon.setRequestProperty("Content-Type", "application/json");
                httpsCon.setDoOutput(true);
                try (OutputStream os = httpsCon.getOutputStream()) {
                    os.write(json.getBytes(StandardCharsets.UTF_8));
                }
                if (httpsCon.getResponseCode() != 200) {
                    log.error("Accessing the OSV service FAILED during vulnerable dependency detection, please re-run the application!!!");
                }
                try (InputStream in = httpsCon.getInputStream()) {
                    return new String(in.readAllBytes(), StandardCharsets.UTF_8);
                }
            }
        } catch (IOException e) {
            log.error("IOException");
        }
        return "";
    }

    public void buildBloatedReport(Map<String, String> vulnerable) {
        for (Map.Entry<String, String> entry : vulnerable.entrySet()) {
            log.warn("Bloated dependency {} has known vulnerabilities {}", entry.getKey(), entry.getValue());
            bloatedDependencies.add(entry.getKey() + " (**_" + entry.getValue() + "_**)");
        }
    }
}
