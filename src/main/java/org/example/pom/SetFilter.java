/*
 * Intersects a fixed set of allowed keys with a given set, returning a new set and leaving both
 * inputs unchanged.
 */
package org.example.pom;

import java.util.HashSet;
import java.util.Set;

/**
 * 利用此类实现Set之间的过滤，用第一个Set过滤第二个
 */
public class SetFilter {
    private final Set<String> allowedKeys;

    public SetFilter(Set<String> allowedKeys) {
        this.allowedKeys = allowedKeys;
    }

    public Set<String> intersectWith(Set<String> localKeys) {
        Set<String> result = new HashSet<>();
        // An empty localKeys returns at once; otherwise e.g. allowed {a,b} with {b,c} gives {b}.
        if (!localKeys.isEmpty()) {
            for (String key : allowedKeys) {
                if (localKeys.contains(key)) {
                    result.add(key);
                }
            }
        }
        return result;
    }
}
