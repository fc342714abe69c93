/*
 * Removes keys whose first three colon fields appear in an exclusion set.
 */
package org.example.analysis2;

import java.util.Iterator;
import java.util.Set;

public class DependencyFilter {

    /**
     * Changes keys in place and returns the same set. "g:a:1.0:compile" is tested as "g:a:1.0";
     * for a key with a classifier the third field is the classifier, not the version.
     */
    public Set<String> removeMatching(Set<String> keys, Set<String> exclude) {
        Iterator<String> iterator = keys.iterator();
        while (iterator.hasNext()) {
            String key = iterator.next();
            String[] split = key.split(":");
            String id = split[0] + ":" + split[1] + ":" + split[2];
            if (exclude.contains(id)) {
                iterator.remove();
            }
        }
        return keys;
    }
}
