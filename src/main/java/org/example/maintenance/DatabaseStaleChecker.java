/*
 * Looks up release dates of dependency coordinates through a MyBatis Resolver mapper, opening one
 * session per lookup, and flags those whose date is at least threshold days old.
 * findStaleDependencies returns each flagged coordinate mapped to "date@days", and reportStale
 * splits that value and adds a formatted entry to the static MavenStaleChecker.staleDependencies
 * set. Coordinates with no stored date collect in unknownDependencies across calls.
 */
package org.example.maintenance;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.ibatis.session.SqlSession;
import org.example.analysis2.SessionManager;
import org.example.h.resolve.Resolver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DatabaseStaleChecker {
    private static final Logger log = LoggerFactory.getLogger(DatabaseStaleChecker.class);

    /**
     * Age limit in days, inclusive: a dependency exactly threshold days old counts as stale.
     */
    private final int threshold;
    private final Set<String> unknownDependencies = new HashSet<>();

    public DatabaseStaleChecker(int threshold) {
        this.threshold = threshold;
    }

    public Map<String, String> findStaleDependencies(Set<String> bloatedDeps){
        Map<String, String> failure = new HashMap<>();

        for (String bloatedDep : bloatedDeps) {
            String time = fetchReleaseDate(bloatedDep);
            if (time != null) {
                int days = daysSince(time);
                if (threshold <= days) {
                    // The value joins the date string and the day count with '@', the format
                    // reportStale splits back apart.
                    failure.put(bloatedDep, time + "@" + days);
                }
            } else {
                unknownDependencies.add(bloatedDep);
            }
        }
        return failure;
    }

    public String fetchReleaseDate(String bloatedDep) {
        // A session is opened, committed and closed for every dependency, so each lookup is
        // independent of the others.
        SqlSession session = SessionManager.openSession();
        String releaseDate= session.getMapper(Resolver.class).resolve(bloatedDep);
        session.commit();
        SessionManager.closeSession(session);
        if(releaseDate==null){
            log.debug("The update time of the current {} is not queried, and is removed by default", bloatedDep);
        }
        return releaseDate;
    }

    /**
     * Whole days between prevTime and today, rounded so that a daylight-saving hour in between
     * does not cost a day. If prevTime does not parse as yyyy-MM-dd, the result is 0.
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
     * Expects the map from findStaleDependencies; part 0 is the date and part 1 the day count.
     */
    public void reportStale(Map<String, String> failure) {
        for (Map.Entry<String, String> entry : failure.entrySet()) {
            String[] stringArray = entry.getValue().split("@");
            log.warn("Redundant dependency {} release time {} has not been maintained for {} days", entry.getKey(), stringArray[0], stringArray[1]);
            MavenStaleChecker.staleDependencies.add(entry.getKey() +" (**_"+ stringArray[1] +"_** days without maintenance)");
        }
    }

    /**
     * Returns the live field, so the caller sees later additions and can modify the set.
     */
    public Set<String> getUnknownDependencies(){
        return unknownDependencies;
    }

}
