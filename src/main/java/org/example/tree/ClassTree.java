/*
 * Groups ClassInfo entries under string keys, seeded in the constructor with the root under its
 * own key; the public map stays mutable, while root and key are fixed.
 */
package org.example.tree;

import java.util.HashMap;
import java.util.Map;

public class ClassTree {

    public Map<String, ClassInfo> classes = new HashMap<>();
    private final ClassInfo root;
    private final String key;

    public ClassTree(String key, ClassInfo root) {
        this.root = root;
        this.key = key;
        classes.put(key, root);
    }

    public Map<String, ClassInfo> getClasses() {
        return classes;
    }

    public ClassInfo getRoot() {
        return root;
    }

    public String getKey() {
        return key;
    }
}
