/*
 * Lombok @Data generates accessors, equals, hashCode and toString over one string set per
 * category.
 */
package org.example.model.report;

import java.util.Set;

import lombok.Data;

/*
Sets of entries per bloat category
 */
@Data
public class BloatedType {
    private Set<String> reflect;
    private Set<String> outDated;
    private Set<String> vulnerable;
    private Set<String> licenseConflict;
    private Set<String> dependencyConflict;
}
