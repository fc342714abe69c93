/*
 * Asks the Maven Central search API, or the base URL in the slimming.search.url system property,
 * for each "groupId:artifactId:version" release timestamp. It turns that timestamp into a local
 * yyyy-MM-dd date and flags dependencies whose age in days reaches threshold. Data goes from
 * findStaleDependencies through fetchReleaseTime, httpGet and parseReleaseDate to daysSince.
 * reportStale then logs each flagged dependency and adds it to the static staleDependencies set,
 * which DatabaseStaleChecker also writes to. Failed or empty lookups collect in
 * unknownDependencies.
 */
package org.example.maintenance;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MavenStaleChecker {
    private static final Logger log = LoggerFactory.getLogger(MavenStaleChecker.class);

    /**
     * Static, so it is shared by all instances and by DatabaseStaleChecker.reportStale, and it is
     * never cleared here.
     */
    public static Set<String> staleDependencies = new HashSet<>();

    private final int threshold;
    public Set<String> unknownDependencies = new HashSet<>();

    public MavenStaleChecker(int threshold) {
        this.threshold = threshold;
    }

    public Map<String, String> findStaleDependencies(Set<String> bloatedDeps){
        Map<String, String> failure = new HashMap<>();
        for (String bloatedDep : bloatedDeps) {
            Optional<String> time = fetchReleaseTime(bloatedDep);
            if (time.isPresent()) {
                int days = daysSince(time.get());
                if (threshold <= days) {
                   failure.put(bloatedDep, time.get() + "@" + days);
                }
            } else {
                unknownDependencies.add(bloatedDep);
            }
        }
        return failure;
    }

    public Optional<String> fetchReleaseTime(String bloatedDep) {
        // Needs at least three colon-separated parts; any further parts are ignored.
        String[] parts = bloatedDep.split(":");
        String groupId = parts[0];
        String artifactId = parts[1];
        String version = parts[2];

        // The query keeps literal spaces here, for example "q=g:com.a a:lib v:1.0", and httpGet
        // turns them into %20; rows=1 limits the answer to one document.
        String body = httpGet(String.format(System.getProperty("slimming.search.url", "https://search.maven.org") + "/solrsearch/select?q=g:%s a:%s v:%s&core=gav&wt=json&rows=1",
                        groupId, artifactId, version));
        Optional<String> releaseTime = parseReleaseDate(body);

        if(!releaseTime.isPresent()){
            log.warn("The update time of the current {} was not queried", bloatedDep);
            return Optional.empty();
        }

        return releaseTime;
    }

    public String httpGet(String rawURL) {
        StringBuilder urlinfo = new StringBuilder();
        try {
            String url = rawURL.replaceAll(" ", "%20");
            URL restURL = new URL(url);
            URLConnection con = restURL.openConnection();
            if (con instanceof HttpsURLConnection) {
                HttpsURLConnection httpsCon = (HttpsURLConnection) con;
                httpsCon.setRequestMethod("GET");
                httpsCon.connect();
                // A non-200 code is only logged; for 4xx and 5xx responses getInputStream throws
                // an IOException, which is caught below, and the result stays empty.
                if (httpsCon.getResponseCode() != 200) {
                    log.error("Accessing the Maven central repository FAILED during stale dependency detection, please re-run the application!!!");
                }
                try (BufferedReader br = new BufferedReader(new InputStreamReader(httpsCon.getInputStream(), "UTF-8"))) {
                    String line;
                    while ((line = br.readLine()) != null) {
                        urlinfo.append(line);
                    }
                }
            }
        } catch (IOException e) {
            log.error("IOException");
        }
        return urlinfo.toString();
    }

    /**
     * Expects a JSON body with response.docs. An empty string from httpGet, after a failed
     * request, gives Optional.empty(), so the dependency counts as unknown.
     */
    public Optional<String> parseReleaseDate(String urlinfo) {
        if (urlinfo.isEmpty()) {
            return Optional.empty();
        }
        JSONObject jsonObject = new JSONObject(urlinfo);
        JSONObject response = jsonObject.getJSONObject("response");
        JSONObject latestVersionInfo = null;
        JSONArray jsonArray = response.getJSONArray("docs");
        // In org.json, isNull also returns true for an index out of range, so an empty docs array
        // yields Optional.empty().
        if (!jsonArray.isNull(0)) {
            latestVersionInfo = jsonArray.getJSONObject(0);
        }
        if (latestVersionInfo != null) {
            // The timestamp is in epoch milliseconds and is formatted in the default time zone;
            // only the date part before the space is kept.
            long timestamp = Long.parseLong(String.valueOf(latestVersionInfo.get("timestamp")));
            String[] dateAndTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(timestamp).split(" ");
            return Optional.ofNullable(dateAndTime[0]);
        }
        else
            return Optional.empty();
    }

    /**
     * Whole days between the two dates, rounded so that a daylight-saving hour in between does not
     * cost a day. An unparsable date gives 0.
     */
    public int daysSince(String prevTime) {
        Date date = new Date(); //获取当前时间
        SimpleDateFormat format=new SimpleDateFormat("yyyy-MM-dd");//日期格式可以自定义
        String nowTime = format.format(date);
        //String类型转Date类型
        Date d1 = null;
        Date d2 = null;
        long days = 0L;
        try {
            d1 = format.parse(prevTime);
            d2 = format.parse(nowTime);
            //核心算法是通过拿到两个时间的毫秒时间
            days = Math.round((d2.getTime() - d1.getTime()) / (1000.0 * 60 * 60 * 24));
        } catch (ParseException e) {
            log.error("ParseException");
        }
        return Math.toIntExact(days);
    }

    /**
     * Expects values in the form "date@days" produced by findStaleDependencies; the day count is
     * embedded in the entry added to staleDependencies.
     */
    public void reportStale(Map<String, String> failure) {
        for (Map.Entry<String, String> entry : failure.entrySet()) {
            String[] stringArray = entry.getValue().split("@");
            log.warn("Bloated dependency {} released time {} has not been maintained for {} days", entry.getKey(), stringArray[0], stringArray[1]);
            staleDependencies.add(entry.getKey() +" (**_"+ stringArray[1] +"_** days without maintenance)");
        }
    }

    public Set<String> getUnknownDependencies(){
        return unknownDependencies;
    }
}
