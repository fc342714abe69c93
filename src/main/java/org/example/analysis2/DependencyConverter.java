/*
 * Reduces colon-separated dependency keys to their group and artifact fields.
 */
package org.example.analysis2;

import java.util.HashSet;
import java.util.Set;

import org.apache.maven.model.Dependency;

public class DependencyConverter {

    /**
     * Only groupId and artifactId are set; version and scope stay unset.
     */
    public Dependency toDependency(String key) {
        Dependency dep = new Dependency();
        String[] split = key.split(":");
        dep.setGroupId(split[0]);
        dep.setArtifactId(split[1]);
        return dep;
    }

    /**
     * "g:a:1.0:compile" becomes "g:a", so keys that differ only in later fields collapse into one
     * entry.
     */
    public Set<String> toGroupArtifactKeys(Set<String> depKeys) {
        Set<String> keys = new HashSet<>();
        for (String depKey : depKeys) {
            String[] split = depKey.split(":");
            String key = split[0] + ":" + split[1];
            keys.add(key);
        }
        return keys;
    }

}
