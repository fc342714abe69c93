/*
 * Checks that DependencyModelUtils.updateExclusion, given false, removes an exclusion from a
 * dependency held in a model.
 */
package org.example.analysis2;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.apache.maven.model.Dependency;
import org.apache.maven.model.Exclusion;
import org.apache.maven.model.Model;
import org.junit.jupiter.api.Test;

class DependencyModelUtilsTest {

    private static Exclusion exclusion(String group, String artifact) {
        Exclusion exclusion = new Exclusion();
        exclusion.setGroupId(group);
        exclusion.setArtifactId(artifact);
        return exclusion;
    }

    @Test
    void removesAnExclusionNamedByItsIds() {
        Dependency dependency = new Dependency();
        dependency.setGroupId("g");
        dependency.setArtifactId("direct");
        dependency.addExclusion(exclusion("g", "child"));
        Model model = new Model();
        model.addDependency(dependency);

        // The exclusion passed is a fresh object carrying the same ids, so removal has to match on
        // group and artifact id rather than on the same instance.
        new DependencyModelUtils().updateExclusion(model, dependency, exclusion("g", "child"), false);
        assertTrue(dependency.getExclusions().isEmpty());
    }
}
