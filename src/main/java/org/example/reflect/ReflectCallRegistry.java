/*
 * Shared static set to which ReflectionPathFinder adds each resolved reflective target class name.
 */
package org.example.reflect;

import java.util.HashSet;
import java.util.Set;

public class ReflectCallRegistry {
    public static final Set<String> reflectiveTargets = new HashSet<>();
}
