/*
 * Holds the two JDK reflective lookup signatures, Class.forName(String) and
 * ClassLoader.loadClass(String), in SootUp's "<declaring type: return name(params)>" text.
 * getReflectionSignatures returns the shared field set, so a caller's changes persist.
 * getReflectionClassNames builds a new set on each call, and its third entry, java.lang.reflect,
 * is a package name.
 */
package org.example.reflect;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class ReflectionSignatures {
    String forNameSignature = "<java.lang.Class: java.lang.Class forName(java.lang.String)>";
    String loadClassSignature = "<java.lang.ClassLoader: java.lang.Class loadClass(java.lang.String)>";
    Set<String> reflectionSignatures = new HashSet<>(Arrays.asList(forNameSignature, loadClassSignature));

    public Set<String> getReflectionClassNames() {
        Set<String> retClassNames = new HashSet<>();
        retClassNames.add("java.lang.Class");
        retClassNames.add("java.lang.ClassLoader");
        retClassNames.add("java.lang.reflect");
        return retClassNames;
    }

    public Set<String> getReflectionSignatures() {
        return reflectionSignatures;
    }
}
