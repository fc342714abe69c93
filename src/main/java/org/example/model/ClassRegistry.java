package org.example.model;

import java.util.HashMap;
import java.util.Map;

/*
Shared map from name to count
 */
public class ClassRegistry {
    /**
     * Static, so every caller reads and writes the same map.
     */
    public static Map<String, Integer> nameCounts = new HashMap<>();

}
