package org.example.model;

/**
 * Static dependency sizes in bytes, shared process-wide; nothing here resets or synchronizes them.
 */
public class GlobalCounters {
    public static long originalSize = 0;
    public static long bloatedSize = 0;
    public static long bloatedSizeWithDescendants = 0;

}
