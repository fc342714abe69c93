/*
 * Helpers that edit and query the dependency list of a Maven Model, plus converters for
 * colon-separated dependency keys. Dependencies and exclusions are matched by groupId and
 * artifactId only, so version, classifier and scope never affect a match. Several methods first
 * drop null entries from the model's own lists, which means even a query such as hasExclusion can
 * change the model. The key converters split on colons and keep the leading segments, so they
 * expect keys shaped like those from dependencyKey.
 */
package org.example.analysis2;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.apache.maven.model.Dependency;
import org.apache.maven.model.Exclusion;
import org.apache.maven.model.Model;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DependencyModelUtils {
    private static final Logger log = LoggerFactory.getLogger(DependencyModelUtils.class);

    DependencyAnalyzer dependencyAnalyzer = new DependencyAnalyzer();


    /**
     * Builds group:artifact:[classifier:]version:scope, adding the classifier segment only when it
     * is non-empty. For example, junit:junit:4.13:test has four segments and g:a:jdk8:1.0:compile
     * has five. A null version or scope is written as the text null.
     */
    public String dependencyKey(Dependency dependency) {
        String classifier = "";
        if (dependency.getClassifier() != null && !"".equals(dependency.getClassifier())) {
            classifier = dependency.getClassifier() + ":";
        }
        return dependency.getGroupId() + ":" + dependency.getArtifactId() +
                ":" + classifier + dependency.getVersion() +
                ":" + dependency.getScope();
    }

    public Model removeDependency(Model model, Dependency targetDependency) {
        List<Dependency> dependencies = model.getDependencies();
        // Drops nulls from the model's list first, because the loop calls getGroupId on every
        // entry.
        dependencies.removeIf(Objects::isNull);

        if (!dependencies.isEmpty()) {
            for (Dependency dependency : model.getDependencies()) {
                if (dependency.getGroupId().equals(targetDependency.getGroupId()) &&
                        dependency.getArtifactId().equals(targetDependency.getArtifactId())) {
                    model.removeDependency(dependency);
                    // The break is needed: removeDependency changes the list this for-each is
                    // walking, so only the first match is removed and iteration stops at once.
                    break;
                }
            }
        }
        return model;
    }

    /**
     * Finds the first dependency whose group and artifact ids equal target's. With isAdd it adds
     * the exclusion unless one with the same ids is present; otherwise it removes every exclusion
     * with those ids. When nothing matches the model is left as it was. The same model object is
     * returned.
     */
    public Model updateExclusion(Model model, Dependency target, Exclusion exclusion, boolean isAdd) {
        List<Dependency> dependencies = model.getDependencies();
        dependencies.removeIf(Objects::isNull);

        if (!dependencies.isEmpty()) {
            for (Dependency dependency : model.getDependencies()) {
                if (dependency.getGroupId().equals(target.getGroupId()) && dependency.getArtifactId().equals(target.getArtifactId())) {
                    if (isAdd) {
                        if (!containsExclusion(dependency, exclusion)) {
                            dependency.addExclusion(exclusion);
                        }
                    } else {
                        // Matched by ids, as in containsExclusion, since Exclusion has no equals.
                        if (containsExclusion(dependency, exclusion)) {
                            dependency.getExclusions().removeIf(excl -> excl.getGroupId().equals(exclusion.getGroupId())
                                    && excl.getArtifactId().equals(exclusion.getArtifactId()));
                        }
                    }
                    break;
                }
            }
        }
        return model;
    }

    /**
     * Answers only for the first matching dependency and returns false when none matches.
     * List.contains compares through Exclusion.equals, not by the id comparison that
     * containsExclusion uses.
     */
    public boolean hasExclusion(Model model, Dependency target, Exclusion exclusion) {
        List<Dependency> dependencies = model.getDependencies();
        dependencies.removeIf(Objects::isNull);

        if (!dependencies.isEmpty()) {
            for (Dependency dependency : model.getDependencies()) {
                if (dependency.getGroupId().equals(target.getGroupId()) && dependency.getArtifactId().equals(target.getArtifactId())) {
                    return dependency.getExclusions().contains(exclusion);
                }
            }
        }
        return false;
    }


    public boolean containsExclusion(Dependency dependency, Exclusion exclusion) {
        List<Exclusion> exclusions = dependency.getExclusions();
        // Removing nulls here also changes the dependency's own exclusion list as a side effect of
        // the check.
        exclusions.removeIf(Objects::isNull);
        if (!exclusions.isEmpty()) {
            for (Exclusion excl : dependency.getExclusions()) {
                if (excl.getGroupId().equals(exclusion.getGroupId()) && excl.getArtifactId().equals(exclusion.getArtifactId())) {
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * Produces {key: {newAdd: newAdd, removed: removed}}; the two sets are stored by reference.
     */
    public Map<String, Map<String, Object>> buildDiffEntry(String key,
                                                           Set<String> newAdd,
                                                           Set<String> removed) {
        Map<String, Map<String, Object>> diffMap = new HashMap<>();
        Map<String, Object> diff = new HashMap<>();
        diff.put("newAdd", newAdd);
        diff.put("removed", removed);
        diffMap.put(key, diff);
        return diffMap;
    }



    /**
     * Drops the text after the last colon, so "g:a:1.0:compile" becomes "g:a:1.0". Input with no
     * colon gives "". Because split discards trailing empty strings, "g:a:" gives "g".
     */
    public String stripLastSegment(String input) {
        String[] segments = input.split(":");
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < segments.length - 1; i++) {
            if (i == segments.length - 2) {
                result.append(segments[i]);
            } else {
                result.append(segments[i]).append(":");
            }
        }

        return result.toString();
    }

    /**
     * Keeps the first three segments of each key, and a null set yields an empty result.
     * "g:a:1.0:test" gives "g:a:1.0", but the five-segment "g:a:jdk8:1.0:test" gives "g:a:jdk8".
     * Keys that differ only in later segments collapse into one entry, and a key with fewer than
     * three segments throws ArrayIndexOutOfBoundsException.
     */
    public Set<String> toGavSet(Set<String> set) {
        Set<String> gavSet = new HashSet<>();
        if (set != null) {
            for (String key : set) {
                String[] split = key.split(":");
                gavSet.add(split[0] + ":" + split[1] + ":" + split[2]);
            }
        }
        return gavSet;
    }

    /**
     * Same as toGavSet but keeps four segments, so "g:a:1.0:test" stays whole.
     */
    public Set<String> toGavsSet(Set<String> set) {
        Set<String> gavSet = new HashSet<>();
        if (set != null) {
            for (String key : set) {
                String[] split = key.split(":");
                gavSet.add(split[0] + ":" + split[1] + ":" + split[2] + ":" + split[3]);
            }
        }
        return gavSet;
    }

    public String toGav(String key) {
        String[] split = key.split(":");
        return split[0] + ":" + split[1] + ":" + split[2];
    }

    /**
     * Unlike toGavSet there is no null guard, so a null set throws here.
     */
    public Set<String> normalizeToGav(Set<String> set) {
        Set<String> result = new HashSet<>();
        for (String key : set) {
            result.add(toGav(key));
        }
        return result;
    }

    /**
     * When two keys share their first three segments, the key iterated last wins, and HashSet
     * gives no defined order.
     */
    public Map<String, String> mapGavToKey(Set<String> set) {
        Map<String, String> result = new HashMap<>();
        for (String key : set) {
            String gav = toGav(key);
            result.put(gav, key);
        }
        return result;
    }

    /**
     * Returns the first dependency with equal groupId and artifactId; version and scope are not
     * compared, and null entries are not stripped first.
     */
    public Optional<Dependency> findDependency(Model model, Dependency target) {
        List<Dependency> dependencies = model.getDependencies();
        for (Dependency dependency : dependencies) {
            if (dependency.getGroupId().equals(target.getGroupId()) && dependency.getArtifactId().equals(target.getArtifactId())) {
                return Optional.of(dependency);
            }
        }

        return Optional.empty();
    }

}
